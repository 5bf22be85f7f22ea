package com.android.providers.telephony;

import android.app.backup.BackupManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class SearchdbProvider extends ContentProvider {

    private static final String TAG = "SearchdbProvider";
    private static final boolean LOCAL_LOGV = false;

    /**
     * The authority is "search", but the rows are stored in the threads table.
     */
    static final String TABLE_SEARCH = "threads";

    private SQLiteOpenHelper mOpenHelper;
    private BackupManager mBackupManager = null;

    /**
     * A null projection on a list query returns exactly these two columns. Single-row queries use
     * no map.
     */
    private static HashMap<String, String> NOTES_LIST_PROJECTION_MAP;

    private static final int NOTES = 1;
    private static final int NOTE_ID = 2;
    public static final String _ID = "_id";

    public static final Uri CONTENT_URI = Uri
            .parse("content://search");
    public static final String DEFAULT_SORT_ORDER = "date DESC";

    private static final Uri NOTIFICATION_URI = Uri.parse("content://search");

    private static final UriMatcher sURLMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    public static final String RECIPIENT_ADDRESS = "recipient_address";
    public static final String RECIPIENT_IDS = "recipient_ids";
    public static final String DATE = "date";

    public static final String MESSAGE_COUNT = "message_count";
    public static final String UNREAD_COUNT = "unread_count";

    public static final String SNIPPET = "snippet";
    public static final String SNIPPET_CHARSET = "snippet_cs";

    public static final String READ = "read";
    public static final String ERROR = "error";

    static {
        sURLMatcher.addURI("search", null, NOTES);
        sURLMatcher.addURI("search", "#", NOTE_ID);

        NOTES_LIST_PROJECTION_MAP = new HashMap<String, String>();
        NOTES_LIST_PROJECTION_MAP.put(_ID, _ID);
        NOTES_LIST_PROJECTION_MAP.put(RECIPIENT_ADDRESS, RECIPIENT_ADDRESS);
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = MmsSmsDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection,
            String[] selectionArgs, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = sURLMatcher.match(url);
        Cursor ret;

        switch (match) {
        case NOTES:
            qb.setTables(TABLE_SEARCH);
            qb.setProjectionMap(NOTES_LIST_PROJECTION_MAP);
            break;

        case NOTE_ID: {
            qb.setTables(TABLE_SEARCH);
            // The numeric segment becomes the only built-in filter. The caller's selection is
            // ANDed with it.
            qb.appendWhere("_id=" + url.getPathSegments().get(0));
            break;
        }
        default: {
            Log.e(TAG, "Invalid request: " + url);
            // Unknown URIs give a null cursor instead of an exception.
            return null;
        }
        }

        String orderBy = null;
        if (!TextUtils.isEmpty(sort)) {
            orderBy = sort;
        } else {
            // Both matched cases use the threads table, so an empty sort always becomes "date
            // DESC".
            if (qb.getTables().equals(TABLE_SEARCH)) {
                orderBy = DEFAULT_SORT_ORDER;
            }
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        ret = qb.query(db, projectionIn, selection, selectionArgs, null, null,
                orderBy);

        ret.setNotificationUri(getContext().getContentResolver(),
                NOTIFICATION_URI);

        return ret;
    }

    /**
     * Only the list and single-row URIs have types. Anything else throws IllegalArgumentException.
     */
    @Override
    public String getType(Uri url) {
        String type;
        switch (sURLMatcher.match(url)) {
        case NOTES:
            type = "vnd.android.cursor.dir/vnd.google.searchdb";
            break;

        case NOTE_ID:
            type = "vnd.android.cursor.item/vnd.google.searchdb";
            break;

        default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        return type;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        String table = TABLE_SEARCH;
        ContentValues values;
        if (initialValues != null) {
            // The caller's values are copied. A null argument becomes an empty set.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        Uri uri = null;

        // Inserts go only through the list URI. An id URI throws.
        if (sURLMatcher.match(url) != NOTES) {
            throw new IllegalArgumentException("Unknown URL " + url);
        }

        Long now = Long.valueOf(System.currentTimeMillis());

        Resources r = Resources.getSystem();

        // Passing recipient_address as the null-column hack lets an empty values set still produce
        // a row.
        long rowID = mOpenHelper.getWritableDatabase().insert(TABLE_SEARCH,
                RECIPIENT_ADDRESS, values);
        if (rowID > 0) {
            uri = Uri.withAppendedPath(CONTENT_URI, String.valueOf(rowID));

            notifyChange(uri);
            if (mBackupManager != null) {
                mBackupManager.dataChanged();
            }
        } else {
            Log.e(TAG, "SearchdbProvider.insert: failed! " + values.toString());
        }

        return uri;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        int count;
        int match = sURLMatcher.match(url);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (match) {
        case NOTES: {
            // With a null where, every row in threads is deleted.
            count = db.delete(TABLE_SEARCH, where, whereArgs);
            break;
        }

        case NOTE_ID: {
            count = db.delete(TABLE_SEARCH,
                    "_id=" + url.getPathSegments().get(0), null);
            break;
        }

        default: {
            throw new IllegalArgumentException("Unknown URL");
        }
        }

        // Observers are notified only when at least one row changed.
        if (count > 0) {
            if (mBackupManager != null) {
                mBackupManager.dataChanged();
            }

            notifyChange(url);
        }

        return count;
    }

    @Override
    public int update(Uri url, ContentValues values, String where,
            String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;

        switch (sURLMatcher.match(url)) {
        case NOTES: {
            count = db.update(TABLE_SEARCH, values, where, whereArgs);
            break;
        }
        case NOTE_ID: {
            // Single-row updates take their filter only from the id and reject any extra where
            // clause.
            if (where != null) {
                throw new UnsupportedOperationException(
                        "WHERE not supported");
            }
            count = db.update(TABLE_SEARCH, values,
                    _ID + "=" + url.getPathSegments().get(0), null);
            break;
        }
        default: {
            // Any URI other than the list or id forms throws UnsupportedOperationException.
            throw new UnsupportedOperationException("URI " + url
                    + " not supported");
        }
        }

        if (count > 0) {
            if (mBackupManager != null) {
                mBackupManager.dataChanged();
            }

            notifyChange(url);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
    }
}
