/*
 * Serves carrier configuration rows from a SQLite database that is filled from an XML file,
 * filtered to one selected carrier. checkAndUpdateXml picks the remote or system XML by release
 * version. When that file's CRC32 differs from the stored one, it deletes and reopens the
 * database, which runs CarrierDbHelper.onCreate to create every table and stream XML items through
 * nextTableTag and nextEmptyTag into per-table CarrierTable subclasses. Insert and update on the
 * current URI store the carrier id that query adds as a filter. Shared preferences must be loaded
 * before checkAndUpdateXml, which reads the stored checksum.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.FileUtils;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;

import com.android.internal.util.XmlUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Rows are written only by XML loading. The insert, update and delete methods never take rows from
 * callers: they only choose the carrier or trigger a reload.
 */
public class CarrierDbProvider extends ContentProvider {

    /**
     * Replaced by checkAndUpdateXml with the helper for the chosen XML. It stays null when no XML
     * file was usable at creation, in which case query returns null and verifySQLReady reports
     * false.
     */
    private CarrierDbHelper mOpenHelper;
    /**
     * Holds the selected carrier id and the CRC32 of the XML last loaded, in the private
     * carrier_engine_sp file. It is assigned in onCreate before anything reads it.
     */
    private SharedPreferences mSharedPreferences;

    private static final String TAG = "CarrierDbProvider";

    /**
     * Change notifications from insert, update and delete go to this fixed URI rather than to the
     * URI each query used.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://carrier_engine/notify");

    /**
     * Maps URIs under the carrier_engine authority to the integer codes below; an unmatched URI
     * gives NO_MATCH, which is -1.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String URL_BASE = "carrier_engine";
    private static final String URL_TABLE = "table";
    private static final String URL_ALL_RECORD = "/id";
    private static final String URL_MCC_MNC = "/mccmnc";
    private static final String URL_RAT_ICON = "/rat_icon";
    private static final String URL_REJECT = "/reject";
    private static final String URL_SYS_PROP = "/sysprop";
    private static final String URL_GENERIC = "/generic";
    private static final String URL_SIGNAL = "/signal";
    private static final String URL_SIGNALBAR = "/signalbar";
    private static final String URL_ATTACH_PROFILE = "/attach_profile";
    private static final String URL_SETTINGS = "/settings";
    private static final String URL_CSG_SETTINGS = "/csg_settings";
    private static final String URL_NOTIFY = "notify";
    /**
     * Insert or update on this path with a carrier_id value selects the carrier that later queries
     * filter on.
     */
    private static final String URL_SELECT_CARRIER = "current";
    /**
     * Update on this path reruns checkAndUpdateXml and then notifies CONTENT_URI.
     */
    private static final String URL_UPDATE_XML = "update_xml";

    /**
     * The codes are only compared for equality in the switch statements, so they just need to be
     * distinct.
     */
    private static final int URL_MCC_MNC_ID = 1;
    private static final int URL_RAT_ICON_ID = 2;
    private static final int URL_NOTIFY_ID = 100;
    private static final int URL_SELECT_CARRIER_ID = 101;
    private static final int URL_ALL_RECORD_ID = 0;
    private static final int URL_REJECT_ID = 3;
    /**
     * This code is registered for the sysprop path, and query maps it to the carrier_sysprop
     * table.
     */
    private static final int URL_EVENTS_ID =  4;
    private static final int URL_GENERIC_ID = 5;
    private static final int URL_SIGNAL_ID = 6;
    private static final int URL_SIGNALBAR_ID = 10;
    private static final int URL_ATTACH_PROFILE_ID = 7;
    private static final int URL_SETTINGS_ID =  8;
    private static final int URL_CSG_SETTINGS_ID = 9;
    private static final int URL_UPDATE_XML_ID = 102;

    /**
     * Serves as the SQLiteOpenHelper schema version, as the database_version an XML root must
     * declare to be accepted, and as the value written to the carrier_database_version system
     * setting.
     */
    private static final int DATABASE_VERSON = 2;

    private static final String DATABASE_NAME = "carrier_engine.db";
    private static final String CARRIER_DB_CHECKSUM = "carrier_db_checksum";
    /**
     * Same text as CARRIER_ID_ID, but this one is used as the preference key, the ContentValues
     * key and the column name in query filters, while CARRIER_ID_ID names the table.
     */
    private static final String CARRIER_ID_KEY = "carrier_id";
    private static final String CARRIER_ENGINE_SHARED_PREF = "carrier_engine_sp";
    /**
     * Each table name doubles as the id attribute of its XML table element and, through getXmlTag,
     * as the tag name of its items.
     */
    private static final String REJECT_ID = "carrier_reject";
    private static final String SYSPROP_ID = "carrier_sysprop";
    private static final String CARRIER_ID_ID = "carrier_id";
    private static final String MCC_MNC_ID = "carrier_mccmnc";
    private static final String RAT_ICON_ID = "carrier_rat_icon";
    private static final String GENERIC_ID = "carrier_generic";
    private static final String SETTINGS_ID = "carrier_settings";
    private static final String CSG_SETTINGS_ID = "carrier_csg_settings";
    /**
     * Root attribute that parseVersion compares with DATABASE_VERSON.
     */
    private static final String DATABASE_VERSION_PROPERTY = "database_version";


    /**
     * Every insert binds values as strings. Columns declared INTEGER convert numeric text through
     * SQLite affinity, so carrier_id "5" is stored as 5 and matches the query filter carrier_id =
     * 5.
     */
    private static final String INSERT_CARRIER_ID = " INSERT INTO " + CARRIER_ID_ID
            + "(carrier_id, carrier_name) VALUES(?, ?)";
    private static final String INSERT_MCC_MNC = " INSERT INTO " + MCC_MNC_ID + "(carrier_id, mcc, mnc) "
           + " VALUES(?, ?, ?)";
    private static final String INSERT_RAT_ICON = " INSERT INTO " + RAT_ICON_ID + "(carrier_id,"
                + "rat_value,rat_string,attributes) "
                + " VALUES(?, ?, ?, ?)";
    private static final String INSERT_REJECT = " INSERT INTO " + REJECT_ID + "(carrier_id,"
            + "reject_cause,reject_action,reject_timeout,reject_domain,reject_value)"
            + " VALUES(?, ?, ?, ?, ?, ?)";
    private static final String INSERT_SYSPROP = " INSERT INTO " + SYSPROP_ID
            + "(carrier_id, sysprop_name, sysprop_value) VALUES(?, ?, ?)";
    private static final String INSERT_SETTINGS = " INSERT INTO " + SETTINGS_ID
            + "(carrier_id, settings_domain, settings_type, settings_name, settings_value)"
            + " VALUES(?, ?, ?, ?, ?)";
    private static final String INSERT_GENERIC = " INSERT INTO " + GENERIC_ID
            + "(carrier_id, generic_name, generic_value, generic_arg1, generic_arg2, generic_extra)"
            + " VALUES(?, ?, ?, ?, ?, ?)";
    /**
     * The %s is filled with a CarrierDbSignal table name, so one statement serves both
     * carrier_signal and carrier_signalbar.
     */
    private static final String INSERT_SIGNAL = " INSERT INTO %s"
            + "(carrier_id, threshold_value, threshold_attr, threshold_type) VALUES(?, ?, ?, ?)";
    private static final String INSERT_CSG_SETTINGS = " INSERT INTO " + CSG_SETTINGS_ID
            + "(carrier_id,search_timer,search_type,selection_type,network_type,lte_band_pref,"
            + "umts_band_pref)"
            + " VALUES(?, ?, ?, ?, ?, ?, ?)";

