/*
 * Serves the carriers (APN) table through a ContentProvider whose URIs a static UriMatcher turns
 * into integer codes, which query, getType, insert, update and delete each switch on.
 * DatabaseHelper creates the table on first open and fills it from the device's APN xml.
 * rebuildApns later deletes a chosen set of rows and reloads that list inside one transaction, for
 * firmware updates, database updates and restores. A change file can be merged in as edited rows
 * by loadApns, which skips an edited row already present. Preferred-APN and IMSI URIs touch only
 * SharedPreferences keys, never the table.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;

import com.android.internal.telephony.TelephonyFeatures;
import com.android.internal.util.XmlUtils;
import com.samsung.android.feature.SemCscFeature;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The carriers (APN) provider, authority "telephony", over its own database telephony.db.
 * "no_update" URIs do the same work as the plain ones without change notification. The preferred
 * APN of a subscription and the IMSI kept for prefer-APN-by-IMSI live in SharedPreferences.
 */
public class TelephonyProvider extends ContentProvider {
    private static final String TAG = "TelephonyProvider";
    private static final String DATABASE_NAME = "telephony.db";
    private static final String CARRIERS_TABLE = "carriers";
    private static final String PREF_FILE = "preferred-apn";
    private static final String COLUMN_APN_ID = "apn_id";

    /**
     * Codes returned by sUriMatcher.match. Each CRUD method throws IllegalArgumentException for a
     * code it does not handle, including NO_MATCH.
     */
    private static final int URL_CARRIERS = 1;
    private static final int URL_NO_UPDATE = 2;
    private static final int URL_PREFERAPN_NO_UPDATE = 3;
    private static final int URL_PREFERAPN_NO_UPDATE_SUBID = 4;
    private static final int URL_IMSI_NO_UPDATE_SLOTID = 5;
    private static final int URL_FOTA_UPDATE = 6;
    private static final int URL_UPDATE_DB = 7;
    private static final int URL_RESTORE = 8;
    private static final int URL_PERSISTENT_APN_CHANGES = 9;

