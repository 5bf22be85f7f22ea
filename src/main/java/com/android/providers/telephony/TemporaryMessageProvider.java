package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

public class TemporaryMessageProvider extends ContentProvider {

    private static final String TAG = "TemporaryMessageProvider";
    private static final boolean LOCAL_LOGV = false;

    static final String TABLE_SMS = "sms";
    private static final String TABLE_RAW = "raw";

    private SQLiteOpenHelper mOpenHelper;

    /**
     * This is the only match code. sURLMatcher returns it only for the path "raw".
     */
    private static final int SMS_RAW_MESSAGE = 15;

    private static final String VND_ANDROID_SMS = "vnd.android.cursor.item/sms";
    private static final String VND_ANDROID_SMSCHAT = "vnd.android.cursor.item/sms-chat";
    private static final String VND_ANDROID_DIR_SMS = "vnd.android.cursor.dir/sms";

    private static final Uri NOTIFICATION_URI = Uri.parse("content://temporarymessage");

    private static final UriMatcher sURLMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        sURLMatcher.addURI("temporarymessage", "raw", SMS_RAW_MESSAGE);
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
        Cursor ret = null;

        switch (match) {
            case SMS_RAW_MESSAGE:
                qb.setTables(TABLE_RAW);
                break;

            default: {
                Log.e(TAG, "Invalid request: " + url);
                return null;
            }
        }

        String orderBy = null;
        if (!TextUtils.isEmpty(sort)) {
            orderBy = sort;
        } else {
            if (qb.getTables().equals(TABLE_SMS)) {
                orderBy = "date DESC";
            }
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // The query runs on the raw table with the caller's projection, selection and arguments
        // passed through unchanged.
        ret = qb.query(db, projectionIn, selection, selectionArgs, null, null,
                orderBy);

        ret.setNotificationUri(getContext().getContentResolver(),
                NOTIFICATION_URI);

        return ret;
    }

    /**
     * The type depends only on the number of path segments. /raw is one non-numeric segment and
     * gives the dir type, /5 gives the item type, /conversations/3 gives sms-chat, and three or
     * more segments give null.
     */
    @Override
    public String getType(Uri url) {
        switch (url.getPathSegments().size()) {
            case 0:
                return VND_ANDROID_DIR_SMS;
            case 1:
                try {
                    Integer.parseInt(url.getPathSegments().get(0));
                    return VND_ANDROID_SMS;
                } catch (NumberFormatException ex) {
                    return VND_ANDROID_DIR_SMS;
                }
            case 2:
                return url.getPathSegments().get(0).equals("conversations") ? VND_ANDROID_SMSCHAT
                        : VND_ANDROID_SMS;
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        Uri uri = null;

        int match = sURLMatcher.match(url);
        Log.d("Quinn", "======= url/match: " + url + " / " + match);
        Log.d(TAG, "insert url=" + url + ", match=" + match);
        switch (match) {
            case SMS_RAW_MESSAGE: {
                Log.d(TAG, "insert raw table");
                String table = TABLE_RAW;
                ContentValues values;
                if (initialValues == null) {
                    values = new ContentValues(1);
                } else {
                    // The caller's ContentValues object is used directly. Only a null argument is
                    // replaced by a new empty set.
                    values = initialValues;
                }

                // "body" is the null-column hack, so an empty values set can still insert a row.
                long rowID = mOpenHelper.getWritableDatabase().insert(table,
                        "body", values);
                if (rowID > 0) {
                    uri = Uri.parse("content://temporarymessage/" + table + "/" + rowID);
                    notifyChange(uri);
                } else {
                    Log.e(TAG, "SmsProvider.insert: failed! " + values.toString());
                }
                break;
            }

            // An unknown URI returns null without throwing, unlike delete and update.
            default: {
                Log.e(TAG, "Invalid request: " + url);
                break;
            }
        }

        return uri;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        int count = 0;
        int match = sURLMatcher.match(url);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (match) {
            case SMS_RAW_MESSAGE:
                Log.d("Quinn", "====================== TemporaryMessageProvider  22, delete temporary");
                try {
                    // A null where clears the whole raw table. An exception is logged and the
                    // method returns 0, so no notification is sent.
                    count = db.delete(TABLE_RAW, where, whereArgs);
                } catch (Exception e) {
                    Log.e(TAG, "delete exception " + e);
                }

                if (count > 0) {
                    notifyChange(url);
                }
                break;

            default: {
                throw new IllegalArgumentException("Unknown URL");
            }
        }
        return count;
    }

    @Override
    public int update(Uri url, ContentValues values, String where,
            String[] whereArgs) {
        int count = 0;
        String table = TABLE_SMS;
        String extraWhere = null;

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        switch (sURLMatcher.match(url)) {
            case SMS_RAW_MESSAGE:
                table = TABLE_RAW;
                break;

            default:
                throw new UnsupportedOperationException("URI " + url + " not supported");
        }

        // extraWhere is still null here, so concatenateWhere passes the caller's where through
        // unchanged.
        count = db.update(table, values, DatabaseUtils.concatenateWhere(where, extraWhere), whereArgs);
        if (count > 0) {
            notifyChange(url);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
        cr.notifyChange(Telephony.MmsSms.CONTENT_URI, null);
        cr.notifyChange(Uri.parse("content://mms-sms/conversations/"), null);
    }
}
