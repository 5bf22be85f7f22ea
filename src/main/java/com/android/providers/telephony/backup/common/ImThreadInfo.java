/*
 * Holds the settings of one conversation thread as public fields, filled by a constructor or
 * assigned directly.
 */
package com.android.providers.telephony.backup.common;

import android.content.ContentValues;
import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class ImThreadInfo {
    /**
     * Final and created up front, so the constructors only add to it; the set keeps insertion
     * order and stores a repeated address once.
     */
    public final LinkedHashSet<String> mAddressList = new LinkedHashSet<>();
    public int mImType;
    public String mAlias;
    public int mIsMute;
    public int mPinToTop;
    public int mOpened;
    public int mConversationType;
    public ArrayList<Pair<String, ContentValues>> mSimImsiSessionValuePairs = new ArrayList<>();
    public String mImConversationId;
    public String mSessionUri;
    public String mImContributionId;
    public String mSimImsi;

    public ImThreadInfo() {
    }

    /**
     * Leaves alias, opened, the pair list and the string ids at their defaults (null, 0 or empty).
     */
    public ImThreadInfo(LinkedHashSet<String> addressList, int imType, int pinToTop,
            int isMute, int conversationType) {
        mAddressList.addAll(addressList);
        this.mImType = imType;
        this.mPinToTop = pinToTop;
        this.mIsMute = isMute;
        this.mConversationType = conversationType;
    }

    /**
     * Copies the given set and list into this instance's own containers with addAll, so later
     * changes to the arguments do not appear here; both arguments must be non-null.
     */
    public ImThreadInfo(LinkedHashSet<String> addressList, int imType, String alias,
            int isMute, int pinToTop, int opened, int conversationType,
            ArrayList<Pair<String, ContentValues>> simImsiSessionValuePairs) {
        mAddressList.addAll(addressList);
        this.mImType = imType;
        this.mIsMute = isMute;
        this.mPinToTop = pinToTop;
        this.mConversationType = conversationType;
        this.mOpened = opened;
        this.mAlias = alias;
        this.mSimImsiSessionValuePairs.addAll(simImsiSessionValuePairs);
    }
}
