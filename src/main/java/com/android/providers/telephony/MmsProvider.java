/*
 * Serves the MMS content URIs by mapping each matched URI to the pdu, part, addr or spam_pdu table
 * of the shared mmssms.db helper. query narrows a SQLiteQueryBuilder to the URI's id. insert,
 * delete and update either change rows in place or hand the work to MmsProviderUtil, and
 * successful live changes notify observers through MmsSmsProvider.notifyChange. A part row may own
 * a file under the app's parts directory: insert creates it and openFile serves it. onCreate must
 * run first, because every operation opens its database from mOpenHelper.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony;
import android.provider.Telephony.Mms;
import android.util.Log;

import com.android.providers.telephony.secutil.MmsProviderUtil;
import com.android.providers.telephony.secutil.SmsProviderUtil;
import com.google.android.mms.ContentType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The MMS provider (authority mms): messages (pdu), their parts with the part files under
 * getDir("parts"), and their addresses; and the spam box of MMS (authority spammms).
 */
public class MmsProvider extends ContentProvider {
    private static final String TAG = "TP/MmsProvider";

    /**
     * Match codes: ids in '#' segments are read with ContentUris.parseId or from the first path
     * segment. A URI outside these patterns yields NO_MATCH and falls to each method's default
     * branch.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int MMS_ALL = 0;
    private static final int MMS_ALL_ID = 1;
    private static final int MMS_MSG_PART = 2;
    private static final int MMS_MSG_ADDR = 3;
    private static final int MMS_PART = 4;
    private static final int MMS_PART_ID = 5;
    private static final int SPAM_MMS = 6;
    private static final int SPAM_MMS_ID = 7;
    private static final int SPAM_MMS_PART = 8;
    private static final int SPAM_MMS_ADDR = 9;

    static {
        URI_MATCHER.addURI("mms", null, MMS_ALL);
        URI_MATCHER.addURI("mms", "#", MMS_ALL_ID);
        URI_MATCHER.addURI("mms", "#/part", MMS_MSG_PART);
        URI_MATCHER.addURI("mms", "#/addr", MMS_MSG_ADDR);
        URI_MATCHER.addURI("mms", "part", MMS_PART);
        URI_MATCHER.addURI("mms", "part/#", MMS_PART_ID);
        URI_MATCHER.addURI("spammms", null, SPAM_MMS);
        URI_MATCHER.addURI("spammms", "#", SPAM_MMS_ID);
        URI_MATCHER.addURI("spammms", "#/part", SPAM_MMS_PART);
        URI_MATCHER.addURI("spammms", "#/addr", SPAM_MMS_ADDR);
    }

    /**
     * Set in onCreate to the shared device-protected helper; each call opens its database from it.
     */
    private SQLiteOpenHelper mOpenHelper;

    /**
     * Static delegations to MmsProviderUtil, callable without a provider instance.
     */
    public static byte[] getBytesByCharSet(String input, String encodingType) {
        return MmsProviderUtil.getBytesByCharSet(input, encodingType);
    }

    public static boolean checkCodingScheme(String input, String encodingType) {
        return MmsProviderUtil.checkCodingScheme(input, encodingType);
    }

    public static int deleteConversationParts(SQLiteDatabase db, String selection,
            String[] selectionArgs) {
        return MmsProviderUtil.deleteConversationParts(db, selection, selectionArgs);
    }

    /**
     * Deletes the matching messages with their parts, part files and addresses, and brings their
     * threads up to date.
     */
    public static int deleteMessages(SQLiteDatabase db, String selection, String[] selectionArgs) {
        // Passes null for context and URI, whereas delete passes its own context and request URI
        // to the same utility.
        return MmsProviderUtil.deleteMultipleMessage(null, null, db, selection, selectionArgs);
    }