    /**
     * Each table gets an _ID primary key plus a carrier_id column. Nothing makes carrier_id
     * unique, so repeated XML items add repeated rows.
     */
    private static final String CREATE_CARRIER_ID_TABLE = "CREATE TABLE " + CARRIER_ID_ID + "("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + "carrier_id INTEGER,"
            + "carrier_name TEXT" + ");";
    private static final String CREATE_MCC_MNC_TABLE = "CREATE TABLE " + MCC_MNC_ID + "("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + "carrier_id INTEGER,"
            + "mcc TEXT,"
            + "mnc TEXT" + ");";
    private static final String CREATE_RAT_ICON_TABLE = "CREATE TABLE " + RAT_ICON_ID + "("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + "carrier_id INTEGER,"
            + "rat_value INTEGER,"
            + "rat_string TEXT,"
            + "attributes Text" + ");";
    private static final String CREATE_REJECT_TABLE = "CREATE TABLE " + REJECT_ID + "("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + "carrier_id INTEGER,"
            + "reject_cause INTEGER,"
            + "reject_action TEXT,"
            + "reject_timeout INTEGER,"
            + "reject_domain TEXT,"
            + "reject_value TEXT" + ");";
    private static final String CREATE_SYSPROP_TABLE = "CREATE TABLE " + SYSPROP_ID + "("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + "carrier_id INTEGER,"
            + "sysprop_name TEXT,"
            + "sysprop_value TEXT" + ");";
    private static final String CREATE_SETTINGS_TABLE = "CREATE TABLE " + SETTINGS_ID + "("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + "carrier_id INTEGER,"
            + "settings_domain TEXT,"
            + "settings_type TEXT,"
            + "settings_name TEXT,"
            + "settings_value TEXT" + ");";
    private static final String CREATE_GENERIC_TABLE = "CREATE TABLE " + GENERIC_ID + "("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + "carrier_id INTEGER,"
            + "generic_name TEXT,"
            + "generic_value TEXT,"
            + "generic_arg1 TEXT,"
            + "generic_arg2 TEXT,"
            + "generic_extra TEXT" + ");";
    /**
     * Formatted with the table name the same way as INSERT_SIGNAL.
     */
    private static final String CREATE_SIGNAL_TABLE =
            "CREATE TABLE %s" + "("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + "carrier_id INTEGER,"
            + "threshold_value TEXT,"
            + "threshold_attr TEXT,"
            + "threshold_type TEXT" + ");";
    private static final String CREATE_CSG_SETTINGS_TABLE = "CREATE TABLE " + CSG_SETTINGS_ID + "("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + "carrier_id INTEGER,"
            + "search_timer INTEGER,"
            + "search_type INTEGER,"
            + "selection_type INTEGER,"
            + "network_type INTEGER,"
            + "lte_band_pref INTEGER,"
            + "umts_band_pref INTEGER" + ");";

    /**
     * The system file is parsed without a signature check, so its signature path is null and never
     * read.
     */
    private static final String CONFIG_FILE_PATH = "/system/etc/carrier.xml";
    private static final String CONFIG_FILE_SIG_PATH = null;
    /**
     * getParser only parses this remote file when TelephonyCrypto.verifySignature accepts the file
     * and signature pair.
     */
    private static final String REMOTE_CONFIG_FILE_PATH = "/data/radio/carrier.xml";
    private static final String REMOTE_CONFIG_FILE_SIG_PATH = "/data/radio/carrier.sig";

    static {
        sUriMatcher.addURI(URL_BASE, URL_TABLE + URL_ALL_RECORD, URL_ALL_RECORD_ID);
        sUriMatcher.addURI(URL_BASE, URL_TABLE + URL_MCC_MNC, URL_MCC_MNC_ID);
        sUriMatcher.addURI(URL_BASE, URL_TABLE + URL_RAT_ICON, URL_RAT_ICON_ID);
        sUriMatcher.addURI(URL_BASE, URL_TABLE + URL_REJECT, URL_REJECT_ID);
        sUriMatcher.addURI(URL_BASE, URL_TABLE + URL_GENERIC, URL_GENERIC_ID);
        sUriMatcher.addURI(URL_BASE, URL_TABLE + URL_SIGNAL, URL_SIGNAL_ID);
        sUriMatcher.addURI(URL_BASE, URL_TABLE + URL_SIGNALBAR, URL_SIGNALBAR_ID);
        sUriMatcher.addURI(URL_BASE, URL_TABLE + URL_SYS_PROP, URL_EVENTS_ID);
        sUriMatcher.addURI(URL_BASE, URL_TABLE + URL_SETTINGS, URL_SETTINGS_ID);
        sUriMatcher.addURI(URL_BASE, URL_TABLE + URL_ATTACH_PROFILE, URL_ATTACH_PROFILE_ID);
        sUriMatcher.addURI(URL_BASE, URL_TABLE + URL_CSG_SETTINGS, URL_CSG_SETTINGS_ID);
        sUriMatcher.addURI(URL_BASE, URL_NOTIFY, URL_NOTIFY_ID);
        sUriMatcher.addURI(URL_BASE, URL_SELECT_CARRIER, URL_SELECT_CARRIER_ID);
        sUriMatcher.addURI(URL_BASE, URL_UPDATE_XML, URL_UPDATE_XML_ID);
    }


