/*
 * Turns one backed-up chat record, a JSONObject of IM or FT kind, into rows for the telephony MMS
 * provider: a pdu row, part rows, address rows and a thread id. The private MmsColumn enum drives
 * the row conversions. Each constant pairs a provider column with the JSON key it reads for IM and
 * for FT, or with a constant. It also carries a getter that reads and reshapes the value and a
 * DataType that puts the result into ContentValues with the matching cast. The public convert
 * methods pick a column list per RcsType and let each column load itself into a fresh
 * ContentValues. The thread id comes from one synthetic recipient string passed to BnRUtils.
 */
package com.android.providers.telephony.backup.common;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.android.internal.util.function.TriConsumer;
import com.android.providers.telephony.backup.exception.RecordSkipException;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.google.common.io.BaseEncoding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiFunction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class retrieves content values from {@link JSONObject}.
 */
public class RcsMmsConverter {

    /**
     * Every column in the pdu list is written, constant ones included. A key missing from the JSON
     * is not skipped: it yields 0 for numeric columns and null for string ones. msg_box and m_type
     * become null when the record's type is outside their mapped codes.
     */
    public static ContentValues convertRecordToPdu(JSONObject data, RcsType rcsType) {
        ContentValues values = new ContentValues();
        for (MmsColumn mmsColumn : MmsColumn.getPduColumns(rcsType)) {
            mmsColumn.loadValue(data, values, rcsType);
        }
        return values;
    }

    /**
     * IM records get the content type plus the body as text; FT records get the content type, file
     * name and file path instead.
     */
    public static ContentValues convertRecordToPart(JSONObject data, RcsType rcsType) {
        ContentValues values = new ContentValues();
        for (MmsColumn mmsColumn : MmsColumn.getPartColumns(rcsType)) {
            mmsColumn.loadValue(data, values, rcsType);
        }
        return values;
    }

    /**
     * Every row starts from charset 106 and address type 137. An incoming record gets the sender
     * row first, then one row of type 151 for each remaining recipient. Example: an incoming
     * record with address "a" and recipients ["a","b",""] gives a sender row for "a" and one To
     * row for "b". The empty entry is dropped and "a" is removed because it is the sender.
     */
    public static ArrayList<ContentValues> convertRecordToAddr(JSONObject data,
            RcsType rcsType) {
        ArrayList<ContentValues> addrList = new ArrayList<>();
        ContentValues baseAddrValues = new ContentValues();
        MmsColumn.CHARSET.loadValue(data, baseAddrValues, rcsType);
        MmsColumn.TYPE.loadValue(data, baseAddrValues, rcsType);

        // IM and FT both keep the message box in the JSON "type" field. The raw JSON value, not
        // the mapped msg_box, is compared to 1 below.
        String matchedColumn =
                (rcsType == RcsType.IM)
                        ? MmsColumn.MESSAGE_BOX.matchedImColumn
                        : MmsColumn.MESSAGE_BOX.matchedFtColumn;

        ArrayList<String> recipientAddress = new ArrayList<>();
        JSONArray recipients = data.optJSONArray("recipient_address");
        // A missing array gives zero iterations. Empty strings are dropped, but repeated addresses
        // stay, and each yields its own row.
        for (int i = 0; i < (recipients == null ? 0 : recipients.length()); i++) {
            String address = recipients.optString(i);
            if (!TextUtils.isEmpty(address)) {
                recipientAddress.add(address);
            }
        }

        // Incoming message: the sender is added with the base address values
        if (data.optInt(matchedColumn) == 1) {
            // The sender row is added only when its address is non-empty, but the sender is still
            // removed from the recipients, so no To row repeats it. Outgoing records get no sender
            // row at all.
            MmsColumn.ADDRESS.loadValue(data, baseAddrValues, rcsType);
            String sender = baseAddrValues.getAsString(MmsColumn.ADDRESS.mmsColumn);
            if (!TextUtils.isEmpty(sender)) {
                addrList.add(baseAddrValues);
            }
            recipientAddress.removeIf(recipient -> TextUtils.equals(sender, recipient));
        }

        for (String address : recipientAddress) {
            // Each recipient row is a copy of the base values. Overwriting type and address here
            // therefore leaves the base values, which are the same object as the sender row,
            // unchanged.
            ContentValues values = new ContentValues(baseAddrValues);
            // address type "To"
            MmsColumn.TYPE.loadValue(values, Integer.valueOf(151));
            MmsColumn.ADDRESS.loadValue(values, address);
            addrList.add(values);
        }
        return addrList;
    }

