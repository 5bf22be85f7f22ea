/*
 * Converts one JSON message record into the JSON shape for an SMS row or for an MMS with MMS,
 * ADDRESS and PART sections, chosen by its integer messageType. convertGearMessage dispatches on
 * that code and stamps the result with the MessageType constant itself, which isSms later reads
 * and removes. The SMS path fills its fields inline; the MMS path builds each section through a
 * helper, and putPartData and getMessageSize walk the same attachs and pages arrays. The nested
 * enums turn integer codes into provider constants, and any code they don't know becomes a
 * JSONException that aborts the whole conversion.
 */
package com.android.providers.telephony.backup.scloud;

import android.annotation.NonNull;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.mms.ContentType;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GearMessageConverter {
    /**
     * A null fallback makes optString return null for a missing key, and putOpt then skips it, so
     * absent fields are left out rather than written as empty strings.
     */
    private static final String STRING_FALLBACK = null;

    @NonNull
    public static JSONObject convertGearMessage(@NonNull JSONObject jsonObject) throws JSONException {
        // A missing messageType reads as 0, which maps to ALL and falls to the default branch, so
        // it is rejected.
        int messageType = jsonObject.optInt("messageType");
        switch (MessageType.getMessageType(messageType)) {
            case SMS:
                // The tag is the enum constant, not a string, so isSms only recognises it on the
                // object returned here, not on one parsed back from text.
                return convertToSms(jsonObject).putOpt("messageType", MessageType.SMS);
            case MMS:
                return convertToMms(jsonObject).putOpt("messageType", MessageType.MMS);
            default:
                throw new JSONException("invalid message type");
        }
    }

    // Note: messageJson contains sms as well as additional information
    // This returns the SMS part in the JSONObject
    @NonNull
    private static JSONObject convertToSms(@NonNull JSONObject messageJson) throws JSONException {
        JSONObject smsJson = new JSONObject();
        // displayTime is multiplied by 1000 here, so 1700000000 becomes 1700000000000; the MMS
        // path stores it unscaled.
        long date = messageJson.optLong("displayTime") * 1000;
        smsJson.put("date", date);
        smsJson.put("date_sent", date);
        // read defaults to true when absent, and the same 1 or 0 is written to both read and seen.
        int read = messageJson.optBoolean("read", true) ? 1 : 0;
        smsJson.put("read", read);
        smsJson.put("seen", read);
        // A missing folderType reads as 0, which matches no folder and throws.
        smsJson.put("type", FolderType.getSmsType(messageJson.optInt("folderType")));
        smsJson.putOpt("body", messageJson.optString("textMessage", STRING_FALLBACK));
        smsJson.putOpt("subject", messageJson.optString("subject", STRING_FALLBACK));
        smsJson.put("creator", "tizen.gear");
        JSONArray arr = messageJson.optJSONArray("addresses");
        // An SMS must have exactly one address; an empty list or several recipients are rejected.
        if (arr == null || arr.length() != 1) {
            throw new JSONException("invalid addresses");
        }
        smsJson.putOpt("address", arr.optJSONObject(0).optString("address", STRING_FALLBACK));
        return smsJson;
    }

    @NonNull
    private static JSONObject convertToMms(@NonNull final JSONObject messageJson)
            throws JSONException {
        JSONObject mmsJson = new JSONObject();
        // Any helper that throws aborts the whole MMS, so no partial object is returned.
        mmsJson.put("MMS", createMmsObject(messageJson));
        mmsJson.put("ADDRESS", createAddressObject(messageJson));
        mmsJson.put("PART", createPartObject(messageJson));
        return mmsJson;
    }

    @NonNull
    private static JSONObject createMmsObject(final JSONObject messageJson) throws JSONException {
        JSONObject mmsObject = new JSONObject();
        // Unlike the SMS path, getLong and getInt here throw when displayTime or folderType is
        // missing.
        long date = messageJson.getLong("displayTime");
        mmsObject.put("date", date);
        mmsObject.put("date_sent", date);
        mmsObject.put("msg_box", FolderType.getMmsBoxType(messageJson.getInt("folderType")));
        int read = messageJson.optBoolean("read", true) ? 1 : 0;
        mmsObject.put("read", read);
        mmsObject.put("seen", read);
        mmsObject.putOpt("sub", messageJson.optString("subject", STRING_FALLBACK));
        mmsObject.putOpt("sub_cs", 0x6A);
        // A missing networkStatus reads as 0, a status without an MMS code, so it throws.
        mmsObject.putOpt("m_type", NetworkStatus.getMmsMType(messageJson.optInt("networkStatus")));
        mmsObject.put("m_size", getMessageSize(messageJson));
        mmsObject.put("ct_cls", 0x87);
        mmsObject.put("creator", "tizen.gear");
        return mmsObject;
    }

    /**
     * Sums the size fields, counting a missing size as 0, over the same attachs and page medias
     * that createPartObject turns into parts. For example, attachments of 100 and 50 plus one page
     * with a 20-byte media give 170.
     */
    private static int getMessageSize(@NonNull final JSONObject messageJson) throws JSONException {
        int size = 0;
        JSONArray attachs = messageJson.optJSONArray("attachs");
        int length = attachs == null ? 0 : attachs.length();
        for (int i = 0; i < length; i++) {
            size += attachs.optJSONObject(i).optInt("size", 0);
        }
        JSONArray pages = messageJson.optJSONArray("pages");
        length = pages == null ? 0 : pages.length();
        for (int i = 0; i < length; i++) {
            JSONArray medias = pages.getJSONObject(i).optJSONArray("medias");
            int innerLength = medias == null ? 0 : medias.length();
            for (int j = 0; j < innerLength; j++) {
                size += medias.getJSONObject(j).optInt("size", 0);
            }
        }
        return size;
    }

    @NonNull
    private static JSONArray createAddressObject(@NonNull final JSONObject messageJson) throws JSONException {
        JSONArray addressArray =  new JSONArray();
        // A missing array throws, but an empty one yields an empty ADDRESS array, unlike the SMS
        // rule of exactly one address.
        JSONArray addressesJson = messageJson.optJSONArray("addresses");
        if (addressesJson == null) {
            throw new JSONException("invalid addresses");
        }
        int length = addressesJson.length();
        for (int i = 0; i < length; i++) {
            JSONObject addressJson = addressesJson.optJSONObject(i);
            // The recipient type is resolved before the empty-address check, so a bad
            // recipientType throws even on an entry that would be skipped.
            int type = RecipientType.getAddressType(addressJson.optInt("recipientType"));
            final String address = addressJson.optString("address");
            // Entries with a missing or empty address are dropped, so the result can be shorter
            // than the input.
            if (TextUtils.isEmpty(address)) { continue; }
            JSONObject addressObject = new JSONObject();
            addressObject.put("address", address);
            addressObject.put("type", type);
            addressObject.put("charset", 0x6A);
            addressArray.put(addressObject);
        }
        return addressArray;
    }
    // Set part to contain attachs and pages objects from JSON
    @NonNull
    private static JSONArray createPartObject(@NonNull final JSONObject messageJson) throws JSONException {
        JSONArray partsArray = new JSONArray();
        JSONArray attachs = messageJson.optJSONArray("attachs");
        JSONArray pages = messageJson.optJSONArray("pages");
        // Only both arrays missing is an error; empty arrays pass and give an empty PART array.
        if (attachs == null && pages == null) throw new JSONException("invalid part");
        int length = attachs == null ? 0 : attachs.length();
        for (int i = 0; i < length; i++) {
            putPartData(partsArray, attachs.getJSONObject(i));
        }
        length = pages == null ? 0 : pages.length();
        for (int i = 0; i < length; i++) {
            JSONArray medias = pages.getJSONObject(i).optJSONArray("medias");
            int innerLength = medias == null ? 0 : medias.length();
            for (int j = 0; j < innerLength; j++) {
                putPartData(partsArray, medias.getJSONObject(j));
            }
        }
        return partsArray;
    }

    /**
     * Copies one attachment or media into a part object and appends it, keeping input order:
     * attachments first, then page medias page by page.
     */
    private static void putPartData(@NonNull JSONArray partsArray, @NonNull JSONObject media) throws JSONException {
        JSONObject mediaJsonObj = new JSONObject();
        mediaJsonObj.putOpt("name", media.optString("name"));
        mediaJsonObj.putOpt("cl", media.optString("contentLocation"));
        String contentType = media.optString("contentType");
        mediaJsonObj.putOpt("ct", contentType);
        // Text parts are Base64-decoded into the text field using the platform default charset;
        // other parts keep the still-encoded string as dataValue. A missing data field reads as an
        // empty string, which decodes to empty text.
        if (ContentType.isTextType(contentType)) {
            mediaJsonObj.putOpt("text", new String(Base64.decode(media.optString("data"), 0)));
        } else {
            mediaJsonObj.putOpt("dataValue", media.optString("data"));
        }
        partsArray.put(mediaJsonObj);
    }
    /**
     * Removing the tag mutates the object, so a second call on it returns false.
     */
    static boolean isSms(JSONObject messageJson) {
        return MessageType.SMS.equals(messageJson.remove("messageType"));
    }

    private enum MessageType {
        ALL,
        SMS,
        MMS;

        @NonNull
        static MessageType getMessageType(int value) throws JSONException {
            try {
                // The code indexes the constants by position, so 1 is SMS and 2 is MMS;
                // out-of-range or negative values become a JSONException.
                return values()[value];
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new JSONException("invalid message type");
            }
        }
    }

    private enum RecipientType {
        FROM(0x89),
        TO(0x97),
        CC(0x82),
        BCC(0x81);

        /**
         * Address type written to each ADDRESS entry, picked by the recipientType position 0 to 3.
         */
        int mAddressType;

        RecipientType(int eType) {
            mAddressType = eType;
        }

        static int getAddressType(int value) throws JSONException {
            try {
                return values()[value].mAddressType;
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new JSONException("invalid recipient type");
            }
        }
    }

    /**
     * Positions follow the declaration order, so inserting a constant shifts every later code.
     * Constants declared without a value get -1 from the no-argument constructor and are rejected;
     * for example, 6 is MSG_NETWORK_RECEIVED and gives 0x84, while 2 gives 0x80.
     */
    private enum NetworkStatus {
        MSG_NETWORK_NOT_SEND,
        MSG_NETWORK_SENDING,
        MSG_NETWORK_SEND_SUCCESS(0x80),
        MSG_NETWORK_SEND_FAIL(0x80),
        MSG_NETWORK_DELIVER_SUCCESS(0x80),
        MSG_NETWORK_DELIVER_FAIL(0x80),
        MSG_NETWORK_RECEIVED(0x84),
        MSG_NETWORK_REQ_CANCELLED,
        MSG_NETWORK_RETRIEVING(0x84),
        MSG_NETWORK_RETRIEVE_SUCCESS(0x84),
        MSG_NETWORK_RETRIEVE_FAIL(0x84),
        MSG_NETWORK_SEND_TIMEOUT(0x84),
        MSG_NETWORK_SEND_FAIL_MANDATORY_INFO_MISSING,
        MSG_NETWORK_SEND_FAIL_TEMPORARY,
        MSG_NETWORK_SEND_FAIL_BY_MO_CONTROL_WITH_MOD,
        MSG_NETWORK_SEND_FAIL_BY_MO_CONTROL_NOT_ALLOWED,
        MSG_NETWORK_DELIVER_PENDING,
        MSG_NETWORK_DELIVER_EXPIRED,
        MSG_NETWORK_SEND_PENDING,
        MSG_NETWORK_SEND_FAIL_UNKNOWN_SUBSCRIBER,
        MSG_NETWORK_SEND_FAIL_MS_DISABLED,
        MSG_NETWORK_SEND_FAIL_NETWORK_NOT_READY,
        MSG_NETWORK_RETRIEVE_PENDING;

        int mMmsType;
        NetworkStatus(int eType) {
            mMmsType = eType;
        }
        NetworkStatus() { mMmsType = -1; }

        static int getMmsMType(int value) throws JSONException  {
            try {
                if (values()[value].mMmsType == -1) {
                    throw new JSONException("invalid networkType");
                }
                return values()[value].mMmsType;
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new JSONException("invalid networkType");
            }
        }
    }

    /**
     * Folder codes are one-based: 1 is INBOX, 2 OUTBOX, 3 SENTBOX, each carrying the matching SMS
     * type and MMS box.
     */
    private enum FolderType {
        INBOX(Sms.MESSAGE_TYPE_INBOX, Mms.MESSAGE_BOX_INBOX),
        OUTBOX(Sms.MESSAGE_TYPE_OUTBOX, Mms.MESSAGE_BOX_OUTBOX),
        SENTBOX(Sms.MESSAGE_TYPE_SENT, Mms.MESSAGE_BOX_SENT);

        private final int smsBoxType;
        private final int mmsBoxType;
        FolderType(int smsType, int mmsType) {
            smsBoxType = smsType;
            mmsBoxType = mmsType;
        }

        static int getSmsType(int value) throws JSONException {
            return find(value).smsBoxType;
        }
        static int getMmsBoxType(int value) throws JSONException {
            return find(value).mmsBoxType;
        }

        @NonNull
        private static FolderType find(int value) throws JSONException {
            // At most one constant can match ordinal plus one, so findAny is deterministic; 0, 4
            // or negative values throw.
            return Stream.of(values())
                    .filter(type -> type.ordinal() + 1 == value)
                    .findAny()
                    .orElseThrow(() -> new JSONException("invalid folderType"));
        }
    }
}
