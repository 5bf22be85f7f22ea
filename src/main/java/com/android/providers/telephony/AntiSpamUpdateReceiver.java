/*
 * Listens for the data-update broadcast and, based on the service name it carries, syncs anti-spam
 * data with a remote server on background threads. For the cloud anti-spam service it compares the
 * broadcast's water mark with the newest stored date and, when the mark is newer, downloads
 * changed numbers and inserts, updates or deletes rows. For the category service it does the same
 * for category titles, and also uploads locally marked numbers not yet pushed, then flags them as
 * pushed. Downloads go through getConnectResultData, and the payload's "data" string is
 * AES-decoded into a JSON array. Writes are grouped into BatchOperation batches on the "firewall"
 * authority and executed in chunks and once more at the end.
 */
package com.android.providers.telephony;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import miui.net.CloudManager;
import miui.provider.BatchOperation;
import miui.provider.dataupdate.AntiSpam;
import miui.provider.dataupdate.AntiSpamUtils;
import miui.util.CoderUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to get data from server. It handles the data update
 * services "com.miui.antispam" and "com.miui.antispam.category".
 */
public class AntiSpamUpdateReceiver extends BroadcastReceiver {
    /** The server; the system property antispam.server points it elsewhere, e.g. at a stand-in. */
    private static String server() {
        // Returns the antispam.server system property when it is set, otherwise the built-in
        // default base address; every request path in this class is appended to this value.
        return System.getProperty("antispam.server", "http://api.antispam.example");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the data-update action is handled; any other action falls through and the broadcast
        // is ignored.
        String action = intent.getAction();

        if("com.xiaomi.dataUpdate.RECEIVE".equals(action)) {
            String serviceName = intent.getStringExtra("service_name");
            Log.d("AntiSpamUpdateReceiver","receive service: " + action + ", " + serviceName);
            // A missing water_mark extra yields 0, which can never be greater than a stored
            // version of 0 or more, so no pull starts in that case.
            long waterMark = intent.getLongExtra("water_mark", 0);
            if("com.miui.antispam".equals(serviceName)) {
                pullCloudAntiSpamFromCloud(context, waterMark);
            } else if("com.miui.antispam.category".equals(serviceName)) {
                // The category pull and the marked-number push each start their own thread, so
                // they run concurrently and the push does not wait for the pull to finish.
                pullCategoryFromCloud(context, waterMark);
                pushMarkedNumberToCloud(context);
            }
        }
    }

    private void pullCategoryFromCloud(final Context context, final long version) {
        // Only rows of type 1 are counted when finding the current category version, matching the
        // type value that getCategory writes on insert.
        final String where = "type=1";
        final long oldVersion = getVersion(context, AntiSpam.Category.CONTENT_URI, "date", where);

        // Example: a water mark of 5 with a stored newest date of 3 starts a download, while a
        // water mark of 3 or lower only logs.
        if(version > oldVersion) {
            // Network access and provider writes run on a new thread rather than the thread that
            // called onReceive.
            new Thread() {
                @Override
                public void run() {
                    getCategory(context, version);
                }
            }.start();
        } else {
            Log.d("AntiSpamUpdateReceiver","no new version for catagery. OldVersion: " + oldVersion + "; newVersion: " + version);
        }
    }

    private void pullCloudAntiSpamFromCloud(final Context context, final long version) {
        // No filter is applied here, so the newest date across all cloud anti-spam rows is taken
        // as the version; the column name is qualified with its table name.
        final long oldVersion = getVersion(context, AntiSpam.CloudAntiSpam.CONTENT_URI, "cloudantispam.date", null);

        if(version > oldVersion) {
            new Thread() {
                @Override
                public void run() {
                    // oldVersion is passed on so the request can ask the server only for entries
                    // changed since the stored version.
                    getCloudAntiSpam(context, version, oldVersion);
                }
            }.start();
        } else {
            Log.d("AntiSpamUpdateReceiver","no new version for cloud antispam. OldVersion: " + oldVersion + "; newVersion: " + version);
        }
    }

