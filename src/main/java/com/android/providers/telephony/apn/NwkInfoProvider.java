/*
 * Content provider over one SQLite table, nwkinfo, in nwk_info.db. A composite primary key on
 * plmn, nwkname, codetype, subsetcode, spcode, spname, sim_slot and iccid rejects exact
 * duplicates. The inner helper creates the table on first open and fills it from NetworkInfo
 * elements, first in the apns XML resource and then in etc/nwk_info.xml under the system root when
 * that file's version matches. The apns version attribute also sets the schema version. Every
 * write entry point requires WRITE_APN_SETTINGS, and a delete on the restore URI drops and reloads
 * the table.
 */
package com.android.providers.telephony.apn;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.android.internal.util.XmlUtils;
import com.android.providers.telephony.ProviderUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provides access to a database of network information.  Each row has the
 * following columns:
 * - plmn: mcc+mnc
 * - nwkname: Network Name
 * - dormancy
 * - mtu : MTU size
 * - codetype
 * - subsetcode
 * - spcode
 * - spname
 * - sim_slot
 * - iccid
 */
public class NwkInfoProvider extends ContentProvider {
    /**
     * Maps paths under the nwkinfo authority to codes. The restore path is honoured only by
     * delete: query and insert return null for it, bulkInsert returns 0, and getType and update
     * throw.
     */
    private static final UriMatcher s_urlMatcher =
            new UriMatcher(UriMatcher.NO_MATCH);
	private static final String DATABASE_NAME = "nwk_info.db";

    private static final int NWKINFO = 2;
	private static final int RESTORE_NETWORKDATASET = 4;

	private static final String NWKINFO_TABLE = "nwkinfo";
	/**
	 * Writes always notify this URI, whatever URI the request used.
	 */
	public static final Uri URI_NWKINFO = 
			Uri.parse("content://nwkinfo/" + NWKINFO_TABLE);
	
    private static final String PLMN = "plmn";
    private static final String NWKNAME = "nwkname";
    private static final String DORMANCY = "dormancy";
    private static final String MTU = "mtu";
    private static final String CODETYPE = "codetype";
    private static final String SUBSETCODE = "subsetcode";
    private static final String SPCODE = "spcode";
    private static final String SPNAME = "spname";
    private static final String SIM_SLOT = "sim_slot";
	private static final String ICCID = "iccid";

    static {
        s_urlMatcher.addURI("nwkinfo", "nwkinfo", NWKINFO);
        s_urlMatcher.addURI("nwkinfo", "nwkinfo/restore", RESTORE_NETWORKDATASET);
    }

    private static final ContentValues s_currentNullMap;

    private static final ContentValues s_currentSetMap;
    static {
        s_currentNullMap = new ContentValues(1);
        s_currentNullMap.put("current", (Long) null);
        s_currentSetMap = new ContentValues(1);
        s_currentSetMap.put("current", "1");
    };

    /**
     * Identity map of the allowed columns. Because query also calls setStrict(true), a projection
     * naming a column outside this map is rejected instead of being passed into the SQL.
     */
    private static final HashMap<String, String> mNwkInfoProjectionMap;
	static {
	    mNwkInfoProjectionMap = new HashMap<String, String>();
	    mNwkInfoProjectionMap.put(PLMN, PLMN);
	    mNwkInfoProjectionMap.put(NWKNAME, NWKNAME);
	    mNwkInfoProjectionMap.put(DORMANCY, DORMANCY);
	    mNwkInfoProjectionMap.put(MTU, MTU);
	    mNwkInfoProjectionMap.put(CODETYPE, CODETYPE);
	    mNwkInfoProjectionMap.put(SUBSETCODE, SUBSETCODE);
	    mNwkInfoProjectionMap.put(SPCODE, SPCODE);
	    mNwkInfoProjectionMap.put(SPNAME, SPNAME);
	    mNwkInfoProjectionMap.put(SIM_SLOT, SIM_SLOT);
		mNwkInfoProjectionMap.put(ICCID, ICCID);
	};
	
