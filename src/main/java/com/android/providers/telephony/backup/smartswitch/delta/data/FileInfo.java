package com.android.providers.telephony.backup.smartswitch.delta.data;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * One file of the instant snapshot: its kind ("db" or "attachment"), its place in the restore
 * directory, its size, and the document URI the cloud app reads it through.
 */
public class FileInfo {
    private String mType;
    private String mPath;
    private long mSize;
    private Uri mUri;

    /**
     * The database goes back as "mmssms.db", an attachment into the folder it came from, such as
     * "app_parts/PART_1.jpg".
     */
    public FileInfo load(File file, String type, Uri uri) {
        mType = type;
        mPath = "db".equals(type) ? file.getName()
                : file.getParentFile().getName() + File.separator + file.getName();
        mSize = file.length();
        mUri = uri;
        return this;
    }

    /**
     * Returns null when the file has no URI, so the cloud app could not read it.
     */
    JSONObject toJson() throws JSONException {
        if (mUri == null) {
            return null;
        }
        return new JSONObject()
                .put("type", mType)
                .put("path", mPath)
                .put("size", mSize)
                .put("uri", mUri.toString());
    }
}
