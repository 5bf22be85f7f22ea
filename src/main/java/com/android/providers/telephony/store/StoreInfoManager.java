/*
 * Holds the running state for generating one batch of preset messages. The constructor copies the
 * caller's starting ids and package, reads the timestamp, addresses, SIM value, subject and media
 * file names from a Bundle, and joins each file name with its root directory into a full path. The
 * increase methods then advance one id per inserted message and push the shared timestamp forward
 * a minute, so successive messages get distinct ids and ascending times. Advancing the thread id
 * leaves the time unchanged.
 */
package com.android.providers.telephony.store;

import android.os.Bundle;

public class StoreInfoManager {

    /**
     * The size, thumbnail-size and content-type fields are not set by the constructor and stay 0
     * or null until assigned.
     */
    public long fileSizeMmsImage;
    public long fileSizeMmsVideo;
    public long fileSizeFtVideo;
    public long fileSizeFtImage;

    public long thumbSizeFtImage;
    public long thumbSizeFtVideo;

    public long mAddressGroupChat;
    public long mAddressGroupMms;

    public String contentTypeMmsImage;
    public String contentTypeMmsVideo;
    public String contentTypeFtImage;
    public String contentTypeFtVideo;
    public String contentTypeThumbFtImage;
    public String contentTypeThumbFtVideo;

    public long mThreadId;
    public long mAddress;
    public String mSimImsi;
    public long mTimeStamp;
    public String mMmsSubject;

    public long mSmsId;

    public long mPduId;

    public long mImId;

    public long mFtId;

    public String mCallerPkg;

    public String mFileNameMmsImage;
    public String mFileNameMmsVideo;
    public String mFileNameFtImage;
    public String mFileNameFtVideo;

    public String mThumbNameFtImage;
    public String mThumbNameFtVideo;

    public String mFileRoot;
    public String mThumbRoot;

    public String mFilePathMmsImage;
    public String mFilePathMmsVideo;
    public String mFilePathFtImage;
    public String mFilePathFtVideo;

    public String mThumbPathFtImage;
    public String mThumbPathFtVideo;

    public StoreInfoManager(long threadId, long smsId, long pduId, long imId, long ftId,
            String pkg, Bundle extra) {
        mThreadId = threadId;
        mSmsId = smsId;
        mPduId = pduId;
        mImId = imId;
        mFtId = ftId;
        mCallerPkg = pkg;

        // Absent long keys read as 0 and absent string keys as null; extra itself must be non-null
        // or this line throws.
        mTimeStamp = extra.getLong("TIMESTAMP");
        mAddress = extra.getLong("ADDRESS");
        mAddressGroupMms = extra.getLong("ADDRESS_GROUP_MMS");
        mAddressGroupChat = extra.getLong("ADDRESS_GROUP_CHAT");
        mSimImsi = extra.getString("SIM_IMSI");
        mMmsSubject = extra.getString("MMS_SUBJECT");
        mFileNameMmsImage = extra.getString("FILE_NAME_MMS_IMAGE");
        mFileNameMmsVideo = extra.getString("FILE_NAME_MMS_VIDEO");
        mFileNameFtImage = extra.getString("FILE_NAME_FT_IMAGE");
        mFileNameFtVideo = extra.getString("FILE_NAME_FT_VIDEO");
        mThumbNameFtImage = extra.getString("THUMB_NAME_FT_IMAGE");
        mThumbNameFtVideo = extra.getString("THUMB_NAME_FT_VIDEO");

        mFileRoot = extra.getString("FILE_ROOT");
        mThumbRoot = extra.getString("THUMB_ROOT");

        // Plain concatenation with no separator, so the root has to end in a path separator, e.g.
        // "/data/" + "a.jpg" gives "/data/a.jpg"; a null root or name is embedded as the text
        // "null".
        mFilePathMmsImage = mFileRoot + mFileNameMmsImage;
        mFilePathMmsVideo = mFileRoot + mFileNameMmsVideo;
        mFilePathFtImage = mFileRoot + mFileNameFtImage;
        mFilePathFtVideo = mFileRoot + mFileNameFtVideo;
        mThumbPathFtImage = mThumbRoot + mThumbNameFtImage;
        mThumbPathFtVideo = mThumbRoot + mThumbNameFtVideo;
    }

    public void increaseThreadId() {
        mThreadId++;
    }

    public void increaseSmsId() {
        mSmsId++;
        increaseOneMinute();
    }

    public void increaseMmsId() {
        mPduId++;
        increaseOneMinute();
    }

    public void increaseImId() {
        mImId++;
        increaseOneMinute();
    }

    public void increaseFtId() {
        mFtId++;
        increaseOneMinute();
    }

    /**
     * Adds 60000 ms, one minute, so a timestamp of 0 becomes 60000 after one message and 120000
     * after two.
     */
    private void increaseOneMinute() {
        mTimeStamp += 60000;
    }
}
