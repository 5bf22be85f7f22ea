/*
 * Holds configuration flags for the telephony provider and wraps optional extension classes that
 * are reached only by reflection. init parses the telephony_provider_config XML resource into the
 * static fields mUseOriginalUI and mProjectName, so useOriginalUI reports the configured value
 * only after init has run, and false before. Each remaining public helper looks up an extension
 * singleton by class name through its static getInstance(Context) and invokes one method on it
 * through ReflectUtils.LoadMethod. When the class, the method or the call fails, the helper falls
 * back to a fixed default. No extension instance is cached, so every call repeats the lookup.
 */
package com.android.providers.telephony;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Configuration and vendor extension hooks for the telephony provider.
 */
public class TelephonyProviderConfig
{
    private static final String TAG = "TelephonyProviderConfig";
    private static final boolean DEBUG = false;
    private static final boolean LOCAL_LOGV = DEBUG;
    //which project is in use
    private static String mProjectName = "";    
    /**
     * Stays false unless init finds a bool entry named useOriginalUI whose text is true; running
     * init again overwrites it.
     */
    private static boolean mUseOriginalUI = false;

    public static final String PROFILE_TYPE = "profile_type";
    
    //message types used by the icc provider
    public static final int MESSAGE_TYPE_SENT = 2;
    public static final int MESSAGE_TYPE_DRAFT = 3;
    public static final int MESSAGE_TYPE_OUTBOX = 4;
    public static final int MESSAGE_TYPE_FAILED = 5;
    public static final int MESSAGE_TYPE_QUEUED = 6;
    public static final int MESSAGE_TYPE_ALL = 0;
    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_PUSH_SI =(int) 0xa0;
    public static final int MESSAGE_TYPE_PUSH_SL =(int) 0xa1;
    public static final int        MESSAGE_TYPE_INBOX_SUB1  =    7;
    public static final int        MESSAGE_TYPE_INBOX_SUB2   =   8 ;

    public static final String RECIPIENT_CC_IDS = "recipient_cc_ids";
    public static final String RECIPIENT_BCC_IDS = "recipient_bcc_ids";
    public static final String SPN = "spn";
    public static final String SUB_ID = "sub_id";
    
    public static final String clsName_TelephonyInterfaceLayer         = "com.zte.telephonyZteExtendsInterface.TelephonyInterfaceLayer";
    public static final String clsName_mmsZteExtendsInterface          = "com.zte.mmsZteExtendsInterface.InterfaceLayer";
    public static final String clsName_Threads         = "android.provider.Telephony.Threads";
    public static final String clsName_MSimSms         = "android.telephony.MSimSmsManager";

    
    protected static TelephonyManager telephonyManager = TelephonyManager.getDefault();

    
    /**
     * Must run before useOriginalUI is read if the configured flag is wanted; a second call parses
     * the resource again and overwrites both fields.
     */
    public static void init (Context context)
    {
        loadTelephonyProviderSettings(context);
    }
    
