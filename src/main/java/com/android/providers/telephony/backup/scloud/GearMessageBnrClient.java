/*
 * Adapts the SCloud multiple-data interface by delegating to one MMS client and one SMS client.
 * prepare and complete pass the action to both clients. setData converts each incoming record,
 * routes it by its converted content to the SMS or MMS client, and succeeds only if both sides
 * succeed.
 */
package com.android.providers.telephony.backup.scloud;

import android.content.Context;
import android.util.Log;

import com.samsung.android.scloud.lib.storage.api.IMultipleDataClient;
import com.samsung.android.scloud.lib.storage.data.MultipleDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BnrClient is an implementation class for scloud library.
 * Gear Messages Client.
 */

public class GearMessageBnrClient implements IMultipleDataClient {
    private static final String TAG = "TP/" + GearMessageBnrClient.class.getSimpleName();

    MmsBnrClient mMmsBnrClient = new MmsBnrClient();

    SmsBnrClient mSmsBnrClient = new SmsBnrClient();

    public GearMessageBnrClient() {

    }

    /**
     * getKeyMap, getData and getDownloadPathMap all return null here, so this client supplies no
     * keys, records or download paths of its own.
     */
    @Override
    public Map<String, Long> getKeyMap(Context context) {
        return null;
    }

    @Override
    public List<MultipleDataSet> getData(Context context, List<String> keyList) {
        return null;
    }

    /**
     * Both clients are prepared even if the first fails; the result is 1 only when each returns 1,
     * otherwise 0.
     */
    @Override
    public int prepare(Context context, String action) {
        int mmsResult = mMmsBnrClient.prepare(context, action);
        int smsResult = mSmsBnrClient.prepare(context, action);

        if (mmsResult != 1 || smsResult != 1) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public boolean setData(Context context, List<MultipleDataSet> list) {
        List<MultipleDataSet> smsArray = new ArrayList<>();
        List<MultipleDataSet> mmsArray = new ArrayList<>();

        // A record whose conversion throws JSONException is logged and left out of both lists; it
        // does not make setData return false.
        for (MultipleDataSet row : list) {
            JSONObject oldJsonObject = row.getRecord();
            try {
                JSONObject newJsonObject = GearMessageConverter.convertGearMessage(oldJsonObject);
                if (GearMessageConverter.isSms(newJsonObject))  {
                    // Converted records keep the original key and timestamp.
                    smsArray.add(new MultipleDataSet(row.getKey(), row.getTimeStamp(), newJsonObject));
                } else {
                    mmsArray.add(new MultipleDataSet(row.getKey(), row.getTimeStamp(), newJsonObject));
                }
            } catch (JSONException ex) {
                Log.e(TAG, "record skipped : " + ex.getMessage());
                ex.printStackTrace();
            }
        }

        boolean smsResult = mSmsBnrClient.setData(context, smsArray);
        // MMS records go through getDownloadPathMap, and an empty returned map counts as MMS
        // success.
        boolean mmsResult = mMmsBnrClient.getDownloadPathMap(context, mmsArray).isEmpty();

        Log.d(TAG, "GearMessageBnrClient setData - smsResult : " + smsResult + ", mmsResult : " + mmsResult);
        return smsResult && mmsResult;
    }

    @Override
    public Map<String, String> getDownloadPathMap(Context context, List<MultipleDataSet> list) {
        return null;
    }

    @Override
    public void complete(Context context, String action) {
        // SMS completes before MMS.
        mSmsBnrClient.complete(context, action);
        mMmsBnrClient.complete(context, action);
    }
}