    /**
     * To get threadId for the record,  All recipient strings included in given data will be use to
     * getOrCreate the threadId
     */
    public static long getOrCreateThreadId(Context context, JSONObject data,
            RcsType rcsType) throws RecordSkipException {
        // The set always holds the single entry built by getRecipients, which itself throws
        // RecordSkipException when no usable recipient_address exists. A negative id from BnRUtils
        // is also turned into a skip.
        long threadId =
                BnRUtils.getOrCreateThreadId(
                        context, getRecipients(data, rcsType), true, 0);
        if (threadId < 0) {
            throw new RecordSkipException("fail to getOrCreateThreadId");
        }
        return threadId;
    }

    /**
     * Builds one recipient string per record. FT records read the session id from chat_session_id
     * and IM records from session_id. A single address without '@' is returned as it is. Both
     * built forms are base32-encoded, lowercased and given a domain suffix that differs between
     * group and 1:1.
     */
    private static Set<String> getRecipients(JSONObject data, RcsType rcsType)
            throws RecordSkipException {
        boolean isGroup = false;
        StringBuilder groupRecipientBuilder = new StringBuilder();
        // optString gives an empty string for a missing alias or session id, so the group string
        // is still built, with empty fields.
        String alias = data.optString("alias");
        final String sessionId =
                (rcsType == RcsType.FT)
                        ? data.optString("chat_session_id")
                        : data.optString("session_id");

        JSONArray recipientAddress =
                data.optJSONArray("recipient_address");
        int conversationType = data.optInt("conversation_type");
        // Group takes priority: an open-group conversation type makes a group recipient even with
        // zero or one address. No addresses and no open group means the record is skipped.
        if ((recipientAddress != null && recipientAddress.length() > 1)
                || BnRUtils.isOpenGroupChat(conversationType)) {
            // Group chat
            // recipient: {alias}\u001f0000\u001f{session_id}
            isGroup = true;

            groupRecipientBuilder.append(alias);
            groupRecipientBuilder.append("\u001f");
            groupRecipientBuilder.append("0000");
            groupRecipientBuilder.append("\u001f");
            groupRecipientBuilder.append(sessionId);
        } else if (recipientAddress != null && recipientAddress.length() == 1) {
            // 1:1 chat
            // recipient: {address with replaced '@'}_;_{address without domain}_;_{color(#37474F)}
            String sessionIdOrUri = recipientAddress.optString(0);
            // This early return skips encoding and the domain suffix.
            if (!sessionIdOrUri.contains("@")) {
                // Not a URI, so the address itself is used as recipient.
                return new HashSet<>(Collections.singleton(sessionIdOrUri));
            }
            // Example: "sip:123@host" splits to "sip:123", and the prefix is stripped to "123".
            // The built string is then "sip:123__AT__host_;_123_;_#37474F".
            String[] uriTokens = sessionIdOrUri.split("@");
            String uriWithoutDomain = uriTokens[0];
            if (uriWithoutDomain.startsWith("sip:")) {
                uriWithoutDomain = uriWithoutDomain.substring(4);
            }
            groupRecipientBuilder.append(sessionIdOrUri.replace("@", "__AT__"));
            groupRecipientBuilder.append("_;_");
            groupRecipientBuilder.append(uriWithoutDomain);
            groupRecipientBuilder.append("_;_");
            groupRecipientBuilder.append("#37474F");
        } else {
            throw new RecordSkipException("fail to get recipient_address");
        }

        // Base32 output uses letters, digits 2-7 and '=' padding, lowercased here. Example: the
        // bytes of "ab" encode to "mfra====" before the suffix is appended.
        final String recipient = BaseEncoding.base32()
                .encode(groupRecipientBuilder.toString().getBytes())
                .toLowerCase(Locale.US)
                + (isGroup ? "@bot.rcs.google.com" : "@rcs.google.com");
        return new HashSet<>(Collections.singleton(recipient));
    }