    @Override
    public boolean onCreate() {
        // Returns true without opening the database; SQLiteOpenHelper opens it only on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = MmsSmsDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Rejects the query before any table is chosen. The restriction is decided from the
        // calling package and uid, and a projection, selection or sort order judged invalid for
        // that caller returns null instead of a cursor.
        if (ProviderUtil.hasInValidQuerySql(ProviderUtil.isAccessRestricted(getContext(),
                getCallingPackage(), Binder.getCallingUid()), projection, selection, sortOrder)) {
            return null;
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = URI_MATCHER.match(uri);
        switch (match) {
            case MMS_ALL_ID:
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                // fall through
            case MMS_ALL:
                qb.setTables("pdu");
                break;
            case MMS_MSG_PART:
                qb.appendWhere("mid=" + Long.parseLong(uri.getPathSegments().get(0)));
                qb.setTables("part");
                break;
            case MMS_MSG_ADDR:
                qb.appendWhere("msg_id=" + Long.parseLong(uri.getPathSegments().get(0)));
                qb.setTables("addr");
                break;
            case MMS_PART_ID:
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                MmsProviderUtil.makeDisplayName(projection);
                // fall through
            case MMS_PART:
                qb.setTables("part");
                break;
            case SPAM_MMS_ID:
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                // fall through
            case SPAM_MMS:
                qb.setTables("spam_pdu");
                break;
            // MMS_PART carries no id restriction and lists every part. SPAM_MMS_PART and
            // SPAM_MMS_ADDR match the URI table but are not queryable, so they land here with an
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // SQLiteQueryBuilder ANDs the caller's selection with any id clause added by appendWhere;
        // there is no grouping.
        Cursor cursor = qb.query(mOpenHelper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder);
        // Registers the requested URI, so a notifyChange on it (as insert, delete and update send)
        // refreshes this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * content://mms stores a message (dated now, in seconds, unless the caller dates it);
     * content://mms/<id>/part a part of it, whose file is made under getDir("parts") unless the
     * part is text or SMIL, which has none; content://mms/<id>/addr an address of it. content://spammms and its
     * <id>/part and <id>/addr store the same in the spam box.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        String callingPkg = getCallingPackage();
        int callingUid = Binder.getCallingUid();
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Works on a copy, leaving the caller's values untouched. initialValues stays available as
        // the unmodified input for the subject and address helpers.
        ContentValues values = new ContentValues(initialValues);
        Uri result;
        switch (URI_MATCHER.match(uri)) {
            case MMS_ALL: {
                // A message whose subscription does not belong to the calling user is dropped,
                // returning null without logging or notifying.
                if (!MmsProviderUtil.isSubIdAssociatedWithUser(getContext(), values,
                        Binder.getCallingUserHandle(), callingUid, callingPkg)) {
                    return null;
                }
                if (!values.containsKey("date")) {
                    // The date is stored in seconds, not milliseconds: 12345678 ms is stored as
                    // 12345. This matches the date * 1000 scaling in the thread summary.
                    values.put("date", System.currentTimeMillis() / 1000);
                }
                MmsProviderUtil.setMmsSubjectToIsoString(initialValues, values);
                MmsSmsProvider.putCreatorAndSim(getContext(), values, callingUid, callingPkg);
                // A rowId of -1 means the insert failed. result then stays null and the shared
                // failure branch below logs it.
                long rowId = db.insert("pdu", null, values);
                result = rowId > 0 ? ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, rowId)
                        : null;
                break;
            }
            case MMS_MSG_PART: {
                // The mid is stored as the path segment string; the INTEGER affinity of the column
                // converts a numeric string.
                values.put("mid", uri.getPathSegments().get(0));
                String contentType = values.getAsString("ct");
                // Text and SMIL parts keep their content in the row, so any _data the caller
                // supplied is removed. Every other content type gets a fresh file path.
                if (!ContentType.TEXT_PLAIN.equals(contentType)
                        && !ContentType.APP_SMIL.equals(contentType)) {
                    try {
                        // Named PART_<time> as the app's other part paths are; restore reads the time.
                        File dir = getContext().getDir("parts", 0);
                        long time = System.currentTimeMillis();
                        File partFile;
                        // createNewFile returns false when the name already exists, so the time is
                        // raised by one until a free name is found; for example, if PART_1000 is
                        // taken, PART_1001 is used. The file is created empty and only its path is
                        // stored.
                        while (!(partFile = new File(dir, "PART_" + time)).createNewFile()) {
                            time++;
                        }
                        values.put("_data", partFile.getPath());
                    } catch (IOException e) {
                        // An I/O failure aborts the insert before any part row is written and
                        // surfaces to the caller as an unchecked exception.
                        throw new IllegalStateException("Unable to create new partFile", e);
                    }
                } else {
                    values.remove("_data");
                }
                long rowId = db.insert("part", null, values);
                result = rowId > 0 ? Uri.parse("content://mms/part/" + rowId) : null;
                break;
            }
            case MMS_MSG_ADDR: {
                values.put("msg_id", uri.getPathSegments().get(0));
                MmsProviderUtil.setMmsAddress(initialValues, values);
                long rowId = db.insert("addr", null, values);
                result = rowId > 0 ? Uri.withAppendedPath(uri, String.valueOf(rowId)) : null;
                break;
            }
            case SPAM_MMS: {
                // Spam inserts go into the inbox box and return early, notifying the spam filter
                // instead of MmsSmsProvider.
                long rowId = MmsProviderUtil.insertSpamMms(db, values, Mms.MESSAGE_BOX_INBOX);
                if (rowId <= 0) {
                    return null;
                }
                result = ContentUris.withAppendedId(uri, rowId);
                SmsProviderUtil.notifySpamFilterChange(getContext(), result);
                return result;
            }
            // Spam parts and addresses return whatever the helper gives, skipping the failure log
            // and the notification below.
            case SPAM_MMS_PART:
                return MmsProviderUtil.insertSpamPart(getContext(), db, values, uri);
            case SPAM_MMS_ADDR:
                return MmsProviderUtil.insertSpamAddr(db, values, uri);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Reached only by the three live cases; logs the values that failed to insert.
        if (result == null) {
            Log.e(TAG, "MmsProvider.insert: failed! " + values);
            return null;
        }
        MmsSmsProvider.notifyChange(getContext(), result, callingPkg);
        return result;
    }

    /**
     * content://mms[/<id>] deletes messages with their parts, files, addresses and mirrored
     * secret chat rows, and brings their threads up to date (deleteMultipleMessages=true: in one
     * pass with the delete triggers off); content://mms/part/<id> deletes a part with its file;
     * content://spammms[/<id>] deletes spam messages with their parts and addresses.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String callingPkg = getCallingPackage();
        // An invalid selection reports 0 rows deleted instead of throwing.
        if (ProviderUtil.hasInValidSelectionSql(getContext(), callingPkg, selection)) {
            return 0;
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
            case MMS_ALL_ID:
                // concatenateWhere ANDs the id clause with the caller's selection: _id=12 and
                // read=1 give (_id=12) AND (read=1). With no selection, only the id clause
                // remains.
                selection = DatabaseUtils.concatenateWhere("_id=" + ContentUris.parseId(uri),
                        selection);
                // fall through
            case MMS_ALL:
                // The URI decides the path: isDeleteMultipleMessage chooses between the bulk
                // delete and the per-message pdu delete, and both receive the context and the URI.
                count = MmsProviderUtil.isDeleteMultipleMessage(uri)
                        ? MmsProviderUtil.deleteMultipleMessage(getContext(), uri, db, selection,
                                selectionArgs)
                        : MmsProviderUtil.deletePduMessages(getContext(), db, selection,
                                selectionArgs, uri, null);
                break;
            case MMS_PART_ID:
                // Parts can be deleted only by id; MMS_PART and the message-level part and addr
                // URIs throw.
                count = MmsProviderUtil.deleteConversationParts(db, DatabaseUtils.concatenateWhere(
                        "_id=" + ContentUris.parseId(uri), selection), selectionArgs);
                break;
            case SPAM_MMS_ID:
                selection = DatabaseUtils.concatenateWhere("_id=" + ContentUris.parseId(uri),
                        selection);
                // fall through
            case SPAM_MMS:
                // Spam deletes return at once and send no change notification.
                return MmsProviderUtil.deleteSpamMessages(db, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified on the request URI only when at least one row was deleted.
        if (count > 0) {
            MmsSmsProvider.notifyChange(getContext(), uri, callingPkg);
        }
        return count;
    }

    /**
     * Opens the file of a part, content://mms/part/<id>.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only a single part URI carries a file. openFileHelper reads the path from the row's
        // _data column, so a text or SMIL part, which has no _data, cannot be opened.
        if (URI_MATCHER.match(uri) != MMS_PART_ID) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return openFileHelper(uri, mode);
    }

    /**
     * content://mms[/<id>] updates messages: a delivery or read report (d_rpt_st or rr_st above 0)
     * counts one more report, and a read or seen change reaches the mirrored secret chat rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only message rows can be updated; parts, addresses and spam rows throw
        // UnsupportedOperationException.
        switch (URI_MATCHER.match(uri)) {
            case MMS_ALL_ID:
                selection = DatabaseUtils.concatenateWhere("_id=" + ContentUris.parseId(uri),
                        selection);
                // fall through
            case MMS_ALL:
                break;
            default:
                throw new UnsupportedOperationException("Cannot update " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Report status updates take their own path and return that path's count directly,
        // skipping the mirrored-row sync and the notification below.
        if (MmsProviderUtil.isUpdateDeliveryReadReportStatus(values)) {
            return MmsProviderUtil.updateDeliveryReadReportStatus(db, "pdu", values, selection);
        }
        int count = db.update("pdu", values, selection, selectionArgs);
        if (count > 0) {
            // Runs only after at least one pdu row changed, and before observers are notified.
            MmsProviderUtil.updateRcsWithMmsSelection(db, values, selection, selectionArgs);
            MmsSmsProvider.notifyChange(getContext(), uri, getCallingPackage());
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
