/*
 * Serves a table of quick-text snippets through a content provider and limits list queries, list
 * updates and list deletes to the device's current locale string, which is stored in a "locale"
 * column. Rows live in the shared database from MmsSmsDatabaseHelper, so onCreate must run before
 * any other call. When a query comes back empty, query fills the locale from the mms_quick_text
 * string array through initQText, unless a marker row shows that the locale was already filled or
 * customized. Marker rows store the locale with a suffix, so the plain locale filter never returns
 * them. The preinstall insert stores caller-supplied texts plus such a marker, and writes signal
 * the backup manager when one exists.
 */
package com.android.providers.telephony;

import android.app.backup.BackupManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class QTextProvider extends ContentProvider {

    private static final String TAG = "QTextProvider";
    private static final boolean LOCAL_LOGV = false;

    static final String TABLE_QTEXT = "qtext";

    public static final String CONTENT = "content";

    private SQLiteOpenHelper mOpenHelper;

    /**
     * With a null projection, NOTES queries return only these two columns, _id and content.
     */
    private static HashMap<String, String> NOTES_LIST_PROJECTION_MAP;

    private static final int NOTES = 1;
    private static final int NOTE_ID = 2;
    private static final int PRE_INSTALL_ALL = 3;
    private static final int PRE_DELETE_ALL = 4;
    public static final String _ID = "_id";

    public static final Uri CONTENT_URI = Uri.parse("content://" + TABLE_QTEXT);
    public static final String DEFAULT_SORT_ORDER = "_id ASC";

    private static final Uri NOTIFICATION_URI = Uri.parse("content://" + TABLE_QTEXT);

    /**
     * The field is static so the static initQText can reach it. It stays null until onCreate runs,
     * which is why every use checks for null.
     */
    private static BackupManager mBackupManager = null;

    private static final UriMatcher sURLMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        sURLMatcher.addURI(TABLE_QTEXT, null, NOTES);
        sURLMatcher.addURI(TABLE_QTEXT, "#", NOTE_ID);
        sURLMatcher.addURI(TABLE_QTEXT, "preinstall", PRE_INSTALL_ALL);
        sURLMatcher.addURI(TABLE_QTEXT, "deleteAll", PRE_DELETE_ALL);

        NOTES_LIST_PROJECTION_MAP = new HashMap<String, String>();
        NOTES_LIST_PROJECTION_MAP.put(_ID, _ID);
        NOTES_LIST_PROJECTION_MAP.put(CONTENT, CONTENT);
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = MmsSmsDatabaseHelper.getInstance(getContext());
        mBackupManager = new BackupManager(getContext());
        return true;
    }

    /* Returns true if customized quick texts were already installed for this locale. */
    private boolean checkCustomizeQuickText(SQLiteDatabase db, String locale) {
        Log.d("Morgan", "QTextProvider.java_checkCustomizeQuickText() >>>>");
        // Counts marker rows whose locale is, for example, "en_US_customization_initialized". Only
        // insertCustomizationQuickText writes these rows. A null cursor or a zero count gives
        // false.
        String SQL = "SELECT count(*) FROM " + TABLE_QTEXT + " WHERE " + "locale" + " = '" + locale + "_customization_initialized'";
        Cursor c = db.rawQuery(SQL, null);
        boolean flag = false;
        if (c != null) {
            if (c.moveToNext()) {
                int iCount = c.getInt(0);
                if (iCount > 0) {
                    Log.d(TAG, "have Quick Text customization");
                    flag = true;
                }
            }
            c.close();
        }
        Log.d("Morgan", "QTextProvider.java_checkCustomizeQuickText() <<<<");
        return flag;
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection,
            String[] selectionArgs, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = sURLMatcher.match(url);
        Cursor ret;

        // Configuration.locale.toString() gives a string such as "en_US", which is compared to the
        // stored column as it is.
        String locale = getContext().getResources().getConfiguration().locale
                .toString();

        switch (match) {
            case NOTES:
                qb.setTables(TABLE_QTEXT);
                qb.setProjectionMap(NOTES_LIST_PROJECTION_MAP);
                // appendWhere is ANDed with the caller's selection, so callers can only narrow the
                // result to rows of the current locale.
                qb.appendWhere("locale=" + "'" + locale + "'");
                break;

            case NOTE_ID: {
                qb.setTables(TABLE_QTEXT);
                // The single path segment is the row id. The locale clause still applies, so an id
                // that belongs to another locale returns nothing.
                qb.appendWhere("_id=" + url.getPathSegments().get(0) + " and "
                        + "locale=" + "'" + locale + "'");
                break;
            }
            default: {
                Log.e(TAG, "Invalid request: " + url);
                // Unmatched URIs, including /preinstall and /deleteAll, return null here instead
                // of throwing.
                return null;
            }
        }

        String orderBy = null;
        if (!TextUtils.isEmpty(sort)) {
            orderBy = sort;
        }
        // The table is always qtext at this point, so an empty or null sort falls back to "_id
        // ASC".
        if (orderBy == null && qb.getTables().equals(TABLE_QTEXT)) {
            orderBy = DEFAULT_SORT_ORDER;
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        ret = qb.query(db, projectionIn, selection, selectionArgs, null, null,
                orderBy);

        // Fill in the predefined texts the first time this locale is queried
        if (ret.getCount() == 0) {
            // If the locale has a customization marker, an empty result is returned as it is and
            // the default texts are never added.
            if (!checkCustomizeQuickText(db, locale)) {
            // Example: the first query for en_US finds no rows and no "en_US_initialized" marker,
            // so the count is 0, initQText inserts the array and the marker, and requery reloads
            // this cursor. If the user later deletes every en_US row, the marker remains and no
            // refill happens. An empty NOTE_ID query also reaches this check.
            String SQL = "SELECT count(*) FROM " + TABLE_QTEXT + " WHERE " + "locale" + " = '" + locale + "_initialized'";
            Cursor c = db.rawQuery(SQL, null);
            if (c != null) {
                if (c.moveToNext()) {
                    int iCount = c.getInt(0);
                    if (iCount == 0) {
                        initQText(getContext(), db, locale);
                            ret.requery();
                        }
                    }
                    c.close();
                }
            }
        }

        ret.setNotificationUri(getContext().getContentResolver(),
                NOTIFICATION_URI);
        return ret;
    }

    /**
     * Inserts one row per entry of R.array.mms_quick_text for the given locale, then writes the
     * "<locale>_initialized" marker. The caller supplies the database. If the array resource is
     * missing, it returns before writing the marker, so a later empty query tries again.
     */
    public static void initQText(Context context, SQLiteDatabase db,
            String locale) {
        ContentValues initialValues = new ContentValues();
        Resources r = context.getResources();

        initialValues.put("locale", locale);

        String[] texts;
        try {
            texts = r.getStringArray(R.array.mms_quick_text);
        } catch (Resources.NotFoundException e) {
            Log.d(TAG, "NotFoundException:" + e.toString());
            return;
        }

        // One ContentValues object is reused: locale stays fixed and content is overwritten for
        // each entry before its insert.
        for (int i = 0; i < texts.length; i++) {
            initialValues.put(CONTENT, texts[i]);
            db.insert(TABLE_QTEXT, CONTENT, initialValues);
        }

        // Marker row so the predefined texts are only inserted once per locale
        initialValues.put("locale", locale + "_initialized");
        initialValues.put("content", "The predefined text of this locale has been initialized");
        // This row reuses the same values with a suffixed locale, so the plain locale filter in
        // query never shows it. query only looks for its existence.
        db.insert(TABLE_QTEXT, CONTENT, initialValues);
        Log.d("Morgan", "Initial QuickTexts for locale: >>>>>>>>>>>>>>>>>>>>>>>> " + locale);

        // The backup manager is signalled once for the whole batch, not once per row.
        if (mBackupManager != null) {
            mBackupManager.dataChanged();
        }

        Log.d(TAG, "Initial QuickTexts for locale: " + locale);
    }

    /**
     * Only the list and single-row URIs have MIME types. /preinstall, /deleteAll and any other URI
     * throw IllegalArgumentException.
     */
    @Override
    public String getType(Uri url) {
        String type;
        switch (sURLMatcher.match(url)) {
            case NOTES:
                type = "vnd.android.cursor.dir/vnd.google.qtext";
                break;

            case NOTE_ID:
                type = "vnd.android.cursor.item/vnd.google.qtext";
                break;

            default:
                Log.d("Morgan", "QTextProvider.java_getType()");
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        return type;
    }

    /* Inserts the texts passed as QT1, QT2, ... for the locale given in "Locale". */
    private void insertCustomizationQuickText(ContentValues values) {
        Log.d("Morgan", "QTextProviders.java_insertCustomizationQuickText() >>>>" + values.size());
        // The key is "Locale" with a capital L, unlike the lower-case column. A missing or empty
        // value inserts nothing, not even a marker.
        String locale = values.getAsString("Locale");
        if (locale != null && locale.length() > 0) {
            int count = 1;
            ContentValues insertValue = new ContentValues();
            insertValue.put("locale", locale);
            Log.d("Morgan", "locale >>" + locale);
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // Reads QT1, QT2 and so on, and stops at the first missing or empty key. For
            // {Locale=fr_FR, QT1=a, QT2=b, QT4=d}, it inserts a and b, and QT4 is never read. The
            // rows use the plain locale, so query returns them.
            while (true) {
                String quickText = values.getAsString("QT" + String.valueOf(count));
                Log.d("Morgan", "QText" + String.valueOf(count) + " >>>" + quickText);
                if (quickText != null && quickText.length() > 0) {
                    insertValue.put("content", quickText);
                    count++;
                    long rowID = db.insert(TABLE_QTEXT, CONTENT, insertValue);
                    Log.d("Morgan", "rowID >>" + rowID);
                } else {
                    break;
                }
            }
            // The marker is written even when no QT key was present. That alone stops query from
            // adding default texts for this locale.
            insertValue.put("locale", locale + "_customization_initialized");
            insertValue.put("content", "The predefined text of this locale has been initialized");
            long rowID = db.insert(TABLE_QTEXT, CONTENT, insertValue);
            Log.d("Morgan", "rowID >>" + rowID);
            insertValue.clear();
        }
        Log.d("Morgan", "QTextProviders.java_insertCustomizationQuickText() <<<<");
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        String table = TABLE_QTEXT;

        // The current locale is read before the switch. Only the list-insert path uses it.
        String locale = getContext().getResources().getConfiguration().locale.toString();
        ContentValues values;
        if (initialValues != null) {
            // Works on a copy, so the later changes to content and locale do not change the
            // caller's object.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        Log.d("Morgan", "QTextProvider.java insert()_initalValues >>" + values.size());

        Uri uri = null;

        int match = sURLMatcher.match(url);
        switch (match) {
            // The preinstall path returns a null URI and notifies no observers. The backup manager
            // is signalled even if nothing was inserted.
            case PRE_INSTALL_ALL:
                Log.d("Morgan", "QTextProvider.java_insert() >>>>>");
                if (values != null && values.size() > 0)
                    insertCustomizationQuickText(values);

                if (mBackupManager != null) {
                    mBackupManager.dataChanged();
                }
                break;
            default:

                if (sURLMatcher.match(url) != NOTES) {
                    throw new IllegalArgumentException("Unknown URL " + url);
                }

                Resources r = Resources.getSystem();

                if (values.containsKey(CONTENT) == false) {
                    // A row inserted without content gets the system's "untitled" string.
                    values.put(CONTENT, r.getString(android.R.string.untitled));
                }
                // Overwrites any locale the caller gave, so the new row always belongs to the
                // current locale and query will return it.
                values.put("locale", locale);
                long rowID = mOpenHelper.getWritableDatabase().insert(TABLE_QTEXT, CONTENT, values);
                // SQLiteDatabase.insert returns -1 on failure, which leaves uri null for the
                // caller.
                if (rowID > 0) {
                    uri = Uri.parse("content://" + table + "/" + rowID);
                    notifyChange(uri);
                    if (mBackupManager != null) {
                        mBackupManager.dataChanged();
                    }
                } else {
                    Log.e(TAG, "QTextProvider.insert: failed! " + values.toString());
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
            case NOTES: {
                String locale = getContext().getResources().getConfiguration().locale.toString();
                // add locale to limit deleting
                count = db.delete(TABLE_QTEXT, DatabaseUtils.concatenateWhere(where, "locale" + "=" + "'" + locale + "'"),
                        whereArgs);
                break;
            }

            case NOTE_ID: {
                // A delete by id ignores locale and whereArgs.
                count = db.delete(TABLE_QTEXT, "_id=" + url.getPathSegments().get(0), null);
                break;
            }
            case PRE_DELETE_ALL:
                Log.d("Morgan", "QTextProvider.java  delete all quick text");
                // Removes every row of every locale, markers included. The next empty query for
                // any locale therefore loads the defaults again.
                count = db.delete(TABLE_QTEXT, null, null);
                break;
            default: {
                throw new IllegalArgumentException("Unknown URL");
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

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;

        switch (sURLMatcher.match(url)) {
            case NOTES: {
                String locale = getContext().getResources().getConfiguration().locale.toString();
                // As in delete, the caller's clause is restricted to the current locale. A null
                // where updates every row of that locale.
                count = db.update(TABLE_QTEXT, values, DatabaseUtils.concatenateWhere(where, "locale" + "=" + "'"
                        + locale + "'"), whereArgs);
                break;
            }
            case NOTE_ID: {
                // A single-row update takes its filter only from the id. It ignores locale, and
                // any caller where clause is rejected.
                if (where != null) {
                    throw new UnsupportedOperationException("WHERE not supported");
                }
                count = db.update(TABLE_QTEXT, values,
                        _ID + "=" + url.getPathSegments().get(0), null);
                break;
            }
            default: {
                // /preinstall and /deleteAll are not supported for update.
                throw new UnsupportedOperationException("URI " + url + " not supported");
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

    /**
     * A null observer means every registered observer of the URI, or of its ancestors, is told
     * about the change.
     */
    private void notifyChange(Uri uri) {
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
    }
}