    /** This enum defines the columns that are inserted into telephony.mms provider */
    private enum MmsColumn {
        // columns of telephony.mms.pdu
        SUBJECT_CHARSET("sub_cs", DataType.INTEGER, (jsonObject, column) -> 106), // UTF-8
        TEXT_ONLY("text_only", DataType.INTEGER, (jsonObject, column) -> 1),
        CREATOR("creator", "creator", "creator", DataType.STRING),
        DATE("date", "date", "date", DataType.LONG),
        DATE_SENT("date_sent", "date_sent", "date_sent", DataType.LONG),
        READ("read", "read", "read", DataType.INTEGER),
        LOCKED("locked", "locked", "locked", DataType.INTEGER),
        SEEN("seen", "seen", "seen", DataType.INTEGER),
        /**
         * MESSAGE_BOX and MESSAGE_TYPE read the same JSON "type" field but map it through
         * different tables.
         */
        MESSAGE_BOX("msg_box", "type", "type", DataType.INTEGER),
        MESSAGE_TYPE("m_type", "type", "type", DataType.INTEGER),
        /**
         * Constant columns: the lambda ignores both arguments, and this constructor leaves both
         * JSON keys null.
         */
        TRANSACTION_ID("tr_id", DataType.STRING, (jsonObject, column) -> ""),
        MESSAGE_ID("m_id", "imdn_message_id", "imdn_message_id", DataType.STRING),
        CONTENT_CLASS("ct_cls", DataType.INTEGER, (jsonObject, column) -> 135),
        CONTENT_TYPE("ct", "content_type", "content_type", DataType.STRING),
        // columns of telephony.mms.part
        TEXT("text", "body", null, DataType.STRING),
        NAME("name", null, "file_name", DataType.STRING),
        _DATA("_data", null, "file_path", DataType.STRING),
        CHARSET("charset", DataType.INTEGER, (jsonObject, column) -> 106), // UTF-8
        // others
        ADDRESS("address", "address", "address", DataType.STRING),
        /**
         * Recipient rows in convertRecordToAddr overwrite this constant with 151.
         */
        TYPE("type", DataType.INTEGER, (jsonObject, column) -> 137), // address type "From"
        HIDDEN("hidden", DataType.INTEGER, (jsonObject, column) -> 1),
        SIM_IMSI("sim_imsi", "sim_imsi", "sim_imsi", DataType.STRING),
        SECRET_MODE("secret_mode", DataType.INTEGER, (jsonObject, column) -> 1);

        /**
         * Provider column name used as the ContentValues key. getValueFunction also switches on
         * it.
         */
        private String mmsColumn;
        /**
         * JSON keys read for FT and IM records; both stay null for constant columns.
         */
        private String matchedFtColumn;
        private String matchedImColumn;
        private ValueGetter valueGetter;
        private DataType dataType;

        // Currently supported JSONObject data types
        private enum DataType {
            /**
             * Each loader casts to its boxed type, so a column's getter must return exactly Long,
             * String or Integer to match its DataType. optLong and optInt return 0 for a missing
             * or non-numeric key.
             */
            LONG((values, key, value) -> values.put(key, (Long) value), JSONObject::optLong),
            /**
             * isNull is true both for a missing key and for an explicit JSON null. Either case
             * becomes a null column value instead of text.
             */
            STRING((values, key, value) -> values.put(key, (String) value),
                    (jsonObject, key) -> jsonObject.isNull(key) ? null : jsonObject.optString(key)),
            INTEGER((values, key, value) -> values.put(key, (Integer) value), JSONObject::optInt);

            private ValueLoader valueLoader;
            private ValueGetter valueGetter;

            DataType(ValueLoader valueLoader, ValueGetter valueGetter) {
                this.valueLoader = valueLoader;
                this.valueGetter = valueGetter;
            }
        }

        /**
         * Functional interface to define how to...
         * ... retrieve {@link Object} from JSONObject.
         * @param <JSONObject>: JSONObject from which the value will be retrieved
         * @param <String>: the key will be used to retrieve value
         * @param <Object>: the value
         */
        @FunctionalInterface
        private interface ValueGetter extends BiFunction<JSONObject, String, Object> {
            @Override
            Object apply(JSONObject jsonObject, String key);
        }

        /**
         * Functional interface to load {@link Object} into ContentValues
         * @param <ContentValues>: the ContentValues into which the value will be loaded
         * @param <String>: the key will be used to load the value
         * @param <Object>: the value
         */
        @FunctionalInterface
        private interface ValueLoader extends TriConsumer<ContentValues, String, Object> {
            @Override
            void accept(ContentValues values, String key, Object value);
        }

        /** Get columns for telephony.mms.pdu */
        private static MmsColumn[] getPduColumns(RcsType rcsType) {
            // IM pdu rows also carry text_only = 1; FT rows omit that column.
            if (rcsType == RcsType.IM) {
                return new MmsColumn[] {SUBJECT_CHARSET, TEXT_ONLY, CREATOR, DATE, DATE_SENT, READ,
                        LOCKED, CONTENT_CLASS, SEEN, MESSAGE_BOX, MESSAGE_TYPE, TRANSACTION_ID,
                        HIDDEN, SIM_IMSI, MESSAGE_ID, SECRET_MODE};
            }
            return new MmsColumn[] {SUBJECT_CHARSET, CREATOR, DATE, DATE_SENT, READ, LOCKED,
                    CONTENT_CLASS, SEEN, MESSAGE_BOX, MESSAGE_TYPE, TRANSACTION_ID,
                    HIDDEN, SIM_IMSI, MESSAGE_ID, SECRET_MODE};
        }