    /**
     * Skip the current table.
     *
     * @param parser XmlPullParser pointed to the current tag
     * @throws XmlPullParserException
     * @throws IOException
     */
    private static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Assumes the parser sits on a start tag, so depth starts at 1. Each nested start adds one
        // and each end subtracts one, and the loop stops at the matching end tag. Example: <table
        // id="x"><a/></table> goes 1, 2, 1, 0 and leaves the parser on </table>.
        int depth = 1;
        while (depth != 0) {
            int type = parser.next();
            Log.d(TAG, "Tag Type:" + type);
            if (type == XmlPullParser.START_TAG) {
                depth++;
            } else if (type == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    /**
     * Advances to the next item tag of the current table.
     *
     * @return 0 if the item tag was found, 1 if the table ended, 2 otherwise
     */
    private static int nextEmptyTag(XmlPullParser parser, String emptyTagToFind)
            throws XmlPullParserException, IOException {
        // Example for items written as <carrier_mccmnc .../>: leading whitespace TEXT is skipped
        // and the item start tag returns 0 with the parser on it. The next call skips that item's
        // END_TAG (self-closing items still report one) and whitespace, and </table> returns 1.
        int retStatus = 2;
        do {
            int type = parser.next();
            Log.d(TAG, "Tag Type:" + type);
            // getName is null for TEXT and END_DOCUMENT; equals is only called on START_TAG and
            // END_TAG, where a name is present.
            String curTagName = parser.getName();
            if (type == XmlPullParser.START_TAG) {
                if (curTagName.equals(emptyTagToFind)) {
                    Log.d(TAG, "found: " + emptyTagToFind);
                    retStatus = 0;
                } else { // New Table before the current table finishes
                    // Any other start tag returns 2 and leaves the parser inside that element, so
                    // the caller's next scan begins there.
                    Log.e(TAG, "Found Unexpected Tag: " + curTagName
                            + "Expected:" + emptyTagToFind);
                }
                break;
            } else if (type == XmlPullParser.END_TAG) {
                if (curTagName.equals(emptyTagToFind)) {
                    continue;
                } else { // End of the enclosing table
                    retStatus = 1;
                    break;
                }
            } else if (type == XmlPullParser.TEXT) {
                continue;
            } else if (type == XmlPullParser.END_DOCUMENT) {
                // A document that ends before the table closes returns the default 2.
                break;
            }
        } while (true);
        return retStatus;
    }

    /**
     * Advances the parser to the start of the next table.
     *
     * @param parser XmlPullParser pointed to the current tag
     * @return 0 if the next table starts, 1 if the stop tag ends, 2 on any unexpected event
     * @throws XmlPullParserException
     * @throws IOException
     */
    private static int nextTableTag(XmlPullParser parser, String start_tag, String stop_tag)
            throws XmlPullParserException, IOException {
        // Returns 0 with the parser on a <table> start tag, 1 on the </tables> end tag, and 2 on
        // anything else, such as a stray </foo> or a start tag of another name.
        int retStatus = 2;
        int type;
        String curTagName;
        do {
            type = parser.next();
            Log.d(TAG, "Tag Type:" + type);
            curTagName = parser.getName();
            if (type == XmlPullParser.START_TAG) {
                if (curTagName.equals(start_tag)) {
                    return 0;
                } else if (curTagName.equals(stop_tag)) {
                    // A <tables> start tag is stepped over rather than treated as unexpected.
                    continue;
                }
            } else if (type == XmlPullParser.TEXT) {
                continue;
            } else if (type == XmlPullParser.END_TAG && curTagName.equals(stop_tag)) {
                return 1;
            }
            // Reached for any event not handled above: an unknown start tag, an end tag other than
            // the stop tag, or END_DOCUMENT.
            break;
        } while (true);
        Log.e(TAG, "Found Unexpected Tag: " + curTagName
                + ", Type:" + type + "Expected: " + start_tag);
        return retStatus;
    }

    /**
     * Sets the current carrier id used to filter subsequent queries. */
    private void setCurCarrierId(Integer carrierId) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // A null id is stored as -1, the same value getCurCarrierId returns when nothing was
        // stored.
        editor.putInt(CARRIER_ID_KEY, (carrierId != null) ? carrierId : -1);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getCurCarrierId already sees the new id.
        editor.apply();
        Log.i(TAG, "Current Carrier ID set:" + carrierId);
    }

    private int getCurCarrierId() {
        // -1 means no carrier was selected; query then filters on carrier_id = -1.
        int result = mSharedPreferences.getInt(CARRIER_ID_KEY, -1);
        Log.i(TAG, "Current Carrier ID get:" + result);
        return result;
    }

    private void setDbChecksum(long newCheckSum) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(CARRIER_DB_CHECKSUM, newCheckSum);
        editor.apply();
        Log.i(TAG, "New Checksum:" + newCheckSum);
    }

    private long getDbChecksum() {
        // Returns -1 when nothing was stored. A CRC32 value is never negative, so a missing
        // checksum always differs from a computed one and forces a rebuild on first start.
        long result = mSharedPreferences.getLong(CARRIER_DB_CHECKSUM, -1);
        Log.i(TAG, "Current Checksum:" + result);
        return result;
    }

