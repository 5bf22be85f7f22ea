/*
 * Serves chat messages and file transfers through a content provider under the "im" and "spam_im"
 * authorities. Rows live in the im, ft, spam_im, spam_ft and bin_ft tables of the shared
 * MmsSmsDatabaseHelper database. Calls match the URI against sUriMatcher, pick a table or view,
 * and limit rows to the calling user's subscriptions through ImProviderUtil; writes then notify
 * observers. File-transfer rows own files on disk: inserts create empty placeholder files through
 * getFtFilePath and the update*Path helpers, deletes remove them through deleteDirectory before
 * the rows go, and openFile reads them back through the "_data" column that query builds. Public
 * static helpers let other code delete IM and FT rows with the same file and MMS cleanup, dropping
 * the delete triggers around bulk deletes and restoring them afterward.
 */
package com.android.providers.telephony;

import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.telephony.seccommon.MessageFeature;
import com.android.providers.telephony.secutil.FileUtil;
import com.android.providers.telephony.secutil.ImProviderUtil;
import com.android.providers.telephony.secutil.MmsProviderUtil;
import com.android.providers.telephony.secutil.MmsSmsProviderUtil;
import com.android.providers.telephony.secutil.SecProviderUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@hide}
 */
public final class ImProvider extends ContentProvider {
    private static final String TAG = "TP/ImProvider";
    /**
     * Maps paths under both authorities to the int codes below; a URI matching no pattern yields
     * NO_MATCH, which none of the switch cases handle.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String IM_AUTHORITY = "im";
    private static final String SPAM_IM_AUTHORITY = "spam_im";

    private static final int MESSAGE_CHATS = 0;
    private static final int MESSAGE_CHATS_ID = 1;
    private static final int CHATS_THREAD_ID = 7;
    private static final int MESSAGE_FTS = 2;
    private static final int MESSAGE_FTS_ID = 3;
    private static final int MESSAGE_FTS_THUMBNAIL = 4;
    private static final int MESSAGE_FTS_FILE = 5;
    private static final int FTS_ORIGINAL = 32;
    private static final int GEO_INFO = 9;
    private static final int IMS_FTS_MIGRATION = 34;
    private static final int CHECK_INVALID_FTS_FILE_PATH = 35;

    //RCS Provider
    private static final int RCS_IM_QUEUEING_MESSAGES = 24;

    /**
     * bin_ft is only touched by the two migration paths reached through update; no URI maps to it
     * directly.
     */
    private static final String IM_TABLE = "im";
    private static final String FT_TABLE = "ft";
    private static final String BIN_FT_TABLE = "bin_ft";

    /**
     * Spam codes route to the spam_im and spam_ft tables, which query serves only to callers
     * holding the privileged phone-state permission.
     */
    private static final int SPAM_MESSAGE_CHATS_INBOX = 20;
    private static final int SPAM_MESSAGE_CHATS_INBOX_ID = 21;
    private static final int SPAM_MESSAGE_FTS_INBOX = 22;
    private static final int SPAM_MESSAGE_FTS_INBOX_ID = 23;
    private static final int SPAM_MESSAGE_FTS_INBOX_THUMBNAIL_ID = 33;
    private static final String SPAM_IM_TABLE = "spam_im";
    private static final String SPAM_FT_TABLE = "spam_ft";

    /**
     * Read-info codes are served only by query, through getRcsImFtContents, and return a fixed
     * column list rather than the caller's projection.
     */
    private static final int MESSAGE_IM_READINFO = 25;
    private static final int MESSAGE_IM_READINFO_MSGID = 26;
    private static final int MESSAGE_IM_READINFO_THREADID = 27;
    private static final int MESSAGE_FT_READINFO = 28;
    private static final int MESSAGE_FT_READINFO_MSGID = 29;
    private static final int MESSAGE_FT_READINFO_THREADID = 30;

    private static final int BACKUP_AND_RESTORE_INFO = 31;

    public static final Uri FT_PROGRESS_URI = Uri.parse("content://im/progress");

    /**
     * Box value for getQueuedImMessages that adds no type filter, only the optional session
     * restriction.
     */
    private static final String PENDING_MESSAGE = "pending";

    static {
        // "#" accepts only a numeric segment, while "*" accepts any single segment; the
        // conversation thread ids are therefore parsed later and a non-numeric one fails at that
        // point.
        sUriMatcher.addURI(IM_AUTHORITY, "chat", MESSAGE_CHATS);
        sUriMatcher.addURI(IM_AUTHORITY, "chat/#", MESSAGE_CHATS_ID);
        sUriMatcher.addURI(IM_AUTHORITY, "chat/conversations/*",
                CHATS_THREAD_ID);
        sUriMatcher.addURI(IM_AUTHORITY, "ft", MESSAGE_FTS);
        sUriMatcher.addURI(IM_AUTHORITY, "ft/#", MESSAGE_FTS_ID);
        sUriMatcher.addURI(IM_AUTHORITY, "ft/conversations/*", 8);
        sUriMatcher.addURI(IM_AUTHORITY, "ft_thumbnail/#", MESSAGE_FTS_THUMBNAIL);
        sUriMatcher.addURI(IM_AUTHORITY, "ft_file/#", MESSAGE_FTS_FILE);
        sUriMatcher.addURI(IM_AUTHORITY, "ft_original/#", FTS_ORIGINAL);
        sUriMatcher.addURI(IM_AUTHORITY, "geo/#", GEO_INFO);
        // Both migration paths are handled only in update, which returns early for them without
        // the sub-id filter or change notification.
        sUriMatcher.addURI(IM_AUTHORITY, "migration_ims_ft", IMS_FTS_MIGRATION);
        sUriMatcher.addURI(IM_AUTHORITY, "migration_invalid_ft_file_path", CHECK_INVALID_FTS_FILE_PATH);
        sUriMatcher.addURI(IM_AUTHORITY, "queue-messages",
                RCS_IM_QUEUEING_MESSAGES);

        sUriMatcher.addURI(SPAM_IM_AUTHORITY, "chat_inbox", SPAM_MESSAGE_CHATS_INBOX);
        sUriMatcher.addURI(SPAM_IM_AUTHORITY, "chat_inbox/#", SPAM_MESSAGE_CHATS_INBOX_ID);
        sUriMatcher.addURI(SPAM_IM_AUTHORITY, "ft_inbox", SPAM_MESSAGE_FTS_INBOX);
        sUriMatcher.addURI(SPAM_IM_AUTHORITY, "ft_inbox/#", SPAM_MESSAGE_FTS_INBOX_ID);
        sUriMatcher.addURI(SPAM_IM_AUTHORITY, "ft_thumbnail/#", SPAM_MESSAGE_FTS_INBOX_THUMBNAIL_ID);

        // Only query handles the rcs_read_* paths; the "#" segment is checked again there with
        // Long.parseLong before it is concatenated into SQL.
        sUriMatcher.addURI(IM_AUTHORITY, "rcs_read_im", MESSAGE_IM_READINFO);
        sUriMatcher.addURI(IM_AUTHORITY, "rcs_read_im_msgid/#", MESSAGE_IM_READINFO_MSGID);
        sUriMatcher.addURI(IM_AUTHORITY, "rcs_read_im_threadid/#", MESSAGE_IM_READINFO_THREADID);
        sUriMatcher.addURI(IM_AUTHORITY, "rcs_read_ft", MESSAGE_FT_READINFO);
        sUriMatcher.addURI(IM_AUTHORITY, "rcs_read_ft_msgid/#", MESSAGE_FT_READINFO_MSGID);
        sUriMatcher.addURI(IM_AUTHORITY, "rcs_read_ft_threadid/#", MESSAGE_FT_READINFO_THREADID);

        // Served by MmsSmsProviderUtil.getMessageBnrInformation without any table or sub-id
        // filtering here.
        sUriMatcher.addURI(IM_AUTHORITY, "rcs_bnr_info", BACKUP_AND_RESTORE_INFO);
    }

    /**
     * Assigned once in onCreate from MmsSmsDatabaseHelper.getInstance, so every method here works
     * on that one database.
     */
    private SQLiteOpenHelper mOpenHelper;