	/**
     * DB helper
     */
    private SQLiteOpenHelper mOpenHelper;

	@Override
    public boolean onCreate() {
		Log.d("NwkInfoProvider","onCreate");
        // SQLiteOpenHelper opens the file lazily, so table creation and XML loading run on the
        // first getReadableDatabase or getWritableDatabase call, not here.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

	@Override
    public Cursor query(Uri url, String[] projectionIn, String selection,
            String[] selectionArgs, String sort) {

        // Reads run ProviderUtil's SQL validity check but no permission check. A null result means
        // either rejected SQL or an unknown URI.
        if (ProviderUtil.hasInValidQuerySql(ProviderUtil.isAccessRestricted(getContext(), getCallingPackage(), Binder.getCallingUid()), projectionIn, selection, sort)) {
            return null;
        }
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int match = s_urlMatcher.match(url);
		Log.d("NwkInfoProvider", "query: match=" + match);

		switch (match) {
			case NWKINFO: {
				qb.setTables(NWKINFO_TABLE);
				qb.setStrict(true);
				qb.setProjectionMap(mNwkInfoProjectionMap);
				break;
		 	}
			default: 
				return null;
		};

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // No grouping or having clause; the selection, its arguments and the sort order go to the
        // builder unchanged.
        Cursor ret = qb.query(db, projectionIn, selection, selectionArgs, null, null,
                sort);

        if (ret != null) {
            ret.setNotificationUri(getContext().getContentResolver(), url);
        }

        return ret;

	}

	@Override
    public String getType(Uri url) {
        switch (s_urlMatcher.match(url)) {
			case NWKINFO: {
	            return "vnd.android.cursor.dir/nwkinfo";
	
	        }
	        default: {
	            throw new IllegalArgumentException("Unknown URL " + url);
	        }
        }
    }

    /**
     * Inserts the whole batch in one transaction. The URI check comes after the permission check,
     * and an unknown URI still commits an empty transaction and returns 0.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        checkPermission();

		int match = s_urlMatcher.match(uri);
		Log.d("NwkInfoProvider", "bulkInsert: match = " + match);

		int result = 0;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		boolean success = false;
		db.beginTransaction();
		try {
			switch (match) {
			case NWKINFO: {
				int numValues = values.length;
				for (int i = 0; i < numValues; i++) {
					ContentValues initialValues = values[i];

					// Absent columns are set to an empty string instead of being left NULL. SQLite
					// lets NULLs repeat in a non-integer primary key, so this lets two rows that
					// both omit a key column count as duplicates. sim_slot is not filled here, so
					// the table default of -1 applies.
					if (!initialValues.containsKey(PLMN)) {
						initialValues.put(PLMN, "");
					}
					if (!initialValues.containsKey(NWKNAME)) {
						initialValues.put(NWKNAME, "");
					}
					if (!initialValues.containsKey(DORMANCY)) {
						initialValues.put(DORMANCY, "");
					}
					if (!initialValues.containsKey(MTU)) {
						initialValues.put(MTU, "");
					}
				    if (!initialValues.containsKey(CODETYPE)) {
						initialValues.put(CODETYPE, "");
					}
					if (!initialValues.containsKey(SUBSETCODE)) {
						initialValues.put(SUBSETCODE, "");
					}
					if (!initialValues.containsKey(SPCODE)) {
						initialValues.put(SPCODE, "");
					}
					if (!initialValues.containsKey(SPNAME)) {
						initialValues.put(SPNAME, "");
					}
					if (!initialValues.containsKey(ICCID)) {
						initialValues.put(ICCID, "");
					}

					// insert returns -1 instead of throwing on a key conflict, so a duplicate row
					// is skipped without aborting the batch. For example, three rows where one
					// repeats an existing key give a result of 2.
					long rowID = db.insert(NWKINFO_TABLE, null, initialValues);
					if (rowID > 0) {
						ContentUris.withAppendedId(URI_NWKINFO, rowID);
						result++;
					}
				}
				// Observers are notified whenever the URI matched, even when no row was inserted.
				success = true;
				break;
			}
			default: {
				// do nothing
				break;
			}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		if (success) {
			getContext().getContentResolver().notifyChange(URI_NWKINFO, null);
		}
		return result;
	}

	/**
	 * Unlike bulkInsert, this copies the caller's values before filling in defaults, so the
	 * caller's object is left unchanged. It returns null for any URI other than NWKINFO or when
	 * the insert fails.
	 */
	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		checkPermission();
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int match = s_urlMatcher.match(url);
		Log.d("NwkInfoProvider", "insert: match = " + match);

		Uri result = null;
		boolean notify = false;
		switch (match) {
		case NWKINFO: {
			ContentValues values;
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}

			if (values.containsKey(PLMN) == false) {
				values.put(PLMN, "");
			}
			if (values.containsKey(NWKNAME) == false) {
				values.put(NWKNAME, "");
			}
			if (values.containsKey(DORMANCY) == false) {
				values.put(DORMANCY, "");
			}
			if (values.containsKey(MTU) == false) {
				values.put(MTU, "");
			}
			if (values.containsKey(CODETYPE) == false) {
				values.put(CODETYPE, "");
			}
			if (values.containsKey(SUBSETCODE) == false) {
				values.put(SUBSETCODE, "");
			}
			if (values.containsKey(SPCODE) == false) {
				values.put(SPCODE, "");
			}
			if (values.containsKey(SPNAME) == false) {
				values.put(SPNAME, "");
			}
			if (values.containsKey(ICCID) == false) {
				values.put(ICCID, "");
			}
			long rowID = db.insert(NWKINFO_TABLE, null, values);
			// Only a real row id produces a result URI and a change notification; a key conflict
			// returns null silently.
			if (rowID > 0) {
				result = ContentUris.withAppendedId(URI_NWKINFO, rowID);
				notify = true;
			}

			Log.d("NwkInfoProvider", "inserted rowID = " + rowID);
			break;
		}
		}