        /** Get columns for telephony.mms.part */
        private static MmsColumn[] getPartColumns(RcsType rcsType) {
            if (rcsType == RcsType.IM) {
                return new MmsColumn[] {CONTENT_TYPE, TEXT};
            }
            return new MmsColumn[] {CONTENT_TYPE, NAME, _DATA};
        }

        /**
         * These (Im, Ft) columns will be used to retrieve value from JSONObject.
         */
        private MmsColumn(String mmsColumn, String imColumn, String ftColumn, DataType dataType) {
            this.mmsColumn = mmsColumn;
            this.matchedFtColumn = ftColumn;
            this.matchedImColumn = imColumn;
            // getValueFunction switches on mmsColumn, so this call must stay after that
            // assignment. The returned getters read dataType only when called, so assigning it
            // afterwards works.
            this.valueGetter = getValueFunction();
            this.dataType = dataType;
        }

        /**
         * These columns will be loaded with constant value.
         */
        private MmsColumn(String mmsColumn, DataType dataType, ValueGetter valueGetter) {
            this.mmsColumn = mmsColumn;
            this.valueGetter = valueGetter;
            this.dataType = dataType;
        }

        /** Columns that require special logic during retrieving value */
        private ValueGetter getValueFunction() {
            // Columns that need reshaping are picked by provider column name. All other columns
            // return the JSON value as their DataType reads it.
            switch (this.mmsColumn) {
                case "ct":
                    return this::getContentType;
                case "date":
                case "date_sent":
                    return this::getTimestampForMms;
                case "msg_box":
                    return this::getMessageBoxType;
                case "m_type":
                    return this::getMessageType;
                default:
                    return this::getValue;
            }
        }

        /** Get value with the ValueGetter saved in MmsColumn */
        private void loadValue(JSONObject data, ContentValues values, RcsType rcsType) {
            // Constant columns pass a null key here, which their lambdas ignore.
            String matchedColumn =
                    (rcsType == RcsType.IM) ? this.matchedImColumn : this.matchedFtColumn;
            dataType.valueLoader.accept(
                    values, this.mmsColumn, valueGetter.apply(data, matchedColumn));
        }

        /** Load constant value into ContentValues */
        private void loadValue(ContentValues values, Object value) {
            // Loads values that do not come from the JSON, such as a recipient address or the To
            // address type. The value must fit the column's DataType cast.
            dataType.valueLoader.accept(values, this.mmsColumn, value);
        }

        /** Retrieve value with provider data type */
        private Object getValue(JSONObject data, String matchedColumn) {
            return dataType.valueGetter.apply(data, matchedColumn);
        }

        /** Get message box type which matches AOSP */
        private Integer getMessageBoxType(JSONObject data, String matchedColumn) {
            // A missing type reads as 0 and, like any unlisted code, yields null. A null is stored
            // as msg_box. Example: type 7 maps to 2.
            int typeValue = (Integer)getValue(data, matchedColumn);
            switch (typeValue) {
                case 1:
                    return 1;
                case 2:
                case 7:
                case 8:
                    return 2;
                case 3:
                    return 3;
                case 4:
                case 6:
                    return 4;
                case 5:
                case 9:
                    return 5;
                default:
                    return null;
            }
        }

        /** Get message type which matches AOSP */
        private Integer getMessageType(JSONObject data, String matchedColumn) {
            // Type 3, 0 and any unlisted code give null. Example: type 7 yields 128, while type 1
            // yields 132.
            int typeValue = (Integer)getValue(data, matchedColumn);
            switch (typeValue) {
                case 1:
                    return 132;
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    return 128;
                default:
                    return null;
            }
        }

        /**
         * MMS required timestamp value in second.
         * So we need to convert it from ms to s.
         */
        private long getTimestampForMms(JSONObject data, String matchedColumn) {
            // Example: 5500 ms becomes 5 s, because integer division truncates. A zero or missing
            // value falls back to the current time in seconds instead of storing 0.
            long backupTime = (Long) getValue(data, matchedColumn);
            if (backupTime == 0L) {
                return System.currentTimeMillis() / 1000L;
            }
            return (backupTime / 1000L);
        }

        /** Map to AOSP content type */
        private String getContentType(JSONObject data, String matchedColumn) {
            // A type starting with text/plain, such as one carrying a charset parameter, is cut to
            // plain text/plain. A null or empty value passes through unchanged.
            String contentType = (String) getValue(data, matchedColumn);
            if (TextUtils.isEmpty(contentType)) {
                return contentType;
            }
            if (contentType.startsWith("text/plain")) {
                return "text/plain";
            }
            return contentType;
        }
    }
}
