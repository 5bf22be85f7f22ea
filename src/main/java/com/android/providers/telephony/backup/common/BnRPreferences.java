/*
 * Persists backup and restore progress in the private SharedPreferences file "bnr_preferences",
 * through the static methods of the nested SCloud class. Most values are kept per message Type:
 * the Type ordinal picks the key out of one of the parallel key arrays, so SMS uses index 0 and FT
 * uses index 3. Finished flags, restore counts and the process id are stored as primitives. Thread
 * id lists and thread-to-flag maps are serialized to JSON strings by the put methods and parsed
 * back by the matching get methods. Every write goes through commit(), which writes synchronously
 * before the call returns.
 */
package com.android.providers.telephony.backup.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BnRPreferences {
    /**
     * Each key array here is indexed by Type.ordinal(). Its order must therefore stay SMS, MMS,
     * CHAT, FT, and its length must cover every Type constant, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String KEY_SET_BACKUP_FINISHED[] = {
            "sms_backup_finished",
            "mms_backup_finished",
            "chat_backup_finished",
            "ft_backup_finished"
    };
    private static final String KEY_SET_RESTORE_FINISHED[] = {
            "sms_restore_finished",
            "mms_restore_finished",
            "chat_restore_finished",
            "ft_restore_finished"
    };
    private static final String KEY_SET_RESTORED_COUNT[] = {
            "sms_restore_count",
            "mms_restore_count",
            "chat_restore_count",
            "ft_restore_count"
    };
    /**
     * Keys for the JSON strings. The restored and classification lists hold a plain array of
     * thread ids. The pin-to-top and mute lists hold an array of one-entry objects mapping a
     * thread id to an int.
     */
    private static final String KEY_SET_RESTORED_THREAD_LIST[] = {
            "sms_restore_thread_list",
            "mms_restore_thread_list",
            "chat_restore_thread_list",
            "ft_restore_thread_list"
    };

    private static final String KEY_SET_CLASSIFICATION_THREAD_LIST[] = {
            "sms_classification_thread_list",
            "mms_classification_thread_list",
            "chat_classification_thread_list",
            "ft_classification_thread_list"
    };

    private static final String KEY_SET_PIN_TO_TOP_THREAD_LIST[] = {
            "sms_pin_to_top_thread_list",
            "mms_pin_to_top_thread_list",
            "chat_pin_to_top_thread_list",
            "ft_pin_to_top_thread_list"
    };

    private static final String KEY_SET_IS_MUTE_THREAD_LIST[] = {
            "sms_is_mute_thread_list",
            "mms_is_mute_thread_list",
            "chat_is_mute_thread_list",
            "ft_is_mute_thread_list"
    };

    /**
     * Sentinel pid that resetBnRStatus stores and that getPid returns when no pid has been stored.
     */
    public static int INVALID_PID = -1;

    /**
     * Order matters: ordinal() is the index into every KEY_SET array above, so reordering or
     * inserting constants shifts which key each type reads and writes.
     */
    public enum Type {
        SMS,
        MMS,
        CHAT,
        FT
    }

    /**
     * Get/set backup and restore status for SmartCloud.
     */
    public static class SCloud {
        /**
         * Marks backup and restore as finished for all four types and sets the pid to INVALID_PID.
         * Counts, thread lists and the exceed count keep their stored values. Each value is
         * committed separately, nine writes in all.
         */
        @SuppressLint("ApplySharedPref")
        public static void resetBnRStatus(Context context) {
            for (Type type : Type.values()) {
                setBackupState(context, type, true);
                setRestoreState(context, type, true);
            }
            setPid(context, INVALID_PID);
        }

        /**
         * Stores whether backup of one type is done. True means finished, which matches the
         * default that isAllBackupFinished assumes for a missing key.
         */
        @SuppressLint("ApplySharedPref")
        public static void setBackupState(Context context, Type type, boolean finish) {
            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            prefs.edit().putBoolean(KEY_SET_BACKUP_FINISHED[type.ordinal()], finish).commit();
        }

        @SuppressLint("ApplySharedPref")
        public static void setRestoreState(Context context, Type type, boolean finish) {
            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            prefs.edit().putBoolean(KEY_SET_RESTORE_FINISHED[type.ordinal()], finish).commit();
        }

        /**
         * Stores a single count under "exceed_max_size_count", shared by all types.
         * getMmxCountExceedMaxSize reads it back with 0 as the default.
         */
        @SuppressLint("ApplySharedPref")
        public static void setMmxCountExceedMaxSize(Context context, int benrCacheExceedMaxSizeCount) {
            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            prefs.edit().putInt("exceed_max_size_count", benrCacheExceedMaxSizeCount).commit();
        }

        /**
         * Overwrites the restore count of every type with the same value. Count 5 leaves each of
         * the four at 5, and getTotalRestoreCount then returns 20.
         */
        @SuppressLint("ApplySharedPref")
        public static void putRestoreCount(Context context, int count) {
            SharedPreferences prefs = null;
            for (Type type : Type.values()) {
                prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
                prefs.edit().putInt(KEY_SET_RESTORED_COUNT[type.ordinal()], count).commit();
            }
        }

        @SuppressLint("ApplySharedPref")
        public static void putRestoreCount(Context context, Type type, int count) {
            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            prefs.edit().putInt(KEY_SET_RESTORED_COUNT[type.ordinal()], count).commit();
        }

        /**
         * Read-modify-write, where a missing key counts as 0: with 3 stored and count 2, the key
         * becomes 5. The second getSharedPreferences call targets the same file as the first.
         */
        @SuppressLint("ApplySharedPref")
        public static void addRestoreCount(Context context, Type type, int count) {
            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            int restoreCount = prefs.getInt(KEY_SET_RESTORED_COUNT[type.ordinal()], 0);
            prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            prefs.edit().putInt(KEY_SET_RESTORED_COUNT[type.ordinal()], restoreCount + count).commit();
        }

        /**
         * Copies the four thread collections of a BnrCache into the keys for one type. Each writer
         * returns early on null or empty input, so an empty collection leaves whatever was stored
         * before for that type instead of clearing it.
         */
        public static void putThreadInfo(Context context, Type type, BnrCache bnrCache) {
            putRestoredThreadList(context, type, bnrCache.mRestoredThreads);
            putPinToTopThreadList(context, type, bnrCache.mPinToTopThreads);
            putIsMuteThreadList(context, type, bnrCache.mIsMuteThreads);
            putClassificationThreadList(context, type, bnrCache.mClassificationThreads);
        }

        @SuppressLint("ApplySharedPref")
        private static void putRestoredThreadList(Context context, Type type, List<Long> restoredThreadList) {
            if (restoredThreadList == null || restoredThreadList.isEmpty()) {
                return;
            }

            // Serializes the ids as a JSON array, e.g. [12,40], which getRestoredThreadList parses
            // back in the same order.
            JSONArray jsonArray = new JSONArray();
            for (long item : restoredThreadList) {
                jsonArray.put(item);
            }

            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_SET_RESTORED_THREAD_LIST[type.ordinal()], jsonArray.toString()).commit();
        }

        @SuppressLint("ApplySharedPref")
        private static void putPinToTopThreadList(Context context, Type type, Map<Long, Integer> pinToTopThreadList) {
            if (pinToTopThreadList == null || pinToTopThreadList.isEmpty()) {
                return;
            }

            // Each map entry becomes its own one-key object, so a map with thread 12 at 1 and 40
            // at 0 is stored as an array like [{"12":1},{"40":0}]. Entries with a null key or
            // value are skipped, and a failing put drops only that entry.
            JSONArray jsonArray = new JSONArray();
            for (Map.Entry<Long, Integer> entryMap : pinToTopThreadList.entrySet()) {
                Long keyThreadId = entryMap.getKey();
                Integer valuePinToTop = entryMap.getValue();
                if (keyThreadId != null && valuePinToTop != null) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put(Long.toString(keyThreadId), valuePinToTop);
                        jsonArray.put(object);
                    } catch (Exception e) {
                        Log.e("TP/BnRPreferences", "put pinToTopThread e : " + e.toString());
                    }
                }
            }

            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_SET_PIN_TO_TOP_THREAD_LIST[type.ordinal()], jsonArray.toString()).commit();
        }

        @SuppressLint("ApplySharedPref")
        private static void putClassificationThreadList(Context context, Type type, List<Long> classificationThreadList) {
            if (classificationThreadList == null || classificationThreadList.isEmpty()) {
                return;
            }

            // Same plain id-array layout as the restored list, read back by
            // getClassificationThreadList.
            JSONArray jsonArray = new JSONArray();
            for (long item : classificationThreadList) {
                jsonArray.put(item);
            }

            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_SET_CLASSIFICATION_THREAD_LIST[type.ordinal()], jsonArray.toString()).commit();
        }

        @SuppressLint("ApplySharedPref")
        private static void putIsMuteThreadList(Context context, Type type, Map<Long, Integer> isMuteThreadList) {
            if (isMuteThreadList == null || isMuteThreadList.isEmpty()) {
                return;
            }

            // Uses the same one-object-per-entry layout as the pin-to-top list, so
            // getIsMuteThreadList parses it the same way.
            JSONArray jsonArray = new JSONArray();
            for (Map.Entry<Long, Integer> entryMap : isMuteThreadList.entrySet()) {
                Long keyThreadId = entryMap.getKey();
                Integer valueIsMute = entryMap.getValue();
                if (keyThreadId != null && valueIsMute != null) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put(Long.toString(keyThreadId), valueIsMute);
                        jsonArray.put(object);
                    } catch (Exception e) {
                        Log.e("TP/BnRPreferences", "put isMuteThread e : " + e.toString());
                    }
                }
            }

            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_SET_IS_MUTE_THREAD_LIST[type.ordinal()], jsonArray.toString()).commit();
        }

        /**
         * Returns an empty list when the key is missing or empty. If the JSON fails to parse
         * partway, the ids read before the failure are still returned.
         */
        public static List<Long> getRestoredThreadList(Context context, Type type) {
            List<Long> list = new ArrayList<>();
            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            String setString = prefs.getString(KEY_SET_RESTORED_THREAD_LIST[type.ordinal()], null);
            try {
                if (!TextUtils.isEmpty(setString)) {
                    JSONArray jsonArray = new JSONArray(setString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        long id = jsonArray.getLong(i);
                        list.add(id);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return list;
        }

        /**
         * Rebuilds the map from the array of one-key objects: each key string is parsed with
         * Long.valueOf and its value cast to int. A JSONException stops parsing and returns the
         * entries gathered so far. A repeated thread id keeps the value read last.
         */
        public static HashMap<Long, Integer> getPinToTopThreadList(Context context, Type type) {
            HashMap<Long, Integer> pinToTopThreadList = new HashMap<>();
            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            String setString = prefs.getString(KEY_SET_PIN_TO_TOP_THREAD_LIST[type.ordinal()], null);
            if (TextUtils.isEmpty(setString)) {
                return pinToTopThreadList;
            }

            try {
                JSONArray jsonArray = new JSONArray(setString);
                for (int i = 0, size = jsonArray.length(); i < size; i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    Iterator<String> iterator = obj.keys();
                    while (iterator.hasNext()) {
                        String item = iterator.next();
                        int value = (int) obj.get(item);
                        pinToTopThreadList.put(Long.valueOf(item), value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return pinToTopThreadList;
        }

        /**
         * Mirrors getRestoredThreadList for the classification key, with the same empty and
         * partial-result behaviour.
         */
        public static List<Long> getClassificationThreadList(Context context, Type type) {
            List<Long> list = new ArrayList<>();
            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            String setString = prefs.getString(KEY_SET_CLASSIFICATION_THREAD_LIST[type.ordinal()], null);

            try {
                if (!TextUtils.isEmpty(setString)) {
                    JSONArray jsonArray = new JSONArray(setString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        list.add(jsonArray.getLong(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return list;
        }

        /**
         * Parses the mute list the same way as getPinToTopThreadList, including its partial result
         * on a JSONException.
         */
        public static Map<Long, Integer> getIsMuteThreadList(Context context, Type type) {
            Map<Long, Integer> isMuteThreadList = new HashMap<>();
            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            String setString = prefs.getString(KEY_SET_IS_MUTE_THREAD_LIST[type.ordinal()], null);
            if (TextUtils.isEmpty(setString)) {
                return isMuteThreadList;
            }

            try {
                JSONArray jsonArray = new JSONArray(setString);
                for (int i = 0, size = jsonArray.length(); i < size; i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    Iterator<String> iterator = obj.keys();
                    while (iterator.hasNext()) {
                        String item = iterator.next();
                        int value = (int) obj.get(item);
                        isMuteThreadList.put(Long.valueOf(item), value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return isMuteThreadList;
        }

        /**
         * A type that was never marked is reported as finished, because the default passed to
         * getBoolean is true.
         */
        public static boolean isRestoreFinished(Context context, Type type) {
            boolean result = true;
            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            result = prefs.getBoolean(KEY_SET_RESTORE_FINISHED[type.ordinal()], true);

            return result;
        }

        /**
         * ANDs the backup flags of all four types, with each missing flag counting as true. A
         * single type still at false, say MMS, makes the result false.
         */
        public static boolean isAllBackupFinished(Context context) {
            boolean result = true;
            for (Type type : Type.values()) {
                SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
                result &= prefs.getBoolean(KEY_SET_BACKUP_FINISHED[type.ordinal()], true);
            }
            return result;
        }

        /**
         * Same AND as isAllBackupFinished, applied to the restore flags.
         */
        public static boolean isAllRestoreFinished(Context context) {
            boolean result = true;
            for (Type type : Type.values()) {
                SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
                result &= prefs.getBoolean(KEY_SET_RESTORE_FINISHED[type.ordinal()], true);
            }
            return result;
        }

        public static int getMmxCountExceedMaxSize(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            return prefs.getInt("exceed_max_size_count", 0);
        }

        public static int getRestoreCount(Context context, Type type) {
            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            int count = prefs.getInt(KEY_SET_RESTORED_COUNT[type.ordinal()], 0);
            return count;
        }

        /**
         * Sums the per-type counts, with missing ones read as 0. With SMS at 3, MMS at 2 and
         * nothing stored for the others, the total is 5.
         */
        public static int getTotalRestoreCount(Context context) {
            int totalCount = 0;
            for (Type type : Type.values()) {
                SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
                totalCount += prefs.getInt(KEY_SET_RESTORED_COUNT[type.ordinal()], 0);
            }
            return totalCount;
        }

        @SuppressLint("ApplySharedPref")
        public static void setPid(Context context, int pid) {
            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            prefs.edit().putInt("pid", pid).commit();
        }

        /**
         * Returns INVALID_PID (-1) until setPid stores a value, and again after resetBnRStatus.
         */
        public static int getPid(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            return prefs.getInt("pid", INVALID_PID);
        }

        /**
         * Stores one list under "update_session_thread_list", not split by Type. Null returns at
         * once. An empty list builds an array but skips the write, so the previously stored list
         * remains.
         */
        @SuppressLint("ApplySharedPref")
        public static void putUpdateSessionThreadList(Context context, List<Long> updateSessionThreadList) {
            if (updateSessionThreadList == null) {
                return;
            }

            JSONArray jsonArray = new JSONArray();
            for (long item : updateSessionThreadList) {
                jsonArray.put(item);
            }

            if (!updateSessionThreadList.isEmpty()) {
                SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
                prefs.edit().putString("update_session_thread_list", jsonArray.toString()).commit();
            }
        }

        /**
         * Returns an empty list when nothing is stored. A parse failure returns the ids read
         * before it.
         */
        public static List<Long> getUpdateSessionThreadList(Context context) {
            List<Long> list = new ArrayList<>();
            SharedPreferences prefs = context.getSharedPreferences("bnr_preferences", Context.MODE_PRIVATE);
            String setString = prefs.getString("update_session_thread_list", null);
            try {
                if (!TextUtils.isEmpty(setString)) {
                    JSONArray jsonArray = new JSONArray(setString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        list.add(jsonArray.getLong(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return list;
        }
    }
}
