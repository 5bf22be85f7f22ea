/*
 * Caches each conversation thread's participant addresses and pin-to-top flag, keyed by thread id,
 * for use during backup. loadBackupThreadInfo first reads canonical_addresses into an
 * id-to-address map. It then walks the threads table, splitting each recipient_ids list and
 * resolving the ids through that map. getBackupThreadInfo reads from the cache.
 * clearBackupThreadInfo empties it, so the next load reads the tables again.
 */
package com.android.providers.telephony.backup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class BnrHelper {
    /**
     * Static and shared by every caller; the constructor and each load replace it with a new map.
     */
    private static Map<Long, ThreadInfo> sBackupThreadInfoMap;
    private static BnrHelper sInstance;

    private BnrHelper() {
        sBackupThreadInfoMap = new HashMap<>();
    }

    public static BnrHelper getInstance() {
        if (sInstance == null) {
            sInstance = new BnrHelper();
        }
        return sInstance;
    }

    public void clearBackupThreadInfo() {
        sBackupThreadInfoMap.clear();
    }

    public ThreadInfo getBackupThreadInfo(long threadId) {
        // Unknown ids, including threads skipped during loading, get a new empty ThreadInfo
        // instead of null.
        if (!sBackupThreadInfoMap.containsKey(threadId)) {
            return new ThreadInfo();
        }
        return sBackupThreadInfoMap.get(threadId);
    }

    public synchronized void loadBackupThreadInfo(SQLiteDatabase database) {
        // A non-empty cache counts as loaded; if the previous load resolved no thread, every call
        // queries again.
        if (sBackupThreadInfoMap.size() > 0) {
            return;
        }
        sBackupThreadInfoMap = new HashMap<>();
        Map<Long, String> recipientsMap = loadRecipientsMap(database);
        try (Cursor cursor = database.query("threads", new String[]{"_id", "recipient_ids", "pin_to_top"}, null, null, null, null, null)) {
            if (cursor == null) {
                return;
            }
            int idIndex = cursor.getColumnIndex("_id");
            int pinToTopIndex = cursor.getColumnIndex("pin_to_top");
            while (cursor.moveToNext()) {
                long threadId = cursor.getLong(idIndex);
                int pinToTop = cursor.getInt(pinToTopIndex);
                HashSet<String> addresses = new HashSet<>();
                int recipientIdsIndex = cursor.getColumnIndex("recipient_ids");
                if (recipientIdsIndex >= 0) {
                    String recipientIds = cursor.getString(recipientIdsIndex);
                    if (TextUtils.isEmpty(recipientIds)) {
                        Log.d("TP/BnrHelper", "loadBackupThreads() recipientIds is empty, id = " + threadId);
                    } else {
                        // recipient_ids holds canonical address ids separated by spaces, e.g. "3
                        // 7" gives 3 and 7; ids missing from canonical_addresses are dropped, and
                        // a non-numeric token throws, which ends the load with the threads cached
                        // so far.
                        for (String id : recipientIds.split(" ")) {
                            Long recipientId = Long.parseLong(id);
                            if (recipientsMap.containsKey(recipientId)) {
                                addresses.add(recipientsMap.get(recipientId));
                            }
                        }
                        // Threads whose recipients all fail to resolve are left out of the cache.
                        if (!addresses.isEmpty()) {
                            ThreadInfo threadInfo = new ThreadInfo();
                            threadInfo.setAddress(addresses);
                            threadInfo.setPinToTop(pinToTop);
                            sBackupThreadInfoMap.put(threadId, threadInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.i("TP/BnrHelper", "loadBackupThreads(): load threads failed");
        }
    }

    private static synchronized Map<Long, String> loadRecipientsMap(SQLiteDatabase database) {
        Map<Long, String> recipientsMap = new HashMap<>();
        try (Cursor cursor = database.query("canonical_addresses", new String[]{"_id", "address"}, null, null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                int idIndex = cursor.getColumnIndex("_id");
                int addressIndex = cursor.getColumnIndex("address");
                // Rows are skipped when either column is absent from the result.
                if (idIndex >= 0 && addressIndex >= 0) {
                    long id = cursor.getLong(idIndex);
                    String address = cursor.getString(addressIndex);
                    recipientsMap.put(id, address);
                }
            }
        } catch (Exception e) {
            Log.i("TP/BnrHelper", "loadRecipientsMap(): load recipients failed");
        }
        // On failure this holds whatever was read, possibly nothing, in which case every thread is
        // left out of the cache.
        return recipientsMap;
    }
}
