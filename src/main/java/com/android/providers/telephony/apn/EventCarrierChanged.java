/*
 * On a carrier change for one slot, refreshes the database when a forced profile set is needed,
 * then writes that slot's fast-dormancy timers into an XML file and sends an OEM request to the
 * RIL. process calls createFdXml. createFdXml takes the entries from parseFdInfo, merges each one
 * into the file through makeFdElement and rewrites the whole file after each entry, then calls
 * sendFdSettingToRIL. mFdDoc and mFdRootElement hold the document for one loop pass only and are
 * set to null after each write. When an exception occurs, the file is deleted and true is
 * returned, so process tries again, with at most three calls in total.
 */
package com.android.providers.telephony.apn;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.OemRilRequest;
import com.android.providers.telephony.TelephonyProvider;
import com.android.providers.telephony.apn.util.FeatureUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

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

/**
* Setting Fastdormancy.xml
*
*/
public class EventCarrierChanged extends EventType {

    /**
     * Hold the parsed or newly built document and its root for the entry being merged; they are
     * set to null after each write, so the next entry reads the file again from disk.
     */
    private Document mFdDoc;
    private Element mFdRootElement;

    /**
     * Each '|'-separated entry must have exactly six comma-separated fields: network name, two
     * timers, two Rel8 timers and sales code.
     */
    private final int FD_ARRAY_COUNT = 6;

    @Override
    void process(Message msg) {
    	Log.d("ApnBroadcastReceiver", "EVENT_CARRIER_CHANGED");

        int slotId = msg.arg1;
        int subId  = checkParentIdAvailable(slotId);
        preprocess(msg);
        getPreferences(msg.what, slotId);

        int count = 0;
        boolean isFdXmlCreationSuccess = true;

        // The XML file is rebuilt only when a forced profile set is needed; otherwise the event
        // ends after loading preferences.
        if (isNeededToForceSetProfile(slotId)) {
            Log.d("ApnBroadcastReceiver", "EVENT_CARRIER_CHANGED from CARRIER_CHANGED(imsiChanged,UPDATED), FOTA or CARRIER_FEATURE_CHANGED");
            updateDB(slotId, subId);

            // createFdXml returns true when the file was broken and another attempt is needed
            while (count < 3 && isFdXmlCreationSuccess) {
                isFdXmlCreationSuccess = createFdXml(slotId);
                count++;
            }
        }
    }