    /**
     * Skips prolog events such as comments and whitespace up to the first start tag, then throws
     * if the document has no start tag or if the root has a different name, so a root named config
     * instead of telephony_provider_config fails here.
     */
    public static final void beginDocument(XmlPullParser parser, String firstElementName)
            throws XmlPullParserException, IOException {
        while (true) {
            int type = parser.next();
            if (type == XmlPullParser.START_TAG || type == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        if (!parser.getName().equals(firstElementName)) {
            throw new XmlPullParserException("Unexpected start tag: found " + parser.getName() + ", expected " + firstElementName);
        }
    }
    
    /**
     * Stops on the next start tag or at the end of the document; at the end getName returns null,
     * which the settings loop uses as its exit.
     */
    public static final void nextElement(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        while (true) {
            int type = parser.next();
            if (type == XmlPullParser.START_TAG || type == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }
    
    private static void loadTelephonyProviderSettings(Context context)
    {
        Resources r = context.getResources();
        XmlResourceParser parser = r.getXml(R.xml.telephony_provider_config);
        try
        {
            beginDocument(parser, "telephony_provider_config");
            while (true) {
                nextElement(parser);
                String element = parser.getName();
                // A null name means nextElement reached the end of the document, which is the only
                // normal exit from this loop.
                if (element == null) {
                    break;
                }
                // Only the first attribute is read: for a bool element whose first attribute is
                // name with value useOriginalUI, parm is name and val is useOriginalUI.
                String parm = parser.getAttributeName(0);
                String val = parser.getAttributeValue(0);
                String value = null;

                // Consumes the event after the start tag, and text there becomes the value; an
                // empty element yields END_TAG instead and leaves value null, which makes a bool
                // false and sets mProjectName to null.
                if (parser.next() == XmlPullParser.TEXT) {
                    value = parser.getText();
                }
                // The attribute name and val match ignoring case, but element names must be
                // exactly bool or string; any other entry is read and ignored.
                if("name".equalsIgnoreCase(parm))
                {
                    if("bool".equals(element))
                    {
                        if ("useOriginalUI".equalsIgnoreCase(val))
                        {
                            // Any casing of true gives true, while other text or no text gives
                            // false.
                            mUseOriginalUI = "true".equalsIgnoreCase(value);
                        }
                    }
                    else if ("string".equals(element))
                    {
                        if("ProjectName".equalsIgnoreCase(val))
                        {
                            mProjectName = value;
                        }
                    }
                }
            }
        }
        catch (XmlPullParserException e) {
            // Parsing errors are only logged: entries read before the failure keep their new
            // values, and the rest keep their previous ones.
            Log.e(TAG, "loadTelephonyProviderSettings caught ", e);
        }
        catch (NumberFormatException e) {
            Log.e(TAG, "loadTelephonyProviderSettings caught ", e);
        }
        catch (IOException e) {
            Log.e(TAG, "loadTelephonyProviderSettings caught ", e);
        }
        finally {
            // Closed on every path, including after an exception.
            parser.close();
        }
    }
    
    /**
     * Get Flag of enable or disable original ui
     * {@hide}
     * @return The flag of enable or disable original ui
     */
    public static boolean useOriginalUI()
    {
        return mUseOriginalUI;
    }
    
    /**
     * Get sms pdu list from sim card through the mms extension interface.
     * @param context Context
     * @param phoneId  The phone Id of slot card
     * @return The pdu list
     */
    public static ArrayList<SmsMessage> getAllMessagesFromIcc(Context context,int phoneId)
    {
        Object result = null;
        Object[] params = { phoneId };
        // Declared as int.class because the five-argument LoadMethod needs exact types; deriving
        // them from the boxed params would give Integer and would not find a method taking a
        // primitive int.
        Class[] ArgsClass = { int.class };
        ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>();

        try
        {
            // If the extension class cannot be loaded, its getter returns null, and LoadMethod
            // then calls Class.forName with a null name, which throws and is caught below.
            result = ReflectUtils.LoadMethod(null,GetMmsZteExtendsInterfaceObj(context), "getAllMessagesFromIcc",  params,ArgsClass);
        }
        catch (Exception e)
        {
            Log.e(TAG,"LoadMethod:MSimSmsManager.getAllMessagesFromIcc  error:" + e);
            e.printStackTrace();
        }
        if (result != null)
        {
             messages = (ArrayList<SmsMessage>) result;
            Log.d(TAG, "result of getAllMessagesFromIcc!=null,messages = " + messages);

        }
        // Returns an empty list rather than null when the call fails or yields null.
        return messages;
    }
    
    /**
     * Delete sms from ICC by phone index.
     * @param context Context
     * @param messageIndex  The index of sms in sim card
     * @param phoneId  The phone Id of slot card.
     * @return The result "true" or "false"
     */
    public static boolean deleteMessageFromIcc(Context context, int messageIndex,int phoneId)
    {
        Object result = null;
        Object[] params = { messageIndex, phoneId };
        Class[] ArgsClass = { int.class, int.class };
        // Stays false when the extension is missing, when the call throws, or when it returns
        // null.
        boolean retResult = false;
        try
        {
            result = ReflectUtils.LoadMethod(null,GetMmsZteExtendsInterfaceObj(context),"deleteMessageFromIcc",  params,ArgsClass);
        }
        catch (Exception e)
        {
            Log.e(TAG, "LoadMethod:MSimSmsManager.deleteMessageFromIcc  error:" + e);
            e.printStackTrace();
        }
        if (result != null)
        {
            retResult = (Boolean) result;
            Log.d(TAG, "result of deleteMessageFromIcc !=null,result = " + retResult);
        }
        return retResult;
    }
    
    /**
     * Get the count of phone; defaults to 1.
     * @param context Context
     * @return result The count of phone
     */
    public static int getPhoneCount(Context context)
    {
        Object result = null;
        // Single-phone default, used when the extension cannot answer.
        int PhoneCount = 1;
        try
        {
            // Passing null params makes LoadMethod look up the no-argument getPhoneCount.
            result = ReflectUtils.LoadMethod(null,GetTelephonyInterfaceLayerObj(context), "getPhoneCount", null);
        }
        catch (Exception e)
        {
            Log.e(TAG, "LoadMethod: getPhoneCount  error:", e);
            e.printStackTrace();
        }
        if (result != null)
        {
            PhoneCount = (Integer) result;
            Log.d(TAG, "PhoneCount!=null,PhoneCount = " + PhoneCount);
        }
        else Log.d(TAG, "PhoneCount ==null,then PhoneCount = 1 ");
        return PhoneCount;
    }
    
    /**
     * If multi-sim is enabled; defaults to false.
     * @param context Context
     * @return result If multi-sim is enabled
     */
    public static boolean isMultiSimEnabled(Context context)
    {
        Object result = null;
        // Reported as false whenever the reflective call gives no result.
        boolean isMultiMultiSimEnabled = false;
        try
        {
            result = ReflectUtils.LoadMethod(null,GetTelephonyInterfaceLayerObj(context), "isMultiSimEnabled", null);
        }
        catch (Exception e)
        {
            Log.e(TAG, "LoadMethod: isMultiSimEnabled  error:", e);
            e.printStackTrace();
        }
        if (result != null)
        {
            isMultiMultiSimEnabled = (Boolean) result;
            Log.d(TAG, "isMultiMultiSimEnabled!=null,isMultiMultiSimEnabled = " + isMultiMultiSimEnabled);
        }
        else Log.d(TAG, "isMultiMultiSimEnabled ==null,then isMultiMultiSimEnabled = false ");
        return isMultiMultiSimEnabled;
    }
    
    public static long getOrCreateThreadId(Context context, String recipient, String ccrecipient, String bccrecipient,int slotId) 
	{
        Object result = null;
        Object[] params = {context,recipient,ccrecipient,bccrecipient, slotId};
        // Context.class is declared explicitly because the runtime class of context is a subclass,
        // which getMethod would not match against a Context parameter.
        Class[] ArgsClass = { Context.class, String.class, String.class, String.class,int.class };
        long ret = 0;
        try {
            result = ReflectUtils.LoadMethod(null, GetMmsZteExtendsInterfaceObj(context), "getOrCreateThreadId", params, ArgsClass);
        } catch (Exception e) {
            Log.e(TAG, "LoadMethod: Threads.getOrCreateThreadId error:", e);
            e.printStackTrace();
        }
        if (result != null) {
            ret = (Long) result;
            Log.d(TAG, "getOrCreateThreadId!=null,invoke result: result = " + ret);
        } else {
            Log.d(TAG, "invoke result ==null, will invoke Threads.getOrCreateThreadId(context,recipient)");
            // The fallback uses only the main recipient; ccrecipient, bccrecipient and slotId are
            // dropped.
            ret = Telephony.Threads.getOrCreateThreadId(context, recipient);
        }

        return ret;
    }

    /**
     * Calls the static getInstance(Context) of the class named by clsName_TelephonyInterfaceLayer,
     * passing a null target so that LoadMethod resolves the class by name; returns null if the
     * class or method is absent or the call throws.
     */
    public static Object GetTelephonyInterfaceLayerObj(Context mContext) {
        Object Obj_TelephonyInterfaceLayer = null;
        Object[] params = {mContext };
        Class[] ArgsClass = {Context.class };
        try {
            Obj_TelephonyInterfaceLayer = ReflectUtils.LoadMethod(clsName_TelephonyInterfaceLayer, null,
                    "getInstance", params, ArgsClass);
        } catch (Exception e) {
            Log.e(TAG, "LoadMethod:GetTelephonyInterfaceLayerObj.getDefault  error:" + e);
            e.printStackTrace();
        }
        return Obj_TelephonyInterfaceLayer;
    }
    
    /**
     * Same lookup as GetTelephonyInterfaceLayerObj, but for the class named by
     * clsName_mmsZteExtendsInterface; the ICC and thread-id helpers above call this afresh on each
     * use.
     */
    public static Object GetMmsZteExtendsInterfaceObj(Context mContext) {
        Object Obj_mmsZteExtendsInterface = null;
        Object[] params = {mContext };
        Class[] ArgsClass = {Context.class };
        try {
            Obj_mmsZteExtendsInterface = ReflectUtils.LoadMethod(clsName_mmsZteExtendsInterface, null,
                    "getInstance", params, ArgsClass);
        } catch (Exception e) {
            Log.e(TAG, "LoadMethod:Obj_mmsZteExtendsInterface.getDefault  error:" + e);
            e.printStackTrace();
        }
        return Obj_mmsZteExtendsInterface;
    }
}
