/*
 * Stand-in for the maker's cloud app, the host that drives this app's backup clients; it is not
 * rebuilt, only its part of the exchange. It creates a client from the name the cloud app knows it
 * by and runs it as the client SDK would: a record client (IRecordClient) or a client of the previous
 * SDK (ISCloudBNRClient) backs up to a file, {"<name>": [records], "files": [{path, data}]}, and
 * restores from one; "MMS2" starts the broadcast protocol that CloudProtocolProvider answers.
 */
package com.samsung.android.scloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.JsonReader;

import com.samsung.android.scloud.oem.lib.backup.IBackupClient;
import com.samsung.android.scloud.oem.lib.backup.record.IRecordClient;
import com.samsung.android.scloud.oem.lib.backup.record.RecordClientHelper;
import com.samsung.android.scloud.oem.lib.backup.record.RecordReader;
import com.samsung.android.scloud.oem.lib.bnr.BNRFile;
import com.samsung.android.scloud.oem.lib.bnr.BNRItem;
import com.samsung.android.scloud.oem.lib.bnr.ISCloudBNRClient;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudBackupHost {
    public static final String PACKAGE = "com.samsung.android.scloud";
    private static final int PAGE = 100;
    private static final Map<String, String> CLIENTS = Map.of(
            "SMS", "scloud.SmsBNRClient", "MMS", "scloud.MmsBNRClient",
            "RCS_CHAT", "scloud.RcsChatBNRClient", "RCS_FT", "scloud.RcsFtBNRClient",
            "CHAT", "ChatBNRClientImpl", "FT", "FileBNRClientImpl");

    /** Runs one backup or restore of the named client with the file; returns what it did. */
    public static String run(Context context, String op, String name, File file) throws Exception {
        boolean backup = "backup".equals(op);
        if (!backup && !"restore".equals(op)) {
            throw new IllegalArgumentException("backup or restore, not " + op);
        }
        if ("MMS2".equals(name)) {
            context.sendBroadcast(new Intent(PACKAGE + ".NOTIFY_PREPARE")
                    .setPackage(context.getPackageName()).putExtra("type", op)
                    .putExtra("uri", CloudProtocolProvider.sessionUri(op, file).toString()));
            return name + " " + op + " started";
        }
        String cls = CLIENTS.get(name);
        if (cls == null) {
            throw new IllegalArgumentException("no client " + name + ", one of " + CLIENTS.keySet());
        }
        Object client = Class.forName("com.android.providers.telephony.backup." + cls)
                .getDeclaredConstructor().newInstance();
        if (client instanceof IRecordClient) {
            return record(context, (IRecordClient) client, backup, name, file);
        }
        return bnr(context, (ISCloudBNRClient) client, backup, name, file);
    }

    private static String record(Context context, IRecordClient client, boolean backup,
            String name, File file) throws Exception {
        int[] error = {0};
        client.initialize(context, new IBackupClient.ResultListener() {
            public void onSuccess() {
            }

            public void onError(int code) {
                error[0] = code;
            }
        });
        if (error[0] != 0) {
            throw new IllegalStateException(name + " initialize: error " + error[0]);
        }
        RecordClientHelper helper = new RecordClientHelper(context, PACKAGE, null);
        if (backup) {
            boolean ok = client.isBackupPrepare(context) && client.addKeyAndDate(context, helper)
                    && client.backupRecord(context, helper, new ArrayList<>(helper.keys.keySet()));
            if (!ok) {
                client.backupFailed(context);
                return name + " backup failed";
            }
            JSONArray records = new JSONArray();
            for (String record : helper.records.values()) {
                records.put(new JSONObject(record));
            }
            write(file, new JSONObject().put(name, records));
            client.backupCompleted(context);
            return name + " backup: " + helper.keys.size() + " keys, " + records.length() + " records";
        }
        Bundle data = new Bundle();
        data.putString("callerPkg", PACKAGE);
        boolean ok = client.isRestorePrepare(context, data);
        if (ok) {
            try (JsonReader reader = new JsonReader(new FileReader(file))) {
                ok = client.restoreRecord(context, new RecordReader(List.of(reader), name),
                        file.length(), helper);
            }
        }
        ArrayList<String> keys = new ArrayList<>(helper.restoredKeys);
        keys.removeIf(key -> key == null);
        if (ok) {
            client.restoreCompleted(context, keys);
        } else {
            client.restoreFailed(context, keys);
        }
        return name + " restore" + (ok ? ": " : " failed: ") + keys.size() + " of "
                + helper.restoredKeys.size() + " records restored";
    }

    private static String bnr(Context context, ISCloudBNRClient client, boolean backup,
            String name, File file) throws Exception {
        if (backup) {
            if (!client.isSupportBackup(context) || !client.isEnableBackup(context)
                    || !client.backupPrepare(context)) {
                client.backupComplete(context, false);
                return name + " backup failed";
            }
            JSONArray items = new JSONArray();
            HashMap<String, Long> keys;
            for (int start = 0; (keys = client.getItemKey(context, start, PAGE)) != null;
                    start += PAGE) {
                ArrayList<BNRItem> page = client.backupItem(context, new ArrayList<>(keys.keySet()));
                for (BNRItem item : page == null ? new ArrayList<BNRItem>() : page) {
                    items.put(new JSONObject().put("key", item.getKey())
                            .put("timestamp", item.getTimestamp()).put("data", item.getData()));
                }
            }
            JSONArray files = new JSONArray();
            ArrayList<BNRFile> metas;
            for (int start = 0; (metas = client.getFileMeta(context, start, PAGE)) != null;
                    start += PAGE) {
                for (BNRFile meta : metas) {
                    String path = client.getFilePath(context, meta.getPath(), meta.isExternal(),
                            "backup");
                    files.put(new JSONObject().put("path", meta.getPath()).put("data",
                            Base64.encodeToString(Files.readAllBytes(new File(path).toPath()),
                                    Base64.NO_WRAP)));
                }
            }
            write(file, new JSONObject().put(name, items).put("files", files));
            client.backupComplete(context, true);
            return name + " backup: " + items.length() + " items, " + files.length() + " files";
        }
        ArrayList<BNRItem> items = new ArrayList<>();
        for (JSONObject item : read(file, name)) {
            items.add(new BNRItem(item.getString("key"), item.getString("data"),
                    item.getLong("timestamp")));
        }
        ArrayList<String> ids = new ArrayList<>();
        boolean ok = client.restorePrepare(context)
                && (items.isEmpty() || client.restoreItem(context, items, ids));
        for (JSONObject f : read(file, "files")) {
            String path = client.getFilePath(context, f.getString("path"), false, "restore");
            if (path != null) {
                Files.write(new File(path).toPath(), Base64.decode(f.getString("data"), 0));
            }
        }
        client.restoreComplete(context, ids.toArray(new String[0]), ok);
        return name + " restore" + (ok ? ": " : " failed: ") + ids.size() + " of " + items.size()
                + " items restored";
    }

    static void write(File file, JSONObject content) throws IOException {
        Files.write(file.toPath(), content.toString().getBytes());
    }

    static List<JSONObject> read(File file, String name) throws IOException, JSONException {
        List<JSONObject> out = new ArrayList<>();
        try (JsonReader reader = new JsonReader(new FileReader(file))) {
            RecordReader records = new RecordReader(List.of(reader), name);
            while (records.hasNext()) {
                out.add(records.getJSONObject());
            }
        }
        return out;
    }
}