    @Override
    public boolean onCreate() {
        // Publishes the schema version before anything else, so the setting is written even when
        // no XML file is usable.
        int expected_db_version = DATABASE_VERSON;
        Settings.System.putInt(getContext().getContentResolver(),
                "carrier_database_version", expected_db_version);
        // Must come before checkAndUpdateXml, which reads the stored checksum through
        // mSharedPreferences.
        mSharedPreferences =
                getContext().getSharedPreferences(CARRIER_ENGINE_SHARED_PREF, Context.MODE_PRIVATE);
        // Returns false when neither XML file passes parseVersion; mOpenHelper then stays null.
        return checkAndUpdateXml();
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] records) {
        int count = 0;
        // If the database cannot be opened, this returns 0 without looking at the URI, so
        // unsupported URIs raise no exception in that state.
        if (verifySQLReady()) {
            int matchType = sUriMatcher.match(uri);
            // Only the current URI is accepted; every other match code, including NO_MATCH, throws
            // UnsupportedOperationException.
            switch (matchType) {
                case URL_SELECT_CARRIER_ID:
                    if (count > 0) {
                        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
                    }
                    break;
                default:
                    throw new UnsupportedOperationException("Delete not allowed for:" + uri);
            }
        }
        return count;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // As in delete, a database that cannot be opened makes this return null without examining
        // the URI.
        if (verifySQLReady()) {
            int matchType = sUriMatcher.match(uri);
            boolean notifyNeeded = false;
            switch (matchType) {
                case URL_SELECT_CARRIER_ID:
                    // A missing key, or a value getAsInteger cannot convert, leaves the selection
                    // unchanged: carrier_id "abc" yields null and nothing is stored.
                    if (values != null && values.containsKey(CARRIER_ID_KEY)) {
                        Integer selectedCarrier =
                                values.getAsInteger(CARRIER_ID_KEY);
                        // The Integer is unboxed for the comparison, so the check is numeric. With
                        // 7 stored, inserting 7 writes nothing and inserting 8 stores 8.
                        if (selectedCarrier != null && selectedCarrier != getCurCarrierId()) {
                            setCurCarrierId(selectedCarrier);
                        }
                    }
                    break;
                default:
                    throw new UnsupportedOperationException("Insert not allowed for:" + uri);
            }
            if (notifyNeeded) {
                getContext().getContentResolver().notifyChange(CONTENT_URI, null);
            }
        }
        // Always returns null, since no row is created.
        return null;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        int matchType = sUriMatcher.match(uri);

        Log.i(TAG, "For " + uri + ", match is " + matchType);

        // The signal cases read table names from mOpenHelper, so the null check has to come before
        // the switch. Unlike insert and update, query does not call verifySQLReady.
        if (mOpenHelper == null) {
            return null;
        }
        switch (matchType) {
            case URL_ALL_RECORD_ID:
                // The filter uses the id stored at the moment of this call, so selecting another
                // carrier changes later queries without reopening anything. SQLiteQueryBuilder
                // ANDs this clause with the caller's selection.
                sqlBuilder.appendWhere(CARRIER_ID_KEY + " = " + getCurCarrierId());
                sqlBuilder.setTables(CARRIER_ID_ID);
                break;
            case URL_MCC_MNC_ID:
                // No carrier filter here: the mccmnc table returns rows for every carrier, with
                // only the caller's selection applied.
                sqlBuilder.setTables(MCC_MNC_ID);
                break;
            case URL_RAT_ICON_ID:
                sqlBuilder.appendWhere(CARRIER_ID_KEY + " = " + getCurCarrierId());
                sqlBuilder.setTables(RAT_ICON_ID);
                break;
            case URL_REJECT_ID:
                sqlBuilder.appendWhere(CARRIER_ID_KEY + " = " + getCurCarrierId());
                sqlBuilder.setTables(REJECT_ID);
                break;
            case URL_GENERIC_ID:
                sqlBuilder.appendWhere(CARRIER_ID_KEY + " = " + getCurCarrierId());
                sqlBuilder.setTables(GENERIC_ID);
                break;
            case URL_SIGNAL_ID:
                sqlBuilder.appendWhere(CARRIER_ID_KEY + " = " + getCurCarrierId());
                // The two signal tables share one class and differ only in mTableName.
                sqlBuilder.setTables(mOpenHelper.mDbSignal.mTableName);
                break;
            case URL_SIGNALBAR_ID:
                sqlBuilder.appendWhere(CARRIER_ID_KEY + " = " + getCurCarrierId());
                sqlBuilder.setTables(mOpenHelper.mDbSignalBar.mTableName);
                break;
            case URL_SETTINGS_ID:
                sqlBuilder.appendWhere(CARRIER_ID_KEY + " = " + getCurCarrierId());
                sqlBuilder.setTables(SETTINGS_ID);
                break;
            case URL_CSG_SETTINGS_ID:
                sqlBuilder.appendWhere(CARRIER_ID_KEY + " = " + getCurCarrierId());
                sqlBuilder.setTables(CSG_SETTINGS_ID);
                break;
            case URL_EVENTS_ID:
                sqlBuilder.appendWhere(CARRIER_ID_KEY + " = " + getCurCarrierId());
                sqlBuilder.setTables(SYSPROP_ID);
                break;
            default:
                // Unmatched URIs, and matched codes without a case here, return null rather than
                // throwing.
                return null;
        }

        Cursor ret;
        try {
            // If the database file is absent, this open creates it and runs
            // CarrierDbHelper.onCreate, which loads the XML before the query proceeds.
            SQLiteDatabase sqlDb = mOpenHelper.getReadableDatabase();
            ret = sqlBuilder.query(sqlDb, projection, selection, selectionArgs, null, null,
                    sortOrder);
            // Observers registered on the request URI are tied to the cursor, while the provider's
            // own change notices go to CONTENT_URI.
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception ex) {
            // Any failure, including a bad caller selection or projection, is logged and returned
            // as a null cursor.
            Log.e(TAG, "Fatal Error:" + ex);
            ret = null;
        }
        return ret;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        // When the database cannot be opened, nothing is changed, no exception is thrown and 0 is
        // returned.
        if (verifySQLReady()) {
            int matchType = sUriMatcher.match(uri);
            boolean notifyNeeded = false;
            switch (matchType) {
                // Same handling as insert: the value is stored only when it converts to an Integer
                // and differs from the stored id.
                case URL_SELECT_CARRIER_ID:
                    if (values != null && values.containsKey(CARRIER_ID_KEY)) {
                        Integer selectedCarrier = values.getAsInteger(CARRIER_ID_KEY);
                        if (selectedCarrier != null && selectedCarrier != getCurCarrierId()) {
                            setCurCarrierId(selectedCarrier);
                        }
                    }
                    break;
                case URL_UPDATE_XML_ID:
                    // Its return value is ignored, and CONTENT_URI is notified even when the
                    // checksum matched and nothing was rebuilt.
                    checkAndUpdateXml();
                    notifyNeeded = true;
                    break;
                default:
                    throw new UnsupportedOperationException("Update not allowed for:" + uri);
            }
            if (notifyNeeded) {
                getContext().getContentResolver().notifyChange(CONTENT_URI, null);
            }
        }
        // Always reports 0 rows, including after a reload or a carrier change.
        return 0;
    }

    /**
     * Opening the writable database is what triggers table creation and XML loading on a new file.
     * The connection stays open and is shared with query, so this proves the database can be
     * opened without closing it under a running query.
     */
    private boolean verifySQLReady() {
        try {
            // A null mOpenHelper throws NullPointerException here, which the catch turns into
            // false.
            mOpenHelper.getWritableDatabase();
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "Fatal Error While trying to get SqlDb:" + ex);
        }
        return false;
    }

    private void rebuildDatabase() {
        Log.d(TAG, "rebuildDatabase start");
        // Closing first releases the open connection, so the file can be deleted and the next open
        // starts from an absent file.
        mOpenHelper.close();
        getContext().deleteDatabase(DATABASE_NAME);
        // Cleared before reopening; checkAndUpdateXml records the new checksum right after this
        // method returns.
        setDbChecksum(-1);
        // Opening the absent file makes SQLiteOpenHelper call CarrierDbHelper.onCreate, which
        // creates the tables and loads the chosen XML.
        verifySQLReady();
        Log.d(TAG, "rebuildDatabase end");
    }

    private boolean checkAndUpdateXml() {
        boolean retVal = false;
        String filePath = "";
        // Read before anything changes, for comparison with the chosen file's CRC32.
        long oldCheckSum = getDbChecksum();
        // Each helper parses its XML version in its constructor. Both helpers name the same
        // database file, so whichever becomes mOpenHelper decides which XML fills it; the other is
        // never opened.
        CarrierDbHelper dbHelper = new CarrierDbHelper(getContext(), true,
                REMOTE_CONFIG_FILE_PATH, REMOTE_CONFIG_FILE_SIG_PATH);
        CarrierDbHelper systemDbHelper = new CarrierDbHelper(getContext(), false,
                CONFIG_FILE_PATH, CONFIG_FILE_SIG_PATH);
        int remoteVersion = dbHelper.getVersion();
        int systemVersion = systemDbHelper.getVersion();
        Log.i(TAG, "Versions: main=" + systemVersion + ", remote=" + remoteVersion);
        // A version of -1 means the file is missing, failed parsing or the remote signature check,
        // or declares another schema version. If both are -1, nothing changes and false is
        // returned.
        if (remoteVersion >= 0 || systemVersion >= 0) {
            // The remote file wins ties. Remote 5 and system 5 keep remote; remote 3 and system 5
            // switch to system; remote -1 and system 2 switch to system.
            if (remoteVersion < systemVersion) {
                dbHelper = systemDbHelper;
            }
            // The previous helper is closed before being replaced, so its connection is not left
            // open beside the new one.
            if (mOpenHelper != null) {
                mOpenHelper.close();
            }
            mOpenHelper = dbHelper;
            filePath = mOpenHelper.getXmlPath();
            try {
                // Only file content is compared: switching to a file with identical bytes does not
                // rebuild, while any edit to the chosen file does.
                long newCheckSum = FileUtils.checksumCrc32(new File(filePath));
                Log.i(TAG, "Calculated New Checksum:" + newCheckSum + ", file=" + filePath);
                if (newCheckSum != oldCheckSum) {
                    rebuildDatabase();
                    setDbChecksum(newCheckSum);
                }
            } catch (FileNotFoundException fnf) {
                // When the file cannot be read, the database is kept as it is, and true is still
                // returned because a helper was installed.
                Log.e(TAG, "FileNotFoundException: '" + filePath + "'", fnf);
            } catch (java.io.IOException ie) {
                Log.e(TAG, "IOException: '" + filePath + "'", ie);
            }
            retVal = true;
        }
        return retVal;
    }

    /**
     * Pairs one XML path with the shared database file. Its table objects create the schema and
     * insert rows when SQLiteOpenHelper calls onCreate.
     */
    private static class CarrierDbHelper extends SQLiteOpenHelper {
        private final String mXmlPath;
        private final String mXmlSigPath;
        private final boolean mIsRemote;
        private final int mReleaseVersion;
        private CarrierDbId mDbId;
        private CarrierDbRatIcon mDbRatIcon;
        private CarrierDbMccMnc mDbMccMnc;
        private CarrierDbReject mDbReject;
        private CarrierDbSysProp mDbSysProp;
        private CarrierDbSettings mDbSettings;
        private CarrierDbGeneric mDbGeneric;
        private CarrierDbSignal mDbSignal;
        private CarrierDbSignal mDbSignalBar;
        private CarrierDbCsgSettings mDbCsgSettings;

        public CarrierDbHelper(Context context, boolean isRemote, String xml, String xmlSig) {
            // Every instance uses the same name and version, so all of them open the same file
            // whichever XML they hold.
            super(context, DATABASE_NAME, null, DATABASE_VERSON);
            mXmlPath = xml;
            mXmlSigPath = xmlSig;
            mIsRemote = isRemote;
            // Runs before the table objects exist, which works because parseVersion reads only the
            // root element.
            mReleaseVersion = parseVersion();
            mDbId = new CarrierDbId();
            mDbRatIcon = new CarrierDbRatIcon();
            mDbMccMnc = new CarrierDbMccMnc();
            mDbReject = new CarrierDbReject();
            mDbSysProp = new CarrierDbSysProp();
            mDbSettings = new CarrierDbSettings();
            mDbGeneric = new CarrierDbGeneric();
            // Same class under two table names; query and loadRules tell them apart by mTableName.
            mDbSignal = new CarrierDbSignal("carrier_signal");
            mDbSignalBar = new CarrierDbSignal("carrier_signalbar");
            mDbCsgSettings = new CarrierDbCsgSettings();
        }

        @Override
        public void onCreate(final SQLiteDatabase sqldb) {
            Log.i("CarrierDbHelper", "OnCreate");
            // SQLiteOpenHelper calls this for a new database inside a transaction. All tables are
            // created before initDatabase so any XML table can be loaded, and because initDatabase
            // catches its own exceptions, rows inserted before a parse error are still committed.
            mDbId.onCreateDB(sqldb);
            mDbRatIcon.onCreateDB(sqldb);
            mDbMccMnc.onCreateDB(sqldb);
            mDbReject.onCreateDB(sqldb);
            mDbSysProp.onCreateDB(sqldb);
            mDbSettings.onCreateDB(sqldb);
            mDbGeneric.onCreateDB(sqldb);
            mDbSignal.onCreateDB(sqldb);
            mDbSignalBar.onCreateDB(sqldb);
            mDbCsgSettings.onCreateDB(sqldb);
            initDatabase(sqldb);
        }

        /**
         * An existing file is never upgraded here; it is only replaced when rebuildDatabase
         * deletes it.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase sqldb, final int oldVersion,
                final int newVersion) {
            // Nothing for now
        }

        public String getXmlPath() {
            return mXmlPath;
        }

        /**
         * Release version parsed once at construction, or -1 if the file was rejected; it is not
         * re-read if the file changes later.
         */
        public int getVersion() {
            return mReleaseVersion;
        }

        /**
         * The system file is always parsed, the remote one only after its signature check passes.
         * beginDocument leaves the parser on the root start tag and throws if the first element is
         * not tables, which makes this return null.
         */
        private XmlPullParser getParser(FileReader confReader) {
            XmlPullParser parser = null;
            if (!mIsRemote || TelephonyCrypto.verifySignature(mXmlPath, mXmlSigPath)) {
                try {
                    parser = Xml.newPullParser();
                    parser.setInput(confReader);
                    XmlUtils.beginDocument(parser, "tables");
                } catch (Exception e) {
                    Log.w("CarrierDbHelper", "Exception encountered while initializing parser", e);
                    parser = null;
                }
            }
            return parser;
        }

        private int parseVersion() {
            int releaseVersion = 0;
            FileReader confReader = null;
            try {
                File confFile = new File(mXmlPath);
                // A missing file returns -1 before any reader is opened; the finally block still
                // runs with a null reader, which close ignores.
                if (!confFile.exists()) {
                    Log.i("CarrierDbHelper", "File not found: " + mXmlPath);
                    return -1;
                }

                confReader = new FileReader(new File(mXmlPath));
                XmlPullParser parser = getParser(confReader);

                // Example: <tables database_version="2" release_version="7"> returns 7, while
                // database_version="1" returns -1. A missing attribute makes parseInt throw, and a
                // null parser throws on getAttributeValue; both reach the catch and give -1.
                int dbSchemaVersion = Integer.parseInt(
                        parser.getAttributeValue(null, DATABASE_VERSION_PROPERTY));
                // release_version is used only to choose between the remote and system files; it
                // is not stored in the database.
                releaseVersion = Integer.parseInt(parser.getAttributeValue(null, "release_version"));

                if (dbSchemaVersion != DATABASE_VERSON) {
                    Log.e("CarrierDbHelper", "Db version mismatch, xml(" + mXmlPath + ")="
                            + dbSchemaVersion + ",device=" + DATABASE_VERSON);
                    return -1;
                }
            } catch (Exception ex) {
                Log.e("CarrierDbHelper", "Exception encountered parsing version", ex);
                return -1;
            } finally {
                close(confReader);
            }
            return releaseVersion;
        }

        private void initDatabase(SQLiteDatabase sqldb) {
            FileReader confReader = null;

            try {
                // A new reader is opened because parseVersion closed its own. A null parser leaves
                // the newly created tables empty.
                confReader = new FileReader(new File(mXmlPath));
                XmlPullParser parser = getParser(confReader);
                if (parser != null) {
                    loadRules(sqldb, parser);
                }
            } catch (Exception ex) {
                Log.e("CarrierDbHelper", "Exception encountered while parsing '" + mXmlPath + "'", ex);
            } finally {
                close(confReader);
            }
        }

        private boolean loadRules(SQLiteDatabase sqldb, XmlPullParser parser)
                throws XmlPullParserException, IOException {
            boolean success = true;
            int arrayItemCount = 0;
            // Each pass moves to the next <table> element, picks the CarrierTable whose tag equals
            // its id attribute, and lets it consume items up to </table>. Tables with unknown ids
            // are passed over whole by skipTag.
            do {
                int curState = CarrierDbProvider.nextTableTag(parser,
                        XML_TAGS.TABLE, XML_TAGS.TABLES);
                if (curState == 1) { // EOF
                    break;
                } else if (curState == 2) { // illegal stop
                    success = false;
                    break;
                }
                String versionId = parser.getAttributeValue(null, XML_TAGS.VERSION);
                // A table element without an id makes table null, so the equals call below throws
                // and the load ends in initDatabase's catch.
                String table = parser.getAttributeValue(null, XML_TAGS.ID);
                String sizeStr = parser.getAttributeValue(null, XML_TAGS.SIZE);
                // A table without a size attribute keeps the count read for an earlier table, and
                // non-numeric text makes parseInt throw out of the load.
                if(sizeStr != null) {
                    arrayItemCount = Integer.parseInt(sizeStr);
                    Log.i("CarrierDbHelper", "Table Size = " + arrayItemCount);
                }

                Log.i("CarrierDbHelper", "Table = " + table + " Version = " + versionId);
                CarrierTable curTable = null;
                if (table.equals(CARRIER_ID_ID)) {
                    curTable = mDbId;
                } else if (table.equals(MCC_MNC_ID)) {
                    curTable = mDbMccMnc;
                } else if (table.equals(SYSPROP_ID)) {
                    curTable = mDbSysProp;
                } else if (table.equals(SETTINGS_ID)) {
                    curTable = mDbSettings;
                } else if (table.equals(mDbSignal.mTableName)) {
                    curTable = mDbSignal;
                } else if (table.equals(mDbSignalBar.mTableName)) {
                    curTable = mDbSignalBar;
                } else if (table.equals(GENERIC_ID)) {
                    curTable = mDbGeneric;
                } else if (table.equals(RAT_ICON_ID)) {
                    curTable = mDbRatIcon;
                } else if (table.equals(REJECT_ID)) {
                    curTable = mDbReject;
                } else if (table.equals(CSG_SETTINGS_ID)) {
                    curTable = mDbCsgSettings;
                } else {
                    curTable = null;
                }

                if (curTable != null) {
                    // The result of parse is not checked. After an item that throws, the parser is
                    // still at that item, so for a self-closing item the next nextTableTag meets
                    // its end tag, returns 2, and loading stops.
                    curTable.parse(parser, sqldb, arrayItemCount);
                } else {
                    Log.i("CarrierDbHelper", "Skipping Table = " + table);
                    // skipTag expects the parser on the <table> start tag, which nextTableTag
                    // guarantees when it returns 0.
                    CarrierDbProvider.skipTag(parser);
                }
            } while (true);
            return success;
        }

        /**
         * Close failures are swallowed, so a finally block never replaces the original exception
         * or return value.
         */
        private static void close(Closeable stream) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
        }

        /**
         * All seven attributes are required: a missing one makes bindString throw on null, which
         * CarrierTable.parse catches, ending this table.
         */
        private static class CarrierDbCsgSettings extends CarrierTable {
            private CarrierDbCsgSettings() {
            }

            protected String getXmlTag() {
                return CSG_SETTINGS_ID;
            }

            protected boolean parseItem(XmlPullParser parser, SQLiteDatabase sqldb) {
                String id = parser.getAttributeValue(null, XML_TAGS.CARRIER_ID);
                String timer = parser.getAttributeValue(null, XML_TAGS.SEARCH_TIMER);
                String type = parser.getAttributeValue(null, XML_TAGS.SEARCH_TYPE);
                String selection = parser.getAttributeValue(null, XML_TAGS.SELECTION_TYPE);
                String network = parser.getAttributeValue(null, XML_TAGS.NETWORK_TYPE);
                String lte = parser.getAttributeValue(null, XML_TAGS.LTE_BAND_PREF);
                String umts = parser.getAttributeValue(null, XML_TAGS.UMTS_BAND_PREF);

                // Bindings are positional and follow the column order written in
                // INSERT_CSG_SETTINGS.
                SQLiteStatement insertStmt = sqldb.compileStatement(INSERT_CSG_SETTINGS);
                insertStmt.bindString(1, id);
                insertStmt.bindString(2, timer);
                insertStmt.bindString(3, type);
                insertStmt.bindString(4, selection);
                insertStmt.bindString(5, network);
                insertStmt.bindString(6, lte);
                insertStmt.bindString(7, umts);
                insertStmt.executeInsert();
                insertStmt.clearBindings();
                return true;
            }

            /**
             * Called only from CarrierDbHelper.onCreate, once for each new database file.
             */
            protected void onCreateDB(SQLiteDatabase sqldb) {
                SQLiteStatement stmt = sqldb.compileStatement(CREATE_CSG_SETTINGS_TABLE);
                stmt.execute();
                Log.i("CarrierDbCsgSettings", "Table:" + CSG_SETTINGS_ID + " Created.");
            }
        }

        /**
         * reject_value is optional and stored as an empty string when absent; the other five
         * attributes are required.
         */
        private static class CarrierDbReject extends CarrierTable {
            private CarrierDbReject() {
            }

            protected String getXmlTag() {
                return REJECT_ID;
            }

            protected boolean parseItem(XmlPullParser parser, SQLiteDatabase sqldb) {
                String id = parser.getAttributeValue(null, XML_TAGS.CARRIER_ID);
                String cause = parser.getAttributeValue(null, XML_TAGS.REJECT_CAUSE);
                String action = parser.getAttributeValue(null, XML_TAGS.REJECT_ACTION);
                String timeout = parser.getAttributeValue(null, XML_TAGS.REJECT_TIMEOUT);
                String domain = parser.getAttributeValue(null, XML_TAGS.REJECT_DOMAIN);
                String value = parser.getAttributeValue(null, XML_TAGS.REJECT_VALUE);
                // bindString rejects null, so this default keeps a missing reject_value from
                // aborting the table.
                if (value == null) {
                    value = "";
                }

                SQLiteStatement insertStmt = sqldb.compileStatement(INSERT_REJECT);
                insertStmt.bindString(1, id);
                insertStmt.bindString(2, cause);
                insertStmt.bindString(3, action);
                insertStmt.bindString(4, timeout);
                insertStmt.bindString(5, domain);
                insertStmt.bindString(6, value);
                insertStmt.executeInsert();
                insertStmt.clearBindings();

                return true;
            }

            protected void onCreateDB(SQLiteDatabase sqldb) {
                SQLiteStatement stmt = sqldb.compileStatement(CREATE_REJECT_TABLE);
                stmt.execute();
                Log.i("CarrierDbReject", "Table:" + REJECT_ID + " Created.");
            }
        }

        /**
         * attributes is the only optional attribute; carrier_id, rat_value and rat_string are
         * required.
         */
        private static class CarrierDbRatIcon extends CarrierTable {
            private CarrierDbRatIcon() {
            }

            protected String getXmlTag() {
                return RAT_ICON_ID;
            }

            protected boolean parseItem(XmlPullParser parser, SQLiteDatabase sqldb) {
                String id = parser.getAttributeValue(null, XML_TAGS.CARRIER_ID);
                String ratValue = parser.getAttributeValue(null, XML_TAGS.RAT_VALUE);
                String ratString = parser.getAttributeValue(null, XML_TAGS.RAT_STRING);
                String attributes = parser.getAttributeValue(null, XML_TAGS.ATTRIBUTES);
                // Defaulted to an empty string for the same reason as reject_value: bindString
                // rejects null.
                if (attributes == null) {
                    attributes = "";
                }

                SQLiteStatement insertStmt = sqldb.compileStatement(INSERT_RAT_ICON);
                insertStmt.bindString(1, id);
                insertStmt.bindString(2, ratValue);
                insertStmt.bindString(3, ratString);
                insertStmt.bindString(4, attributes);
                insertStmt.executeInsert();
                insertStmt.clearBindings();
                Log.d("CarrierDbRatIcon",
                        "id=" + id + ",ratVal=" + ratValue + ",itemRatStr=" + ratString
                                + ",itemAttrib=" + attributes);
                return true;
            }

            protected void onCreateDB(SQLiteDatabase sqldb) {
                SQLiteStatement stmt = sqldb.compileStatement(CREATE_RAT_ICON_TABLE);
                stmt.execute();
                Log.i("CarrierDbRatIcon", "Table:" + RAT_ICON_ID + " Created.");
            }
        }

        /**
         * mcc and mnc go into TEXT columns, so an mnc such as "03" keeps its leading zero.
         */
        private static class CarrierDbMccMnc extends CarrierTable {
            private CarrierDbMccMnc() {
            }

            protected String getXmlTag() {
                return MCC_MNC_ID;
            }

            /**
             * Attributes are read in a different order from the binding; the statement order is
             * carrier_id, mcc, mnc.
             */
            protected boolean parseItem(XmlPullParser parser, SQLiteDatabase sqldb) {
                String mcc = parser.getAttributeValue(null, XML_TAGS.MCC);
                String mnc = parser.getAttributeValue(null, XML_TAGS.MNC);
                String id = parser.getAttributeValue(null, XML_TAGS.CARRIER_ID);
                SQLiteStatement insertStmt = sqldb.compileStatement(INSERT_MCC_MNC);
                insertStmt.bindString(1, id);
                insertStmt.bindString(2, mcc);
                insertStmt.bindString(3, mnc);
                insertStmt.executeInsert();
                insertStmt.clearBindings();
                Log.d("CarrierDbMccMnc", "id=" + id + ",mcc=" + mcc + ",mnc=" + mnc);
                return true;
            }

            protected void onCreateDB(SQLiteDatabase sqldb) {
                SQLiteStatement stmt = sqldb.compileStatement(CREATE_MCC_MNC_TABLE);
                stmt.execute();
                Log.i("CarrierDbMccMnc", "Table:" + MCC_MNC_ID + " Created.");
            }
        }

        /**
         * Both carrier_id and carrier_name are required; these rows are what the table/id URI
         * returns for the selected carrier.
         */
        private static class CarrierDbId extends CarrierTable {
            private CarrierDbId() {
            }

            protected String getXmlTag() {
                return CARRIER_ID_ID;
            }

            protected boolean parseItem(XmlPullParser parser, SQLiteDatabase sqldb) {
                String id = parser.getAttributeValue(null, XML_TAGS.CARRIER_ID);
                String name = parser.getAttributeValue(null, XML_TAGS.CARRIER_NAME);
                SQLiteStatement insertStmt = sqldb.compileStatement(INSERT_CARRIER_ID);
                insertStmt.bindString(1, id);
                insertStmt.bindString(2, name);
                insertStmt.executeInsert();
                insertStmt.clearBindings();
                Log.d("CarrierDbId", "Inserted: " + name + ", " + id);
                return true;
            }

            protected void onCreateDB(SQLiteDatabase sqldb) {
                SQLiteStatement stmt = sqldb.compileStatement(CREATE_CARRIER_ID_TABLE);
                stmt.execute();
                Log.i("CarrierDbId", "Table:" + CARRIER_ID_ID + " Created.");
            }
        }

        /**
         * Every attribute is required. These rows are served through the sysprop path, whose match
         * code is URL_EVENTS_ID.
         */
        private static class CarrierDbSysProp extends CarrierTable {
            private CarrierDbSysProp() {
            }

            protected String getXmlTag() {
                return SYSPROP_ID;
            }

            protected boolean parseItem(XmlPullParser parser, SQLiteDatabase sqldb) {
                String id = parser.getAttributeValue(null, XML_TAGS.CARRIER_ID);
                String prop = parser.getAttributeValue(null, XML_TAGS.SYSPROP_NAME);
                String value = parser.getAttributeValue(null, XML_TAGS.SYSPROP_VALUE);
                SQLiteStatement insertStmt = sqldb.compileStatement(INSERT_SYSPROP);
                insertStmt.bindString(1, id);
                insertStmt.bindString(2, prop);
                insertStmt.bindString(3, value);
                insertStmt.executeInsert();
                insertStmt.clearBindings();
                Log.d("CarrierDbSysProp", "Inserted: " + prop + ", " + value);
                return true;
            }

            protected void onCreateDB(SQLiteDatabase sqldb) {
                SQLiteStatement stmt = sqldb.compileStatement(CREATE_SYSPROP_TABLE);
                stmt.execute();
                Log.i("CarrierDbSysProp", "Table:" + SYSPROP_ID + " Created.");
            }
        }

        /**
         * All five attributes are required, and each becomes a TEXT column apart from carrier_id.
         */
        private static class CarrierDbSettings extends CarrierTable {
            private CarrierDbSettings() {
            }

            protected String getXmlTag() {
                return SETTINGS_ID;
            }

            protected boolean parseItem(XmlPullParser parser, SQLiteDatabase sqldb) {
                String id = parser.getAttributeValue(null, XML_TAGS.CARRIER_ID);
                String domain = parser.getAttributeValue(null, XML_TAGS.SETTINGS_DOMAIN);
                String type = parser.getAttributeValue(null, XML_TAGS.SETTINGS_TYPE);
                String name = parser.getAttributeValue(null, XML_TAGS.SETTINGS_NAME);
                String value = parser.getAttributeValue(null, XML_TAGS.SETTINGS_VALUE);

                SQLiteStatement insertStmt = sqldb.compileStatement(INSERT_SETTINGS);
                insertStmt.bindString(1, id);
                insertStmt.bindString(2, domain);
                insertStmt.bindString(3, type);
                insertStmt.bindString(4, name);
                insertStmt.bindString(5, value);
                insertStmt.executeInsert();
                insertStmt.clearBindings();
                Log.d("CarrierDbSettings", "Inserted: " + domain + "," + type + "," + name
                        + "," + value);
                return true;
            }

            protected void onCreateDB(SQLiteDatabase sqldb) {
                SQLiteStatement stmt = sqldb.compileStatement(CREATE_SETTINGS_TABLE);
                stmt.execute();
                Log.i("CarrierDbSettings", "Table:" + SETTINGS_ID + " Created.");
            }
        }

        /**
         * generic_name and generic_value are required; the two args and extra default to empty
         * strings.
         */
        private static class CarrierDbGeneric extends CarrierTable {
            private CarrierDbGeneric() {
            }

            protected String getXmlTag() {
                return GENERIC_ID;
            }

            protected boolean parseItem(XmlPullParser parser, SQLiteDatabase sqldb) {
                String id = parser.getAttributeValue(null, XML_TAGS.CARRIER_ID);
                String name = parser.getAttributeValue(null, XML_TAGS.GENERIC_NAME);
                String value = parser.getAttributeValue(null, XML_TAGS.GENERIC_VALUE);
                String arg1 = parser.getAttributeValue(null, XML_TAGS.GENERIC_ARG1);
                String arg2 = parser.getAttributeValue(null, XML_TAGS.GENERIC_ARG2);
                String extra = parser.getAttributeValue(null, XML_TAGS.GENERIC_EXTRA);
                if (arg1 == null) {
                    arg1 = "";
                }
                if (arg2 == null) {
                    arg2 = "";
                }
                if (extra == null) {
                    extra = "";
                }

                SQLiteStatement insertStmt = sqldb.compileStatement(INSERT_GENERIC);
                insertStmt.bindString(1, id);
                insertStmt.bindString(2, name);
                insertStmt.bindString(3, value);
                insertStmt.bindString(4, arg1);
                insertStmt.bindString(5, arg2);
                insertStmt.bindString(6, extra);
                insertStmt.executeInsert();
                insertStmt.clearBindings();
                Log.d("CarrierDbGeneric", "Inserted: " + name + "," + value + ","
                        + arg1 + "," + arg2 + "," + extra);
                return true;
            }

            protected void onCreateDB(SQLiteDatabase sqldb) {
                SQLiteStatement stmt = sqldb.compileStatement(CREATE_GENERIC_TABLE);
                stmt.execute();
                Log.i("CarrierDbGeneric", "Table:" + GENERIC_ID + " Created.");
            }
        }

        /**
         * One class backs two tables. The name given at construction serves as the XML item tag,
         * the XML table id and the SQL table name.
         */
        private static class CarrierDbSignal extends CarrierTable {
            /**
             * Read directly by query and loadRules to resolve which signal table is meant.
             */
            public final String mTableName;
            public CarrierDbSignal(String a_tableName) {
                mTableName = a_tableName;
            }

            protected String getXmlTag() {
                return mTableName;
            }

            /**
             * threshold_attr is optional; threshold_value and threshold_type are required.
             */
            protected boolean parseItem(XmlPullParser parser, SQLiteDatabase sqldb) {
                String id = parser.getAttributeValue(null, XML_TAGS.CARRIER_ID);
                String value = parser.getAttributeValue(null, XML_TAGS.SIGNAL_THRESHOLD_VALUE);
                String attribute = parser.getAttributeValue(null, XML_TAGS.SIGNAL_THRESHOLD_ATTR);
                String act = parser.getAttributeValue(null, XML_TAGS.SIGNAL_THRESHOLD_TYPE);
                if (attribute == null) {
                    attribute = "";
                }
                // The name is formatted into the SQL text because SQLite cannot bind table names
                // as parameters.
                SQLiteStatement insertStmt =
                        sqldb.compileStatement(String.format(INSERT_SIGNAL, mTableName));
                insertStmt.bindString(1, id);
                insertStmt.bindString(2, value);
                insertStmt.bindString(3, attribute);
                insertStmt.bindString(4, act);
                insertStmt.executeInsert();
                insertStmt.clearBindings();
                Log.d("CarrierDbSignal", "Inserted: " + value + "," + attribute + "," + act);
                return true;
            }

            protected void onCreateDB(SQLiteDatabase sqldb) {
                SQLiteStatement stmt = sqldb.compileStatement(
                        String.format(CREATE_SIGNAL_TABLE, mTableName));
                stmt.execute();
                Log.i("CarrierDbSignal", "Table:" + mTableName + " Created.");
            }
        }
    }

    /**
     * Tag and attribute names found in the carrier XML file.
     */
    private static class XML_TAGS {
        /**
         * Root element checked by beginDocument and used as the stop tag for nextTableTag.
         */
        public static final String TABLES = "tables";
        /**
         * Wraps one table; its id attribute selects the CarrierTable, and its items use that same
         * id as their tag name.
         */
        public static final String TABLE = "table";
        public static final String VERSION = "version";
        public static final String ID = "id";
        /**
         * Read into the count passed to CarrierTable.parse.
         */
        public static final String SIZE = "size";
        /**
         * Required on every item type; it links a row to the carrier selected through the current
         * URI.
         */
        public static final String CARRIER_ID = "carrier_id";
        public static final String CARRIER_NAME = "carrier_name";
        public static final String MCC = "mcc";
        public static final String MNC = "mnc";
        public static final String RAT_VALUE = "rat_value";
        public static final String RAT_STRING = "rat_string";
        public static final String ATTRIBUTES = "attributes";
        public static final String REJECT_CAUSE = "reject_cause";
        public static final String REJECT_ACTION = "reject_action";
        public static final String REJECT_TIMEOUT = "reject_timeout";
        public static final String REJECT_DOMAIN = "reject_domain";
        public static final String REJECT_VALUE = "reject_value";
        public static final String SYSPROP_NAME = "sysprop_name";
        public static final String SYSPROP_VALUE = "sysprop_value";
        public static final String SETTINGS_DOMAIN = "settings_domain";
        public static final String SETTINGS_TYPE = "settings_type";
        public static final String SETTINGS_NAME = "settings_name";
        public static final String SETTINGS_VALUE = "settings_value";
        public static final String GENERIC_NAME = "generic_name";
        public static final String GENERIC_VALUE = "generic_value";
        public static final String GENERIC_ARG1 = "generic_arg1";
        public static final String GENERIC_ARG2 = "generic_arg2";
        public static final String GENERIC_EXTRA = "generic_extra";
        public static final String SIGNAL_THRESHOLD_VALUE = "threshold_value";
        public static final String SIGNAL_THRESHOLD_ATTR = "threshold_attr";
        public static final String SIGNAL_THRESHOLD_TYPE = "threshold_type";
        public static final String SEARCH_TIMER = "search_timer";
        public static final String SEARCH_TYPE = "search_type";
        public static final String SELECTION_TYPE = "selection_type";
        public static final String NETWORK_TYPE = "network_type";
        public static final String LTE_BAND_PREF = "lte_band_pref";
        public static final String UMTS_BAND_PREF = "umts_band_pref";
    }

    /**
     * Subclasses supply the item tag and the per-item insert, and parse drives the loop over
     * items. onCreateDB is not declared here; CarrierDbHelper calls it on each concrete field.
     */
    private static abstract class CarrierTable implements BaseColumns {

        /**
         * Returns true in every subclass, and parse ignores the value, so failures surface only as
         * exceptions.
         */
        protected abstract boolean parseItem(XmlPullParser parser, SQLiteDatabase sqldb);

        protected abstract String getXmlTag();

        /**
         * Parses the input xml file.
         *
         * @param parser       XmlPullParser pointed to the current tag
         * @param sqldb        The SQLITE database to insert the values into.
         * @param expectedSize is the size of the Table we are expecting to parse.
         *                     Currently not used.
         * @return true if parsing was successfully, false otherwise.
         */
        protected boolean parse(XmlPullParser parser, SQLiteDatabase sqldb, int expectedSize) {
            boolean retVal;
            int nextEventType;
            // Items must carry the same tag name as the id of the enclosing table element.
            String tableName = getXmlTag();
            try {
                // Each 0 leaves the parser on an item start tag, from which parseItem reads
                // attributes.
                while ((nextEventType = nextEmptyTag(parser, tableName))
                        == 0) {
                    parseItem(parser, sqldb);
                }
                // Only a clean </table> (status 1) counts as success; an unexpected start tag or
                // end of document gives false.
                retVal = (nextEventType == 1);
                Log.i(TAG, "Done Processing " + tableName + ": result = " + nextEventType);
            } catch (XmlPullParserException xmlPull) {
                Log.e(TAG, "XML Exception: " + xmlPull);
                xmlPull.printStackTrace();
                retVal = false;
            } catch (Exception ex) {
                Log.e(TAG, "Exception: " + ex);
                ex.printStackTrace();
                retVal = false;
            }
            return retVal;
        }
    }

}
