package com.android.providers.telephony.backup.smartswitch.delta.data;

import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The instant snapshot's list for the cloud app (backuplist.json): the files to upload, the
 * database version of a backup, and the directory URI a restore is written to.
 */
public class FileList {
    private final List<FileInfo> mFiles = new ArrayList<>();
    private int mDbVersion;
    private boolean mHasRoot;
    private Uri mRootUri;

    public void addFileInfo(FileInfo fileInfo) {
        mFiles.add(fileInfo);
    }

    public void setDbVersion(int dbVersion) {
        mDbVersion = dbVersion;
    }

    public void setRootUri(Uri rootUri) {
        mHasRoot = true;
        mRootUri = rootUri;
    }

    /**
     * Returns null when the list is invalid: a file or the restore directory has no URI.
     */
    public JSONObject toJson() {
        try {
            JSONArray files = new JSONArray();
            for (FileInfo fileInfo : mFiles) {
                JSONObject file = fileInfo.toJson();
                if (file == null) {
                    return null;
                }
                files.put(file);
            }
            JSONObject json = new JSONObject().put("files", files);
            if (mDbVersion > 0) {
                json.put("db_version", mDbVersion);
            }
            if (mHasRoot) {
                if (mRootUri == null) {
                    return null;
                }
                json.put("root_uri", mRootUri.toString());
            }
            return json;
        } catch (JSONException e) {
            Log.e("TP/FileList", "toJson : " + e.getMessage());
            return null;
        }
    }
}
