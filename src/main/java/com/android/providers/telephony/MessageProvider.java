/*
 * Exposes file-transfer content and thumbnails from the shared messages table by message id,
 * resolving each to a remote content URI before opening a read-only descriptor. The query and
 * getType methods answer metadata for file and thumbnail URIs, and a file query first runs
 * ensureSize to fill a zero size from disk. The openFile method drops the caller's identity and
 * delegates to openFileInternal, which reads transport_type and remote_id through queryColumn to
 * pick an MMS part or IM URI. Insert notifies observers; delete and update change nothing. The
 * static routines rank MMS part rows within a group from its SMIL document.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.telephony.secutil.SecProviderUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Message Provider to answer queries for the file location for ft_file.
 */
public class MessageProvider extends ContentProvider {
    private static final String TAG = "TP/MessageProvider";
    private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    private static final long[] EMPTY_LONG_ARRAY = new long[0];
    /**
     * Shared empty result returned by getSmileDocumentMap when no SMIL part exists or the query
     * fails.
     */
    private static final HashMap<Long, String> EMPTY_SMILE_DOCUMENT_MAP = new HashMap<>();
    /**
     * Instance timer used only by openFileInternal to log how long resolving and opening a remote
     * descriptor took.
     */
    private MmsSmsProvider.TimeChecker mTimeChecker =
            new MmsSmsProvider.TimeChecker();

    private static final int MESSAGES = 1;
    private static final int MESSAGE_ID = 2;
    private static final int FT_FILE = 3;
    private static final int FT_THUMBNAIL = 4;

    private static String AUTHOIRTY = "message";

    private static String TABLE_MESSAGES = "messages";

    private static Uri CONTENT_URI = Uri.parse("content://" + AUTHOIRTY);

    /**
     * Set in onCreate from the shared MmsSmsDatabaseHelper; every query, insert and ensureSize
     * call depends on it, so onCreate must have run first.
     */
    private SQLiteOpenHelper mOpenHelper;

    static {
        sURLMatcher.addURI(AUTHOIRTY, null, MESSAGES);
        sURLMatcher.addURI(AUTHOIRTY, "#", MESSAGE_ID);
        sURLMatcher.addURI(AUTHOIRTY, "thumbnail/#", FT_THUMBNAIL);
        sURLMatcher.addURI(AUTHOIRTY, "file/#", FT_FILE);
    }

    @Override
    public boolean onCreate() {
        // Ties read and write access checks of this provider to the SMS read and write app-ops.
        setAppOps(android.app.AppOpsManager.OP_READ_SMS, android.app.AppOpsManager.OP_WRITE_SMS);
        mOpenHelper = MmsSmsDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // MESSAGES, MESSAGE_ID and unmatched URIs all keep this wildcard type.
        String type = "*/*";
        switch (sURLMatcher.match(uri)) {
            case MESSAGES:
            case MESSAGE_ID:
                break;
            case FT_FILE:
                // Uses the stored content_type of the row; a missing row yields the "0" sentinel
                // from queryColumn.
                type = queryColumn(TABLE_MESSAGES, ContentUris.parseId(uri), "content_type");
                break;
            case FT_THUMBNAIL:
                type = "";
                break;
        }
        return type;
    }