		if (notify) {
			getContext().getContentResolver().notifyChange(URI_NWKINFO, null);
		}

		return result;
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {

		// The selection check runs before the permission check; rejected SQL returns 0 without
		// touching the table.
		if (ProviderUtil.hasInValidSelectionSql(getContext(), getCallingPackage(), where)) {
			return 0;
		}

		checkPermission();

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		int match = s_urlMatcher.match(url);
		Log.d("NwkInfoProvider", "delete: match = " + match);

		switch (match) {
		case NWKINFO:
			// A null where clause deletes every row, which is standard SQLite behaviour.
			count = db.delete(NWKINFO_TABLE, where, whereArgs);
			break;
		case RESTORE_NETWORKDATASET:
			// Restore drops, recreates and reloads the table, then reports a count of 1 so that
			// observers are always notified.
			restoreTables();
			count = 1;
			break;
		default:
			throw new UnsupportedOperationException("Cannot delete that URL: "
					+ url);
		}

		if(count > 0) {
 			final Context context = getContext();
			ContentResolver cr =  context.getContentResolver();
			cr.notifyChange(URI_NWKINFO, null);
		}

		return count;

	}

	@Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {

		// Same order as delete: an invalid selection returns 0 before the permission is checked.
		if (ProviderUtil.hasInValidSelectionSql(getContext(), getCallingPackage(), where)) {
			return 0;
		}

        checkPermission();

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        int match = s_urlMatcher.match(url);
		Log.d("NwkInfoProvider", "update: match = " + match); 
    
        boolean notify = false;
        switch (match) {
		    case NWKINFO:  
		        // Observers are notified only when at least one row changed.
		        count = db.update(NWKINFO_TABLE, values, where, whereArgs);
		        notify = count > 0;        
            break;
            default: {
                throw new UnsupportedOperationException("Cannot update that URL: " + url);
            }
        }

		if (notify) {
			final Context context = getContext();
			ContentResolver cr = context.getContentResolver();
			cr.notifyChange(URI_NWKINFO, null);
		}
		return count;

	}