    private void pushMarkedNumberToCloud(final Context context) {
        new Thread() {
            @Override
            public void run() {
                pushMarkedNumber(context);
            }
        }.start();
    }

    private void getCategory(Context context, long version) {
        try {
            // The category list is always fetched whole; the broadcast version only becomes the
            // date stamped on every row written below.
            URL url = new URL(server() + "/spbook/atd/categories?v=1");
            JSONObject json = getConnectResultData(url);
            if (json != null) {
                BatchOperation batchOperations = new BatchOperation(context.getContentResolver(), "firewall");
                ContentProviderOperation.Builder builder;
                String predata = json.getString("data");
                // The "data" string is AES-decoded before being parsed as an array; a
                // JSONException from any item aborts the rest of the pull, and only batches
                // already executed stay written.
                JSONArray data = new JSONArray(CoderUtils.base6AesDecode(predata, "YOUR_AES_KEY_16B"));
                String lg;
                // Bundled titles are matched to server items by their position in the array, not
                // by category id.
                String[] defaultCategory = context.getResources().getStringArray(R.array.default_antispam_category);

                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    int id = item.getInt("catId");
                    String title = item.getString("catTitle");

                    // Fall back to the bundled title when the server has none for the current locale
                    JSONObject titleJSON = new JSONObject(title);
                    // The title is itself a JSON object keyed by locale strings such as "en_US";
                    // for example, if item 0 lacks "en_US", defaultCategory[0] is stored under
                    // that key and the title is re-serialized.
                    lg = Locale.getDefault().toString();
                    if (titleJSON != null && !titleJSON.has(lg)
                            && i < defaultCategory.length) {
                        titleJSON.put(lg, defaultCategory[i]);
                        title = titleJSON.toString();
                    }

                    // A category whose id already exists has only its title and date updated,
                    // keeping its type; otherwise it is inserted with an explicit _id so the
                    // server's id becomes the row id.
                    if (isInCategory(context, id)) {
                        builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(AntiSpam.Category.CONTENT_URI, id + ""));
                        builder.withValue("title", title);
                        builder.withValue("date", version);
                        batchOperations.add(builder.build());
                    } else {
                        builder = ContentProviderOperation.newInsert(AntiSpam.Category.CONTENT_URI);
                        builder.withValue("_id", id);
                        builder.withValue("title", title);
                        builder.withValue("type", 1);
                        builder.withValue("date", version);
                        batchOperations.add(builder.build());
                    }

                    // Executes the pending batch once it holds more than 100 operations, so very
                    // long server lists are written in chunks rather than as one huge batch.
                    if (batchOperations.size() > 100) {
                        batchOperations.execute();
                    }
                }
                // Operations left below the threshold are executed here; nothing runs when the
                // array was empty.
                if (batchOperations.size() > 0) {
                    batchOperations.execute();
                }
                Log.d("AntiSpamUpdateReceiver","pull category complete. (" + data.length() + ")");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getCloudAntiSpam(Context context, long version, long oldVersion) {
        try {
            // The stored version is sent as the version query parameter so the server can return
            // only entries changed after it.
            URL url = new URL(server() + "/spbook/atd/dataInfo/?version=" + oldVersion);
            JSONObject json = getConnectResultData(url);
            if (json != null) {
                JSONArray data;
                BatchOperation batchOperations = new BatchOperation(context.getContentResolver(), "firewall");
                ContentProviderOperation.Builder builder;
                String predata = json.getString("data");
                data = new JSONArray(CoderUtils.base6AesDecode(predata, "YOUR_AES_KEY_16B"));
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    int id = item.getInt("catId");
                    int count = item.getInt("count");
                    int provider = item.getInt("provider");
                    // The server's provider code is converted to the local value by AntiSpamUtils
                    // before it is stored.
                    provider = AntiSpamUtils.convertProvider(provider);
                    int status = item.getInt("status");
                    String number = item.getString("markedNo");

                    // status 0 means the number was withdrawn on the server
                    boolean isInCloudAntispam = isInCloudAntiSpam(context, number);
                    // Outcomes: a stored number with nonzero status is updated, a stored number
                    // with status 0 is deleted, an unknown number with nonzero status is inserted,
                    // and an unknown number with status 0 is skipped.
                    if (isInCloudAntispam && status != 0) {
                        builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(AntiSpam.CloudAntiSpam.CONTENT_URI, number
                                + ""));
                        builder.withValue("cat_id", id);
                        builder.withValue("count", count);
                        builder.withValue("date", version);
                        builder.withValue("provider", provider);
                        batchOperations.add(builder.build());
                    } else if (isInCloudAntispam && status == 0) {
                        builder = ContentProviderOperation.newDelete(Uri.withAppendedPath(AntiSpam.CloudAntiSpam.CONTENT_URI, number
                                + ""));
                        batchOperations.add(builder.build());
                    } else if (status != 0) {
                        builder = ContentProviderOperation.newInsert(AntiSpam.CloudAntiSpam.CONTENT_URI);
                        builder.withValue("cat_id", id);
                        builder.withValue("number", number);
                        builder.withValue("count", count);
                        builder.withValue("date", version);
                        builder.withValue("provider", provider);
                        batchOperations.add(builder.build());
                    }

                    if (batchOperations.size() > 100) {
                        batchOperations.execute();
                    }
                }
                if (batchOperations.size() > 0) {
                    batchOperations.execute();
                }
                // The logged count is the number of items received, not the number of operations
                // executed.
                Log.d("AntiSpamUpdateReceiver","pull cloud antispam complete. (" + data.length() + ")");
            } else {
                Log.d("AntiSpamUpdateReceiver","pull cloud antispam with null JSON.");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void pushMarkedNumber(Context context) {
        // Selects marked numbers not yet pushed whose source is below 100; columns are then read
        // by fixed index, so this depends on the provider's column order.
        Cursor c = context.getContentResolver().query(AntiSpam.MarkedNumber.CONTENT_URI, null,
                "pushed=0 AND source<100", null, null);
        if(c != null) {
            int size = 0;
            // The same IMEI is sent as the device field for every entry.
            String imei = AntiSpamUtils.getImei(context);
            ArrayList<String> ids = new ArrayList<String>();

            JSONArray jsonArray = new JSONArray();
            try {
                while (c.moveToNext()) {
                    JSONObject json = new JSONObject();
                    long _id = c.getLong(0);
                    String number = c.getString(2);
                    int catId = c.getInt(3);
                    String catTitle = c.getString(4);
                    int source = c.getInt(5);
                    long createDate = c.getLong(6);
                    long modifiedDate = c.getLong(7);
                    long accountId = c.getLong(12);
                    int isOwner = c.getInt(17);

                    // For entries whose isOwner column is 0 the category id is sent as 0, while
                    // the category title is still sent unchanged.
                    if (isOwner == 0) {
                        catId = 0;
                    }

                    // ids collects the numbers, not the _id values, in cursor order; they are
                    // later used as path segments to mark each row as pushed, and size counts
                    // them.
                    ids.add(size++, number);
                    json.put("markedNo", number);
                    json.put("catId", catId);
                    json.put("catTitle", catTitle);
                    json.put("device", imei);
                    json.put("source", source);
                    json.put("miliaoId", accountId);
                    json.put("createTime", createDate);
                    json.put("updateTime", modifiedDate);
                    jsonArray.put(json);
                }

                ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
                String url = server() + "/spbook/atd/push_marks";
                HttpPost post = new HttpPost(url);

                String dataString;
                // The whole array is serialized, AES-encrypted and sent as one "data" form field;
                // with no matching rows an empty array is still posted.
                dataString = CoderUtils.base64AesEncode(jsonArray.toString(), "YOUR_AES_KEY_16B");
                postParams.add(new BasicNameValuePair("data", dataString));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParams, "UTF-8");
                // The form entity's own content-type header is copied onto the request.
                post.addHeader(entity.getContentType());
                post.setEntity(entity);

                DefaultHttpClient client = new DefaultHttpClient();
                HttpParams params = client.getParams();
                // Connecting, waiting for socket data and waiting for a pooled connection are each
                // limited to 30 seconds.
                HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
                HttpConnectionParams.setSoTimeout(params, 30 * 1000);
                ConnManagerParams.setTimeout(params, 30 * 1000);
                HttpProtocolParams.setUserAgent(params, CloudManager.getUserAgent());
                HttpResponse response = client.execute(post);
                StatusLine status = response.getStatusLine();
                int code = status.getStatusCode();
                // Only HTTP 200 marks rows as pushed; any other status leaves pushed at 0 so the
                // same rows are selected again next time, and the response body is never read.
                if (code == HttpStatus.SC_OK) {
                    ContentProviderOperation.Builder builder;
                    BatchOperation batchOperations = new BatchOperation(context.getContentResolver(), "firewall");

                    for (int i = 0; i < ids.size(); i++) {
                        builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(AntiSpam.MarkedNumber.CONTENT_URI,ids.get(i) + ""));
                        builder.withValue("pushed", 1);
                        batchOperations.add(builder.build());

                        if (batchOperations.size() > 100) {
                            batchOperations.execute();
                        }
                    }
                    if (batchOperations.size() > 0) {
                        batchOperations.execute();
                    }
                    Log.d("AntiSpamUpdateReceiver","push marked numbers complete. (" + size + ")");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed on every path, including after any caught exception.
                c.close();
            }
        }
    }

    /**
     * The sort clause carries "limit 1" after the descending order, so at most one row, the newest
     * date, comes back; the result is 0 when there are no rows or the cursor is null.
     */
    private long getVersion(Context context, Uri uri, String dateCol, String where) {
        long version = 0;

        Cursor c = context.getContentResolver().query(uri, new String[]{dateCol}, where, null, dateCol + " " + "DESC limit 1");
        if (c != null) {
            while (c.moveToNext()) {
                version = c.getLong(0);
            }
            c.close();
        }

        return version;
    }

    private JSONObject getConnectResultData(URL url) {
        JSONObject json = null;
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) url.openConnection();
            // Only a connect timeout is set here; no read timeout is configured on this
            // connection.
            conn.setConnectTimeout(30 * 1000);
            int response_code = conn.getResponseCode();
            // Any status other than 200 returns null without reading the body.
            if (response_code == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                try {
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without separators, which does not change how the JSON
                        // body parses.
                        sb.append(line);
                    }
                } finally {
                    br.close();
                }
                json = new JSONObject(sb.toString());
                // The body must carry a numeric code; a nonzero code is logged together with the
                // result and description fields and the method returns null.
                int resultCode = json.getInt("code");
                if (resultCode != 0) {
                    Log.e("AntiSpamUpdateReceiver","Server response error: result="
                            + json.getString("result") + "description="
                            + json.getString("description") + "code+" + resultCode);
                    json = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The connection is released on every path, including after errors.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return json;
    }

    private boolean isInCategory(Context context, long id) {
        boolean result = false;
        // The id is appended to the category URI, and any returned row counts as a match.
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(AntiSpam.Category.CONTENT_URI, id + ""), null, null, null, null);
        if(c != null) {
            if(c.moveToFirst()) {
                result = true;
            }
            c.close();
        }
        return result;
    }

    private boolean isInCloudAntiSpam(Context context, String number) {
        boolean result = false;
        // The phone number itself is appended as the path segment; the same form is used for
        // updates and deletes in getCloudAntiSpam.
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(AntiSpam.CloudAntiSpam.CONTENT_URI, number), null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                result = true;
            }
            c.close();
        }
        return result;
    }
}
