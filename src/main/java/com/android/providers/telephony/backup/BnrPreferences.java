/*
 * Keeps SMS and MMS backup and restore progress in one private SharedPreferences file: finished
 * flags, restored counts, restored and pinned thread ID lists, an over-size count and a pid. Each
 * per-type key array is indexed by Type.ordinal(), so the SMS key is at index 0 and the MMS key at
 * index 1. Thread lists are written as JSON array text and parsed back into List<Long> by the
 * matching getters. Missing finished flags read as true, and missing counts read as 0.
 */
package com.android.providers.telephony.backup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BnrPreferences {

    private static final String PREF_NAME = "bnr_preferences";

    private static final String KEY_SET_COUNT_EXCEED_MAX_SIZE = "exceed_max_size_count";
    private static final String KEY_SET_PID = "pid";

    /**
     * Index order must follow the Type declaration order, and each array needs one entry per Type.
     * Adding a Type without adding a key here would make the lookup throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] KEY_SET_BACKUP_FINISHED = new String[]{
        "sms_backup_finished",
        "mms_backup_finished"
    };
    private static final String[] KEY_SET_RESTORE_FINISHED = new String[]{
        "sms_restore_finished",
        "mms_restore_finished"
    };
    private static final String[] KEY_SET_RESTORED_COUNT = new String[]{
        "sms_restore_count",
        "mms_restore_count"
    };
    private static final String[] KEY_SET_RESTORED_THREAD_LIST = new String[]{
        "sms_restore_thread_list",
        "mms_restore_thread_list"
    };
    private static final String[] KEY_SET_PIN_TO_TOP_THREAD_LIST = new String[]{
            "sms_pin_to_top_thread_list",
            "mms_pin_to_top_thread_list"
    };

    public enum Type {
        SMS,
        MMS
    }

    public static class SCloud {

        /**
         * Uses commit() rather than apply(), so the flag is written before the call returns. The
         * lint suppression acknowledges this synchronous write.
         */
        @SuppressLint("ApplySharedPref")
        public static void setBackupState(Context context, Type type, boolean state) {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SET_BACKUP_FINISHED[type.ordinal()], state)
                .commit();
        }

        @SuppressLint("ApplySharedPref")
        public static void setRestoreState(Context context, Type type, boolean state) {
            // Only a transition to unfinished stores the pid of the named package's running
            // process. That write happens before the false flag is committed.
            if (!state) {
                setPid(context, com.android.providers.telephony.backup.utils.BnRUtils.getRunningPid(context, "com.samsung.android.scloud"));
            }
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SET_RESTORE_FINISHED[type.ordinal()], state)
                .commit();
        }

        /**
         * One value is shared by both types, and each call overwrites the previous value.
         */
        @SuppressLint("ApplySharedPref")
        public static void setMmxCountExceedMaxSize(Context context, int count) {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_SET_COUNT_EXCEED_MAX_SIZE,
                    count)
                .commit();
        }

        /**
         * Writes the same count under every type's key, with a separate commit for each type.
         */
        @SuppressLint("ApplySharedPref")
        public static void putRestoreCount(Context context, int count) {
            for (Type type : Type.values()) {
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putInt(KEY_SET_RESTORED_COUNT[type.ordinal()], count)
                        .commit();
            }
        }

        @SuppressLint("ApplySharedPref")
        public static void putRestoreCount(Context context, Type type, int count) {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_SET_RESTORED_COUNT[type.ordinal()], count)
                    .commit();
        }

        /**
         * A null list returns without writing. An empty list also writes nothing, so an earlier
         * stored list stays in place. For example, IDs 3 and 7 are stored as "[3,7]".
         */
        @SuppressLint("ApplySharedPref")
        public static void putRestoredThreadList(Context context, Type type, List<Long> threadList) {
            if (threadList == null) {
                return;
            }

            JSONArray array = new JSONArray();
            for (long threadId : threadList) {
                array.put(threadId);
            }

            if (!threadList.isEmpty()) {
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_SET_RESTORED_THREAD_LIST[type.ordinal()], array.toString())
                        .commit();
            }
        }

        /**
         * Follows the same rules as putRestoredThreadList, but writes under the pin-to-top keys.
         */
        @SuppressLint("ApplySharedPref")
        public static void putPinToTopThreadList(Context context, Type type, List<Long> threadList) {
            if (threadList == null) {
                return;
            }

            JSONArray array = new JSONArray();
            for (long threadId : threadList) {
                array.put(threadId);
            }

            if (!threadList.isEmpty()) {
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_SET_PIN_TO_TOP_THREAD_LIST[type.ordinal()], array.toString())
                        .commit();
            }
        }

        /**
         * Returns an empty list when nothing is stored. If the text fails to parse, or an element
         * can't be read as a long, the exception is printed and the IDs parsed before it are
         * returned.
         */
        public static List<Long> getRestoredThreadList(Context context, Type type) {
            List<Long> threadList = new ArrayList<>();
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String key = KEY_SET_RESTORED_THREAD_LIST[type.ordinal()];
            String result = pref.getString(key, null);
            try {
                if (!TextUtils.isEmpty(result)) {
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        threadList.add(array.getLong(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return threadList;
        }

        /**
         * Mirrors getRestoredThreadList, but reads the pin-to-top keys.
         */
        public static List<Long> getPinToTopThreadList(Context context, Type type) {
            List<Long> threadList = new ArrayList<>();
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String key = KEY_SET_PIN_TO_TOP_THREAD_LIST[type.ordinal()];
            String result = pref.getString(key, null);
            try {
                if (!TextUtils.isEmpty(result)) {
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        threadList.add(array.getLong(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return threadList;
        }

        /**
         * A missing flag counts as finished, so this returns true if nothing was ever written. It
         * returns false only when some type has stored false.
         */
        public static boolean isAllBackupFinished(Context context) {
            boolean result = true;
            for (Type type : Type.values()) {
                result &= context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .getBoolean(KEY_SET_BACKUP_FINISHED[type.ordinal()], true);
            }
            return result;
        }

        /**
         * Uses the same default-true rule for restores. This is false from the moment
         * setRestoreState(..., false) runs until that type is set back to true.
         */
        public static boolean isAllRestoreFinished(Context context) {
            boolean result = true;
            for (Type type : Type.values()) {
                result &= context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .getBoolean(KEY_SET_RESTORE_FINISHED[type.ordinal()], true);
            }
            return result;
        }

        public static int getMmxCountExceedMaxSize(Context context) {
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_SET_COUNT_EXCEED_MAX_SIZE, 0);
        }

        /**
         * Returns 0 when this type has never been given a count.
         */
        public static int getRestoreCount(Context context, Type type) {
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .getInt(KEY_SET_RESTORED_COUNT[type.ordinal()], 0);
        }

        /**
         * Adds every type's count, with a missing count read as 0. For example, SMS 10 and MMS 4
         * give 14.
         */
        public static int getTotalRestoreCount(Context context) {
            int restoreCount = 0;
            for (Type type : Type.values()) {
                restoreCount += context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .getInt(KEY_SET_RESTORED_COUNT[type.ordinal()], 0);
            }
            return restoreCount;
        }

        /**
         * Stored under its own key, separate from the per-type keys. The restore state setter
         * calls this method.
         */
        @SuppressLint("ApplySharedPref")
        public static void setPid(Context context, int pid) {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_SET_PID, pid)
                .commit();
        }
    }
}