    /**
     * Deletes the rows chosen by the URI, along with their files and linked MMS data, and returns
     * the number of rows removed. List URIs combine the caller's selection with the sub-id filter;
     * single-id URIs use only the id.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        UserHandle userHandle = Binder.getCallingUserHandle();
        String calledFromPackage = getCallingPackage();
        int count = 0;
        int unreadCount = 0;
        int match = sUriMatcher.match(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        Log.d(TAG, "delete match=" + match + ", calling pid = " + Binder.getCallingPid());

        // A selection that ProviderUtil rejects for this caller ends the call with 0 before the
        // database is changed.
        if (ProviderUtil.hasInValidSelectionSql(getContext(), calledFromPackage, selection)) {
            return 0;
        }

        // A null filter means the calling user may see no rows, so nothing is deleted; an empty
        // string adds no restriction, because concatenateWhere returns the other clause unchanged.
        String selectionBySubIds = ImProviderUtil.getSubIdFilter(getContext(), userHandle);
        if (selectionBySubIds == null) {
            Log.i(TAG, "delete subIdFilter null");
            return 0;
        }

        switch(match) {
            case MESSAGE_CHATS:     //concrete List
                try {
                    selection = DatabaseUtils.concatenateWhere(selection, selectionBySubIds);
                    // The thread id and the unread count are both read before the delete, since
                    // once the rows are gone neither can be recovered from them.
                    long messageThreadId = getMessagesThreadId(db, uri, selection, selectionArgs);
                    unreadCount = getUnreadCount(db, IM_TABLE, selection, selectionArgs);
                    long startTime = System.currentTimeMillis();
                    // With deleteMultipleMessages=true the delete runs with the im/ft delete
                    // triggers removed, and the finally block restores them even when the delete
                    // throws.
                    if ("true".equals(uri.getQueryParameter("deleteMultipleMessages"))) {
                        try {
                            MmsSmsDatabaseHelper.dropTriggersDeleteOnImFt(db);
                            // The ft side gets "_id = 0" with no arguments, which leaves ft rows
                            // with positive ids alone, so only im rows under the selection are
                            // deleted.
                            count = deleteImFtMessages(db, selection, "_id = 0", selectionArgs, null);
                        } catch (Exception e) {
                            Log.e(TAG, "deleteIm failed!", e);
                            count = 0;
                        } finally {
                            MmsSmsDatabaseHelper.createTriggersDeleteOnImFt(db);
                        }
                    } else {
                        // MMS rows tied to the matched im rows are cleaned up first, while the
                        // selection still finds those rows.
                        MmsProviderUtil.deleteMmsWithRcsSelection(db, IM_TABLE, selection, selectionArgs);
                        count = db.delete(IM_TABLE, selection, selectionArgs);
                    }
                    Log.d(TAG, "deleteIm() timeDuration = " + (System.currentTimeMillis() - startTime) + "ms");
                    // One known thread gets a targeted thread refresh, after marking it for
                    // deletion when SEC_TP_ENABLE_CPM is on and SEC_TP_ENABLE_CMCC_RCS is off.
                    if (messageThreadId != 0) {
                        if (MessageFeature.SEC_TP_ENABLE_CPM && !MessageFeature.SEC_TP_ENABLE_CMCC_RCS) {
                            ImProviderUtil.markImThreadToDelete(db, Long.toString(messageThreadId));
                        }
                        MmsSmsDatabaseHelper.updateThread(db, messageThreadId);
                    } else if (count > 0 && selection != null) {
                        Log.d(TAG, "delete chats, begin MmsSmsDatabaseHelper.updateAllThreads");
                        MmsSmsDatabaseHelper.updateAllThreads(db, null, null);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Exception:" + e.getMessage());
                    // Any failure in this branch, including a parse error, reaches the caller as
                    // IllegalArgumentException rather than the original exception.
                    throw new IllegalArgumentException("Bad thread id: " + uri.getPathSegments().get(0));
                }
                break;
            case MESSAGE_CHATS_ID:      //single  URI
                try {
                    // Segment 1 of chat/<id>; the caller's selection and the sub-id filter play no
                    // part, and ImProviderUtil.deleteOneIm does the delete.
                    int messageId = Integer.parseInt(uri.getPathSegments().get(1));
                    count = ImProviderUtil.deleteOneIm(db, messageId);
                } catch (Exception e) {
                    Log.d(TAG, "Exception:" + e.getMessage());
                    throw new IllegalArgumentException("Bad message id: " + uri.getPathSegments().get(1));
                }
                break;
            case CHATS_THREAD_ID:
                try {
                    selection = DatabaseUtils.concatenateWhere(selection, selectionBySubIds);
                    // Segment 2 of chat/conversations/<id>; a non-numeric value throws
                    // NumberFormatException, which the catch below turns into
                    // IllegalArgumentException.
                    long threadId = Long.parseLong(uri.getPathSegments().get(2));
                    Log.d(TAG, "delete chats, threadId=" + threadId);
                    // The thread id is bound as an argument appended after the caller's own
                    // arguments, matching the order of the placeholders in the combined clause.
                    selection = DatabaseUtils.concatenateWhere(selection, "thread_id=?");
                    selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                            new String[] {String.valueOf(threadId)});
                    MmsProviderUtil.deleteMmsWithRcsSelection(db, IM_TABLE, selection, selectionArgs);
                    count = db.delete(IM_TABLE, selection, selectionArgs);
                    if (threadId > 0) {
                        MmsSmsDatabaseHelper.updateThread(db, threadId);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Exception:" + e.getMessage());
                    throw new IllegalArgumentException("Bad message id: " + uri.getPathSegments().get(2));
                }
                break;
            case SPAM_MESSAGE_CHATS_INBOX:
                // Spam rows belong to no conversation thread, so this delete does no thread
                // refresh or MMS cleanup.
                selection = DatabaseUtils.concatenateWhere(selection, selectionBySubIds);
                count = db.delete(SPAM_IM_TABLE, selection, selectionArgs);
                break;
            case SPAM_MESSAGE_CHATS_INBOX_ID:      //single URI
                try {
                    // Parsing to int first means only a number is placed into the "_id=" clause.
                    int messageId = Integer.parseInt(uri.getPathSegments().get(1));
                    count = db.delete(SPAM_IM_TABLE, "_id=" + messageId, null);
                } catch (Exception e) {
                    Log.d(TAG, "Exception:" + e.getMessage());
                    throw new IllegalArgumentException("Bad message id: " + uri.getPathSegments().get(1));
                }
                break;
            case MESSAGE_FTS:
                try {
                    selection = DatabaseUtils.concatenateWhere(selection, selectionBySubIds);
                    // Unlike the im list delete, the ft list delete takes a thread id only from
                    // the "threadId" query parameter and never derives it from the rows.
                    long threadIdFromUri = getThreadIdFromUri(uri);
                    // Files are removed before the rows, because their paths are read from
                    // file_path and thumbnail_path of the rows still in the table.
                    deleteDirectory(db, FT_TABLE, selection, selectionArgs);
                    unreadCount = getUnreadCount(db, FT_TABLE, selection, selectionArgs);
                    long startTime = System.currentTimeMillis();
                    if ("true".equals(uri.getQueryParameter("deleteMultipleMessages"))) {
                        try {
                            MmsSmsDatabaseHelper.dropTriggersDeleteOnImFt(db);
                            // Mirror of the chat case: im gets "_id = 0" with no arguments, ft
                            // gets the real selection and arguments.
                            count = deleteImFtMessages(db, "_id = 0", selection, null, selectionArgs);
                        } catch (Exception e) {
                            Log.e(TAG, "deleteFt failed!", e);
                            count = 0;
                        } finally {
                            MmsSmsDatabaseHelper.createTriggersDeleteOnImFt(db);
                        }
                    } else {
                        MmsProviderUtil.deleteMmsWithRcsSelection(db, FT_TABLE, selection, selectionArgs);
                        count = db.delete(FT_TABLE, selection, selectionArgs);
                    }
                    Log.d(TAG, "deleteFt() timeDuration = " + (System.currentTimeMillis() - startTime) + "ms");
                    // Without a positive threadId parameter no thread is refreshed, even though
                    // rows were deleted.
                    if (threadIdFromUri > 0) {
                        if (MessageFeature.SEC_TP_ENABLE_CPM && !MessageFeature.SEC_TP_ENABLE_CMCC_RCS) {
                            ImProviderUtil.markImThreadToDelete(db, Long.toString(threadIdFromUri));
                        }
                        MmsSmsDatabaseHelper.updateThread(db, threadIdFromUri);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Exception:" + e.getMessage());
                    throw new IllegalArgumentException("Bad message id: " + uri.getPathSegments().get(1));
                }
                break;
            case MESSAGE_FTS_ID:
            case MESSAGE_FTS_THUMBNAIL:
            case MESSAGE_FTS_FILE:
                try {
                    // Thumbnail and file URIs also delete the whole transfer row and both of its
                    // files, not just the one file they name.
                    int messageId = Integer.parseInt(uri.getPathSegments().get(1));
                    // The parsed id is bound as an argument, so deleteDirectory targets the same
                    // single row that deleteOneFt removes.
                    deleteDirectory(db, FT_TABLE, "_id=?", new String[]{String.valueOf(messageId)});
                    count = ImProviderUtil.deleteOneFt(db, messageId);
                } catch (Exception e) {
                    Log.d(TAG, "Exception:" + e.getMessage());
                    throw new IllegalArgumentException("Bad message id: " + uri.getPathSegments().get(1));
                }
                break;
            case 8: {
                try {
                    selection = DatabaseUtils.concatenateWhere(selection, selectionBySubIds);
                    // Same thread-scoped pattern as chat/conversations, plus file removal before
                    // the MMS cleanup and the row delete.
                    long threadId = Long.parseLong(uri.getPathSegments().get(2));
                    Log.d(TAG, "delete FTs, threadId=" + threadId);
                    selection = DatabaseUtils.concatenateWhere(selection, "thread_id=?");
                    selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                            new String[] {String.valueOf(threadId)});
                    deleteDirectory(db, FT_TABLE, selection, selectionArgs);
                    MmsProviderUtil.deleteMmsWithRcsSelection(db, FT_TABLE, selection, selectionArgs);
                    count = db.delete(FT_TABLE, selection, selectionArgs);
                    if (threadId > 0) {
                        MmsSmsDatabaseHelper.updateThread(db, threadId);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Exception:" + e.getMessage());
                    throw new IllegalArgumentException("Bad message id: " + uri.getPathSegments().get(2));
                }
                break;
            }
            case SPAM_MESSAGE_FTS_INBOX:
                selection = DatabaseUtils.concatenateWhere(selection, selectionBySubIds);
                // Spam transfers own files too, so they are removed under the same combined
                // selection before the rows.
                deleteDirectory(db, SPAM_FT_TABLE, selection, selectionArgs);
                count = db.delete(SPAM_FT_TABLE, selection, selectionArgs);
                break;
            case SPAM_MESSAGE_FTS_INBOX_ID:      //single URI
                try {
                    int messageId = Integer.parseInt(uri.getPathSegments().get(1));
                    String reserveIdSelection = "_id=" + messageId;
                    deleteDirectory(db, SPAM_FT_TABLE, reserveIdSelection, null);
                    count = db.delete(SPAM_FT_TABLE, reserveIdSelection, null);
                } catch (Exception e) {
                    Log.d(TAG, "Exception:" + e.getMessage());
                    throw new IllegalArgumentException("Bad message id: " + uri.getPathSegments().get(1));
                }
                break;
            default:
                break;
        }

        // Observers are only notified when at least one row was removed.
        if (count > 0) {
            notifyChange(uri, calledFromPackage);
        }
        // List deletes report the unread count gathered before deletion; every other case,
        // including zero-row list deletes, reports the deleted row count instead.
        if((match == MESSAGE_CHATS || match == MESSAGE_FTS) && count > 0) {
            MmsSmsProvider.handleReadChangedBroadcast(unreadCount, getContext(), null);
        } else {
            MmsSmsProvider.handleReadChangedBroadcast(count, getContext(), null);
        }

        // The caller package, selection and result are recorded through Logger for every delete,
        // including those that removed nothing.
        Logger.printFileLogger("TP/IP", uri, selection, selectionArgs, count, calledFromPackage);
        return count;
    }

    /**
     * Reads the "threadId" query parameter: absent or empty gives 0, "42" gives 42, and a
     * non-numeric value throws NumberFormatException to the caller.
     */
    private long getThreadIdFromUri(Uri uri) {
        String threadIdString = uri.getQueryParameter("threadId");
        long threadId = 0;
        if (!TextUtils.isEmpty(threadIdString)) {
            threadId = Long.valueOf(threadIdString);
        }
        return threadId;
    }

