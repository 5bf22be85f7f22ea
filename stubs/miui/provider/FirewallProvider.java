/*
 * Stand-in for the "firewall" provider of the phone's security app, which this app only writes to
 * and reads: the anti-spam tables in a database of their own. content://firewall/<table> serves a
 * table, content://firewall/<table>/<key> one row, keyed by _id for category and by number for
 * cloudantispam and markednumber.
 */
package miui.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;

public class FirewallProvider extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "firewall.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE category (_id INTEGER PRIMARY KEY, title TEXT,"
                        + " type INTEGER, date INTEGER)");
                db.execSQL("CREATE TABLE cloudantispam (_id INTEGER PRIMARY KEY, cat_id INTEGER,"
                        + " number TEXT UNIQUE, count INTEGER, date INTEGER, provider INTEGER)");
                // The receiver reads a marked number by position: 0 _id, 2 number, 3 cat_id,
                // 4 cat_title, 5 source, 6 date, 7 modified, 12 account_id, 17 is_owner.
                db.execSQL("CREATE TABLE markednumber (_id INTEGER PRIMARY KEY, type INTEGER,"
                        + " number TEXT UNIQUE, cat_id INTEGER, cat_title TEXT, source INTEGER,"
                        + " date INTEGER, modified INTEGER, pushed INTEGER DEFAULT 0, count INTEGER,"
                        + " provider INTEGER, location TEXT, account_id INTEGER, sim_slot INTEGER,"
                        + " deleted INTEGER DEFAULT 0, sync_state INTEGER, note TEXT,"
                        + " is_owner INTEGER DEFAULT 1)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** The selection narrowed to the row that an item URI names; args() adds its key. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String row = ("category".equals(table(uri)) ? "_id" : "number") + "=?";
        return selection == null ? row : "(" + selection + ") AND " + row;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        String[] base = selectionArgs == null ? new String[0] : selectionArgs;
        String[] args = Arrays.copyOf(base, base.length + 1);
        args[base.length] = uri.getLastPathSegment();
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), where(uri, selection),
                args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