    /**
     * Getting the writable database first makes sure the helper has created or upgraded the file
     * before its table is rebuilt.
     */
    private void restoreTables() {
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		DatabaseHelper helper = (DatabaseHelper)mOpenHelper;
		helper.updateTables(db);
    }
    
    /**
     * Throws SecurityException unless the calling process, or this one, holds WRITE_APN_SETTINGS.
     */
    private void checkPermission() {
        getContext().enforceCallingOrSelfPermission(
                "android.permission.WRITE_APN_SETTINGS",
                "No permission to write APN settings");
    }

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private Context mContext;

	    public DatabaseHelper(Context context) {
	        super(context, DATABASE_NAME, null, getVersion(context));
	        Log.e("NwkInfoProvider", "[DB Version] getVersion: " + getVersion(context) + " - DatabaseHelper");
			mContext = context;
	    }

	    /**
	     * Reads the version attribute of the apns root element in the internal resource and ORs it
	     * with 0x320000. For example, version 8 gives 0x320008, which is 3276808. Any failure
	     * gives 0, and therefore 3276800. A value lower than the stored version makes
	     * SQLiteOpenHelper call onDowngrade, which is not overridden here and so throws by
	     * default.
	     */
	    private static int getVersion(Context context) {
	        int version = 0;
	        XmlResourceParser parser = null;
	        Resources r = context.getResources();

	        try {
	            parser = r.getXml(com.android.internal.R.xml.apns);
	            XmlUtils.beginDocument(parser, "apns");
            	version = Integer.parseInt(parser.getAttributeValue(null, "version"));	
	        } catch (Exception e) {
	            Log.e("NwkInfoProvider", "Can't get version of APN database", e);
	            version = 0;
	        }finally {
                if (null != parser)
                    parser.close();
            }

	        return version | 0x320000;
	    }

	    /**
	     * A failure to create the table is only logged; initDatabase still runs, and its inserts
	     * then fail and are logged.
	     */
	    @Override
	    public void onCreate(SQLiteDatabase db) {
			Log.d("NwkInfoProvider","onCreate");
	        try {
	            createNetworkInfoTable(db);
	        } catch (SQLiteException e) {
	            Log.e("NwkInfoProvider", "Exception caught during creating nwkinfo table: " + e);
	        }

	        initDatabase(db);
	    }
	    
	    /**
	     * Loads NetworkInfo rows from the apns resource, then from the system nwk_info.xml.
	     * publicversion stays -1 if the resource fails before its version is read, and then the
	     * file is accepted only if it also declares -1. Both sources insert into the same table,
	     * so a row repeating an earlier key is dropped and the first copy is kept.
	     */
	    private void initDatabase(SQLiteDatabase db) {
	    	Log.d("NwkInfoProvider", "initDatabase");
	    	int publicversion = -1;
	        XmlResourceParser parser = null;
	        Resources r = mContext.getResources();

	        try {
	            parser = r.getXml(com.android.internal.R.xml.apns);
	            XmlUtils.beginDocument(parser, "apns");
            	publicversion = Integer.parseInt(parser.getAttributeValue(null, "version"));
            	loadNetworkInfos(db,parser);
            	
	        } catch (Exception e) {
	            Log.e("NwkInfoProvider", "Got exception while loading APN database.", e);
	        }finally {
                if (null != parser)
                    parser.close();
            }
			
        	boolean updated = false;
			
			File f = new File(Environment.getRootDirectory(), "etc/nwk_info.xml");
			FileReader nwkFileReader = null;
			
			if(f != null)
			{
				try {
					// A missing file is logged and skipped; rows from the resource stay loaded.
					nwkFileReader = new FileReader(f);
				} catch (FileNotFoundException e1) {
					// = null if file doesn't exist
					Log.e("NwkInfoProvider", "File not found: '" + f.getAbsolutePath() + "'");
				}
				
				if (nwkFileReader != null) {
					XmlPullParser nwkParser = Xml.newPullParser();
				
					try {
						nwkParser.setInput(nwkFileReader);
						XmlUtils.beginDocument(nwkParser, "NetworkInfos");
						// A missing or non-numeric version attribute throws NumberFormatException,
						// which is caught below like the version mismatch. In either case no rows
						// are loaded from the file.
						int oemversion = Integer.parseInt(nwkParser.getAttributeValue(null, "version"));
						if(publicversion != oemversion)
						{
							throw new IllegalStateException("Internal APNS file version doesn't match " + f.getAbsolutePath());
						}
						
						loadNetworkInfos(db, nwkParser);
						updated = true;
					} catch (FileNotFoundException e) {
						// parser does not exist
						Log.e("NwkInfoProvider", "File not found: '" + f.getAbsolutePath() + "'");
					}catch (Exception e) {
						Log.e("NwkInfoProvider", "Exception while parsing '" + f.getAbsolutePath() + "'", e);
					}finally {
			        	try {
			        		// The reader is closed whether or not parsing succeeded.
			        		nwkFileReader.close();
			        	} catch (IOException e) {}
			        }	
					
					if(updated){
						return;
					}
				}
			}
	    }

