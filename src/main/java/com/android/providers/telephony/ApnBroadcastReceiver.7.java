/*
 * Helpers for a broadcast receiver that manage per-SIM telephony settings. Preferred-APN helpers
 * read, clear and set the preferred APN through the telephony provider's preferapn_no_update URIs,
 * keyed by a slot's first subscription id, and restore a backed-up user APN kept in
 * TelephonyProvider's per-slot arrays. A fast-dormancy path parses a carrier feature string into
 * FdInfo records, merges them into an XML file through the shared static DOM fields, then sends a
 * raw OEM request to the radio layer. startProcessLog points the static logger at a file, and
 * stopProcessLog closes that file.
 */
package com.android.providers.telephony;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;
import com.android.internal.telephony.PhoneFactory;
import com.samsung.android.feature.SemCarrierFeature;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ApnBroadcastReceiver extends BroadcastReceiver{
	  /**
	   * Boolean flags, one per type name, each false until set.
	   */
	  private static class CarrierTypes {
	    boolean isEnableBip = false;
	    boolean isEnableCbs = false;
	    boolean isEnableDefault = false;
	    boolean isEnableDun = false;
	    boolean isEnableEmail = false;
	    boolean isEnableEmergencyIMSCall = false;
	    boolean isEnableFOTA = false;
	    boolean isEnableFoc = false;
	    boolean isEnableHIPRI = false;
	    boolean isEnableIa = false;
	    boolean isEnableIms = false;
	    boolean isEnableMcx = false;
	    boolean isEnableMms = false;
	    boolean isEnableRcs = false;
	    boolean isEnableSUPL = false;
	    boolean isEnableXcap = false;
	  }
	  /**
	   * One fast-dormancy entry: parseFdInfo fills it and makeFdElement turns it into one FD
	   * element. Each value is kept as text, and an empty string means not set until parseFdInfo
	   * applies its defaults.
	   */
	  private static class FdInfo
	  {
	    String lcdOff = "";
	    String lcdOff_Rel8 = "";
	    String lcdOn = "";
	    String lcdOn_Rel8 = "";
	    String mccmnc = "";
	    String nwkName = "";
	    String salesCode = "";

	    FdInfo()
	    {
	      mccmnc = "";
	      nwkName = "";
	      lcdOn = "";
	      lcdOff = "";
	      lcdOn_Rel8 = "";
	      lcdOff_Rel8 = "";
	      salesCode = "";
	    }
	  }
	  
	  /**
	   * Formats each record as a local-time timestamp with milliseconds and zone offset, a space,
	   * then the message padded on the right to at least seven characters, and a newline.
	   */
	  private static class customFormatter
	    extends Formatter
	  {
	    @Override
	    public String format(LogRecord record)
	    {
	      // A new SimpleDateFormat per call means no instance of that non-thread-safe class is
	      // shared between records.
	      return String.format("%1$s %2$-7s\n", new Object[] { new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSSXXX", Locale.getDefault()).format(new Date(record.getMillis())), formatMessage(record) });
	    }
	  }

	  /**
	   * Handler bound either to the creating thread's looper or to the given one; it adds no
	   * message handling of its own.
	   */
	  private class EventHandler
	    extends Handler
	  {
	    EventHandler() {}
	    
	    EventHandler(Looper paramLooper)
	    {
	      super(paramLooper);
	    }
	  }
	    
	/**
	 * Copied from TelephonyProvider once, when the class initializes; getPreferredUserApn uses it
	 * to choose between per-subscription and single-SIM URIs.
	 */
	private static int mSimSlotNum = TelephonyProvider.mSimSlotNum;
	
	static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ApnBroadcastReceiver.class.getName());
	/**
	 * The one file handler attached by startProcessLog; it is closed before a new one is made.
	 */
	static FileHandler fh = null;
	static String LOG_PATH ="/data/user_de/0/com.android.providers.telephony/files/mobiledata_apn_receiver.dat";
	/**
	 * startProcessLog opens the log file only when this directory exists or can be created.
	 */
	static String LOG_DIR = "/data/log/err";
	private static Runtime localRuntime = Runtime.getRuntime();
	
	/**
	 * A subscription id is appended to this base, so subscription 3 gives .../subId/3; delete and
	 * insert on that URI change the preference for that subscription only.
	 */
	private static final Uri PREFERAPN_NO_UPDATE_URI_USING_SUBID = Uri.parse("content://telephony/carriers/preferapn_no_update/subId/");
	/**
	 * Single-SIM form with no subscription id, used when mSimSlotNum is 1 or less.
	 */
	private static final Uri URL_PREFERRED_NO_UPDATE = Uri.parse("content://telephony/carriers/preferapn_no_update");
    
    	/**
    	 * Null until assigned; every content resolver call in this class goes through it.
    	 */
    	private Context mContext = null;
	/**
	 * Working DOM document and root for createFdXml; they are set for each entry and reset to null
	 * once that entry is written.
	 */
	private static Document mFdDoc = null;
	
	private static Element mFdRootElement = null;
	
	/**
	 * Always deletes the old preference of the slot's first subscription. Only when pos is zero or
	 * more does it insert a row with apn_id=pos, so pos -1 just clears the preference.
	 */
	private void setPreferredApn(long pos, int simSlot)
	{
		int[] subId;
		log("setPreferredApn : pos=" +  pos + ", simSlot=" + simSlot);
		
		subId = SubscriptionManager.getSubId(simSlot);
		
		mContext.getContentResolver().delete(Uri.parse(PREFERAPN_NO_UPDATE_URI_USING_SUBID.toString() + subId[0]),
                		null, null);
		
		
		if (pos >= 0L)
		{ 
			log("setPreferredApn : insert");
			ContentValues values = new ContentValues();
			values.put("apn_id", Long.valueOf(pos));
			
			mContext.getContentResolver().insert(Uri.parse(PREFERAPN_NO_UPDATE_URI_USING_SUBID.toString() + subId[0]),
					values);
		}
	} 

	/**
	 * Finds the backed-up user APN among carriers rows with the given numeric, the same name and
	 * apn, sim_slot of -1 or this slot, and edited=1, then makes the first match preferred. If
	 * either backup string is empty it skips the lookup. After the lookup or the skip, both
	 * backups are cleared, so a backup is restored at most once.
	 */
	private void restoreUserPreferredApn(String numeric, int slot)
	{
		Cursor cPreferredApn = null;

		String arrayOfString1[];

		log("slot = " + slot);
		log("mBackUpPreferredApnName = " + TelephonyProvider.mBackUpPreferredApnName[slot] + ", mBackUpPreferredApn = " + TelephonyProvider.mBackUpPreferredApn[slot]);
		if (!TextUtils.isEmpty(TelephonyProvider.mBackUpPreferredApnName[slot]) && !TextUtils.isEmpty(TelephonyProvider.mBackUpPreferredApn[slot])) {
			// Arguments follow the placeholders in order: -1 and the slot both test sim_slot, and
			// 1 is the value required for edited.
			arrayOfString1 = new String[6];
			arrayOfString1[0] = numeric;
			arrayOfString1[1] = TelephonyProvider.mBackUpPreferredApnName[slot];
			arrayOfString1[2] = TelephonyProvider.mBackUpPreferredApn[slot];
			arrayOfString1[3] = "-1";
			arrayOfString1[4] = Integer.toString(slot);
			arrayOfString1[5] = Integer.toString(1);
			try
			{
				cPreferredApn = mContext.getContentResolver().query(Telephony.Carriers.CONTENT_URI,
						null,
						"numeric=? AND name=? AND apn=? AND (sim_slot=? OR sim_slot=?) AND edited=?",
						arrayOfString1, null);

				log("cPreferredApn.getCount() : " + cPreferredApn.getCount());

				if (cPreferredApn != null && cPreferredApn.getCount() > 0)
				{
					cPreferredApn.moveToFirst();
					// When several rows match, only the first one is used.
					int pos = cPreferredApn.getInt(cPreferredApn.getColumnIndexOrThrow("_id"));
					setPreferredApn(pos, slot);
					log("set preferred user apn pos = " + pos);
				} else {
					log("PreferredApn is null, so skip");
				}
			} catch (SQLiteException e) {
				loge("Exception caught during nwkinfo query(getCarriersFromDB): " + e);
			} finally {
				if (cPreferredApn != null)
					cPreferredApn.close();
			}
		} else {
			log("there is no preferred user apn, so skip");
		}

		// clear backup apn name and apn
		TelephonyProvider.mBackUpPreferredApn[slot] = "";
		TelephonyProvider.mBackUpPreferredApnName[slot] = "";
    }
    
    /**
     * Closes any previous handler, then attaches a new file handler with customFormatter to the
     * logger, but only if LOG_DIR exists and changePermission returns true. An existing log file
     * is opened for appending. A missing one is created, then chmod 660 is run on it. Errors are
     * printed or logged and never thrown, so the logger can end up without a file handler.
     */
    public static void startProcessLog()
    {
    	if (fh != null) {
    		fh.close();
    	}
    	
    	logger = java.util.logging.Logger.getLogger(ApnBroadcastReceiver.class.getName());
    	
    	if (new File(LOG_DIR).exists()) {
    		if (changePermission(LOG_DIR)) {
				
				File file = new File(LOG_PATH);
				
				if (file.exists()) {
					
					try {
						 // Opening in append mode and closing at once leaves the contents
						 // unchanged; a FileNotFoundException here is only printed, and the
						 // handler is still tried.
						 new PrintWriter((new FileOutputStream(new File(LOG_PATH), true))).close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
		    		
					try {
						fh = new FileHandler(LOG_PATH,true);
					} catch (IOException e) {
						e.printStackTrace();
					}
		    		customFormatter formatter = new customFormatter();
		    		
		    		if (fh != null) {
		    		logger.addHandler(fh);
		    		fh.setFormatter(formatter);      
		    		}
				}
				
				else {	
				
		    	try {
					
		    		// createNewFile returns false when the file was not made; that is logged and
		    		// the handler is still created.
		    		if(!file.createNewFile()) {
		    			loge("Fail to make log file");
		    		}
		    		
					fh = new FileHandler(LOG_PATH,true);
					customFormatter formatter = new customFormatter();
					logger.addHandler(fh);
					
					fh.setFormatter(formatter);
					localRuntime.exec("chmod 660 " + LOG_PATH);
				}
		    	catch (SecurityException e) {
					e.printStackTrace();
					loge("Make log file exception : SecurtyExcetion");
		    				
				}
				catch (IOException e) {
					e.printStackTrace();
					loge("Make log file exception : IOException");
				}
				
				} 
    		}
    	}
    	 
    }
	
	/**
	 * Closes the handler but keeps the reference, so the next startProcessLog closes it again
	 * before replacing it.
	 */
	public static synchronized void stopProcessLog() 
	{
		if (fh != null) {
			fh.close();
		}
	}

	/**
	 * Returns true when the directory already exists. Otherwise it creates the directory with its
	 * parents, runs chmod 770 on it, and returns false only if creating the directory or launching
	 * chmod fails. Runtime.exec starts the command without waiting for it to finish.
	 */
	static boolean changePermission(String strDir)
	{
		log("changePermission" + strDir);
		String args = "chmod 770 ";
		File output = new File(strDir);
		
		if (!output.exists()) {
			if (!output.mkdirs()) {
				log("Make dir is failed");
				return false;			
			} else {
				try {
					// Concatenating the File inserts its path, so the command is chmod 770
					// followed by the directory path.
					localRuntime.exec(args + output);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
		}	
		
		return true;
	}	
	
	/**
	 * Returns the _id of the current preferred APN only when its edited column is 1. It returns -1
	 * when that column holds anything else, when there is no row or subscription, and on
	 * SQLiteException. With one slot, simSlot only affects logging. Only the first row in name
	 * order is read.
	 */
	private int getPreferredUserApn(int simSlot) {
		int pos = -1;
		Cursor cPreferredUserApn = null;
		int[] subId;
		
		
		try {
			// With more than one slot the per-subscription URI is used; a null or empty subId
			// array returns -1 before any query runs.
			if (mSimSlotNum > 1) {
				log("getPreferredUserApn: multi sim case (slotID:" + simSlot + ")");
				subId = SubscriptionManager.getSubId(simSlot);
				if (subId == null || subId.length == 0) {
					log("getPreferredUserApn: subId is null");
					return -1; 
				}
				log("getPreferredUserApn: subId is " + subId[0]);
				
				cPreferredUserApn = mContext.getContentResolver().query(Uri.parse(PREFERAPN_NO_UPDATE_URI_USING_SUBID.toString() + subId[0]),
		                new String[]{"_id",  "name", "apn", "edited"},
		                	null, null,
		                	"name ASC");
			} else {
				cPreferredUserApn = mContext.getContentResolver().query(URL_PREFERRED_NO_UPDATE,
		                new String[]{"_id",  "name", "apn", "edited"},
		                	null, null,
		                	"name ASC");
			}
			if (cPreferredUserApn != null && cPreferredUserApn.getCount() > 0) {
			   cPreferredUserApn.moveToFirst();
			   
			   int Id = cPreferredUserApn.getInt(cPreferredUserApn.getColumnIndexOrThrow("_id"));
			   String Name = cPreferredUserApn.getString(cPreferredUserApn.getColumnIndexOrThrow("name"));
			   String APN = cPreferredUserApn.getString(cPreferredUserApn.getColumnIndexOrThrow("apn"));
			   String edit = cPreferredUserApn.getString(cPreferredUserApn.getColumnIndexOrThrow("edited"));
			   
			   
			   log("getPreferredUserApn: checkPreferredUserApn : pos= "
			            + Id + ",name=" + Name + ", apn=" + APN + ", edited=" + edit );
			   // edited is read as a string, so only the exact text 1 counts; a value of 0 or null
			   // leaves pos at -1.
			   if(edit != null && !TextUtils.isEmpty(edit) 
			   && edit.equals("1")){
			        log("PreferredUserApn found! pos=" + Id);
			        pos = Id;
			   } 
			   
			}
		} catch (SQLiteException e) {
			loge("Exception caught during query(getPreferredUserApn): " + e);
		} finally {
			if (cPreferredUserApn != null) {
				cPreferredUserApn.close();
			}
		}
		return pos;
		
	}
				
	private boolean isRJILSim(String numeric) {
		// True only on an exact match with one of the listed strings; null or any other string
		// gives false. No prefix matching is done, so the five-digit entries match only five-digit
		// input.
		if ("405874".equals(numeric) || 
			"405840".equals(numeric) || 
			"405854".equals(numeric) || 
			"405855".equals(numeric) || 
			"405856".equals(numeric) ||
			"405857".equals(numeric) || 
			"405858".equals(numeric)  || 
			"405859".equals(numeric) || 
			"405860".equals(numeric) || 
			"405861".equals(numeric) ||
			"405862".equals(numeric)  || 
			"405863".equals(numeric) || 
			"405864".equals(numeric) || 
			"405865".equals(numeric) || 
			"405866".equals(numeric) ||
			"405867".equals(numeric)  || 
			"405868".equals(numeric) || 
			"405869".equals(numeric) || 
			"405870".equals(numeric) || 
			"405871".equals(numeric) ||
			"405872".equals(numeric) || 
			"405873".equals(numeric) ||
			"40587".equals(numeric) ||
			"405780".equals(numeric) ||
			"40578".equals(numeric) ||
			"406977".equals(numeric) ||
			"406978".equals(numeric) ||
			"406981".equals(numeric) ||
			"406994".equals(numeric) ||
			"406999".equals(numeric)) {
			Log.d("ApnBroadcastReceiver","SIM  is RJIL Operator");
			return true;
			}
		return false;
	}	
		
	
	/**
	 * get MCC/MNC from IMPI
	 */
	private String extractNumericFromImpi(String impi) {
	        // IMPI may be in the form "user@realm" where realm
	        // is "ims.mnc<MNC>.mcc<MCC>.3gppnetwork.org";
	        // otherwise the numeric is taken from the start of the IMPI
		if (impi == null) {
			Log.e("ApnBroadcastReceiver","IMPI is null");
			return null;
		}
		
		// Must match the whole string: digits, then @ims.mnc, digits, .mcc, digits, and
		// .3gppnetwork.org.
		String IMPI_REGEX = "\\d+@ims\\.mnc\\d+\\.mcc\\d+\\.3gppnetwork\\.org";	
		
	    Pattern pt = Pattern.compile(IMPI_REGEX);
	    Matcher matcher = pt.matcher(impi);
		// Runs after the matcher is built but before it is used, so an empty IMPI returns an empty
		// string and never reaches substring.
		if (TextUtils.isEmpty(impi)) {
			Log.e("ApnBroadcastReceiver","IMPI is empty");
			return "";
		}
		 
		else if (matcher.matches())

	    {
	    	String mccStr =  impi.substring( (impi.indexOf("mcc") + 3), impi.indexOf(".", impi.indexOf("mcc") + 3) );
	    	String mncStr =  impi.substring( (impi.indexOf("mnc") + 3), impi.indexOf(".", impi.indexOf("mnc") + 3) );
	    		    	
	    	return mccStr + mncStr;
	    }
		else if (impi.indexOf("@") == 14 )
		{
				// An IMPI that does not match the pattern gives its first five characters when @
				// is at index 14 and its first six otherwise. Input shorter than that throws
				// StringIndexOutOfBoundsException.
				String mccStr = impi.substring(0, 5);
				return mccStr;
		}
		
		else
		{
				String mccStr = impi.substring(0, 6);
				return mccStr;
		}
	         		
	}
	
	
	
	
	/**
	 * Splits the slot's carrier feature string on | into entries, and each entry on commas into
	 * exactly six fields. Any entry with another field count, an empty first field, or an empty
	 * SIM numeric makes the whole result null. An empty feature string splits to one empty entry
	 * with one field, so it also gives null. plmn always comes from
	 * TelephonyProvider.getSimNumeric, never from the string.
	 */
	private ArrayList parseFdInfo(int simSlot)
  {
    ArrayList localArrayList = null;
    
    String fdInfo = SemCarrierFeature.getInstance().getString(simSlot, "CarrierFeature_RIL_FastDormancyInfo", "", false);
    
    localArrayList = new ArrayList();
    
    String[] fdInfoList = fdInfo.split("\\|", -1);
    
    int i = 0;
    for (;;)
    {
      if (i >= fdInfoList.length)
      {
        

        return localArrayList;
      }
      
      // Limit -1 keeps trailing empty fields, so Net,,,,,XX has six fields and ends with lcdOn 5,
      // lcdOff 5, both Rel8 values -1 and salesCode XX.
      String[] value = fdInfoList[i].split(",", -1);
      
      if (value.length != 6)
      {
        log("Array is short or long. Dont make Fastdormancy.xml");
        
        return null;
      }
      
      FdInfo nw = new FdInfo();
      nw.mccmnc = TelephonyProvider.getSimNumeric(simSlot);
      nw.nwkName = value[0];
      nw.lcdOn = value[1];
      nw.lcdOff = value[2];
      nw.lcdOn_Rel8 = value[3];
      nw.lcdOff_Rel8 = value[4];
      nw.salesCode = value[5];
      
      if ((TextUtils.isEmpty(nw.mccmnc)) || (TextUtils.isEmpty(nw.nwkName)))
      {
        log("mccmnc or nwkname is empty. stop make fastdormancy.xml");
        return null;
      }
      if (TextUtils.isEmpty(nw.lcdOn)) {
        nw.lcdOn = "5";
      }
      if (TextUtils.isEmpty(nw.lcdOff)) {
        nw.lcdOff = "5";
      }
      if (TextUtils.isEmpty(nw.lcdOn_Rel8)) {
        nw.lcdOn_Rel8 = "-1";
      }
      if (TextUtils.isEmpty(nw.lcdOff_Rel8)) {
        nw.lcdOff_Rel8 = "-1";
      }
      localArrayList.add(nw);
      i++;
    }
  }
  
  /**
   * Returns false before touching the file or the radio when parsing gives null or an empty list.
   * For each entry it reparses the file if present, replaces the first FD element whose plmn and
   * nwkname match ignoring case or else appends one, and rewrites the whole file. A missing file
   * starts a new FDs root with version 1. Parse and write errors are only printed; it still sends
   * the radio request and returns true.
   */
  private boolean createFdXml(int simSlot)
  {
	  OutputStreamWriter osw = null;
      log("[TimeLap] createFdXml +");
      
      try{
         
          File localFile1 = new File("/data/user_de/0/com.android.providers.telephony/databases/fastdormancy.xml");
          ArrayList localArrayList = parseFdInfo(simSlot);
          if ((null == localArrayList) || (localArrayList.isEmpty())) {
              return false;
              }
          DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
          Transformer localTransformer = TransformerFactory.newInstance().newTransformer();
          localTransformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
          localTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
          // Two spaces per nesting level in the written file.
          localTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
          Iterator localIterator = localArrayList.iterator();
          for (;;)
          {
            if (!localIterator.hasNext()) {
              break;
            }
            FdInfo localFdInfo = (FdInfo)localIterator.next();
            boolean fileExist = false;
            if (localFile1.exists())
            {
              // Reparsed for each entry, so the file written for the previous entry is the base
              // for this one.
              mFdDoc = docBuilder.parse(localFile1);
             
              mFdRootElement = mFdDoc.getDocumentElement();
              NodeList localNodeList = mFdRootElement.getElementsByTagName("FD");
              for(int i=0;i<localNodeList.getLength();i++)
              {
                Node localNode = localNodeList.item(i);
                String plmn = ((Element)localNode).getAttribute("plmn");
        		String nwkname = ((Element)localNode).getAttribute("nwkname");
        		
        		// replace an existing entry for the same PLMN and network name
        		if(plmn.equalsIgnoreCase(localFdInfo.mccmnc)
        		&& nwkname.equalsIgnoreCase(localFdInfo.nwkName)){
        			mFdRootElement.replaceChild(makeFdElement(mFdDoc, localFdInfo),(Element)localNode);
        			fileExist = true;
        			break;
        		}
                
              }
            }else{
                log("file not exists. so make file");
            	// Each entry is written before the next is handled, so only the first entry can
            	// take this branch when the file starts missing.
            	mFdDoc = docBuilder.newDocument();
                mFdRootElement = mFdDoc.createElement("FDs");
                mFdRootElement.setAttribute("version", Integer.toString(1));
                
                mFdDoc.appendChild(mFdRootElement);
                }
          
            	// Appends only when no existing element was replaced.
            	if(fileExist == false){
            		
            		Element rEle = makeFdElement(mFdDoc, localFdInfo);
                
                mFdRootElement.appendChild(rEle);
            	}
            	
            // Truncates the file and writes the whole merged document in UTF-8.
            osw = new OutputStreamWriter((new FileOutputStream(localFile1)),StandardCharsets.UTF_8);
            localTransformer.transform(new DOMSource(mFdDoc), new StreamResult(osw) );
            osw.close();
            
            // Cleared so the next entry starts again from the file on disk.
            mFdDoc = null;
            mFdRootElement = null;
            
          }
      }catch(TransformerException | IOException | ParserConfigurationException | SAXException 
    		  localException){
          localException.printStackTrace();
      } finally {
    	  // On success osw was already closed inside the loop; closing it here covers a failure
    	  // between opening and closing.
    	  if (osw != null) {
    		  try {
    			  osw.close();
    		  } catch (Exception e) {
    			  e.printStackTrace();
    		  }
    	  }
      }
      
      log("[TimeLap] createFdXml -");
      sendFdSettingToRIL(simSlot);
      
      return true;
  }
  
  
  /**
   * The element is created in doc but not attached, so the caller must insert it or use it as a
   * replacement.
   */
  private Element makeFdElement(Document doc, FdInfo fdInfo)
  {
    Element element = doc.createElement("FD");
    element.setAttribute("plmn", fdInfo.mccmnc);
    element.setAttribute("nwkname", fdInfo.nwkName);
    element.setAttribute("lcdonfdtime", fdInfo.lcdOn);
    element.setAttribute("lcdofffdtime", fdInfo.lcdOff);
    element.setAttribute("lcdonfdtime_Rel8", fdInfo.lcdOn_Rel8);
    element.setAttribute("lcdofffdtime_Rel8", fdInfo.lcdOff_Rel8);
    element.setAttribute("salesCode", fdInfo.salesCode);
    
    return element;
  }
  
  /**
   * DataOutputStream writes the short big-endian, so the buffer is the four bytes 17, 166 (stored
   * as -90), 0, 4. It goes raw to the slot's phone with a null response message, so no result
   * comes back here.
   */
  private void sendFdSettingToRIL(int simSlot) {
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  DataOutputStream dos = new DataOutputStream(baos);
	  
	  try {
		  dos.writeByte(17);  
		  dos.writeByte(166);  
		  dos.writeShort(4);
		  PhoneFactory.getPhone(simSlot).invokeOemRilRequestRaw(baos.toByteArray(), null);
	  } catch (IOException e) {
		  log("exception occured during sending FD setting" + e);
	  } finally {
		  try {
			  dos.close();
			  baos.close();
		  } catch (IOException e) {
			  log("close fail!!!");
		  }
	  }
  }
	
	// APN types for which duplicate APN entries are allowed
	private boolean isAllowDupApn(int apnType){
		boolean RetVal = false;
		
		// True only for the eight listed values; any other value, including zero or a negative
		// one, gives false.
		switch (apnType) {
		case 30191:
		case 30340:
		case 31008:
		case 30008:
		case 30720:
		case 30615:
		case 30015:
		case 30072:
			RetVal = true;
			break;
		default:
			RetVal = false;
			break;
		}
			
			
		return RetVal;
	}
}
