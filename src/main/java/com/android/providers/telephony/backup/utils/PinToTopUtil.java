/*
 * Keeps the pin_to_top column of the threads and im_threads tables in order while backed-up pins
 * are restored. The code treats 1 as the default pin value, values above 1 as ordered pins, and
 * values below -1 as negated ordered pins waiting to be reordered; -1 is excluded from the reset.
 * Restored pins are first written through updatePinToTopThreads, as negated values or as 1s
 * depending on supportOrderedPinToTop. updatePinToTopOrder then, for one using_mode, either places
 * them below the existing ordered pins, sets the whole mode to 1, or makes the negated values
 * positive again. im_threads rows are tied to threads rows through normal_thread_id.
 */
package com.android.providers.telephony.backup.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.telephony.backup.common.BnRPreferences;
import com.android.providers.telephony.secutil.SecProviderUtil;
import com.android.providers.telephony.secutil.SqlUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PinToTopUtil {
    /**
     * Decides between ordered values and the plain value 1 in updatePinToTopThreads and
     * updatePinToTopAndOrder.
     */
    public static boolean supportOrderedPinToTop() {
        return SecProviderUtil.isSepOver135();
    }

    /**
     * Negates every value above 1 in both tables, whatever the using_mode, e.g. 4 becomes -4, so
     * the existing order survives below -1 for updatePinToTopOrder to reorder or make positive
     * again; values of 1 and lower are untouched.
     */
    public static void updateAllPinToTopNegative(SQLiteDatabase database) {
        Log.d("TP/PinToTopBnR", "updateAllPinToTopNegative for replacingDb");
        updatePinToTopNegative(database, "threads");
        updatePinToTopNegative(database, "im_threads");
    }

    private static void updatePinToTopNegative(SQLiteDatabase database, String databaseTable) {
        database.execSQL("UPDATE " + databaseTable + " SET pin_to_top = -abs(pin_to_top) WHERE pin_to_top > 1");
    }

    /**
     * Picks one of three passes for one using_mode from what the tables hold: if any row of the
     * mode is above 1, restored rows (1 or below -1) are placed below those; else if any row is 1,
     * every row of the mode not at -1 is set to 1; else values below -1 become positive, e.g. -3
     * becomes 3.
     */
    public static void updatePinToTopOrder(SQLiteDatabase database, int databaseUsingMode) {
        Log.i("TP/PinToTopBnR", "updatePinToTopOrder usingMode : " + databaseUsingMode);
        if (hasOrderedPinToTop(database, databaseUsingMode)) {
            updateAllPinToTopOrder(database, databaseUsingMode);
        } else if (hasDefaultSetPinToTop(database, databaseUsingMode)) {
            updateAllPinToTopReset(database, databaseUsingMode);
        } else {
            updateAllPinToTopPositive(database, databaseUsingMode);
        }
    }

    /**
     * True when either table has a row of this using_mode above 1; im_threads is only counted if
     * threads has none.
     */
    private static boolean hasOrderedPinToTop(SQLiteDatabase sQLiteDatabase, int usingMode) {
        String selections = SqlUtil.concatSelectionsAnd("pin_to_top>1", "using_mode=?");
        String[] selectionArgs = new String[]{Integer.toString(usingMode)};
        if (PinToTopUtil.getQueryCount(sQLiteDatabase, "threads", selections, selectionArgs) > 0
                || PinToTopUtil.getQueryCount(sQLiteDatabase, "im_threads", selections, selectionArgs) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Same two-table test as hasOrderedPinToTop, but for the exact value 1.
     */
    private static boolean hasDefaultSetPinToTop(SQLiteDatabase sQLiteDatabase, int usingMode) {
        String selections = SqlUtil.concatSelectionsAnd("pin_to_top=1", "using_mode=?");
        String[] selectionArgs = new String[]{Integer.toString(usingMode)};
        if (PinToTopUtil.getQueryCount(sQLiteDatabase, "threads", selections, selectionArgs) > 0
                || PinToTopUtil.getQueryCount(sQLiteDatabase, "im_threads", selections, selectionArgs) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the count(*) of matching rows, or 0 when the query gives no cursor or no row.
     */
    private static int getQueryCount(SQLiteDatabase db, String table, String selection, String[] selectionArgs) {
        int queryCount = 0;
        Cursor cursor = db.query(table, new String[]{"count(*)"},
                selection, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    queryCount = cursor.getInt(0);
                }
            } catch (Throwable th) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return queryCount;
    }

    /**
     * Runs only after ordered values were found. Example: existing values 2 and 3, and restored
     * values -5 and -3 on two threads: the existing ones rise by 2 to 4 and 5, then the restored
     * ones take 3 and 2 beneath them.
     */
    private static void updateAllPinToTopOrder(SQLiteDatabase db, int usingMode) {
        Log.d("TP/PinToTopBnR", "updateAllPinToTopOrder");
        HashMap<Long, Integer> pinToTopThreads = getRestoredPinToTop(db, usingMode);
        if (pinToTopThreads.size() > 0) {
            // Shifting by the number of restored threads frees that many values just under the
            // lowest existing ordered one.
            increaseAllPinToTopOrder(db, pinToTopThreads.size(), usingMode);
            // If any restored thread holds 1, only the rows at 1 are ordered, by date, and rows
            // below -1 keep their values in this call.
            if (pinToTopThreads.containsValue(1)) {
                setOrderForDefaultPinToTop(db, usingMode);
            } else {
                setOrderForNegativePinToTop(db, pinToTopThreads, usingMode);
            }
        }
    }

    private static void increaseAllPinToTopOrder(SQLiteDatabase db, int order, int usingMode) {
        Log.i("TP/PinToTopBnR", "increase order : " + order);
        increasePinToTopOrder(db, "threads", order, usingMode);
        increasePinToTopOrder(db, "im_threads", order, usingMode);
    }

    /**
     * Adds order to each value above 1 in the given using_mode, which is written straight into the
     * SQL text.
     */
    private static void increasePinToTopOrder(SQLiteDatabase db, String table, int order, int usingMode) {
        db.execSQL("UPDATE " + table + " SET pin_to_top = " + "(pin_to_top + " + order +
                ") WHERE " + SqlUtil.concatSelectionsAnd("pin_to_top>1", "using_mode=" + usingMode));
    }


    /**
     * Gives the threads at 1 the values just below the lowest ordered one, with the newest date
     * highest. Example: lowest ordered value 5, dates A=300 and B=100: A gets 4 and B gets 3.
     */
    private static void setOrderForDefaultPinToTop(SQLiteDatabase db, int usingMode) {
        HashMap<Long, Long> pinValueSortedByAscending = PinToTopUtil.getDefaultPinToTop(db, usingMode);
        // Sorted by date, newest first, because the map itself holds no order.
        List<Map.Entry<Long, Long>> mapList = pinValueSortedByAscending.entrySet().stream().
                sorted(Map.Entry.comparingByValue(Comparator.reverseOrder())).
                collect(Collectors.toList());
        // Starts one below the smallest value above 1; getMinPinToTopPositive returns -1 when
        // there is none, and the clamp below lifts that to 2.
        int newPin = (PinToTopUtil.getMinPinToTopPositive(db, usingMode) - 1);
        for (Map.Entry<Long, Long> entry : mapList) {
            // Keeps each written value at 2 or more so it stays in the ordered range; once this is
            // hit, all later threads share 2.
            if (newPin < 2) {
                Log.i("TP/PinToTopBnR", "newPin : " + 2 + ", set orderedBaseValue");
                newPin = 2;
            }
            Long threadId = entry.getKey();
            if (threadId != null) {
                PinToTopUtil.updateOrderAllPinToTopOfThread(db, newPin, threadId);
            }
            newPin--;
        }
    }

    /**
     * Writes the value to the thread's row and to every im_threads row linked by normal_thread_id;
     * neither update filters by using_mode.
     */
    private static void updateOrderAllPinToTopOfThread(SQLiteDatabase db, int newPin, long currTId) {
        Log.i("TP/PinToTopBnR", "updateOrderOfThread : " + currTId + ", pin : " + newPin);
        db.execSQL("UPDATE threads SET pin_to_top = " + newPin + " WHERE _id = " + currTId);
        db.execSQL("UPDATE im_threads SET pin_to_top = " + newPin + " WHERE normal_thread_id = " + currTId);
    }

    /**
     * Maps each thread id at value 1 in the using_mode to its latest date across both tables; an
     * im_threads row replaces the stored date only when its own date is newer.
     */
    private static HashMap<Long, Long> getDefaultPinToTop(SQLiteDatabase db, int usingMode) {
        HashMap<Long, Long> defaultPinThreadId = new HashMap<>();
        String selections = SqlUtil.concatSelectionsAnd("pin_to_top=1", "using_mode=?");
        String[] selectionArgs = new String[]{Integer.toString(usingMode)};
        Cursor cursor = db.query("threads", new String[]{"_id", "date"}, selections, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                int idIndex = cursor.getColumnIndex("_id");
                int dateIndex = cursor.getColumnIndex("date");
                while (cursor.moveToNext()) {
                    defaultPinThreadId.put(cursor.getLong(idIndex), cursor.getLong(dateIndex));
                }
            } catch (Throwable th) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        cursor = db.query("im_threads", new String[]{"normal_thread_id", "date"}, selections, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                int idIndex = cursor.getColumnIndex("normal_thread_id");
                int dateIndex = cursor.getColumnIndex("date");
                while (cursor.moveToNext()) {
                    Long idValue = cursor.getLong(idIndex);
                    Long dateValue = cursor.getLong(dateIndex);
                    Long latestDate = defaultPinThreadId.get(idValue);
                    if (latestDate == null || latestDate < dateValue) {
                        defaultPinThreadId.put(idValue, dateValue);
                    }
                }
            } catch (Throwable th) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        Log.d("TP/PinToTopBnR", "defaultPinThreadId : " + TextUtils.join(",", defaultPinThreadId.keySet()));
        return defaultPinThreadId;
    }

    /**
     * Replaces the restored values, from lowest to highest, with descending values under the
     * lowest ordered one, so larger magnitudes end higher. Example: lowest ordered value 4,
     * restored -5 and -3: -5 becomes 3 and -3 becomes 2.
     */
    private static void setOrderForNegativePinToTop(SQLiteDatabase db, HashMap<Long, Integer> threads, int usingMode) {
        Log.d("TP/PinToTopBnR", "orderForNegativePinToTop");
        List<Integer> oldPins = new ArrayList<>(threads.values());
        oldPins.sort(Integer::compare);
        int newPin = (PinToTopUtil.getMinPinToTopPositive(db, usingMode) - 1);
        for (Integer oldPin : oldPins) {
            int oldPinValue = oldPin;
            if (newPin < 2) {
                Log.i("TP/PinToTopBnR", "newPin : " + 2 + ", set orderedBaseValue");
                newPin = 2;
            }
            // Rows are matched by their old value in both tables, so threads sharing one restored
            // value move together.
            PinToTopUtil.updateNewOrderAllPinToTopBaseOnOldOrder(db, newPin, oldPinValue);
            newPin--;
        }
    }

    /**
     * Returns the smallest value above 1 in either table for the using_mode, or -1 if there is
     * none; UNION drops repeated values before ORDER BY and LIMIT 1 pick the least.
     */
    private static int getMinPinToTopPositive(SQLiteDatabase db, int usingMode) {
        int pinToTopPositive = -1;
        String selections = SqlUtil.concatSelectionsAnd("pin_to_top>1", "using_mode=" + usingMode);
        Cursor cursor = db.rawQuery("SELECT pin_to_top FROM threads WHERE " + selections +
                " UNION SELECT pin_to_top FROM im_threads WHERE " + selections + " ORDER BY pin_to_top ASC LIMIT 1", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    pinToTopPositive = cursor.getInt(0);
                }
            } catch (Throwable th) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        Log.d("TP/PinToTopBnR", "minPinToTopPositive : " + pinToTopPositive);
        return pinToTopPositive;
    }

    private static void updateNewOrderAllPinToTopBaseOnOldOrder(
            SQLiteDatabase db, int newPin, int oldPin) {
        Log.i("TP/PinToTopBnR", "updateNewOrder new : " + newPin + ", old : " + oldPin);
        PinToTopUtil.updateNewOrderPinToTopBaseOnOldOrder(db, "threads", newPin, oldPin);
        PinToTopUtil.updateNewOrderPinToTopBaseOnOldOrder(db, "im_threads", newPin, oldPin);
    }

    private static void updateNewOrderPinToTopBaseOnOldOrder(SQLiteDatabase db, String table, int newPin, int oldPin) {
        db.execSQL("UPDATE " + table + " SET pin_to_top = " + newPin + " WHERE " +
                "pin_to_top = " + oldPin);
    }

    /**
     * Maps each thread id holding 1 or a value below -1 in the using_mode to that value; an
     * im_threads row for the same normal_thread_id overwrites the threads entry. The map size sets
     * the shift in updateAllPinToTopOrder, and its values decide which ordering pass runs.
     */
    private static HashMap<Long, Integer> getRestoredPinToTop(SQLiteDatabase db, int usingMode) {
        HashMap<Long, Integer> restoredThread = new HashMap<>();
        String selections = SqlUtil.concatSelectionsAnd(SqlUtil.concatSelectionsOr("pin_to_top=1", "pin_to_top<-1"), "using_mode=?");
        String[] selectionArgs = new String[]{Integer.toString(usingMode)};
        Cursor cursor = db.query("threads", new String[]{"_id", "pin_to_top"}, selections, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                int idIndex = cursor.getColumnIndex("_id");
                int pinIndex = cursor.getColumnIndex("pin_to_top");
                while (cursor.moveToNext()) {
                    long currTid = cursor.getLong(idIndex);
                    int currTPin = cursor.getInt(pinIndex);
                    restoredThread.put(currTid, currTPin);
                }
            } catch (Throwable th) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        cursor = db.query("im_threads", new String[]{"normal_thread_id", "pin_to_top"}, selections, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                int idIndex = cursor.getColumnIndex("normal_thread_id");
                int pinIndex = cursor.getColumnIndex("pin_to_top");
                while (cursor.moveToNext()) {
                    long currTid = cursor.getLong(idIndex);
                    int currTPin = cursor.getInt(pinIndex);
                    restoredThread.put(currTid, currTPin);
                }
            } catch (Throwable th) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        Log.d("TP/PinToTopBnR", "restoredThread : " + TextUtils.join(",", restoredThread.keySet()));
        return restoredThread;
    }

    /**
     * Sets every row in both tables to 1 except rows at -1, across all using_mode values; the
     * private overload limits this to one mode.
     */
    public static void updateAllPinToTopReset(SQLiteDatabase db) {
        Log.d("TP/PinToTopBnR", "updatePinToTopReset");
        PinToTopUtil.updatePinToTopReset(db, "threads", null);
        PinToTopUtil.updatePinToTopReset(db, "im_threads", null);
    }

    private static void updateAllPinToTopReset(SQLiteDatabase db, int usingMode) {
        Log.d("TP/PinToTopBnR", "updatePinToTopReset usingMode : " + usingMode);
        String selection = "using_mode=" + usingMode;
        PinToTopUtil.updatePinToTopReset(db, "threads", selection);
        PinToTopUtil.updatePinToTopReset(db, "im_threads", selection);
    }

    /**
     * A null or empty selection leaves only the -1 exclusion.
     */
    private static void updatePinToTopReset(SQLiteDatabase db, String table, String selection) {
        db.execSQL("UPDATE " + table + " SET pin_to_top = " + 1 + " WHERE "
                + (!TextUtils.isEmpty(selection) ? SqlUtil.concatSelectionsAnd("pin_to_top != -1", selection) : "pin_to_top != -1"));
    }

    private static void updateAllPinToTopPositive(SQLiteDatabase db, int usingMode) {
        Log.d("TP/PinToTopBnR", "updateAllPinToTopPositive");
        PinToTopUtil.updatePinToTopPositive(db, "threads", usingMode);
        PinToTopUtil.updatePinToTopPositive(db, "im_threads", usingMode);
    }

    /**
     * Makes each value below -1 in the using_mode positive again, e.g. -6 becomes 6; -1 and 0 stay
     * as they are.
     */
    private static void updatePinToTopPositive(SQLiteDatabase db, String table, int usingMode) {
        db.execSQL("UPDATE " + table + " SET pin_to_top = abs(pin_to_top) WHERE "
                + SqlUtil.concatSelectionsAnd("pin_to_top<-1", "using_mode=" + usingMode));
    }

    /**
     * Writes restored pins by thread id into both tables, skipping threads already at 1 or above
     * in either table, in any using_mode.
     */
    static void updatePinToTopNegative(SQLiteDatabase db, Map<Long, Integer> threadIds) {
        // Removes those ids from the caller's own map, so the caller sees the reduced key set
        // afterwards.
        getPinToTopThreads(db).forEach(threadIds::remove);
        Log.d("TP/PinToTopBnR", "updatePinNegative : " + TextUtils.join(",", threadIds.keySet()));
        Set<Map.Entry<Long, Integer>> threads = threadIds.entrySet();
        for (Map.Entry<Long, Integer> entry : threads) {
            Long currtId = entry.getKey();
            Integer positivePinValue = entry.getValue();
            if (currtId != null && positivePinValue != null) {
                // Values above 1 are stored negated, e.g. 7 becomes -7, for updatePinToTopOrder to
                // reorder; 1, 0 and negative values are stored unchanged.
                int currPin = positivePinValue > 1
                        ? -Math.abs(positivePinValue) : positivePinValue;
                Log.d("TP/PinToTopBnR", "updatePinNegative pin : " + currPin + ", threadId : " + currtId);
                ContentValues values = new ContentValues(1);
                values.put("pin_to_top", currPin);
                db.update("threads", values, "_id IN (" + currtId + ")", null);
                db.update("im_threads", values, "normal_thread_id IN (" + currtId + ")", null);
            }
        }
    }

    /**
     * Collects the ids, from threads._id and im_threads.normal_thread_id, of every row at 1 or
     * more with no using_mode filter; the set drops duplicates.
     */
    private static HashSet<Long> getPinToTopThreads(SQLiteDatabase db) {
        HashSet<Long> pinToTopThreads = new HashSet<>();
        Cursor cursor = db.query("threads", new String[]{"_id"}, "pin_to_top>=1", null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    pinToTopThreads.add(cursor.getLong(0));
                }
            } catch (Throwable th) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        cursor = db.query("im_threads", new String[]{"normal_thread_id"}, "pin_to_top>=1", null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    pinToTopThreads.add(cursor.getLong(0));
                }
            } catch (Throwable th) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        Log.d("TP/PinToTopBnR", "pinToTopThreads : " + TextUtils.join(",", pinToTopThreads));
        return pinToTopThreads;
    }

    /**
     * Applies the pin lists saved for each BnRPreferences.Type in two rounds: first the lists
     * without a 1, then the lists holding a 1, minus the ids handled in the first round.
     */
    public static void updatePinToTopThreads(Context context, SQLiteDatabase db) {
        Log.d("TP/PinToTopBnR", "updatePinToTopThreads for parsingFile");
        HashMap<Long, Integer> checkedThreads = new HashMap<>();
        HashMap<Long, Integer> nonDefaultThreads = new HashMap<>();
        BnRPreferences.Type[] types = BnRPreferences.Type.values();
        for (BnRPreferences.Type type : types) {
            HashMap<Long, Integer> threadList = BnRPreferences.SCloud.getPinToTopThreadList(context, type);
            // A whole list goes into one group depending on whether any value is 1; a later list
            // overwrites an earlier list's entry for the same id.
            if (threadList.containsValue(1)) {
                checkedThreads.putAll(threadList);
            } else {
                nonDefaultThreads.putAll(threadList);
            }
        }

        if (nonDefaultThreads.size() > 0) {
            PinToTopUtil.updatePinToTopAndOrder(db, nonDefaultThreads);
        }

        // By now updatePinToTopNegative may have removed already pinned ids from
        // nonDefaultThreads, so only its remaining keys are dropped here.
        nonDefaultThreads.keySet().forEach(checkedThreads::remove);

        if (checkedThreads.size() > 0) {
            PinToTopUtil.updatePinToTopAndOrder(db, checkedThreads);
        }
    }

    /**
     * Writes the pins and then, when ordered values are supported, reorders using_mode 0 only, so
     * the second round is ordered against the first round's results.
     */
    private static void updatePinToTopAndOrder(SQLiteDatabase db, HashMap<Long, Integer> threadIds) {
        updatePinToTopThreads(db, threadIds);

        if (supportOrderedPinToTop()) {
            PinToTopUtil.updatePinToTopOrder(db, 0);
        }
    }

    /**
     * An empty map writes nothing; otherwise the ordered path negates values above 1 and skips
     * threads already pinned, and the other path sets each listed positive value to 1.
     */
    public static void updatePinToTopThreads(SQLiteDatabase db, Map<Long, Integer> threadIds) {
        Log.d("TP/PinToTopBnR", "updatePinToTopThreads size : " + threadIds.size());
        if (threadIds.size() == 0) {
            Log.d("TP/PinToTopBnR", "updatePinToTopThreads : End, Nothing to update");
            return;
        }
        if (supportOrderedPinToTop()) {
            PinToTopUtil.updatePinToTopNegative(db, threadIds);
        } else {
            PinToTopUtil.updatePinToTopDefaultValue(db, threadIds);
        }
        Log.i("TP/PinToTopBnR", "updatePinToTopThreads(): End");
    }

    /**
     * Sets every listed thread whose value is a pin (above 0) to 1 in both tables. The selection
     * lists those ids in one IN clause.
     */
    public static void updatePinToTopDefaultValue(SQLiteDatabase db, Map<Long, Integer> threadIds) {
        Log.d("TP/PinToTopBnR", "updatePinToTopDefaultValue size : " + threadIds.size());
        ContentValues values = new ContentValues(1);
        values.put("pin_to_top", 1);
        // Keeps ids whose value is non-null and above 0, e.g. {7=3, 8=0} gives only 7.
        Set<Long> currtIds = threadIds.keySet().stream().filter(id -> threadIds.get(id) != null
                && threadIds.get(id) > 0).collect(Collectors.toSet());
        String selection = "_id IN (" + TextUtils.join(",", currtIds) + ")";
        db.update("threads", values, selection, null);
        selection = "normal_thread_id IN (" + TextUtils.join(",", currtIds) + ")";
        db.update("im_threads", values, selection, null);
    }

}