	    /**
	     * The thresholds follow getVersion's form: 3014664, 3145736, 3211272 and 3276808 are
	     * 0x2E0008, 0x300008, 0x310008 and 0x320008. For example, a database at 3145736 skips the
	     * first two steps, drops dormpolicy and carriers, then adds iccid.
	     */
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.e("NwkInfoProvider", "[DB Version] oldVersion: " + oldVersion + " newVersion: " + newVersion);

			// These three steps run in order, each only when the old version is below its
			// threshold. The iccid step below is checked separately.
			if(oldVersion < 3014664) {
				db.execSQL("ALTER TABLE " + NWKINFO_TABLE + " ADD COLUMN " + CODETYPE + " TEXT;");
				Log.d("NwkInfoProvider", " add codetype column");
				oldVersion = 3014664;
			}
			if (oldVersion < 3145736) {
                db.execSQL("ALTER TABLE " + NWKINFO_TABLE + " ADD COLUMN "
                        + SIM_SLOT + " INTEGER DEFAULT -1;");
                // These ALTER statements expect dormpolicy and carriers to exist; a missing table
                // throws out of onUpgrade, because nothing here catches it.
                db.execSQL("ALTER TABLE dormpolicy ADD COLUMN "
                        + SIM_SLOT + " INTEGER DEFAULT -1;");
                db.execSQL("ALTER TABLE carriers ADD COLUMN "
                        + SIM_SLOT + " INTEGER DEFAULT -1;");
                Log.d("NwkInfoProvider", " add sim_slot column in nwkinfo, dormpolicy and carriers tables");
                oldVersion = 3145736;
            }
            if(oldVersion < 3211272){
				//delete dormancy policy table, carrier table from database
				db.execSQL("DROP TABLE IF EXISTS dormpolicy;");
				db.execSQL("DROP TABLE IF EXISTS carriers;");
				Log.d("NwkInfoProvider", "delete dormpolicy table from Q os ");
				Log.d("NwkInfoProvider", "delete carriers table from Q os ");
				oldVersion = 3211272;
			}

			if(oldVersion < 3276808) {
				try {
					// A table rebuilt by createNetworkInfoTable already has iccid, so this ALTER
					// can fail with a duplicate column. The failure is logged and the upgrade
					// still sets the new version.
					db.execSQL("ALTER TABLE " + NWKINFO_TABLE + " ADD COLUMN " + ICCID + " TEXT;");
				}catch(SQLiteException ex){
					Log.d("NwkInfoProvider", "onUpgrade failed to updated to add iccid column.");
				}
			}

