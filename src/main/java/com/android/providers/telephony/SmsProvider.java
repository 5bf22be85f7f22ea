package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.SmsHeader;
import com.android.providers.telephony.secutil.MmsProviderUtil;
import com.android.providers.telephony.secutil.MmsSmsProviderUtil;
import com.android.providers.telephony.secutil.SmsProviderUtil;

/**
 * The SMS provider (authority sms), with the messages on the SIM (sms/icc), and the spam box of
 * SMS (authority spamsms).
 */
public class SmsProvider extends ContentProvider {
    private static final String TAG = "TP/SmsProvider";

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int SMS_ALL = 0;
    private static final int SMS_ALL_ID = 1;
    private static final int SPAM_SMS = 2;
    private static final int SPAM_SMS_ID = 3;
    private static final int SMS_CMAS = 4;
    private static final int SMS_GROUP = 5;
    private static final int SMS_GROUP_ID = 6;
    private static final int SMSC = 7;
    private static final int SMSC2 = 8;
    private static final int SMS_ICC = 9;
    private static final int SMS_ICC_ID = 10;

    static {
        URI_MATCHER.addURI("sms", null, SMS_ALL);
        URI_MATCHER.addURI("sms", "#", SMS_ALL_ID);
        URI_MATCHER.addURI("sms", "cmas", SMS_CMAS);
        URI_MATCHER.addURI("sms", "group", SMS_GROUP);
        URI_MATCHER.addURI("sms", "group/#", SMS_GROUP_ID);
        URI_MATCHER.addURI("sms", "smsc", SMSC);
        URI_MATCHER.addURI("sms", "smsc2", SMSC2);
        URI_MATCHER.addURI("sms", "icc", SMS_ICC);
        URI_MATCHER.addURI("sms", "icc/#", SMS_ICC_ID);
        URI_MATCHER.addURI("spamsms", null, SPAM_SMS);
        URI_MATCHER.addURI("spamsms", "#", SPAM_SMS_ID);
    }

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = MmsSmsDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (ProviderUtil.hasInValidQuerySql(ProviderUtil.isAccessRestricted(getContext(),
                getCallingPackage(), Binder.getCallingUid()), projection, selection, sortOrder)) {
            return null;
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = URI_MATCHER.match(uri);
        switch (match) {
            case SMS_ALL_ID:
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                // fall through
            case SMS_ALL:
                // Each message carries the service_category of its cmas row.
                qb.setTables(MmsSmsProviderUtil.joinSmsAndServiceCategory("sms"));
                break;
            case SMS_ICC:
                return getIccMessages();
            case SPAM_SMS_ID:
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                // fall through
            case SPAM_SMS:
                qb.setTables("spam_sms");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = qb.query(mOpenHelper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder == null ? "date DESC" : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private static final String[] ICC_COLUMNS = {"_id", "address", "body", "date", "type", "read",
            "service_center", "message_class", "reference_number", "sequence", "count",
            "icc_type"};

    /**
     * The messages on the SIM, one row each. _id is the message's index on the SIM; address is
     * the sender, or the recipient of a message stored as sent or unsent; reference_number,
     * sequence and count tell which part of a long message it is.
     */
    private static Cursor getIccMessages() {
        MatrixCursor cursor = new MatrixCursor(ICC_COLUMNS);
        for (SmsMessage sms : MSimUtils.getAllMessagesFromIcc(0)) {
            int status = sms.getStatusOnIcc();
            boolean sent = status == SmsManager.STATUS_ON_ICC_SENT
                    || status == SmsManager.STATUS_ON_ICC_UNSENT;
            SmsHeader header = MSimUtils.getSmsUserDataHeader(sms);
            SmsHeader.ConcatRef part = header == null ? null : header.concatRef;
            cursor.addRow(new Object[] {sms.getIndexOnIcc(),
                    sent ? MSimUtils.getRecipientAddress(sms) : sms.getDisplayOriginatingAddress(),
                    sms.getDisplayMessageBody(), sms.getTimestampMillis(),
                    !sent ? Telephony.Sms.MESSAGE_TYPE_INBOX
                            : status == SmsManager.STATUS_ON_ICC_SENT
                            ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_OUTBOX,
                    status == SmsManager.STATUS_ON_ICC_UNREAD ? 0 : 1,
                    sms.getServiceCenterAddress(), SmsProviderUtil.getMessageClass(sms),
                    part == null ? null : part.refNumber, part == null ? null : part.seqNumber,
                    part == null ? null : part.msgCount, SmsProviderUtil.getIccType(0)});
        }
        return cursor;
    }

    /**
     * Stores a message of content://sms in the thread of its address (made when missing), dated
     * now unless the caller dates it, and returns content://sms/<id>; content://sms/cmas stores
     * the alert row of a message and content://spamsms a message of the spam box.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        switch (URI_MATCHER.match(uri)) {
            case SMS_ALL:
                break;
            case SMS_CMAS:
                return SmsProviderUtil.insertCmasMessage(mOpenHelper.getWritableDatabase(),
                        initialValues);
            case SPAM_SMS:
                return SmsProviderUtil.insertSpamSms(getContext(),
                        mOpenHelper.getWritableDatabase(), initialValues);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String callingPkg = getCallingPackage();
        int callingUid = Binder.getCallingUid();
        ContentValues values = new ContentValues(initialValues);
        if (!SmsProviderUtil.isSubIdAssociatedWithUser(getContext(), values,
                Binder.getCallingUserHandle(), callingUid, callingPkg)) {
            return null;
        }
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        Long threadId = values.getAsLong("thread_id");
        String address = values.getAsString("address");
        if ((threadId == null || threadId == 0) && !TextUtils.isEmpty(address)) {
            values.put("thread_id", Telephony.Threads.getOrCreateThreadId(getContext(), address));
        }
        MmsSmsProvider.putCreatorAndSim(getContext(), values, callingUid, callingPkg);
        long rowId = mOpenHelper.getWritableDatabase().insert("sms", "body", values);
        if (rowId <= 0) {
            Log.e(TAG, "SmsProvider.insert: failed! " + values);
            return null;
        }
        Uri result = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, rowId);
        MmsSmsProvider.notifyChange(getContext(), result, callingPkg);
        return result;
    }

    /**
     * Deletes the matching messages and brings their threads up to date; a thread left without
     * messages goes with them. deleteMultipleMessages=true deletes them in one pass with the
     * delete triggers off; content://sms/group deletes the whole groups of the matching messages
     * and content://sms/group/<group_id> one group. content://sms/icc/<index> deletes a message
     * from the SIM.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String callingPkg = getCallingPackage();
        if (ProviderUtil.hasInValidSelectionSql(getContext(), callingPkg, selection)) {
            return 0;
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
            case SMS_ALL_ID:
                selection = DatabaseUtils.concatenateWhere("_id=" + ContentUris.parseId(uri),
                        selection);
                // fall through
            case SMS_ALL:
                count = SmsProviderUtil.deleteSmsAll(MmsProviderUtil.isDeleteMultipleMessage(uri),
                        db, selection, selectionArgs);
                break;
            case SMS_GROUP:
                count = SmsProviderUtil.deleteGroupSms(db, selection, selectionArgs);
                break;
            case SMS_GROUP_ID:
                count = SmsProviderUtil.deleteOneGroupSms(db, uri, selection);
                break;
            case SMS_ICC_ID:
                count = MSimUtils.deleteMessageFromIcc((int) ContentUris.parseId(uri), 0) ? 1 : 0;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (count > 0) {
            MmsSmsProvider.notifyChange(getContext(), uri, callingPkg);
        }
        return count;
    }

    /**
     * Updates the matching messages of content://sms or the one of content://sms/<id>; their
     * threads follow a change of read. content://sms/smsc and content://sms/smsc2 write the
     * service centre address (values smsc) of the SIM in slot 0 and 1.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (ProviderUtil.hasInValidSelectionSql(getContext(), getCallingPackage(), selection)) {
            return 0;
        }
        switch (URI_MATCHER.match(uri)) {
            case SMS_ALL_ID:
                selection = DatabaseUtils.concatenateWhere("_id=" + ContentUris.parseId(uri),
                        selection);
                // fall through
            case SMS_ALL:
                int count = mOpenHelper.getWritableDatabase().update("sms", values, selection,
                        selectionArgs);
                if (count > 0) {
                    MmsSmsProvider.notifyChange(getContext(), uri, getCallingPackage());
                }
                return count;
            case SMSC:
                return SmsProviderUtil.updateSmsCenterFromSim(getContext(), values, 0);
            case SMSC2:
                return SmsProviderUtil.updateSmsCenterFromSim(getContext(), values, 1);
            default:
                throw new UnsupportedOperationException("Cannot update " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