    /**
     * Reads a single column of the messages row whose _id equals id and returns it as a string,
     * returning "0" when no row matches so a remote_id lookup parses as 0 and resolves to no URI.
     */
    private String queryColumn(String table, long id, String column) {
        Cursor cursor = null;
        try {
            cursor = mOpenHelper.getReadableDatabase().query(
                    "messages", new String[] {column},
                    "_id = ? ",
                    new String[]{String.valueOf(id)}, null, null, null);

            if (cursor == null || !cursor.moveToNext()) {
                return "0";
            }
            return cursor.getString(cursor.getColumnIndex(column));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only read access is served; any write or read-write mode fails before the database is
        // touched.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Unsupported mode " + mode + " for " + uri);
        }
        // The nested resolver calls to the remote providers run under this provider's identity,
        // and the finally block restores the caller's identity even if opening throws.
        final long token = Binder.clearCallingIdentity();
        try {
            return openFileInternal(uri, mode);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    public ParcelFileDescriptor openFileInternal(Uri uri, String mode)
            throws FileNotFoundException {

        Uri newUri = null;
        ParcelFileDescriptor returnFd = null;
        int match = sURLMatcher.match(uri);
        Log.d(TAG, "openFile: uri=" + uri + ", mode=" + mode + ", match=" + match);

        switch (match) {
            case FT_FILE:
            case FT_THUMBNAIL:
                mTimeChecker.start();
                // The transport type decides which remote provider holds the bytes.
                String transportType = queryColumn(TABLE_MESSAGES, ContentUris.parseId(uri),
                        "transport_type");
                // Plain SMS, MMS and em rows have no file here, so no descriptor is returned.
                if ("sms".equals(transportType)
                        || "mms".equals(transportType)
                        || "em".equals(transportType)) {
                    return null;
                }
                switch (match) {
                    case FT_FILE:
                        newUri = creatFileUriRemote(transportType, ContentUris.parseId(uri));
                        // For IM transfers whose full file is not on disk, the thumbnail URI is
                        // opened instead.
                        if (newUri != null && isImType(transportType) && !isFileExist(newUri)) {
                            newUri = creatThumbnailUriRemote(transportType, ContentUris.parseId(uri));
                        }
                        break;
                    case FT_THUMBNAIL:
                        newUri = creatThumbnailUriRemote(transportType, ContentUris.parseId(uri));
                        break;
                }
                // A null newUri (no remote_id or an unsupported transport type) leaves returnFd
                // null, so the caller receives no descriptor.
                if (newUri != null) {
                    returnFd = getContext().getContentResolver().openFileDescriptor(newUri, mode);
                    mTimeChecker.end();
                    Log.d(TAG, "openFile: actualUri=" + newUri + ", mode=" + mode + ", match=" + match
                        + " : " + mTimeChecker.getElapsed());
                }
                break;
        }
        // URIs other than file and thumbnail also fall through to a null descriptor.
        return returnFd;
    }

    /**
     * Treats rcs_ft, em_ft and easyshare as IM file transfers, the types served by the im
     * authority.
     */
    public boolean isImType(String transportType) {
        return "rcs_ft".equals(transportType)
                || "em_ft".equals(transportType)
                || "easyshare".equals(transportType);
    }

    /**
     * Reads _display_name from the remote provider and treats it as a filesystem path; true only
     * when that path is an existing regular file, false when no row comes back.
     */
    private boolean isFileExist(Uri newUri) {
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(newUri,
                    new String [] {"_display_name"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String filePath = cursor.getString(0);
                File file = new File(filePath);
                return file.isFile();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public Uri creatFileUriRemote(String transportType, long id) {
        long remoteId = Long.parseLong(queryColumn(TABLE_MESSAGES, id, "remote_id"));
        if (remoteId > 0) {
            if("mms_part".equals(transportType)) {
                return ContentUris.withAppendedId(Uri.parse("content://mms/part"), remoteId);
            } else if(isImType(transportType)) {
                return ContentUris.withAppendedId(Uri.parse("content://im/ft_file"), remoteId);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public Uri creatThumbnailUriRemote(String transportType, long id) {
        Uri thumbnail;
        if(isImType(transportType)) {
            long remoteId = Long.parseLong(queryColumn(TABLE_MESSAGES, id, "remote_id"));
            if (remoteId > 0) {
                thumbnail =
                        ContentUris.withAppendedId(Uri.parse("content://im/ft_thumbnail"), remoteId);
            } else {
                return null;
            }
        } else {
            thumbnail = creatFileUriRemote(transportType, id);
        }
        return thumbnail;
    }

    private void notifyChange(Uri uri, String callerPkg) {
        // Messages inserted by packages that SecProviderUtil flags are stored without notifying
        // observers.
        if (SecProviderUtil.shouldSkipInsertedMessage(callerPkg)) {
            return;
        }
        final ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null, true, UserHandle.USER_ALL);

        // Observers of the combined MmsSms URI are notified as well, for all users, so
        // conversation views also refresh.
        cr.notifyChange(Telephony.MmsSms.CONTENT_URI, null, true, UserHandle.USER_ALL);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Starts the static timer whose elapsed time is logged after the switch; unsupported URIs
        // throw before that log runs.
        MmsSmsProvider.TimeChecker.sStart();
        int match = sURLMatcher.match(uri);
        Log.d(TAG, "query, match:" + match + ", calling pid = " + Binder.getCallingPid());

        Cursor cursor = null;
        switch (match) {
            case MESSAGES:
            case MESSAGE_ID:
                // Plain message URIs return a null cursor.
                break;
            case FT_FILE:
                // Fills a missing size first so the _size column returned below reflects the file
                // on disk.
                ensureSize(ContentUris.parseId(uri));
                cursor = mOpenHelper.getReadableDatabase().query(
                        TABLE_MESSAGES, DISPLAY_PROJECTION,
                        "_id = ? ",
                        new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null);
                break;
            case FT_THUMBNAIL:
                cursor = mOpenHelper.getReadableDatabase().query(
                        TABLE_MESSAGES, THUMBNAIL_DISPLAY_PROJECTION,
                        "_id = ? " ,
                        new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported query Uri : " + uri);
        }

        Log.d(TAG, "query, match " + match + ":" + MmsSmsProvider.TimeChecker.sEnd());

        return cursor;
    }

    /**
     * Aliases message columns to the openable-column names, so a file query exposes the content
     * path as both _display_name and _data.
     */
    private static final String[] DISPLAY_PROJECTION = {
            "content AS _display_name",
            "content AS _data",
            "content_type AS mime_type",
            "size AS _size",
            "file_name AS title"
    };

    /**
     * Same shape as DISPLAY_PROJECTION, but exposes the thumbnail path instead of the content.
     */
    private static final String[] THUMBNAIL_DISPLAY_PROJECTION = {
        "thumbnail AS _display_name",
        "thumbnail AS _data",
        "content_type AS mime_type",
        "size AS _size",
        "file_name AS title"
    };

    private static final String[] SIZE_PROJECTION = {
            "_id",
            "content",
            "size"
    };

    /**
     * Acts only on a row of this id whose size is 0; when content holds a local file path, the
     * file length is written back to the size column.
     */
    private void ensureSize(long id) {
        String content = null;
        long partId = -1;
        try (Cursor c = mOpenHelper.getReadableDatabase().query(
                TABLE_MESSAGES, SIZE_PROJECTION,
                "_id = ?  AND size == 0",
                new String[] { String.valueOf(id) }, null, null, null)) {
            if (c.moveToFirst()) {
                partId = c.getLong(c.getColumnIndexOrThrow("_id"));
                content = c.getString(c.getColumnIndexOrThrow("content"));
            } else {
                Log.d(TAG, "ensureSize nothing to update for id " + id);
                return;
            }
        }
        if (TextUtils.isEmpty(content) || content.indexOf("content://") > -1) {
            Log.e(TAG, "ensureSize no file path");
            return;
        }
        File f = new File(content);
        if (!f.isFile()) {
            Log.e(TAG, "ensureSize file not exist");
            return;
        }
        long size = f.length();
        // An empty file leaves size at 0, so the row is checked again on the next file query.
        if (size == 0) {
            Log.d(TAG, "ensureSize size 0");
            return;
        }
        ContentValues sizeValue = new ContentValues(1);
        sizeValue.put("size", size);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.update("messages", sizeValue, "_id = ? ", new String[] { String.valueOf(id) });
        Log.d(TAG, "ensureSize update id = " + partId + ", size = " + size + ", affected = " + count);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri rowUri = null;
        String callerPkg = getCallingPackage();
        int match = sURLMatcher.match(uri);
        switch (match) {
            case MESSAGES: {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // The values are inserted unchanged, and the new row id is appended to CONTENT_URI
                // for both the result and the notification.
                long rowId = db.insert(TABLE_MESSAGES, null, values);
                rowUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
                notifyChange(rowUri, callerPkg);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unsupported insert Uri : " + uri);
        }
        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted; always reports zero rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is updated; always reports zero rows.
        return 0;
    }

    /**
     * Updates part order over all MMS messages.
     *
     * @param writableDb writable database instance
     */
    public static void updatePartOrderAll(SQLiteDatabase writableDb) {
        // Loads the groups needing an order and the SMIL map once, then updates each group; either
        // being empty ends the pass with no writes.
        Log.d(TAG, "partOrder : [start] updatePartOrderAll");
        MmsSmsProvider.TimeChecker timeChecker =
                new MmsSmsProvider.TimeChecker();
        timeChecker.start();

        long[] groupIds = getGroupIdOfNoPartOrder(writableDb);
        if (groupIds.length == 0) {
            Log.d(TAG, "partOrder : [done] updatePartOrderAll, no group to update");
            return;
        }

        // The mid of a smil part is looked up as a group id.
        HashMap<Long, String> midAndSmilType = getSmileDocumentMap(writableDb);
        if (midAndSmilType.size() == 0) {
            Log.d(TAG, "partOrder : [done] updatePartOrderAll, no smil");
            return;
        }

        for (long groupId: groupIds) {
            // A group with no SMIL part gets null here, which updatePartOrder rejects without
            // writing.
            String smilDoc = midAndSmilType.get(groupId);

            updatePartOrder(writableDb, smilDoc, groupId);
        }

        Log.d(TAG, "partOrder : [done] updatePartOrderAll, groups# " + groupIds.length +
                ", " + timeChecker.end());
    }

    /**
     * Returns a collection of group ids that have no part order. Each element is unique.
     * Only 'mms_part' rows with a positive remote_id are considered, and groups with no more
     * than one such row are left out.
     *
     * @param writableDb A writable database instance to query.
     * @return Returns a collection of group ids. Otherwise an empty collection is returned in
     *         case of any exception.
     */
    private static long[] getGroupIdOfNoPartOrder(SQLiteDatabase writableDb) {
        // projection
        final String [] projection = { "group_id" };

        // selection
        final String selection = "remote_id > 0 AND part_order = 0 AND transport_type = 'mms_part'";

        // group by
        final String groupBy = "group_id";

        // having
        final String having = "COUNT(group_id) > 1";

        // Grouping on group_id with the COUNT having clause returns each group id once, and only
        // for groups with two or more unordered MMS part rows.
        try (Cursor cursor = writableDb.query("messages",
                projection, selection, null /* selectionArgs */, groupBy, having,
                null /* sortOrder */)) {
            long[] groupIds;

            if (cursor.getCount() == 0) {
                return EMPTY_LONG_ARRAY;
            }

            groupIds = new long[cursor.getCount()];
            // The cursor count sized the array, so the loop fills it exactly.
            for (int i = 0; cursor.moveToNext(); ++i) {
                groupIds[i] = cursor.getLong(0);
            }

            return groupIds;
        } catch (Exception e) {
            e.printStackTrace();
            return EMPTY_LONG_ARRAY;
        }
    }

    /**
     * Returns a collection of tuples of mid and smil document. Each element of the
     * collection is of unique mid.
     *
     * @param writableDb A writable database instance for query.
     * @return Returns non-nullable collection. Otherwise, an empty collection is returned in
     *         case any query failure.
     */
    private static HashMap<Long, String> getSmileDocumentMap(SQLiteDatabase writableDb) {
        final String[] projection = { "mid", "text" };
        final String selection = "ct = 'application/smil'";

        // Reads every SMIL part from the part table, whose mid is later matched against group ids.
        try(Cursor cursor = writableDb.query("part",
                projection, selection, null, null, null, null)) {
            if (cursor.getCount() == 0) {
                return EMPTY_SMILE_DOCUMENT_MAP;
            }

            HashMap<Long, String> midAndSmil = new HashMap<>(cursor.getCount());

            while (cursor.moveToNext()) {
                // Returns MID of smil part, text of smil document
                long mid = cursor.getLong(0); // mid
                String smilDocument = cursor.getString(1); // text

                // If two SMIL parts share a mid, the later row replaces the earlier one.
                midAndSmil.put(mid, smilDocument);
            }

            return midAndSmil;
        } catch (Exception e) {
            e.printStackTrace();
            return EMPTY_SMILE_DOCUMENT_MAP;
        }
    }

    /**
     * Updates part order in parts of the given MID, matching parts by their remote_id.
     *
     * @param writableDb A writable database instance to use.
     * @param smilDocument smil document text
     * @param mid id used as the group_id of the parts to update.
     */
    public static void updatePartOrder(SQLiteDatabase writableDb, String smilDocument, long mid) {
        Log.d(TAG, "partOrder : [start] update part_order");

        // Non-positive group ids and empty or null SMIL text end the update without touching the
        // table.
        if (mid <= 0) {
            Log.d(TAG, "partOrder : [done], invalid mid");
            return;
        }

        if (TextUtils.isEmpty(smilDocument)) {
            Log.d(TAG, "partOrder : [done], invalid smilDocument");
            return;
        }

        long[] orderedPartIds = null;
        // PartOrderFinder matches the group's part rows against the SMIL document and returns
        // their remote ids in display order; any failure leaves orderedPartIds null.
        try (Cursor cursor = Messages.PartOrderFinder.queryPartContents(writableDb, mid)) {
            Messages.PartOrderFinder partOrderFinder =
                    new Messages.PartOrderFinder(smilDocument, cursor);

            orderedPartIds = partOrderFinder.analyze();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (orderedPartIds == null || orderedPartIds.length == 0) {
            Log.i(TAG, "partOrder : [done], orderedPartIds is null or empty");
            return;
        }

        // Two bound values per part (remote_id and its order) plus one for the group id; for three
        // parts this is 7.
        String[] args = new String[orderedPartIds.length * 2 + 1];

        final String sql;
        {
            StringBuilder partOrderSqlBuilder =
                    new StringBuilder("UPDATE messages SET part_order =  CASE remote_id");

            int order = 0;
            int i = 0;
            // Each remote id gets its position as part_order: parts 12, 7 and 30 produce WHEN 12
            // THEN 0, WHEN 7 THEN 1, WHEN 30 THEN 2.
            for (long partId: orderedPartIds) {
                partOrderSqlBuilder.append(" WHEN ? THEN ?");

                args[i++] = String.valueOf(partId);
                args[i++] = String.valueOf(order);

                ++order;
            }

            // Rows of the group whose remote_id is not in the ordered list fall to ELSE and are
            // set to 0.
            final String groupIdTerm = " ELSE 0 END WHERE group_id = ?";
            final String conjunction = " AND ";
            final String remoteIdTerm = "remote_id > 0";
            final String transportTypeTerm = "transport_type = 'mms_part'";

            partOrderSqlBuilder.append(groupIdTerm + conjunction +
                    remoteIdTerm + conjunction + transportTypeTerm);

            sql = partOrderSqlBuilder.toString();

            args[i] = String.valueOf(mid);
        }

        // All values are passed as bind arguments, so a single statement reorders the whole group.
        writableDb.execSQL(sql, args);

        Log.d(TAG, "partOrder : [done], update part_order");
    }
}