			db.setVersion(newVersion);
	    }

		/**
		 * Returns null when the current element is not NetworkInfo, and loadNetworkInfos treats
		 * that as the end of the data. Attributes that are absent are stored as null, and sim_slot
		 * is stored as the attribute string.
		 */
		private ContentValues getNetworkInfoRow(XmlPullParser parser) {
			Log.d("NwkInfoProvider", "getNetowkrInfoRow");
			if (!"NetworkInfo".equals(parser.getName())) {
				Log.d("NwkInfoProvider", "NetworkInfo != parser.getName()");
				return null;
			}

			ContentValues map = new ContentValues();

			map.put(PLMN,		parser.getAttributeValue("", PLMN));
			map.put(NWKNAME,	parser.getAttributeValue("", NWKNAME));
			map.put(DORMANCY,	parser.getAttributeValue("", DORMANCY));
			map.put(MTU,		parser.getAttributeValue("", MTU));
			map.put(CODETYPE,	parser.getAttributeValue("", CODETYPE));
			map.put(SUBSETCODE,	parser.getAttributeValue("", SUBSETCODE));
			map.put(SPCODE,		parser.getAttributeValue("", SPCODE));
			map.put(SPNAME,		parser.getAttributeValue("", SPNAME));
			map.put(SIM_SLOT,	parser.getAttributeValue("", SIM_SLOT));
			map.put(ICCID,		parser.getAttributeValue("", ICCID));

			return map;
		}

		/**
		 * Dropping first means every existing row is lost. sim_slot defaults to -1, and the
		 * composite key makes a row that repeats all eight key values fail to insert.
		 */
		private void createNetworkInfoTable(SQLiteDatabase db) {
			Log.d("NwkInfoProvider", "createNetworkInfoTable()");
			db.execSQL("DROP TABLE IF EXISTS nwkinfo");
			db.execSQL("CREATE TABLE nwkinfo(" + "plmn TEXT, " + "nwkname TEXT, "
					+ "dormancy TEXT, " + "mtu INTEGER, " + "codetype TEXT, " + "subsetcode TEXT, "
					+ "spcode TEXT, " + "spname TEXT, " + "sim_slot INTEGER DEFAULT -1, " + "iccid TEXT, "
					+ "CONSTRAINT PKcompKey PRIMARY KEY (plmn, nwkname, codetype, subsetcode, spcode, spname, sim_slot, iccid))");
		}

	    /**
	     * Used only by restore: it rebuilds and reloads the table exactly as first creation does.
	     */
	    private void updateTables(SQLiteDatabase db) {
			Log.d("NwkInfoProvider", "updateTables");
	        try {
				createNetworkInfoTable(db);
	        } catch (SQLiteException e) {
	            Log.e("NwkInfoProvider", "Exception caught during creating carrier table: " + e);
	        }
			
			initDatabase(db);
	    }
	    
	    /**
	     * Reading stops at the first element not named NetworkInfo, or at the end of the document,
	     * where getName is null. A source whose first child element has another name therefore
	     * loads no rows.
	     */
	    private void loadNetworkInfos(SQLiteDatabase db, XmlPullParser parser) {
	    	Log.d("NwkInfoProvider", "loadNetworkInfos");
			if (parser != null) { 
				try {
					db.beginTransaction();
					while (true) {
						XmlUtils.nextElement(parser);
						ContentValues values = getNetworkInfoRow(parser);

						if (values != null) {
							insertAddingDefaults(db, NWKINFO_TABLE, values);
						} else {
							break; 
						}
					}

				} catch (XmlPullParserException xe) {
					Log.e("NwkInfoProvider", "Got execption while getting perferred time zone.", xe);
				} catch (IOException ioe) {
					Log.e("NwkInfoProvider", "Got execption while getting perferred time zone.", ioe);
				} catch (SQLException se) {
		            Log.e("NwkInfoProvider", "networkinfos sql exception.", se);
				} finally {
					// The transaction is marked successful in finally, so rows inserted before an
					// XML, IO or SQL exception are still committed.
					db.setTransactionSuccessful();
					db.endTransaction();
				}
			}
	        
	    }
        
	    /**
	     * Despite its name, this adds no defaults. SQLiteDatabase.insert logs and returns -1 on a
	     * constraint failure instead of throwing, so duplicate keys are skipped.
	     */
	    private void insertAddingDefaults(SQLiteDatabase db,String table,
	            ContentValues row){
	        db.insert(table, null, row);
	    }
	    
    }
}