    /**
     * Returns false when the file was written or when there is nothing valid to write, and true
     * only after an exception; by then the file has been deleted, so the next call starts from a
     * fresh document.
     */
    private boolean createFdXml(int slotId) {
        ApnBroadcastReceiver.log("[TimeLap] createFdXml +");

        File xmlfd = null;
        OutputStreamWriter out = null;

        try {
            xmlfd = new File("/data/user_de/0/com.android.providers.telephony/databases/fastdormancy.xml");
            // A null or empty result returns false, so process does not retry and no RIL request
            // is sent.
            ArrayList<FdInfo> fdInfoArray = parseFdInfo(slotId);

            if (fdInfoArray == null || fdInfoArray.isEmpty()) {
                ApnBroadcastReceiver.log("fdInfo is not valid");
                return false;
            }

            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            // Each pass parses the file written by the previous pass, so with two entries the
            // second pass already sees the first entry's element; all entries share the SIM's plmn
            // and differ by nwkname.
            for (FdInfo fdInfo : fdInfoArray) {
                boolean isFD_Carrier = false;

                if (xmlfd.exists()) {
                    mFdDoc = builder.parse(xmlfd);
                    mFdRootElement = mFdDoc.getDocumentElement();
                    NodeList nodeList = mFdRootElement.getElementsByTagName("FD");

                    // An existing FD element with the same plmn and nwkname, compared ignoring
                    // case, is replaced in place, so the file keeps one element per pair; the
                    // first match wins.
                    for(int i = 0; i < nodeList.getLength(); i++) {

                        Node node = nodeList.item(i);
                        String mccmnc = ((Element) node).getAttribute("plmn");
                        String nwkname = ((Element) node).getAttribute("nwkname");

                        if (mccmnc.equalsIgnoreCase(fdInfo.mccmnc)
                            && nwkname.equalsIgnoreCase(fdInfo.nwkName) ) {
                            mFdRootElement.replaceChild(makeFdElement(mFdDoc, fdInfo), (Element) node);
                            isFD_Carrier = true;
                            break;
                        }
                    }
                } else {
                    ApnBroadcastReceiver.log("file not exists. so make file");
                    // A missing file starts a new document with an FDs root at version 1.
                    mFdDoc = builder.newDocument();
                    mFdRootElement = mFdDoc.createElement("FDs");
                    mFdRootElement.setAttribute("version", Integer.toString(1));
                    mFdDoc.appendChild(mFdRootElement);
                }

                // With no match, or in a new document, the element is appended at the end of the
                // root.
                if (!isFD_Carrier) {
                    mFdRootElement.appendChild(makeFdElement(mFdDoc, fdInfo));
                }

                // The whole document overwrites the file on every pass; out is set to null after
                // closing so the catch and finally blocks do not close it a second time.
                out = new OutputStreamWriter(new FileOutputStream(xmlfd), StandardCharsets.UTF_8);
                transformer.transform(new DOMSource(mFdDoc), new StreamResult(out));
                out.close();
                out = null;
                mFdDoc = null;
                mFdRootElement = null;
            }
            ApnBroadcastReceiver.log("[TimeLap] createFdXml -");
            // The RIL request is sent only after every entry has been written.
            sendFdSettingToRIL(slotId);
            return false;
        } catch (TransformerException | IOException | ParserConfigurationException | SAXException | NullPointerException e) {
            e.printStackTrace();
            try {
                if (xmlfd.exists()) {
                    ApnBroadcastReceiver.log("file is broken. delete file");
                    xmlfd.delete();
                }
                if (out != null) out.close();
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
            return true;
        } finally {
            try {
                if (out != null) out.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits the feature string on '|' into entries and each entry on ','; limit -1 keeps trailing
     * empty fields, so "N,,,,," still has six fields. For example, "NetA,3,5,,,XYZ" gives lcdOn 3,
     * lcdOff 5 and both Rel8 values -1. An empty string gives one entry with one field, so the
     * whole result is null, as it is for any entry with a wrong field count or an empty numeric or
     * name.
     */
    private ArrayList<FdInfo> parseFdInfo(int slotId) {
        String fdInfoString = FeatureUtil.getStringFastDormancyInfo(slotId);
        FdInfo fdInfo;
        String[] FdInfos = null;
        ArrayList<FdInfo> fdInfoArray = new ArrayList<FdInfo>();
        FdInfos = fdInfoString.split("\\|", -1);

        for (int cnt = 0; cnt < FdInfos.length; cnt++) {
            String dataSet;
            dataSet = FdInfos[cnt];
            String[] args = dataSet.split(",", -1);

            if (args.length != FD_ARRAY_COUNT) {
                ApnBroadcastReceiver.log("Array is short or long. Dont make Fastdormancy.xml");
                return null;
            }

            fdInfo = new FdInfo();
            // mccmnc comes from the SIM rather than from the feature string, so every entry of one
            // call carries the same plmn.
            fdInfo.mccmnc = TelephonyProvider.getSimNumeric(slotId);
            fdInfo.nwkName = args[0];
            fdInfo.lcdOn = args[1];
            fdInfo.lcdOff = args[2];
            fdInfo.lcdOn_Rel8 = args[3];
            fdInfo.lcdOff_Rel8 = args[4];
            fdInfo.salesCode = args[5];

            if (TextUtils.isEmpty(fdInfo.mccmnc) || TextUtils.isEmpty(fdInfo.nwkName)) {
                ApnBroadcastReceiver.log("mccmnc or nwkname is empty. stop make fastdormancy.xml");
                return null;
            }

            // if Fastdormancy has empty, set default value-5
            if (TextUtils.isEmpty(fdInfo.lcdOn)) {
                fdInfo.lcdOn = "5"; //default
            }
            // if Fastdormancy has empty, set default value-5
            if (TextUtils.isEmpty(fdInfo.lcdOff)) {
                fdInfo.lcdOff = "5"; //default
            }
            // if Fastdormancy has empty, set default value--1
            if (TextUtils.isEmpty(fdInfo.lcdOn_Rel8)) {
                fdInfo.lcdOn_Rel8 = "-1";//default
            }
            // if Fastdormancy has empty, set default value--1
            if (TextUtils.isEmpty(fdInfo.lcdOff_Rel8)) {
                fdInfo.lcdOff_Rel8 = "-1";  //default
            }

            fdInfoArray.add(fdInfo);
        }

        return fdInfoArray;
    }

    /**
     * The plmn and nwkname attribute names written here are the ones createFdXml reads back when
     * it looks for a match.
     */
    private Element makeFdElement(Document doc, FdInfo info) {
        Element fd = doc.createElement("FD");
        fd.setAttribute("plmn", info.mccmnc);
        fd.setAttribute("nwkname", info.nwkName);
        fd.setAttribute("lcdonfdtime", info.lcdOn);
        fd.setAttribute("lcdofffdtime", info.lcdOff);
        fd.setAttribute("lcdonfdtime_Rel8", info.lcdOn_Rel8);
        fd.setAttribute("lcdofffdtime_Rel8", info.lcdOff_Rel8);
        fd.setAttribute("salesCode", info.salesCode);
        return fd;
    }

    /**
     * DataOutputStream writes the short in big-endian order, so the payload is the four bytes 11
     * A6 00 04; passing null means no reply message is requested.
     */
    private void sendFdSettingToRIL(int slotId) {
        // Sender - ciid: 0x11(OEM) 0xA6

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            dos.writeByte(0x11);
            dos.writeByte(0xa6);
            dos.writeShort(0x0004);

            OemRilRequest.invokeOemRilRequestRaw(slotId, bos.toByteArray(), null);

        } catch (IOException e) {
            ApnBroadcastReceiver.log("exception occured during sending FD setting" + e);
        } finally {
            try {
                dos.close();
                bos.close();
            } catch (IOException ee) {
                ApnBroadcastReceiver.log("close fail!!!");
            }
        }
    }
}