    /**
     * Falls back to a DISTINCT query of thread_id over the selected im rows and takes the thread
     * only when exactly one distinct value comes back. Rows in threads 5 and 5 give 5; rows in
     * threads 5 and 7 give two rows and leave 0, so delete falls back to refreshing all threads.
     */
    private long getMessagesThreadId(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        long threadId = getThreadIdFromUri(uri);
        if (threadId == 0) {
            try (Cursor cursor = db.query(true, IM_TABLE,
                    new String[] { "thread_id" }, selection, selectionArgs, null, null, null, null)) {
                if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                    threadId = cursor.getInt(0);
                }
            }
        }

        return threadId;
    }

    /**
     * Reports a MIME type only for file-transfer URIs, by reading content_type of the ft row whose
     * _id is the last path segment; every other URI, and any lookup that does not find exactly one
     * row, gives null.
     */
    @Override
    public String getType(final Uri uri) {
        int match = sUriMatcher.match(uri);
        switch (match) {
            case MESSAGE_FTS:
            case MESSAGE_FTS_ID:
            case MESSAGE_FTS_THUMBNAIL:
            case MESSAGE_FTS_FILE:
            case FTS_ORIGINAL:
                break;
            default:
                return null;
        }

        String type = null;
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        try (Cursor cursor = db.query(FT_TABLE, new String[] { "content_type" },
                    "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, null)) {
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                Log.d(TAG, "return to type");
                type = cursor.getString(0);
            } else {
                Log.e(TAG, "cursor.count() != 1: " + uri);
            }
        }
        return type;
    }

    /**
     * Delete files from directories.
     */
    public static void deleteDirectory(SQLiteDatabase db, String tablename,
                                          String whereClause, String[] selectionArgs) {

        // The counters record how many thumbnail and original paths were handed to File.delete,
        // not how many files actually disappeared, since those results are not checked.
        int tnmatch = 0;
        int ptmatch = 0;

        // Only the two path columns are read, under the caller's where clause and arguments, so
        // the same rows the caller is about to delete are visited.
        final Cursor cursor = db.query(tablename, new String[] {
                "file_path",
                "thumbnail_path"},
                whereClause, selectionArgs, null, null, null);

        // With no cursor there is nothing to walk, and no file is removed.
        if (cursor == null) {
            return;
        }

        try {
            while (cursor.moveToNext()) {
                String fileName;
                try {
                    fileName = cursor.getString(0);
                    String thumbName = cursor.getString(1);
                    if (thumbName != null) {
                        // For a thumbnail path whose extension is "dm", a sibling file with the
                        // same stem and a ".dcf" extension is removed too if it exists, before the
                        // thumbnail itself.
                        int lastDot = thumbName.lastIndexOf('.');
                        if (lastDot >= 0) {
                            String extension = thumbName.substring(lastDot + 1);
                            if ("dcf".equals(extension)) {
                                Log.i(TAG, "unregister dcf file" + thumbName);
                            }
                            if ("dm".equals(extension)) {
                                // Example: "/data/t/a.dm" has its last dot at the end of "a", so
                                // the stem "/data/t/a" becomes "/data/t/a.dcf".
                                String dcfFilename = thumbName.substring(0, lastDot);
                                dcfFilename += ".dcf";
                                File convertedFile = new File(dcfFilename);
                                if (convertedFile.exists()) {
                                    Log.i(TAG, "unregister dm file" + thumbName);
                                    Log.i(TAG, "delete converted dm file" + dcfFilename);
                                    boolean result = convertedFile.delete();
                                    if (result == false) {
                                        Log.i(TAG, "failed to delete file");
                                    }
                                }
                            }
                        }
                        // The thumbnail file is deleted whatever its extension, including "dm" and
                        // "dcf" files handled above.
                        File file = new File(thumbName);
                        file.delete();
                        tnmatch++;
                    }
                    // A null or empty file_path is skipped, so rows whose original never got a
                    // path only lose their thumbnail.
                    if (!TextUtils.isEmpty(fileName)) {
                        File file = new File(fileName);
                        file.delete();
                        ptmatch++;
                    }

                } catch (Throwable e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            Log.d(TAG, " thumbnail deleted : " + tnmatch + ", original deleted : " + ptmatch);
        } finally {
            // The cursor is closed in finally because it is created outside try-with-resources.
            cursor.close();
        }
    }

    /**
     * Deletes im/ft database messages.
     */
    public static int deleteImFtMessages(SQLiteDatabase db, String imSelection, String ftSelection,
            String [] imFTSelectionArgs, String[] ftSelectionArgs) {
        // rows adds the im and ft delete counts; callers pass "_id = 0" as the selection for the
        // table they mean to leave alone.
        int rows = 0;
        Log.d(TAG, "deleteImFtMessages(), selectionIm = " + imSelection + ", selectionFt = " + ftSelection);

        try {
            // Handle IM
            MmsProviderUtil.deleteMmsWithRcsSelection(db, IM_TABLE, imSelection, imFTSelectionArgs);
            rows = db.delete(IM_TABLE, imSelection, imFTSelectionArgs);
        } catch (Exception e) {
            Log.e(TAG, "deleteImFtMessages(): delete failed", e);
            // A failure on the im side returns 0 at once, and the ft side is not attempted.
            return 0;
        }

        //Handle FT
        try {
            // Before actual delete, deletes the Mms if there is acc no reference
            MmsProviderUtil.deleteMmsWithRcsSelection(db, FT_TABLE, ftSelection, ftSelectionArgs);
            // Actual delete database
            rows += db.delete(FT_TABLE, ftSelection, ftSelectionArgs);
        } catch (Exception e) {
            Log.e(TAG, "deleteImFtMessages(): delete failed", e);
            // A failure on the ft side also returns 0, even though the im rows deleted earlier in
            // this call stay deleted.
            return 0;
        }

        return rows;
    }

    /**
     * Before a draft is inserted, removes any existing draft in the same thread, so each thread
     * holds at most the newly inserted one; the values are returned unchanged.
     */
    private ContentValues checkExistDraft(SQLiteDatabase db, ContentValues values) {
        Integer type = values.getAsInteger("type");
        if (type != null) {
            int msgType = values.getAsInteger("type");
            // type 3 is a draft; only one draft is kept per thread
            if (msgType == 3) {
                // thread_id is read from the incoming values as a string; when it is absent the
                // bound argument is null and "thread_id=?" matches no row.
                db.delete(IM_TABLE, "thread_id=? AND "
                        + "type=?", new String[]{
                                values.getAsString("thread_id"), Integer.toString(3)
                });
            }
        }

        return values;
    }

    /**
     * Inserts into the table chosen by the URI and returns the new row's URI, or null when the
     * caller's subscription check fails, the URI is not handled, or the insert gives no positive
     * row id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        UserHandle userHandle = Binder.getCallingUserHandle();
        int callerUid = Binder.getCallingUid();
        String callingPkg = getCallingPackage();

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int match = sUriMatcher.match(uri);
        long rowId = 0;
        long time = System.currentTimeMillis();

        Log.d(TAG, "insert uri=" + uri.toString() + ", match:" + match + ", calling pid = "
                + Binder.getCallingPid());

        // The values are checked against the calling user and package before any file is created
        // or row written.
        if (!ImProviderUtil.isSubIdAssociatedWithUser(getContext(), initialValues, userHandle,
                callerUid, callingPkg)) {
            return null;
        }

        switch (match) {
            case MESSAGE_CHATS: {
                // The caller's values are copied, so paths and timestamps added below do not
                // appear in the caller's object for chat inserts.
                ContentValues values = new ContentValues(initialValues);
                // File handling applies only when "type" is present in the values.
                if (values.containsKey("type")) {
                    if (values.getAsString("content_type") != null &&
                            values.getAsString("content_type").startsWith("text/geolocation")) {

                        // An empty file name yields a name built only from the prefix and the
                        // time, such as "<ft_files dir>/thmb__1700000000000.jpg", stored in
                        // ext_info.
                        String location = getFtFilePath(getContext(), "", true);

                        File fileStatus = null;
                        boolean fileResult;

                        fileStatus = new File(location);

                        try {
                            // Only IOException is caught; when the file already exists
                            // createNewFile returns false and the IllegalStateException leaves
                            // insert without any row being written.
                            fileResult = fileStatus.createNewFile();
                            if (fileResult == false) {
                                throw new IllegalStateException("Unable to create new thumbnail: " +
                                        location);
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "createNewFile", e);
                        }

                        values.put("ext_info", location);
                    }
                }
                initialValues = values;

                // The draft cleanup runs before the insert, so a new draft row replaces the old
                // one rather than being removed by it.
                initialValues = checkExistDraft(db, initialValues);

                initialValues.put("updated_timestamp", time);
                // creator is filled with the calling package only when
                // ProviderUtil.shouldSetCreator allows it for this uid.
                if (ProviderUtil.shouldSetCreator(initialValues, callerUid)) {
                    initialValues.put("creator", callingPkg);
                }
                // "body" is the null-column hack of SQLiteDatabase.insert: with empty values a row
                // with a NULL body is still written.
                rowId = db.insert(IM_TABLE, "body", initialValues);
                break;
            }
            case MESSAGE_FTS: {
                ContentValues values = new ContentValues(initialValues);
                if (values.containsKey("type")) {
                    String contentType = values.getAsString("content_type");
                    String fileName = values.getAsString("file_name");
                    // Only image and video transfers get a placeholder thumbnail, but every typed
                    // transfer gets a placeholder original and a file_path.
                    if (contentType != null && (contentType.startsWith("image/") ||
                            contentType.startsWith("video/"))) {
                        updateNewFtThumbnailPath(getContext(), fileName, values);
                    }
                    // The original name may come back changed, with file_name in the values
                    // rewritten when a same-named file already existed.
                    updateNewFtOriginalPath(getContext(), fileName ,values);
                }
                initialValues = values;
                initialValues.put("updated_timestamp", time);
                if (ProviderUtil.shouldSetCreator(initialValues, callerUid)) {
                    initialValues.put("creator", callingPkg);
                }
                rowId = db.insert(FT_TABLE, "file_path",
                        initialValues);
                break;
            }
            // Spam inserts write into the caller's values directly and return through their own
            // helpers, which build spam_im URIs and notify spam observers instead of the generic
            // notifyChange.
            case SPAM_MESSAGE_CHATS_INBOX: {
                initialValues.put("updated_timestamp", time);
                if (ProviderUtil.shouldSetCreator(initialValues, callerUid)) {
                    initialValues.put("creator", callingPkg);
                }
                return insertSpamChat(db, initialValues);
            }
            case SPAM_MESSAGE_FTS_INBOX: {
                initialValues.put("updated_timestamp", time);
                if (ProviderUtil.shouldSetCreator(initialValues, callerUid)) {
                    initialValues.put("creator", callingPkg);
                }
                return insertSpamFT(db, getContext(), initialValues);
            }
        }
        if (rowId > 0) {
            uri = Uri.withAppendedPath(uri, String.valueOf(rowId));
            Log.d(TAG, "insert " + uri + " succeeded");
            notifyChange(uri, callingPkg);
            return uri;
        } else {
            return null;
        }
    }

    private Uri insertSpamChat(SQLiteDatabase db, ContentValues initialValues) {
        ContentValues values = new ContentValues(initialValues);
        values.put("type", 1);
        long rowId = db.insert(SPAM_IM_TABLE, "body", values);
        if (rowId > 0) {
            Uri retUri = Uri.parse("content://" + SPAM_IM_AUTHORITY + "/chat_inbox/" + rowId);
            notifySpamFilterChange(retUri);
            return retUri;
        } else {
            return null;
        }
    }

    /**
     * Stores a spam transfer with type forced to 1 and always creates a placeholder thumbnail,
     * regardless of content type; no original file path is prepared here.
     */
    private Uri insertSpamFT(SQLiteDatabase db, Context context, ContentValues initialValues) {
        ContentValues values = new ContentValues(initialValues);
        values.put("type", 1);
        String fileName = values.getAsString("file_name");
        updateNewFtThumbnailPath(context, fileName, values);

        long rowId = db.insert(SPAM_FT_TABLE, "body", values);
        if (rowId > 0) {
            Uri retUri = Uri.parse("content://" + SPAM_IM_AUTHORITY + "/ft_inbox/" + rowId);
            notifySpamFilterChange(retUri);
            return retUri;
        } else {
            return null;
        }
    }

    /**
     * Notifies both the spam row's URI and the combined spam-messages URI, so observers of either
     * one refresh.
     */
    private void notifySpamFilterChange(final Uri uri) {
        final ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
        cr.notifyChange(Uri.parse("content://mms-sms/spam-messages/"),
                null);
    }

    /**
     * Registers the SMS read and write app ops as the ones the platform checks for this provider,
     * then attaches to the shared database helper; it always reports success.
     */
    @Override
    public boolean onCreate() {
        setAppOps(AppOpsManager.OP_READ_SMS, AppOpsManager.OP_WRITE_SMS);
        mOpenHelper = MmsSmsDatabaseHelper.getInstance(getContext());
        return true;
    }

    /**
     * Returns a cursor for the URI, or null for rejected SQL, unknown URIs or spam tables queried
     * without privilege. Callers lacking the privileged phone-state permission read views that
     * leave out device identifiers, and every table-backed result is limited by the sub-id filter.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        UserHandle userHandle = Binder.getCallingUserHandle();
        String calledFromPackage = getCallingPackage();
        boolean isAutomotiveDevice = ProviderUtil.isAccessRestricted(
                getContext(), calledFromPackage, Binder.getCallingUid());
        // this check is to verify whether the user is priviliged or not
        boolean canAccessDeviceIdentifiers = SecProviderUtil.hasReadPrivilegedPhoneStatePermission(
                getContext(), calledFromPackage);

        // Rejected projections, selections or sort orders return null before any table is chosen.
        if (ProviderUtil.hasInValidQuerySql(isAutomotiveDevice, projection, selection, sortOrder)) {
            return null;
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = sUriMatcher.match(uri);
        Log.d(TAG, "query match : " + match);
        String[] columns = projection;
        Cursor cursor;

        switch(match) {
            case SPAM_MESSAGE_CHATS_INBOX:
                qb.setTables(SPAM_IM_TABLE);
                break;
            case SPAM_MESSAGE_CHATS_INBOX_ID:
                qb.setTables(SPAM_IM_TABLE);
                // The id segment is only guaranteed numeric by the "#" pattern, which is what
                // keeps this appended clause a plain number comparison.
                qb.appendWhere("(_id = " + uri.getPathSegments().get(1) + ")");
                break;
            case SPAM_MESSAGE_FTS_INBOX:
                qb.setTables(SPAM_FT_TABLE);
                break;
            case SPAM_MESSAGE_FTS_INBOX_ID:
                qb.setTables(SPAM_FT_TABLE);
                qb.appendWhere("(_id = " + uri.getPathSegments().get(1) + ")");
                break;
            case SPAM_MESSAGE_FTS_INBOX_THUMBNAIL_ID:
                qb.setTables(SPAM_FT_TABLE);
                // A single column string with an alias and a comma, placed as-is into the SELECT
                // list, gives two columns; "_data" is the name openFileHelper reads to find the
                // file to open.
                columns = new String[] {"thumbnail_path as _data, display_notification_status"};
                qb.appendWhere("_id =" + uri.getPathSegments().get(1));
                break;

            case MESSAGE_CHATS:
                qb.setTables(getImTableName(canAccessDeviceIdentifiers));
                break;
            case MESSAGE_CHATS_ID:
                qb.setTables(getImTableName(canAccessDeviceIdentifiers));
                qb.appendWhere("(_id = " + uri.getPathSegments().get(1) + ")");
                break;
            // Queued-message, read-info and backup URIs return early; they skip the spam
            // permission check and the "reserved=1" handling below and build their own queries.
            case RCS_IM_QUEUEING_MESSAGES: {
                String extraId = uri.getQueryParameter("extraId");
                String box = uri.getQueryParameter("box");
                String transportType = uri.getQueryParameter("transport_type");
                return getQueuedImMessages(
                        projection, box, extraId, transportType, userHandle);
            }
            case MESSAGE_IM_READINFO: {
                return getRcsImFtContentsBySelection(
                        selection, selectionArgs, sortOrder, true /* IM + GM */,
                        userHandle);
            }
            case MESSAGE_IM_READINFO_MSGID: {
                String messageId = uri.getLastPathSegment();
                try {
                    // The id is parsed only to reject non-numeric input, because the string itself
                    // is later concatenated into raw SQL.
                    Long.parseLong(messageId);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Msg ID must be a Long.");
                    return null;
                }
                return getRcsImFtContentsByMessageId(true /* IM + GM */, messageId, userHandle);
            }
            case MESSAGE_IM_READINFO_THREADID: {
                String threadId = uri.getLastPathSegment();
                try {
                    Long.parseLong(threadId);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Thread ID must be a Long.");
                    return null;
                }
                return getRcsImFtContentsByThreadId(true /* IM + GM */, threadId, userHandle);
            }
            case MESSAGE_FT_READINFO: {
                return getRcsImFtContentsBySelection(
                        selection, selectionArgs, sortOrder, false /* FT */,
                        userHandle);
            }
            case MESSAGE_FT_READINFO_MSGID: {
                String messageId = uri.getLastPathSegment();
                try {
                    Long.parseLong(messageId);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Msg ID must be a Long.");
                    return null;
                }
                return getRcsImFtContentsByMessageId(
                        false /* FT */, messageId, userHandle);
            }
            case MESSAGE_FT_READINFO_THREADID: {
                String threadId = uri.getLastPathSegment();
                try {
                    Long.parseLong(threadId);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Thread ID must be a Long.");
                    return null;
                }
                return getRcsImFtContentsByThreadId(false /* FT */, threadId, userHandle);
            }
            case BACKUP_AND_RESTORE_INFO:
                return MmsSmsProviderUtil.getMessageBnrInformation(getContext());
            case MESSAGE_FTS:
                qb.setTables(getFtTableName(canAccessDeviceIdentifiers));
                break;
            case MESSAGE_FTS_ID:
                qb.setTables(getFtTableName(canAccessDeviceIdentifiers));
                qb.appendWhere("_id =" + uri.getPathSegments().get(1));
                break;
            case MESSAGE_FTS_THUMBNAIL:
                qb.setTables(getFtTableName(canAccessDeviceIdentifiers));
                columns = new String[] {"thumbnail_path as _data, display_notification_status"};
                qb.appendWhere("_id =" + uri.getPathSegments().get(1));
                break;
            case MESSAGE_FTS_FILE:
            case FTS_ORIGINAL:
                qb.setTables(getFtTableName(canAccessDeviceIdentifiers));
                columns = new String[] {"file_path as _data, display_notification_status"};
                qb.appendWhere("_id =" + uri.getPathSegments().get(1));
                break;
            // Geo URIs expose the location file path kept in ext_info of the im row, named _data
            // so it can be opened like a transfer file.
            case GEO_INFO:
                qb.setTables(getImTableName(canAccessDeviceIdentifiers));
                columns = new String[] {"ext_info as _data"};
                qb.appendWhere("_id =" + uri.getPathSegments().get(1));
                break;
            default:
                Log.e(TAG, "Invalid request: " + uri);
                return null;
        }

        // The spam tables have no view without device identifiers, so callers without the
        // privileged permission are refused them outright.
        if (!canAccessDeviceIdentifiers &&
                (SPAM_IM_TABLE.equals(qb.getTables())
                        || SPAM_FT_TABLE.equals(qb.getTables()))) {
            Log.e(TAG, "android.permission.READ_PRIVILEGED_PHONE_STATE is not granted");
            return null;
        }

        String orderBy = null;
        if (!TextUtils.isEmpty(sortOrder)) {
            orderBy = sortOrder;
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // A selection that is exactly "reserved=1", in any letter case, is dropped, so such
        // callers get the rows the sub-id filter allows instead.
        if((selection != null) && selection.equalsIgnoreCase("reserved=1")) {
            selection = null;
        }

        String selectionBySubIds = ImProviderUtil.getSubIdFilter(getContext(), userHandle);
        if (selectionBySubIds == null) {
            Log.i(TAG, "query selectionBySubIds is null");
            // With no permitted subscriptions an empty cursor is returned whose columns follow the
            // effective projection, or no columns when the projection is null.
            return new MatrixCursor(columns == null? new String[0] : columns);
        }
        selection = DatabaseUtils.concatenateWhere(selection, selectionBySubIds);
        cursor = qb.query(db, columns, selection, selectionArgs, null, null, orderBy);

        return cursor;
    }

    /**
     * Updates rows of the table chosen by the URI under the caller's selection, an optional id or
     * thread clause, and the sub-id filter; it stamps updated_timestamp on every update. A URI
     * that matches no case updates the im table with no extra clause.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        UserHandle userHandle = Binder.getCallingUserHandle();
        int callerUid = Binder.getCallingUid();
        String callingPkg = getCallingPackage();

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String extraWhere = null;
        boolean notifyConversation = false;
        String selectionBySubIds;

        if (ProviderUtil.hasInValidSelectionSql(getContext(), callingPkg, selection)) {
            return 0;
        }

        int match = sUriMatcher.match(uri);
        Log.d(TAG, "update match:" + match + ", calling pid=" + Binder.getCallingPid());
        // im is the default, so any URI that no case claims below still updates the im table.
        String table = IM_TABLE;
        switch (match) {
            case SPAM_MESSAGE_CHATS_INBOX:
                table = SPAM_IM_TABLE;
                break;
            case SPAM_MESSAGE_CHATS_INBOX_ID:
                table = SPAM_IM_TABLE;
                extraWhere = "_id=" + uri.getPathSegments().get(1);
                break;
            case SPAM_MESSAGE_FTS_INBOX:
                table = SPAM_FT_TABLE;
                break;
            case SPAM_MESSAGE_FTS_INBOX_ID:
                table = SPAM_FT_TABLE;
                // The spam ft id is bound as an argument appended after the caller's arguments,
                // unlike the chat id cases, which splice the segment into the clause.
                extraWhere = "_id=?";
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] {uri.getPathSegments().get(1)});
                break;
            case 8:
                table = FT_TABLE;
                extraWhere = "thread_id=?";
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] {uri.getPathSegments().get(2)});
                break;
            case MESSAGE_CHATS:
                table = IM_TABLE;
                break;
            case MESSAGE_CHATS_ID:
                table = IM_TABLE;
                extraWhere = "_id=" + uri.getPathSegments().get(1);
                break;
            case MESSAGE_FTS:
                // Clearing thumbnail_path with SEC_TP_ENABLE_CPM on removes the old thumbnail file
                // first, while the row still holds its path; the check uses the caller's selection
                // before the sub-id filter is added.
                if (MessageFeature.SEC_TP_ENABLE_CPM && values.containsKey("thumbnail_path") &&
                        TextUtils.isEmpty(values.getAsString("thumbnail_path"))) {
                    Log.v(TAG, "delete thumbnail");
                    deleteThumbnail(db, selection, selectionArgs);
                }
                table = FT_TABLE;
                break;
            case MESSAGE_FTS_ID:
            case MESSAGE_FTS_FILE:
            case MESSAGE_FTS_THUMBNAIL:
                table = FT_TABLE;
                extraWhere = "_id=" + uri.getPathSegments().get(1);
                // A change to bytes_transf on a single transfer switches notification to the
                // progress URI instead of the conversation URIs.
                notifyConversation = isBlockConvNotify(values);
                break;
            case IMS_FTS_MIGRATION:
                // Both migration paths return straight away, without the sub-id filter, timestamp
                // or notification applied below.
                return migrateImsFtFiles(getContext(), db, selection, selectionArgs, uri);
            case CHECK_INVALID_FTS_FILE_PATH:
                return migrateInvalidFtFilePath(getContext(), db);
        }
        selectionBySubIds = ImProviderUtil.getSubIdFilter(getContext(), userHandle);
        if (selectionBySubIds == null) {
            Log.i(TAG, "update selectionBySubIds is null");
            return 0;
        }
        // The id or thread clause is combined with the sub-id filter first, then with the caller's
        // selection, so the placeholders stay in the same order as the arguments.
        selectionBySubIds = DatabaseUtils.concatenateWhere(extraWhere, selectionBySubIds);
        selection = DatabaseUtils.concatenateWhere(selection, selectionBySubIds);

        // Creator protection and the linked MMS read/seen update apply only to the im and ft
        // tables, not to the spam tables.
        if (table.equals(IM_TABLE) || table.equals(FT_TABLE)) {
            if (ProviderUtil.shouldRemoveCreator(values, callerUid)) {
                Log.w(TAG, callingPkg + " tries to update CREATOR");
                values.remove("creator");
            }
            if (MmsProviderUtil.isUpdateReadSeen(values)) {
                MmsProviderUtil.updateMmsWithRcsSelection(db, table, values, selection,
                        selectionArgs, true);
            }
        }
        // The caller's values object itself gets the new timestamp, since it is not copied here.
        values.put("updated_timestamp", System.currentTimeMillis());

        // A file_path change from any package other than this provider's own is written to the
        // file log.
        if(values.containsKey("file_path")) {
            if (callingPkg != null
                && !callingPkg.contentEquals(getContext().getOpPackageName())) {
                Logger.f("TP/IP", "FILE_PATH is updated by " + callingPkg);
            }
        }
        int count = db.update(table, values, selection, selectionArgs);
        if (count > 0) {
            Log.d(TAG, "update " + uri + " succeeded");
            if (notifyConversation) {
                notifyChange(Long.parseLong(uri.getPathSegments().get(1)),
                        callingPkg);
            } else {
                notifyChange(uri, callingPkg);
            }
        }

        return count;
    }

    /**
     * A value for bytes_transf marks a transfer-progress update, which update reports on
     * FT_PROGRESS_URI instead of the usual URIs.
     */
    private boolean isBlockConvNotify(ContentValues values) {
        return values.containsKey("bytes_transf");
    }

    /**
     * Skips all notification for packages SecProviderUtil marks; otherwise notifies the row URI
     * and the mms-sms conversation list, then lets ProviderUtil alert others when the caller is
     * not the default SMS app.
     */
    private void notifyChange(Uri uri, String calledFromPackage) {
        if (SecProviderUtil.shouldSkipInsertedMessage(calledFromPackage)) {
            return;
        }
        Context context = getContext();
        ContentResolver cr = context.getContentResolver();
        cr.notifyChange(uri, null);
        cr.notifyChange(Uri.parse("content://mms-sms/conversations/"), null);
        ProviderUtil.notifyIfNotDefaultSmsApp(uri, calledFromPackage, context);
    }

    private void notifyChange(long messageId, String calledFromPackage) {
        if (SecProviderUtil.shouldSkipInsertedMessage(calledFromPackage)) {
            return;
        }
        getContext().getContentResolver().notifyChange(
                Uri.withAppendedPath(FT_PROGRESS_URI, Long.toString(messageId)), null);
    }

    /**
     * openFileHelper resolves the file by querying this same URI for its "_data" column, so only
     * URIs whose query case defines _data, such as the thumbnail, file, original and geo ones, can
     * be opened.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        sUriMatcher.match(uri);

        Log.v(TAG, "openFile: uri=" + uri + ", mode=" + mode);
        return openFileHelper(uri, mode);
    }

    /**
     * Deletes the thumbnail file of the first ft row that the selection matches, and only when
     * that row has type 1 and a stored path; other rows and other types keep their files.
     */
    private void deleteThumbnail(SQLiteDatabase db, String selection, String[] selctionArgs) {
        String fileName = null;
        boolean isReceived = false;

        Cursor cursor = db.query(FT_TABLE, new String[]{
                        "thumbnail_path",
                        "type"},
                selection, selctionArgs, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Column indexes are looked up by name because the query's column order is not
                // relied on.
                fileName = cursor.getString(cursor.getColumnIndex("thumbnail_path"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                if (type == 1) {
                    isReceived = true;
                }

                if (isReceived && fileName != null) {
                    File file = new File(fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Return FT file path
     *
     * @return thumbnail or original file name
     */
    private static String getFtFilePath(Context context, String fileName, boolean thumbnail) {
        // Builds a path for a new placeholder file. Thumbnails go to the private "ft_files"
        // directory with the name cut at its first dot, to at most 20 characters; originals go to
        // the private "parts" directory under the full name, with a PART_ prefix if that name is
        // taken.
        String location;

        // A null or empty name becomes "", giving "thmb__<millis>.jpg" for thumbnails and the bare
        // parts directory, which always exists, for originals.
        if (TextUtils.isEmpty(fileName)) {
            Log.d(TAG, "invalid fileName = " + fileName);
            fileName = "";
        } else if (thumbnail) {
            int firstDot = fileName.indexOf('.');
            if (firstDot >= 0) {
                // Example: "holiday_photo_from_trip.jpeg" has its first dot at index 23, so it is
                // cut to the first 20 characters, "holiday_photo_from_t"; "a.png" becomes "a", and
                // a name with no dot is kept whole.
                int min = firstDot > 20 ? 20 : firstDot;
                fileName = fileName.substring(0, min);
            }
        }

        if (thumbnail) {
            // getDir creates the directory if needed; mode 0 keeps it private to this app.
            String thumbDir = context.getDir("ft_files", 0).getPath();
            location = thumbDir + "/" + "thmb" + "_" + fileName + "_"
                    + System.currentTimeMillis() + ".jpg";
            // The name comes from the caller, so a path such as "../x" whose canonical form leaves
            // the directory throws IllegalArgumentException before any file is created.
            ensureInsideDirectory(thumbDir, location);
        } else {
            String partDir = context.getDir("parts", 0).getPath();
            location = partDir + "/" + fileName;
            ensureInsideDirectory(partDir, location);
            if (FileUtil.isFileExist(location)) {
                // Example: with "report.pdf" already present, the path becomes
                // "<parts>/PART_1700000000000_report.pdf", checked against the directory again.
                location = context.getDir("parts", 0).getPath() + "/" + "PART_"
                        + System.currentTimeMillis() + "_" + fileName;
                ensureInsideDirectory(partDir, location);
            }
        }

        return location;
    }

    /**
     * Compares canonical paths, so ".." steps and symlinks are resolved first; the target must
     * equal the directory or lie under it with a separator, so a sibling such as "parts2" does not
     * pass for "parts".
     */
    private static void ensureInsideDirectory(String dir, String location) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(location).getCanonicalPath();
            if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                throw new IllegalArgumentException("Invalid file name: " + location);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + location, e);
        }
    }

    /**
     * Deletes IM messages from the database. Generic parameters
     * passed in to allow flexibility in removing.
     *
     * @param db
     * @param selection
     * @param selectionArgs
     * @return the number of rows deleted
     */
    public static int deleteIm(SQLiteDatabase db, String selection,
                               String[] selectionArgs) {

        // Drops the delete triggers, removes linked MMS data and then the rows, and restores the
        // triggers in finally; a failure is only logged, leaving the returned count at 0.
        int dcount = 0;
        try {
            MmsSmsDatabaseHelper.dropTriggersDeleteOnImFt(db);
            // Before actual delete, deletes the Mms if there is acc no reference
            MmsProviderUtil.deleteMmsWithRcsSelection(db, IM_TABLE, selection, selectionArgs);

            dcount = db.delete(IM_TABLE, selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, "deleteIm delete failed!", e);
        } finally {
            MmsSmsDatabaseHelper.createTriggersDeleteOnImFt(db);
        }
        return dcount;
    }

    /**
     * Deletes FT links from the database and removes from filesystem. Generic parameters
     * passed in to allow flexibility in removing.
     *
     * @param db
     * @param selection
     * @param selectionArgs
     * @return the number of rows deleted
     */
    public static int deleteFT(SQLiteDatabase db, String selection, String[] selectionArgs) {

        // Files are removed before the try block, so a failure while reading their paths
        // propagates, while a failure in the row delete is only logged and returns 0.
        int count = 0;
        deleteDirectory(db, FT_TABLE, selection, selectionArgs);

        try {
            MmsSmsDatabaseHelper.dropTriggersDeleteOnImFt(db);
            MmsProviderUtil.deleteMmsWithRcsSelection(db, FT_TABLE, selection, selectionArgs);
            count = db.delete(FT_TABLE, selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, "deleteFT delete failed!", e);
        } finally {
            MmsSmsDatabaseHelper.createTriggersDeleteOnImFt(db);
        }

        return count;
    }

    /**
     * This method returns the cursor object that contains the queued IM/FT messages
     * which should be sent or downloaded.
     */
    private synchronized Cursor getQueuedImMessages(String[] projection, String box, String extraId,
            String transportType, UserHandle userHandle) {
        // Builds a raw SQL union of im and ft rows, both exposed under the same column names with
        // transport_type set to 'im' or 'ft', then narrows it by box, session or id and sub-id
        // filter. It is synchronized on the provider instance, so concurrent calls run one at a
        // time.
        long sessionId = 0;
        String pendingSelect = "";
        String unionProjection = "_id as _id, session_id, null as chat_session_id, "
                + "thread_id, 'im' as transport_type, address as recipients, "
                + "type, status, service_type, ext_info, hidden, sub_id";
        String ftProjection = "_id as _id, session_id, chat_session_id, "
                + "thread_id, 'ft' as transport_type, address as recipients, "
                + "type, status, service_type, ext_info, hidden, sub_id";

        // An unparsable or missing extraId leaves sessionId at 0, which disables every session or
        // id restriction below; extraId is only spliced into SQL after it parsed as a long.
        try {
            sessionId = Long.parseLong(extraId);
        } catch (NumberFormatException e) {
            Log.d(TAG, "getQueuedImMessages SessionId must be a long.");
        }

        StringBuilder contentUri = new StringBuilder(120);
        contentUri
                .append("SELECT ");
        // With no projection every union column is returned; otherwise the requested column names
        // are written into the outer SELECT.
        if (projection == null || projection.length == 0) {
            contentUri.append("* ");
        } else {
            SQLiteQueryBuilder.appendColumns(contentUri, projection);
        }

        // Form the subquery which fetches IMs/FTs from IM and FT tables
        contentUri
                .append("FROM ")
                .append("(SELECT ").append(unionProjection).append(" FROM ")
                .append(IM_TABLE).append(" WHERE ")
                .append("type").append("=")
                .append(4)
                .append(" OR ")
                .append("type").append("=")
                .append(6)
                .append(" UNION SELECT ").append(ftProjection).append(" FROM ")
                .append(FT_TABLE).append(" WHERE (")
                .append("type").append("=").append(1)
                .append(" AND (").append("status").append("=").append(1)
                .append(" or ")
                .append("status").append("=").append(2)
                .append(")) OR (")
                .append("type").append("=").append(4)
                .append(" AND ").append("status").append("!=").append(4)
                .append(" AND ").append("status").append("!=").append(12)
                .append(") OR (").append("type").append("=").append(6)
                .append("))")
                .append(" WHERE ").append("hidden").append(" = ").append("0")
                .append(" AND ").append("service_type").append(" = ")
                .append("1");

        // Example: box "outbox" with extraId "7" ends the query with "AND type=4 And
        // (transport_type='ft' And session_id=7)", so only ft rows of session 7 remain.
        if ("outbox".equals(box)) {
            contentUri
                    .append(" AND ")
                    .append("type")
                    .append("=")
                    .append(4);
            if (sessionId > 0) {
                contentUri
                        .append(" And (")
                        .append("transport_type='ft'")
                        .append(" And ")
                        .append("session_id")
                        .append("=")
                        .append(extraId)
                        .append(")");
            }
        } else if ("inbox".equals(box)) {
            contentUri
                    .append(" AND ")
                    .append("type")
                    .append("=")
                    .append(1);
            if (sessionId > 0) {
                contentUri
                        .append(" And (")
                        .append("transport_type='ft'")
                        .append(" And ")
                        .append("session_id")
                        .append("=")
                        .append(extraId)
                        .append(")");
            }
        } else if (PENDING_MESSAGE.equals(box)) {
            // Pending keeps every queued type and only narrows to ft rows of the given session.
            if (sessionId > 0) {
                contentUri
                        .append(" And (")
                        .append("transport_type='ft'")
                        .append(" And ")
                        .append("session_id")
                        .append("=")
                        .append(extraId)
                        .append(")");
            }
        } else {
            // Any other box, including null, keeps type 6 rows, and a positive extraId is then
            // matched against _id of the im or ft rows, chosen by transport_type.
            contentUri
                    .append(" AND ")
                    .append("type")
                    .append("=")
                    .append(6);
            if ("ft".equals(transportType)) {
                if (sessionId > 0) {
                    contentUri
                            .append(" AND ")
                            .append("(")
                            .append("transport_type")
                            .append("='ft'")
                            .append(" And ")
                            .append("_id")
                            .append("=")
                            .append(extraId)
                            .append(")");
                }
            } else {
                if (sessionId > 0) {
                    contentUri
                            .append(" AND ")
                            .append("(")
                            .append("transport_type")
                            .append("='im'")
                            .append(" And ")
                            .append("_id")
                            .append("=")
                            .append(extraId)
                            .append(")");
                }
            }
        }

        // The sub-id filter is applied to the outer query, and a null filter yields an empty
        // cursor shaped like the projection instead of running SQL.
        String subIdFilter = ImProviderUtil.getSubIdFilter(getContext(), userHandle);
        if (subIdFilter == null) {
            Log.i(TAG, "getQueuedImMessages subIdFiler is null");
            return new MatrixCursor(projection == null? new String[0] : projection);
        }
        if (!subIdFilter.isEmpty()) {
            contentUri.append(" AND ").append(subIdFilter);
        }
        pendingSelect = contentUri.toString();
        Log.d(TAG, "uriString = " + pendingSelect);
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        return db.rawQuery(pendingSelect, null);
    }

    /**
     * Read-info queries with the caller's selection, arguments and sort order.
     */
    private Cursor getRcsImFtContentsBySelection(String selection, String[] selectionArgs,
            String sortOrder, boolean isConverged, UserHandle userHandle) {
        return getRcsImFtContents(selection, selectionArgs, sortOrder, isConverged, null,
                null, userHandle);
    }

    /**
     * Read-info queries for one thread; the id string was checked as a long by query.
     */
    private Cursor getRcsImFtContentsByThreadId(boolean isConverged, String threadId,
            UserHandle userHandle) {
        return getRcsImFtContents(null, null, null, isConverged, threadId, null, userHandle);
    }

    /**
     * Read-info queries for one message; the id string was checked as a long by query.
     */
    private Cursor getRcsImFtContentsByMessageId(boolean isConverged, String messageId,
            UserHandle userHandle) {
        return getRcsImFtContents(null, null, null, isConverged, null, messageId, userHandle);
    }

    /**
     * Builds a raw query on im (isConverged) or ft that always requires message_type = 30 and the
     * sub-id filter. Example: threadId "9" with filter F on im gives "SELECT _id, ... FROM im
     * WHERE (message_type = 30) AND (F) AND thread_id = 9"; an empty filter leaves just
     * "message_type = 30".
     */
    private Cursor getRcsImFtContents(String selection, String[] selectionArgs, String sortOrder,
            boolean isConverged, String threadId, String messageId, UserHandle userHandle) {
        String tableName;
        String projection;
        if (isConverged) {
            tableName = IM_TABLE;
            projection = "_id, thread_id, address, date, read, type, body, content_type";
        } else {
            tableName = FT_TABLE;
            projection = "_id, thread_id, address, date, read, type, file_name, file_size, content_type";
        }

        String subIdFilter = ImProviderUtil.getSubIdFilter(getContext(), userHandle);
        if (subIdFilter == null) {
            // Without a permitted subscription an empty cursor is returned whose columns are the
            // projection split at commas.
            return new MatrixCursor(projection.split(","));
        }
        selection = DatabaseUtils.concatenateWhere(selection, subIdFilter);

        String chatGroupSubQuery = "message_type = 30";
        chatGroupSubQuery = DatabaseUtils.concatenateWhere(chatGroupSubQuery, subIdFilter);

        if (!TextUtils.isEmpty(threadId)) {
            chatGroupSubQuery = chatGroupSubQuery + " AND thread_id = " + threadId;
            // Thread and message ids are spliced into the SQL, so any caller arguments are dropped
            // to keep the placeholder count at zero.
            selectionArgs = null;
        } else if (!TextUtils.isEmpty(messageId)) {
            chatGroupSubQuery = chatGroupSubQuery + " AND _id = " + messageId;
            selectionArgs = null;
        } else {
            if (!TextUtils.isEmpty(selection)) {
                // The caller's selection, already combined with the filter, comes first so its "?"
                // placeholders line up with selectionArgs; arguments are dropped only when that
                // combined selection is empty.
                chatGroupSubQuery = DatabaseUtils.concatenateWhere(selection, chatGroupSubQuery);
            } else {
                selectionArgs = null;
            }
            if (!TextUtils.isEmpty(sortOrder)) {
                // The sort order is appended to the WHERE text, because rawQuery takes no separate
                // ORDER BY.
                chatGroupSubQuery = chatGroupSubQuery + " ORDER BY " + sortOrder;
            }
        }

        String query = "SELECT " + projection + " FROM " + tableName + " WHERE " + chatGroupSubQuery;
        Log.v(TAG, "getRcsImFtContents() query = " + query);

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        return db.rawQuery(query, selectionArgs);
    }

    /**
     * Counts unread rows by adding "read == 0" to the selection; any query failure is logged and
     * counted as 0.
     */
    private int getUnreadCount(SQLiteDatabase db, String table, String selection, String[] selectionArgs) {
        int count = 0;
        try {
            selection = DatabaseUtils.concatenateWhere(selection, "read == 0");
            try (Cursor cursor = db.query(table, new String[]{"_id"},
                    selection, selectionArgs, null, null, null)) {
                if (cursor != null) {
                    count = cursor.getCount();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getUnreadCount e : " + e.getMessage());
        }
        return count;
    }

    // Create FT thumbnail file and Update FT thumbnail path in database.
    // The thumb file is sure created as an empty file.
    public static synchronized void updateNewFtThumbnailPath(Context context, String fileName, ContentValues values) {
        // Synchronized on the class, so concurrent callers choose and create thumbnail files one
        // at a time; as with insert, only IOException is caught, and an existing file makes the
        // IllegalStateException propagate.
        String location = ImProvider.getFtFilePath(context, fileName, true);
        File fileStatus = new File(location);

        try {
            boolean fileResult = fileStatus.createNewFile();
            if (fileResult == false) {
                throw new IllegalStateException("Unable to create new thumbnail: " +
                        location);
            }
        } catch (IOException e) {
            Log.e(TAG, "createNewFile", e);
        }
        values.put("thumbnail_path", location);
    }

    // Create FT original file and Update FT file path in database.
    // The ft original file is sure created as an empty file.
    public static synchronized void updateNewFtOriginalPath(Context context, String fileName, ContentValues values) {
        // Synchronized on the class, so the existence check inside getFtFilePath and the
        // createNewFile below are not interleaved with another caller's.
        String location = ImProvider.getFtFilePath(context, fileName, false);

        File oldFileStatus = new File (location);
        String originalName = oldFileStatus.getName();
        // Example: "report.pdf" already on disk yields "PART_<millis>_report.pdf", and that name
        // is written back to file_name so the row matches the file; a null name skips this step.
        if (fileName != null && !originalName.contentEquals(fileName)) {
            Log.d(TAG, "updateNewFtOriginalPath fileName is changed");
            values.put("file_name", originalName);
        }

        File fileStatus = oldFileStatus;

        try {
            boolean fileResult = fileStatus.createNewFile();
            if (fileResult == false) {
                throw new IllegalStateException("Unable to create new ft original: " +
                        location);
            }
        } catch (IOException e) {
            Log.e(TAG, "createNewFile", e);
        }
        // file_path is set even when the file could not be created, because the IOException is
        // only logged.
        values.put("file_path", location);
    }

    private static int migrateImsFtFiles(final Context context, SQLiteDatabase db,
                                   String selection, String[] selectionArgs, Uri uri) {
        // Gives each selected transfer a fresh placeholder path and rewrites the row, in one
        // transaction, returning the number of rows updated. isSpam picks spam_ft, otherwise isBin
        // picks bin_ft, otherwise ft.
        int count = 0;
        final boolean isSpam = uri.getBooleanQueryParameter("isSpam", false);
        final boolean isBin = uri.getBooleanQueryParameter("isBin", false);
        String tablename = null;
        if (isSpam) {
            tablename = SPAM_FT_TABLE;
        } else if (isBin){
            tablename = BIN_FT_TABLE;
        } else {
            tablename = FT_TABLE;
        }

        Log.v(TAG, "migrateImsFtFiles() isSpam : " + isSpam);

        db.beginTransaction();
        try (final Cursor cursor = db.query(tablename, new String[]{
                        "_id",
                        "file_name",
                        "content_type"},
                selection, selectionArgs, null, null, null)) {
            if (cursor != null) {
                final int indexID = cursor.getColumnIndex("_id");
                final int indexName = cursor.getColumnIndex("file_name");
                final int indexContentType = cursor.getColumnIndex("content_type");
                // One ContentValues is reused and cleared per row, so no path from a previous row
                // carries over.
                final ContentValues values = new ContentValues();
                while (cursor.moveToNext()) {
                    final String fileName = cursor.getString(indexName);
                    final String contentType = cursor.getString(indexContentType);
                    final long id = cursor.getLong(indexID);
                    values.clear();
                    // Spam rows only get a new thumbnail, and only for image or video content;
                    // other spam rows leave values empty and are not updated.
                    if (isSpam) {
                        if (contentType != null && (contentType.startsWith("image/") ||
                                contentType.startsWith("video/"))) {
                            ImProvider.updateNewFtThumbnailPath(context, fileName, values);
                        }
                    } else {
                        ImProvider.updateNewFtOriginalPath(context, fileName, values);
                    }

                    if (values.size() > 0) {
                        // Each row is updated by its own numeric _id read from the cursor, not by
                        // the caller's selection.
                        count += db.update(tablename, values, "_id=" + id, null);
                    }
                }
            }
            // Marked successful only after every row is handled; an exception skips this, and
            // endTransaction then rolls back all updates.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return count;
    }

    /**
     * Rewrites file_path in ft and bin_ft for rows matching the oldPath LIKE pattern, keeping only
     * the file's base name and placing it under the private "parts" directory, all in one
     * transaction.
     */
    private int migrateInvalidFtFilePath(final Context context, SQLiteDatabase db) {
        if (context == null) return 0;

        final String[] targetTable = {FT_TABLE, BIN_FT_TABLE};
        final String filePath = context.getDir("parts", 0).getPath() + "/";
        final String oldPath = "%com.samsung.android.messaging.ui.file/root-path/%";
        int count = 0;

        try {
            db.beginTransaction();
            for (int i = 0; i < targetTable.length; i++) {
                // RTRIM strips the trailing characters that occur in the slash-free path, which
                // leaves the prefix up to the last "/", and the outer REPLACE removes that prefix.
                // Example: "/a/root-path/x/pic.jpg" keeps "pic.jpg" and becomes "<parts>/pic.jpg".
                StringBuilder sb = new StringBuilder("UPDATE ").append(targetTable[i])
                        .append(" SET file_path= ('").append(filePath)
                        .append("'||REPLACE(file_path, RTRIM(file_path, REPLACE(file_path, '/', '')), '')) WHERE file_path")
                        .append(" LIKE '").append(oldPath).append("'");
                db.execSQL(sb.toString());
                // execSQL returns no count, so each table's changed rows are read back through
                // CHANGES() right after its UPDATE.
                count += getAffectedRows(db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * SQLite's changes() reports the rows changed by the most recent INSERT, UPDATE or DELETE on
     * this connection, so this must run right after the statement it measures.
     */
    private int getAffectedRows(SQLiteDatabase db) {
        int count = 0;
        try (final Cursor cursor = db.rawQuery("SELECT CHANGES()", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        }
        return count;
    }

    /**
     * Callers without identifier access read a view in place of the ft table.
     */
    private String getFtTableName(boolean canAccessDeviceIdentifiers) {
        if (canAccessDeviceIdentifiers) {
            return FT_TABLE;
        } else {
            return "view_ft_exclude_device_identifiers";
        }
    }

    /**
     * Same choice for chats: a view in place of the im table for callers without identifier
     * access.
     */
    private String getImTableName(boolean canAccessDeviceIdentifiers) {
        if (canAccessDeviceIdentifiers) {
            return IM_TABLE;
        } else {
            return "view_im_exclude_device_identifiers";
        }
    }

    /**
     * Privileged callers get im_threads; otherwise isImTable picks view_im_threads and false picks
     * view_im_threads_exclude_device_identifiers.
     */
    public static String getImThreadsTable(boolean canAccessDeviceIdentifiers, boolean isImTable) {
        if (canAccessDeviceIdentifiers) {
            return "im_threads";
        } else {
            return (isImTable ? "view_im_threads" : "view_im_threads_exclude_device_identifiers");
        }
    }
}
