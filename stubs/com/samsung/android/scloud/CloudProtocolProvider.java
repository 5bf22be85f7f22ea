/*
 * Stand-in for the maker's cloud app's protocol provider (authority com.samsung.android.scloud.protocol),
 * the other end of the MMS2 exchange; the cloud app itself is not rebuilt. It answers the calls of
 * the app's MMS backup service from what it stored: on backup it takes the keys, hands them back,
 * takes the records and reads each listed part file through its content uri, then writes
 * {"MMS2": [{key, timestamp, data, files}]} to the session's file; on restore it hands those
 * records out and writes each part file back through the uri the service returns. Like the cloud
 * app it notifies <authority>/<type>/MMS2 to move the service on, and ends with NOTIFY_COMPLETE;
 * a session the service refuses (send_key with result false) ends at the refusal.
 * The session's file rides in the session uri's "file" parameter.
 */
package com.samsung.android.scloud;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudProtocolProvider extends ContentProvider {
    public static final String AUTHORITY = "com.samsung.android.scloud.protocol";
    private static final String TAG = "CloudProtocolProvider";
    private static final int CHUNK = 100;
    private final List<ContentValues> mKeys = new ArrayList<>();
    private final List<JSONObject> mRecords = new ArrayList<>();

    public static Uri sessionUri(String type, File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(type)
                .appendPath("MMS2").appendQueryParameter("file", file.getAbsolutePath()).build();
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = Uri.parse(extras.getString("uri"));
        String type = uri.getPathSegments().get(0);
        boolean backup = "backup".equals(type);
        File file = new File(uri.getQueryParameter("file"));
        Parcelable[] data = extras.getParcelableArray("data");
        try {
            switch (method) {
                case "send_key":
                    if (!extras.getBoolean("result")) {
                        // A refused session ends here, as the cloud app ends it.
                        System.out.println("MMS2 " + type + " refused: error "
                                + extras.getInt("resultCode"));
                        mKeys.clear();
                        mRecords.clear();
                    } else if (backup) {
                        for (Parcelable p : data == null ? new Parcelable[0] : data) {
                            mKeys.add((ContentValues) p);
                        }
                        if (!extras.getBoolean("hasNext")) {
                            notifyLater(uri);
                        }
                    } else {
                        mRecords.clear();
                        mRecords.addAll(CloudBackupHost.read(file, "MMS2"));
                        notifyLater(sessionUri(type, file).buildUpon()
                                .appendQueryParameter("transactionType", "begin").build());
                    }
                    return null;
                case "read_key":
                case "read_data":
                    return page(extras.getInt("lastId"), "read_key".equals(method));
                case "send_data":
                    for (Parcelable p : data == null ? new Parcelable[0] : data) {
                        if (backup) {
                            takeRecord((ContentValues) p);
                        } else {
                            writeFiles((ContentValues) p);
                        }
                    }
                    if (!extras.getBoolean("hasNext")) {
                        System.out.println("MMS2 " + type + ": " + (backup ? mRecords.size()
                                : data == null ? 0 : data.length) + " records");
                        if (backup) {
                            CloudBackupHost.write(file, new JSONObject().put("MMS2",
                                    new JSONArray(mRecords)));
                            mKeys.clear();
                            mRecords.clear();
                        } else {
                            notifyLater(sessionUri(type, file).buildUpon()
                                    .appendQueryParameter("transactionType", "end").build());
                        }
                        complete(type, uri);
                    }
                    return null;
                case "cancel":
                    mKeys.clear();
                    mRecords.clear();
                    return null;
                default:
                    return null;
            }
        } catch (Exception e) {
            Log.e(TAG, method + " failed", e);
            return null;
        }
    }

    /** Hands out keys (backup) or records (restore) from lastId on, CHUNK at a time. */
    private Bundle page(int lastId, boolean keys) throws Exception {
        int size = keys ? mKeys.size() : mRecords.size();
        int end = Math.min(size, lastId + CHUNK);
        ContentValues[] out = new ContentValues[Math.max(end - lastId, 0)];
        for (int i = lastId; i < end; i++) {
            if (keys) {
                out[i - lastId] = mKeys.get(i);
            } else {
                JSONObject record = mRecords.get(i);
                ContentValues cv = new ContentValues();
                cv.put("key", record.getString("key"));
                cv.put("timestamp", record.getLong("timestamp"));
                cv.put("data", record.getString("data"));
                out[i - lastId] = cv;
            }
        }
        Bundle result = new Bundle();
        result.putParcelableArray("data", out);
        result.putInt("lastId", end);
        result.putBoolean("hasNext", end < size);
        return result;
    }

    /** Stores a backed-up record with the bytes of each file it lists, read through its uri. */
    private void takeRecord(ContentValues cv) throws Exception {
        JSONArray files = new JSONArray();
        JSONArray list = new JSONArray(cv.getAsString("fileList"));
        for (int i = 0; i < list.length(); i++) {
            try (InputStream in = getContext().getContentResolver()
                    .openInputStream(Uri.parse(list.getJSONObject(i).getString("uri")))) {
                files.put(Base64.encodeToString(in.readAllBytes(), Base64.NO_WRAP));
            }
        }
        mRecords.add(new JSONObject().put("key", cv.getAsString("key"))
                .put("timestamp", cv.getAsLong("timestamp"))
                .put("data", cv.getAsString("data")).put("files", files));
    }

    /** Writes a restored record's files, in the order of its backup, to the uris it lists. */
    private void writeFiles(ContentValues cv) throws Exception {
        String key = cv.getAsString("key");
        JSONArray list = new JSONArray(cv.getAsString("fileList"));
        for (JSONObject record : mRecords) {
            if (!record.getString("key").equals(key)) {
                continue;
            }
            JSONArray files = record.getJSONArray("files");
            for (int i = 0; i < list.length() && i < files.length(); i++) {
                try (OutputStream out = getContext().getContentResolver()
                        .openOutputStream(Uri.parse(list.getJSONObject(i).getString("uri")))) {
                    out.write(Base64.decode(files.getString(i), 0));
                }
            }
        }
    }

    private void notifyLater(Uri uri) {
        new Handler(Looper.getMainLooper()).post(
                () -> getContext().getContentResolver().notifyChange(uri, null));
    }

    private void complete(String type, Uri uri) {
        getContext().sendBroadcast(new Intent(CloudBackupHost.PACKAGE + ".NOTIFY_COMPLETE")
                .setPackage(getContext().getPackageName()).putExtra("type", type)
                .putExtra("uri", uri.toString()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