    /** The user's APN changes, kept over a factory reset. */
    private static final String APN_CHANGES_FILE = "/efs/sec_efs/apn-changes.xml";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // The "*" segments take any single path segment. subIdOf parses the subId one as an int,
        // and delete uses the slotId one as text inside a preference key.
        sUriMatcher.addURI("telephony", "carriers", URL_CARRIERS);
        sUriMatcher.addURI("telephony", "carriers/no_update", URL_NO_UPDATE);
        sUriMatcher.addURI("telephony", "carriers/preferapn_no_update", URL_PREFERAPN_NO_UPDATE);
        sUriMatcher.addURI("telephony", "carriers/preferapn_no_update/subId/*",
                URL_PREFERAPN_NO_UPDATE_SUBID);
        sUriMatcher.addURI("telephony", "carriers/imsi_no_update/slotId/*",
                URL_IMSI_NO_UPDATE_SLOTID);
        sUriMatcher.addURI("telephony", "carriers/fota_update", URL_FOTA_UPDATE);
        sUriMatcher.addURI("telephony", "carriers/update_db", URL_UPDATE_DB);
        sUriMatcher.addURI("telephony", "carriers/restore", URL_RESTORE);
        sUriMatcher.addURI("telephony", "carriers/persistent_apn_changes",
                URL_PERSISTENT_APN_CHANGES);
    }

    /** Text columns of the carriers table, as the APN code writes them. */
    private static final List<String> TEXT_COLUMNS = Arrays.asList("name", "numeric", "mcc", "mnc",
            "apn", "user", "server", "password", "proxy", "port", "mmsproxy", "mmsport", "mmsc",
            "type", "protocol", "roaming_protocol", "mvno_type", "mvno_match_data",
            "modem_cognitive");

    /**
     * Set by the CSC restore of a USA model just before it deletes carriers/restore: that restore
     * then also drops the APNs a device owner set (owned_by 0). Cleared once used.
     */
    public static boolean mNeedByodReset = false;

    /**
     * Set in onCreate, so getTelephonyProviderContext returns null until the provider has been
     * created.
     */
    private static Context sContext;
    private DatabaseHelper mOpenHelper;

    /** The SIM's MCC+MNC for the slot, "" without a SIM. */
    public static String getSimNumeric(int slotId) {
        String numeric = TelephonyManager.getDefault().getSimOperatorNumericForPhone(slotId);
        return numeric == null ? "" : numeric;
    }

    public static Context getTelephonyProviderContext() {
        return sContext;
    }

    /** User APN changes are kept over a factory reset for these operators. */
    public static boolean isPersistentApnSupported() {
        // True when slot 0's main operator code is "ATT", or is "VZW" with any sub code but "LRA",
        // or when the sub code is "ACG" whatever the main code is.
        return "ATT".equals(TelephonyFeatures.getMainOperatorName(0))
                || ("VZW".equals(TelephonyFeatures.getMainOperatorName(0))
                && !"LRA".equals(TelephonyFeatures.getSubOperatorName(0)))
                || "ACG".equals(TelephonyFeatures.getSubOperatorName(0));
    }

    public static boolean isKeepingApnSupported() {
        return SemCscFeature.getInstance().getBoolean(
                "CscFeature_SyncML_SupportKeepingApnAfterFactoryReset");
    }

    /**
     * Opens telephony.db at version 1. onCreate runs only when the database does not exist yet, so
     * the device list is loaded there once and afterwards only through rebuildApns.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every TEXT_COLUMNS column gets TEXT DEFAULT '', so a row whose xml lacks an
            // attribute stores '' rather than NULL. The same list decides which xml attributes
            // loadApns keeps, so a column added to it is also read from the xml.
            StringBuilder sql = new StringBuilder("CREATE TABLE " + CARRIERS_TABLE
                    + "(_id INTEGER PRIMARY KEY");
            for (String column : TEXT_COLUMNS) {
                sql.append(", ").append(column).append(" TEXT DEFAULT ''");
            }
            // current and current1 have no default and stay NULL unless written. owned_by defaults
            // to 1, so only rows inserted with owned_by 0 count as device-owner APNs in
            // rebuildApns.
            sql.append(", authtype INTEGER DEFAULT -1, current INTEGER, current1 INTEGER,"
                    + " sim_slot INTEGER DEFAULT -1, carrier_enabled INTEGER DEFAULT 1,"
                    + " bearer INTEGER DEFAULT 0, bearer_bitmask INTEGER DEFAULT 0,"
                    + " sub_id INTEGER DEFAULT -1, profile_id INTEGER DEFAULT 0,"
                    + " mtu INTEGER DEFAULT 0, edited INTEGER DEFAULT 0,"
                    + " user_visible INTEGER DEFAULT 1, user_editable INTEGER DEFAULT 1,"
                    + " skip_464xlat INTEGER DEFAULT -1, carrier_id INTEGER DEFAULT -1,"
                    + " owned_by INTEGER DEFAULT 1)");
            db.execSQL(sql.toString());
            // SQLiteOpenHelper runs onCreate inside its own transaction, so a new database already
            // holds the device list when it is first returned.
            loadDeviceApns(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Inserts the device's APN list: the framework's apns xml, then the device's file
         * etc/apns-conf.xml under the system root.
         */
        void loadDeviceApns(SQLiteDatabase db) {
            // Each source has its own try, so a failure in the framework list still lets the
            // system file load. Rows inserted before an exception stay in the table.
            try (XmlResourceParser parser =
                    mContext.getResources().getXml(com.android.internal.R.xml.apns)) {
                loadApns(db, parser, false);
            } catch (Exception e) {
                Log.e(TAG, "Can't load the device's APN list", e);
            }
            try {
                loadApnFile(db, new File(Environment.getRootDirectory(), "etc/apns-conf.xml"),
                        false);
            } catch (Exception e) {
                Log.e(TAG, "Can't load the device's APN file", e);
            }
        }
    }

    /**
     * A missing file throws FileNotFoundException, an IOException that the callers catch and log.
     * The reader is closed whether or not parsing succeeds.
     */
    private static int loadApnFile(SQLiteDatabase db, File file, boolean edited)
            throws XmlPullParserException, IOException {
        try (FileReader reader = new FileReader(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            return loadApns(db, parser, edited);
        }
    }

    /**
     * Inserts the apn elements of an apns xml: each element's attributes that name a column,
     * "carrier" as the name, numeric = mcc + mnc. Edited ones are the user's APNs, and one that
     * is already there is not added again. Returns the number of apn elements.
     */
    private static int loadApns(SQLiteDatabase db, XmlPullParser parser, boolean edited)
            throws XmlPullParserException, IOException {
        int count = 0;
        XmlUtils.beginDocument(parser, "apns");
        // The loop stops at the first element not named apn, or at the end of the document, where
        // getName is null.
        for (XmlUtils.nextElement(parser); "apn".equals(parser.getName());
                XmlUtils.nextElement(parser)) {
            ContentValues values = new ContentValues();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String column = parser.getAttributeName(i);
                // The xml calls the APN name "carrier". Attributes outside TEXT_COLUMNS and the
                // five numeric columns listed are dropped.
                column = "carrier".equals(column) ? "name" : column;
                if (TEXT_COLUMNS.contains(column) || "authtype".equals(column)
                        || "carrier_enabled".equals(column)
                        || "bearer_bitmask".equals(column) || "mtu".equals(column)
                        || "profile_id".equals(column)) {
                    values.put(column, parser.getAttributeValue(i));
                }
            }
            // Set after the attribute loop, so it overrides any numeric attribute; for example,
            // mcc 310 and mnc 260 give numeric 310260.
            values.put("numeric", parser.getAttributeValue(null, "mcc")
                    + parser.getAttributeValue(null, "mnc"));
            // Counted before the duplicate check, so the result is the number of apn elements
            // read, not the number of rows inserted.
            count++;
            if (edited) {
                // Put before the where clause is built, so a match also needs edited = 1. An
                // identical unedited device row does not stop the insert.
                values.put("edited", 1);
                // Starting from "1" lets every column add " AND col = ?". Each value is bound as a
                // string, for example numeric = '310260' and edited = '1'.
                StringBuilder where = new StringBuilder("1");
                List<String> args = new ArrayList<>();
                for (Map.Entry<String, Object> value : values.valueSet()) {
                    where.append(" AND ").append(value.getKey()).append(" = ?");
                    args.add(String.valueOf(value.getValue()));
                }
                if (DatabaseUtils.queryNumEntries(db, CARRIERS_TABLE, where.toString(),
                        args.toArray(new String[0])) > 0) {
                    continue;
                }
            }
            db.insert(CARRIERS_TABLE, null, values);
        }
        return count;
    }

    @Override
    public boolean onCreate() {
        sContext = getContext();
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /** The subscription a preferred-APN URI names; the default one when it names none. */
    private static int subIdOf(Uri uri, int match) {
        return match == URL_PREFERAPN_NO_UPDATE_SUBID
                ? Integer.parseInt(uri.getLastPathSegment())
                : SubscriptionManager.getDefaultSubscriptionId();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        int match = sUriMatcher.match(uri);
        switch (match) {
            case URL_CARRIERS:
            case URL_NO_UPDATE:
                // Projection, selection and sort order go straight to SQLite, and the cursor
                // covers the whole carriers table.
                return db.query(CARRIERS_TABLE, projection, selection, selectionArgs, null, null,
                        sortOrder);
            case URL_PREFERAPN_NO_UPDATE:
            case URL_PREFERAPN_NO_UPDATE_SUBID:
                // The id is stored under apn_id plus the subId, for example apn_id1 for
                // subscription 1. With no stored id the query asks for _id -1, which no
                // auto-assigned row id has, so the cursor is empty.
                long apnId = prefs().getLong(COLUMN_APN_ID + subIdOf(uri, match), -1);
                return db.query(CARRIERS_TABLE, projection, "_id=?",
                        new String[] {String.valueOf(apnId)}, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Only the list and preferred-APN codes have a type. The other matched codes, such as
        // fota_update, throw here.
        switch (sUriMatcher.match(uri)) {
            case URL_CARRIERS:
            case URL_NO_UPDATE:
                return "vnd.android.cursor.dir/telephony-carrier";
            case URL_PREFERAPN_NO_UPDATE:
            case URL_PREFERAPN_NO_UPDATE_SUBID:
                return "vnd.android.cursor.item/telephony-carrier";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = sUriMatcher.match(uri);
        switch (match) {
            case URL_CARRIERS:
            case URL_NO_UPDATE: {
                // SQLiteDatabase.insert returns -1 on failure, so the caller gets null and no
                // notification is sent.
                long rowId = mOpenHelper.getWritableDatabase().insert(CARRIERS_TABLE, null,
                        values);
                if (rowId < 0) {
                    return null;
                }
                if (match == URL_CARRIERS) {
                    notifyCarriersChanged();
                }
                // The returned URI is built on Telephony.Carriers.CONTENT_URI, also for a
                // no_update insert.
                return ContentUris.withAppendedId(Telephony.Carriers.CONTENT_URI, rowId);
            }
            case URL_PREFERAPN_NO_UPDATE:
            case URL_PREFERAPN_NO_UPDATE_SUBID: {
                // Null values, or values without a numeric apn_id, store nothing and return null.
                Long apnId = values == null ? null : values.getAsLong(COLUMN_APN_ID);
                if (apnId == null) {
                    return null;
                }
                // The SIM's IMSI is kept for its slot, for prefer-APN-by-IMSI.
                int subId = subIdOf(uri, match);
                // The APN key uses the subscription while the IMSI key uses its slot. An unknown
                // IMSI is stored as the empty string.
                String imsi = TelephonyUtil.getImsiFromSubId(getContext(), subId);
                // apply writes asynchronously, so the return does not wait for the preference
                // file.
                prefs().edit().putLong(COLUMN_APN_ID + subId, apnId)
                        .putString("imsi" + TelephonyUtil.getSimSlotId(getContext(), subId),
                                imsi == null ? "" : imsi)
                        .apply();
                return uri;
            }
            case URL_FOTA_UPDATE:
                // After a firmware or OMC update the APNs are reloaded from the device's list;
                // the SIM profiles are then applied again by the receiver.
                rebuildApns(false);
                // Notifies even when rebuildApns deleted no row.
                notifyCarriersChanged();
                return uri;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        if (match != URL_CARRIERS && match != URL_NO_UPDATE
                && match != URL_PERSISTENT_APN_CHANGES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // persistent_apn_changes ignores values and selection, and reports how many apn elements
        // the change file held.
        int count = match == URL_PERSISTENT_APN_CHANGES ? applyApnChanges()
                : mOpenHelper.getWritableDatabase().update(CARRIERS_TABLE, values, selection,
                        selectionArgs);
        // no_update URIs and zero-row results send no change notification.
        if (count > 0 && match != URL_NO_UPDATE) {
            notifyCarriersChanged();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        int count;
        switch (match) {
            case URL_CARRIERS:
            case URL_NO_UPDATE:
                count = mOpenHelper.getWritableDatabase().delete(CARRIERS_TABLE, selection,
                        selectionArgs);
                break;
            case URL_PREFERAPN_NO_UPDATE:
            case URL_PREFERAPN_NO_UPDATE_SUBID:
                // Preference removals return 0 or 1 directly and send no notification.
                return removePref(COLUMN_APN_ID + subIdOf(uri, match));
            case URL_IMSI_NO_UPDATE_SLOTID:
                // The slot segment is used as text, so it must equal what insert wrote; slot 0
                // gives key imsi0.
                return removePref("imsi" + uri.getLastPathSegment());
            case URL_UPDATE_DB:
                // Both rebuild paths return the number of rows deleted, which also decides the
                // notification below.
                count = rebuildApns(false);
                break;
            case URL_RESTORE:
                count = rebuildApns(true);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (count > 0 && match != URL_NO_UPDATE) {
            notifyCarriersChanged();
        }
        return count;
    }

    /** Applies the user's APN changes kept in APN_CHANGES_FILE as edited APNs; their number. */
    private int applyApnChanges() {
        try {
            // The change file is loaded with edited true, outside any transaction, so elements
            // read before a parse error stay inserted.
            return loadApnFile(mOpenHelper.getWritableDatabase(), new File(APN_CHANGES_FILE),
                    true);
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Can't apply the APN changes", e);
            return 0;
        }
    }

    private int removePref(String key) {
        SharedPreferences prefs = prefs();
        // Returns 1 only when the key existed, so deleting the same key twice reports 0 the second
        // time.
        if (!prefs.contains(key)) {
            return 0;
        }
        prefs.edit().remove(key).apply();
        return 1;
    }

    /**
     * Replaces the APNs nobody edited with the device's list. A restore drops the user's APNs and
     * preferred APNs too; the APNs a device owner set stay unless mNeedByodReset asks for a BYOD
     * reset. Returns the number of rows deleted.
     */
    private int rebuildApns(boolean restore) {
        // There are three cases. An update deletes rows that nobody edited and that a device owner
        // did not set. A restore deletes every row except device-owner ones. A restore with
        // mNeedByodReset deletes every row, since a null where clause matches all.
        String where = restore ? (mNeedByodReset ? null : "owned_by != 0")
                : "edited = 0 AND owned_by != 0";
        // Cleared before the delete, so the flag affects only this call, even when the delete
        // throws.
        mNeedByodReset = false;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Delete and reload commit together, and a throwing delete rolls back. loadDeviceApns
        // catches its own errors, so a failed load still commits the deletion.
        db.beginTransaction();
        try {
            int count = db.delete(CARRIERS_TABLE, where, null);
            mOpenHelper.loadDeviceApns(db);
            db.setTransactionSuccessful();
            if (restore) {
                SharedPreferences prefs = prefs();
                SharedPreferences.Editor editor = prefs.edit();
                // Only apn_id keys are removed; the per-slot imsi keys stay.
                for (String key : prefs.getAll().keySet()) {
                    if (key.startsWith(COLUMN_APN_ID)) {
                        editor.remove(key);
                    }
                }
                editor.apply();
            }
            // This is the count of rows deleted, not inserted. Rebuilding an empty table reports
            // 0, so the caller sends no notification.
            return count;
        } finally {
            db.endTransaction();
        }
    }

    private void notifyCarriersChanged() {
        // Observers of the carriers content URI are notified with no observer excluded.
        getContext().getContentResolver().notifyChange(Telephony.Carriers.CONTENT_URI, null);
    }
}
