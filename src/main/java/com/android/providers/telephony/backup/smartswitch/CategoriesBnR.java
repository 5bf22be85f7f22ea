/*
 * Restores conversation categories (the categories table and the thread_categories links between
 * threads and categories) into the MmsSms database, from either a JSON backup file or a restored
 * SQLite database. On the file path, restoreCategoriesByFile parses the JSON through
 * getThreadInfoList and getCategoriesInfo into ThreadInfo and CategoryInfo objects.
 * restoreCategories(Context, ArrayList) then matches categories to existing rows by name, appends
 * the rest after the current highest order_num, maps backup thread ids to device threads through
 * BnRUtils.getOrCreateThreadId, and inserts the links. On the database path,
 * restoreCategories(SQLiteDatabase, SQLiteDatabase, BnrCache) snapshots the device's own rows,
 * clears both tables, copies in the backup rows with remapped ids, and then merges the device rows
 * back in. Result codes are ints where 0 means success and 1 means failure.
 */
package com.android.providers.telephony.backup.smartswitch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;
import android.util.SparseArray;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.backup.common.BnrCache;
import com.android.providers.telephony.backup.smartswitch.common.CategoriesBnrResult;
import com.android.providers.telephony.backup.utils.AddressUtil;
import com.android.providers.telephony.backup.utils.BnRUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds only static methods and the value types that carry parsed or loaded rows between them; the
 * class keeps no state across calls.
 */
public class CategoriesBnR {

    /**
     * One category, either parsed from the backup JSON, where id is the backup-side id, or loaded
     * from the device table, where id is the local _id; isEnable and orderNum mirror the is_enable
     * and order_num columns.
     */
    public static class CategoryInfo {
        long id;
        String name;
        int isEnable;
        int orderNum;

        public CategoryInfo(long id, String name, int isEnable, int orderNum) {
            this.id = id;
            this.name = name;
            this.isEnable = isEnable;
            this.orderNum = orderNum;
        }

        long getId() {
            return id;
        }

        String getName() {
            return name;
        }

        int getIsEnable() {
            return isEnable;
        }

        int getOrderNum() {
            return orderNum;
        }
    }

    /**
     * One conversation entry from the JSON backup. The field defaults ("xms" and an empty
     * recipient string) stand whenever those keys are missing from the entry. categoriesInfo stays
     * null until set, and getThreadInfoList sets it, with a non-empty list, on every entry it
     * keeps.
     */
    public static class ThreadInfo {
        long threadId;
        String threadType = "xms";
        String recipients = "";
        String sessionId = null;
        String sessionId2 = null;
        int imType = 0;
        int conversationType = 0;
        ArrayList<CategoryInfo> categoriesInfo;

        public void setThreadId(long threadId) {
            this.threadId = threadId;
        }

        public void setThreadType(String threadType) {
            this.threadType = threadType;
        }

        public void setRecipients(String recipients) {
            this.recipients = recipients;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public void setSessionId2(String sessionId2) {
            this.sessionId2 = sessionId2;
        }

        public void setImType(int imType) {
            this.imType = imType;
        }

        public void setConversationType(int conversationType) {
            this.conversationType = conversationType;
        }

        public void setCategoriesInfo(ArrayList<CategoryInfo> categoriesInfo) {
            this.categoriesInfo = categoriesInfo;
        }

        long getThreadId() {
            return threadId;
        }

        String getThreadType() {
            return threadType;
        }

        String getRecipients() {
            return recipients;
        }

        String getSessionId() {
            return sessionId;
        }

        int getConversationType() {
            return conversationType;
        }

        ArrayList<CategoryInfo> getCategoriesInfo() {
            return categoriesInfo;
        }
    }

    /**
     * One row of the device's thread_categories table, as loaded by loadThreadCategoriesInfo; a
     * categoryType of 1 marks a link that the database restore does not carry over.
     */
    public static class ThreadCategoryInfo {
        long categoryId;
        int categoryType;

        public ThreadCategoryInfo(long categoryId, int categoryType) {
            this.categoryId = categoryId;
            this.categoryType = categoryType;
        }

        long getCategoryId() {
            return categoryId;
        }

        int getCategoryType() {
            return categoryType;
        }
    }

    /**
     * The database is only touched when parsing returns 0. A missing file also returns 0 with an
     * empty list, so restoreCategories then runs with nothing to do and reports success with both
     * counters at zero.
     */
    public static CategoriesBnrResult restoreCategoriesByFile(Context context, String jsonFilePath) {
        String TAG = "TP/CategoriesBnR";
        ArrayList<ThreadInfo> threadInfoList = new ArrayList<>();

        int result = getThreadInfoList(jsonFilePath, threadInfoList);
        if (result != 0) {
            Log.d(TAG, "failed getThreadInfoList");
            return new CategoriesBnrResult(result);
        }

        CategoriesBnrResult returnResult = restoreCategories(context, threadInfoList);
        Log.d(TAG, "restoreCategoriesByFile result : " + returnResult.restoreResult);
        return returnResult;
    }

    /**
     * Fills threadInfoList from a file shaped as
     * {"threads_info":[{"thread_id":..,"categories":[..]},..]} and returns 0 on success or when
     * the file is missing. It returns 1 if the first top-level key is anything else or if any
     * exception is thrown while reading.
     */
    private static int getThreadInfoList(String jsonFilePath, ArrayList<ThreadInfo> threadInfoList) {
        String TAG = "TP/CategoriesBnR";
        File jsonFile = new File(jsonFilePath);
        if (!jsonFile.exists()) {
            Log.d(TAG, "category_restore json does not exist");
            return 0;
        }

        // Starts as failure so that an error before the title check is reported as 1.
        int result = 1;

        try (FileInputStream fis = new FileInputStream(jsonFile);
             InputStreamReader isr = new InputStreamReader(fis);
             JsonReader reader = new JsonReader(isr)) {

            reader.beginObject();
            // Only the first name in the top-level object is examined; any keys after threads_info
            // are never read.
            String title = reader.nextName();
            if ("threads_info".equals(title)) {
                Log.d(TAG, "title : " + title);
                // Set to success before the array is read. An exception part way through still
                // turns it back to 1 in the catch, and the caller then discards the partly filled
                // list.
                result = 0;
                reader.beginArray();
                while (reader.hasNext()) {
                    ThreadInfo threadInfo = new ThreadInfo();
                    ArrayList<CategoryInfo> categoryInfos = new ArrayList<>();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        switch (name) {
                            case "thread_id":
                                threadInfo.setThreadId(reader.nextLong());
                                break;
                            case "thread_type":
                                threadInfo.setThreadType(reader.nextString());
                                break;
                            case "recipients":
                                threadInfo.setRecipients(reader.nextString());
                                break;
                            case "session_id":
                                String sessionId = reader.nextString();
                                // The backup can hold the literal text "null" for an absent
                                // session, so both that text and a real null are stored as null.
                                if (sessionId == null || "null".equals(sessionId)) {
                                    sessionId = null;
                                }
                                threadInfo.setSessionId(sessionId);
                                break;
                            case "session_id2":
                                String sessionId2 = reader.nextString();
                                if (sessionId2 == null || "null".equals(sessionId2)) {
                                    sessionId2 = null;
                                }
                                threadInfo.setSessionId2(sessionId2);
                                break;
                            case "im_type":
                                threadInfo.setImType(reader.nextInt());
                                break;
                            case "conversation_type":
                                threadInfo.setConversationType(reader.nextInt());
                                break;
                            case "categories":
                                // getCategoriesInfo consumes the whole "categories" array and
                                // returns only the valid entries, so this thread's list can end up
                                // empty.
                                categoryInfos.addAll(getCategoriesInfo(reader));
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }

                    reader.endObject();

                    // Threads with no usable category are dropped here. Every kept ThreadInfo
                    // therefore has a non-null, non-empty categoriesInfo, which restoreCategories
                    // iterates without a null check.
                    if (!categoryInfos.isEmpty()) {
                        threadInfo.setCategoriesInfo(categoryInfos);
                        threadInfoList.add(threadInfo);
                    }
                }

                reader.endArray();
                reader.endObject();
            } else {
                Log.d(TAG, "fail()");
                result = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "getThreadInfoList exception : " + e.getMessage());
            result = 1;
        }
        return result;
    }

    /**
     * Reads a JSON array of category objects positioned at the reader's current value. Defaults
     * per entry are id 0, empty name, is_enable 1 and order_num 1. An IOException is logged and
     * the entries collected so far are returned; any other exception propagates to
     * getThreadInfoList's catch.
     */
    private static ArrayList<CategoryInfo> getCategoriesInfo(JsonReader jsonReader) {
        String TAG = "TP/CategoriesBnR";
        ArrayList<CategoryInfo> categoryInfos = new ArrayList<>();

        try {
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                String categoryName = "";
                long categoryId = 0;
                int categoryIsEnable = 1;
                int categoryOrderNum = 1;

                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    switch (name) {
                        case "id":
                            categoryId = jsonReader.nextLong();
                            break;
                        case "name":
                            categoryName = jsonReader.nextString();
                            break;
                        case "is_enable":
                            categoryIsEnable = jsonReader.nextInt();
                            break;
                        case "order_num":
                            categoryOrderNum = jsonReader.nextInt();
                            break;
                        default:
                            jsonReader.skipValue();
                            break;
                    }
                }
                // An entry is kept only with a positive id and a non-empty name. For example,
                // {"id":3,"name":"Work"} becomes (3, "Work", 1, 1), while {"id":0,"name":"Work"}
                // or an entry with no name is dropped.
                if (categoryId > 0 && !TextUtils.isEmpty(categoryName)) {
                    categoryInfos.add(new CategoryInfo(categoryId, categoryName, categoryIsEnable, categoryOrderNum));
                }

                jsonReader.endObject();
            }

            jsonReader.endArray();
        } catch (IOException e) {
            Log.d(TAG, "getCategoriesInfo exception e : " + e.getMessage());
        }
        return categoryInfos;
    }

    /**
     * Maps each device category _id to its name. LongSparseArray keeps its entries sorted by key,
     * so the ORDER BY does not affect iteration. The name lookup in restoreCategories finds the
     * first equal name in ascending _id order.
     */
    private static LongSparseArray<String> loadCategoriesName(SQLiteDatabase sqLiteDatabase) {
        String SQL_CATEGORIES_ORDER = "ORDER BY order_num ASC";
        LongSparseArray<String> categoryNames = new LongSparseArray<>();
        String query = "SELECT _id, name FROM categories " + SQL_CATEGORIES_ORDER;
        try (Cursor cursor = sqLiteDatabase.rawQuery(query, null)) {
            while (cursor != null && cursor.moveToNext()) {
                categoryNames.put(cursor.getLong(0), cursor.getString(1));
            }
        }
        return categoryNames;
    }

    /**
     * Runs in three passes: resolve categories and threads, insert the categories that are
     * missing, then insert the links. The result stays at 1 only for a null list; otherwise
     * restoreResult becomes 0 at the end even if single inserts failed, and the two counters
     * report what was written.
     */
    public static CategoriesBnrResult restoreCategories(Context context, ArrayList<ThreadInfo> threadInfoList) {
        String TAG = "TP/CategoriesBnR";
        CategoriesBnrResult categoriesBnrResult = new CategoriesBnrResult(1);

        if (threadInfoList == null) {
            return categoriesBnrResult;
        }

        String SQL_TABLE_CATEGORIES = "categories";
        String SQL_TABLE_THREAD_CATEGORIES = "thread_categories";
        String categoryName;
        long categoryId;
        int categoryOrderNum = 0;

        MmsSmsDatabaseHelper mmsSmsDatabaseHelper = MmsSmsDatabaseHelper.getInstance(context);
        SQLiteDatabase sqLiteDatabase = mmsSmsDatabaseHelper.getWritableDatabase();

        // MAX over an empty table yields one NULL row, which the cursor reads as 0, so new
        // categories then start at order_num 1.
        categoryOrderNum = getMaxOrder(sqLiteDatabase);
        LongSparseArray<String> categoryNames = loadCategoriesName(sqLiteDatabase);

        // Maps backup thread id to device thread id, and is filled only for threads with a
        // positive id that resolve to a positive device id.
        LongSparseArray<Long> threadIdMap = new LongSparseArray<>();
        // Maps backup thread id to every backup category id listed for that thread, whether or not
        // the category resolves later.
        LongSparseArray<ArrayList<Long>> categoriesMap = new LongSparseArray<>();
        // Maps backup category id to device _id; it is filled by name matches here and by inserts
        // in the second pass.
        LongSparseArray<Long> categoryIdMap = new LongSparseArray<>();
        // Holds categories with no name match, keyed by backup order_num; two such categories
        // sharing an order_num keep only the later one.
        LongSparseArray<CategoryInfo> categoryInfos = new LongSparseArray<>();

        for (ThreadInfo threadInfo : threadInfoList) {
            long threadId = threadInfo.getThreadId();
            String address = threadInfo.getRecipients();

            // A recipient string of just ";", or one that AddressUtil flags, is replaced by its
            // unknown-address value before splitting, so the set is never built from empty pieces
            // of ";".
            if (";".equals(address) || AddressUtil.isNeedUpdateUnknownAddress(address)) {
                address = AddressUtil.getUnknownAddress();
            }
            // Splitting on ';' and collecting into a set collapses duplicates; "a;b;a" gives
            // {"a","b"}.
            final Set<String> recipients = new HashSet<>(Arrays.asList(address.split(";")));

            ArrayList<CategoryInfo> categoryInfoList = threadInfo.getCategoriesInfo();
            ArrayList<Long> categoryIdList = new ArrayList<>();
            for (CategoryInfo categoryInfo : categoryInfoList) {
                long backupCategoryId = categoryInfo.getId();
                categoryIdList.add(backupCategoryId);
                // A category already resolved while handling an earlier thread is not looked up
                // again, but its id was still added to this thread's list above, so the link is
                // still made.
                if (categoryIdMap.get(backupCategoryId) != null) {
                    continue;
                }
                Log.d(TAG, "backup categoryName : " + categoryInfo.getName());
                final int index = categoryNames.indexOfValueByValue(categoryInfo.getName());
                if (index >= 0) {
                    categoryId = categoryNames.keyAt(index);
                    Log.d(TAG, "search categoryId : " + categoryId);
                    // Only a positive local id counts as a match; otherwise the category falls
                    // through to be created.
                    if (categoryId > 0) {
                        categoryIdMap.put(backupCategoryId, categoryId);
                        continue;
                    }
                }
                categoryInfos.put(categoryInfo.getOrderNum(), categoryInfo);
            }

            // Threads with a non-positive backup id still contribute categories to be created but
            // get no links.
            if (threadId > 0) {
                categoriesMap.put(threadId, categoryIdList);

                final long newThreadId;
                String threadType = threadInfo.getThreadType();
                // "im" threads are found or created by recipients plus session id and conversation
                // type; every other type uses the recipient set alone.
                if ("im".equals(threadType)) {
                    String sessionId = threadInfo.getSessionId();
                    newThreadId = BnRUtils.getOrCreateThreadId(context, recipients, sessionId,
                            "", "", false, false, "im",
                            threadInfo.getConversationType(), false);
                } else {
                    newThreadId = BnRUtils.getOrCreateThreadId(context, recipients, false, 0);
                }

                // A thread left out of threadIdMap is skipped in the linking pass.
                if (newThreadId > 0) {
                    threadIdMap.put(threadId, newThreadId);
                    Log.e(TAG, "thread mapping old/new : " + threadId + "/" + newThreadId);
                } else {
                    Log.e(TAG, "failed to find threadId, old : " + threadId);
                }
            }
        }

        // LongSparseArray iterates in ascending key order, so new categories are appended in
        // backup order_num order, numbered on from the device maximum. For example, with a maximum
        // of 4 and backup orders 2 and 7, they get 5 and 6.
        final int N = categoryInfos.size();
        for (int i = 0; i < N; i++) {
            CategoryInfo restoredCategoryInfo = categoryInfos.get(categoryInfos.keyAt(i));
            categoryId = restoredCategoryInfo.getId();
            categoryName = restoredCategoryInfo.getName();
            int isEnable = restoredCategoryInfo.getIsEnable();

            ContentValues categoryValues = new ContentValues();
            categoryValues.put("name", categoryName);
            categoryValues.put("is_enable", isEnable);
            categoryValues.put("order_num", ++categoryOrderNum);
            long categoryRowId = sqLiteDatabase.insert(SQL_TABLE_CATEGORIES, null, categoryValues);
            if (categoryRowId > 0) {
                categoriesBnrResult.restoredCategoryCnt++;
                // The insert returns a rowid, which is turned back into the _id used by links. If
                // that lookup yields -1, the mapping holds -1 and the linking pass skips this
                // category.
                long newCategoryId = getCategoryIdByRowId(sqLiteDatabase, categoryRowId);
                categoryIdMap.put(categoryId, newCategoryId);
            } else {
                // No mapping is recorded here, so every link to this category is skipped later.
                Log.e(TAG, "restoreCategoryByFile fail to insert category");
            }
        }

        final int M = categoriesMap.size();
        for (int i = 0; i < M; i++) {
            long threadId = categoriesMap.keyAt(i);
            long newCategoryId;
            long newThreadId = -1;
            // A thread with no mapping becomes 0, which the check below treats as unresolved.
            long filterThreadId = threadIdMap.get(threadId) != null ? threadIdMap.get(threadId) : 0;

            if (filterThreadId <= 0) {
                Log.e(TAG, "fail to find thread by threadIdMap, key : " + threadId);
                continue;
            }
            newThreadId = filterThreadId;

            ArrayList<Long> categoryIds = categoriesMap.get(threadId);
            for (long oldCategoryId : categoryIds) {
                // -1 stands for an unmapped category, and a category whose rowid lookup failed
                // lands in the same skip.
                long filterCategoryId = categoryIdMap.get(oldCategoryId) != null ? categoryIdMap.get(oldCategoryId) : -1;
                if (filterCategoryId < 0) {
                    Log.e(TAG, "fail to find categoryId by categoryIdMap");
                    continue;
                }
                newCategoryId = filterCategoryId;

                // Skips a link that already exists for this thread and category pair. If the check
                // itself throws, the insert still goes ahead.
                try (Cursor checkCursor = sqLiteDatabase.rawQuery("select count(*) from " + SQL_TABLE_THREAD_CATEGORIES
                        + " where thread_id = ? and category_id = ?", new String[]{String.valueOf(newThreadId), String.valueOf(newCategoryId)})) {
                    if (checkCursor != null && checkCursor.moveToFirst() && checkCursor.getInt(0) > 0) {
                        Log.d(TAG, "already exist category : " + newThreadId + ", threadId : " + newCategoryId);
                        continue;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "query thread_categories fail e : " + e.getMessage());
                }

                // Only thread_id and category_id are written; category_type is left to whatever
                // the table gives an omitted column.
                ContentValues threadCategoryValues = new ContentValues();
                threadCategoryValues.put("thread_id", newThreadId);
                threadCategoryValues.put("category_id", newCategoryId);
                long rowId = sqLiteDatabase.insert(SQL_TABLE_THREAD_CATEGORIES, null, threadCategoryValues);
                if (rowId > 0) {
                    categoriesBnrResult.restoredThreadCategories++;
                    Log.d(TAG, "restoreCategoryByFile insert thread_categories : " + rowId);
                } else {
                    Log.e(TAG, "restoreCategoryByFile fail to insert thread_categories");
                }
            }
        }

        categoriesBnrResult.restoreResult = 0;
        return categoriesBnrResult;
    }

    /**
     * Loads all device categories keyed by order_num, so rows sharing an order_num keep only one
     * entry. SparseArray iterates by ascending key, which puts later consumers in order_num order
     * regardless of the ORDER BY.
     */
    private static SparseArray<CategoryInfo> loadCategoriesInfo(SQLiteDatabase sqLiteDatabase) {
        String SQL_CATEGORIES_ORDER = "ORDER BY order_num ASC";
        SparseArray<CategoryInfo> categoryNames = new SparseArray<>();
        String query = "SELECT _id, name, is_enable, order_num FROM categories " + SQL_CATEGORIES_ORDER;
        try (Cursor cursor = sqLiteDatabase.rawQuery(query, null)) {
            while (cursor != null && cursor.moveToNext()) {
                int orderNum = cursor.getInt(3);
                categoryNames.put(orderNum, new CategoryInfo(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), orderNum));
            }
        }
        return categoryNames;
    }

    /**
     * Groups device thread_categories rows by thread_id, keeping category id and type. Rows with a
     * non-positive thread_id are dropped.
     */
    private static LongSparseArray<ArrayList<ThreadCategoryInfo>> loadThreadCategoriesInfo(SQLiteDatabase sqLiteDatabase) {
        String TAG = "TP/CategoriesBnR";
        LongSparseArray<ArrayList<ThreadCategoryInfo>> threadCategoriesInfo = new LongSparseArray<>();
        String query = "SELECT thread_id, category_id, category_type FROM thread_categories";
        try (Cursor cursor = sqLiteDatabase.rawQuery(query, null)) {
            while (cursor != null && cursor.moveToNext()) {
                long threadId = cursor.getLong(0);
                long categoryId = cursor.getLong(1);
                int categoryType = cursor.getInt(2);
                if (threadId <= 0) {
                    Log.d(TAG, "loadThreadCategoriesInfo, threadId : " + threadId);
                    continue;
                }

                // A thread's list is created on its first row; putting the same list back on later
                // rows leaves the mapping unchanged.
                ArrayList<ThreadCategoryInfo> threadCategoryInfos = threadCategoriesInfo.get(threadId);
                if (threadCategoryInfos == null) {
                    threadCategoryInfos = new ArrayList<>();
                }
                threadCategoryInfos.add(new ThreadCategoryInfo(categoryId, categoryType));
                threadCategoriesInfo.put(threadId, threadCategoryInfos);
            }
        }
        return threadCategoriesInfo;
    }

    /**
     * Converts a rowid returned by insert into the row's _id; returns -1 when no row matches. The
     * loop returns on the first row.
     */
    private static long getCategoryIdByRowId(SQLiteDatabase sqLiteDatabase, long rowId) {
        String query = "SELECT _id FROM categories WHERE rowid = " + rowId;
        try (Cursor cursor = sqLiteDatabase.rawQuery(query, null)) {
            while (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        }
        return -1L;
    }

    /**
     * An aggregate query always returns one row, so this gives the highest order_num, or 0 for an
     * empty table via the NULL read. The -1 fallback only applies when no row comes back at all.
     */
    private static int getMaxOrder(SQLiteDatabase sqLiteDatabase) {
        String query = "SELECT MAX(order_num) FROM categories";
        try (Cursor cursor = sqLiteDatabase.rawQuery(query, null)) {
            while (cursor != null && cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        }
        return -1;
    }

    /**
     * Merges a restored database into the device database, with backup rows taking precedence.
     * Device categories and links are read into memory before both tables are cleared, and backup
     * rows are inserted first. Device categories are then re-added only when no backup category
     * has the same name, and their links are re-attached under the merged ids.
     */
    public static void restoreCategories(SQLiteDatabase restoreDb, SQLiteDatabase originalDb, BnrCache bnrCache) {
        String TAG = "TP/CategoriesBnR";
        String CATEGORIES = "categories";
        String THREAD_CATEGORIES = "thread_categories";
        SparseArray<CategoryInfo> categoryInfoList = loadCategoriesInfo(originalDb);
        LongSparseArray<ArrayList<ThreadCategoryInfo>> threadCategoryInfoList = loadThreadCategoriesInfo(originalDb);
        // Both loads must run before these deletes, since the snapshot is the only remaining copy
        // of the device rows.
        originalDb.delete(CATEGORIES, null, null);
        originalDb.delete(THREAD_CATEGORIES, null, null);

        HashMap<String, Long> categoryMapWithName = new HashMap<>();
        LongSparseArray<Long> categoryMapWithOldId = new LongSparseArray<>();
        Set<Pair<Long, Long>> threadCategorySet = new HashSet<>();

        String SQL_SELECT_CATEGORIES = "SELECT * FROM " + CATEGORIES + " ORDER BY _id ASC";
        String SQL_SELECT_THREAD_CATEGORIES = "SELECT * FROM " + THREAD_CATEGORIES + " ORDER BY _id ASC";

        ContentValues contentValues;

        Log.d(TAG, "insert original categories");
        try (Cursor cursor = restoreDb.rawQuery(SQL_SELECT_CATEGORIES, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // The row is read together with its _id so the old id can be mapped; removing it
                // before the insert lets the device table assign a new one.
                contentValues = BnRUtils.getContentValuesWithId(cursor);
                Long oldCategoryId = contentValues.getAsLong("_id");

                if (oldCategoryId == null) {
                    continue;
                }
                contentValues.remove("_id");
                String categoryName = contentValues.getAsString("name");

                long rowId = originalDb.insert(CATEGORIES, null, contentValues);
                if (rowId > 0) {
                    long newCategoryId = getCategoryIdByRowId(originalDb, rowId);
                    categoryMapWithOldId.put(oldCategoryId, newCategoryId);
                    // If the backup holds two categories with the same name, the later _id wins in
                    // this name map.
                    categoryMapWithName.put(categoryName, newCategoryId);
                    Log.d(TAG, "categories rowId :" + rowId + ", newId :" + newCategoryId + ", name : " + categoryName);
                } else {
                    Log.e(TAG, "fail : insert categories");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "backuped categories e : " + e.getMessage());
        }

        try (Cursor cursor = restoreDb.rawQuery(SQL_SELECT_THREAD_CATEGORIES, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // The rest of each link row is copied as read; only thread_id and category_id are
                // rewritten below.
                contentValues = BnRUtils.getContentValues(cursor);
                Long oldThreadId = contentValues.getAsLong("thread_id");
                if (oldThreadId == null) {
                    continue;
                }

                // The backup thread id is looked up in the "xms" map first and in the "im" map
                // only if that returns a negative value; 0 is also treated as not found by the
                // check below.
                long newThreadId = bnrCache.getThreadIdOnlyBackupMap("xms", oldThreadId);
                if (newThreadId < 0) {
                    newThreadId = bnrCache.getThreadIdOnlyBackupMap("im", oldThreadId);
                }

                if (newThreadId > 0) {
                    contentValues.put("thread_id", newThreadId);
                    Long oldCategoryId = contentValues.getAsLong("category_id");
                    if (oldCategoryId == null) {
                        Log.e(TAG, "fail : can not find categoryId");
                        continue;
                    }

                    Long newCategoryId = categoryMapWithOldId.get(oldCategoryId);
                    if (newCategoryId == null) {
                        Log.e(TAG, "fail : can not find newCategoryId");
                        continue;
                    }
                    contentValues.put("category_id", newCategoryId);

                    long rowId = originalDb.insert(THREAD_CATEGORIES, null, contentValues);
                    if (rowId > 0) {
                        // The pair is stored as (category, thread), and the duplicate check for
                        // device links builds its pairs in the same order.
                        threadCategorySet.add(Pair.create(newCategoryId, newThreadId));
                        Log.d(TAG, "threadId : " + newThreadId + ", CategoryId : " + newCategoryId);
                    } else {
                        Log.e(TAG, "fail : insert categories");
                    }
                } else {
                    Log.e(TAG, "fail : can not find newThreadId");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "backuped thread_categories e : " + e.getMessage());
        }

        Log.d(TAG, "insert old categories");
        LongSparseArray<Long> categoryRestoredMap = new LongSparseArray<>();

        // Read after the backup inserts, so device-only categories are numbered after the backup
        // ones.
        int maxOrder = getMaxOrder(originalDb);

        int N = categoryInfoList.size();
        for (int i = 0; i < N; i++) {
            // Iteration follows ascending device order_num, so re-added device categories keep
            // their relative order.
            CategoryInfo info = categoryInfoList.get(categoryInfoList.keyAt(i));
            if (info == null) {
                Log.e(TAG, "categoriesInfo.get(key) is null");
                continue;
            }

            long categoryId = info.getId();
            String categoryName = info.getName();
            if (TextUtils.isEmpty(categoryName)) {
                Log.e(TAG, "fail : category name is empty");
                continue;
            }

            // A device category whose name exists in the backup reuses the backup's new id. For
            // example, device "Work" with _id 5 and backup "Work" now at _id 12 gives 5 -> 12, so
            // the device's links move to the merged category.
            if (categoryMapWithName.get(categoryName) != null) {
                categoryRestoredMap.put(categoryId, categoryMapWithName.get(categoryName));
                continue;
            }

            if (categoryMapWithName.get(categoryName) == null) {
                contentValues = new ContentValues();
                contentValues.put("name", categoryName);
                contentValues.put("is_enable", info.getIsEnable());
                // Each re-added category takes the next order_num after everything inserted so
                // far.
                contentValues.put("order_num", ++maxOrder);

                long rowId = originalDb.insert(CATEGORIES, null, contentValues);
                if (rowId > 0) {
                    long newCategoryId = getCategoryIdByRowId(originalDb, rowId);
                    categoryRestoredMap.put(categoryId, newCategoryId);
                    Log.d(TAG, "categories rowId : " + rowId + ", newId : " + newCategoryId + ", name : " + categoryName);
                } else {
                    Log.e(TAG, "fail : restore categories");
                }
            }
        }

        int M = threadCategoryInfoList.size();
        for (int i = 0; i < M; i++) {
            // These thread ids come from the device's own table, which the restore does not
            // renumber, so they are used unchanged.
            long threadId = threadCategoryInfoList.keyAt(i);
            ArrayList<ThreadCategoryInfo> categoryIdList = threadCategoryInfoList.get(threadId);

            if (categoryIdList.isEmpty()) {
                continue;
            }

            for (ThreadCategoryInfo threadCategoryInfo : categoryIdList) {
                long newCategoryId;
                // A device category whose name was empty, or whose insert failed, has no entry
                // here, so its links are dropped.
                if (categoryRestoredMap.get(threadCategoryInfo.getCategoryId()) != null) {
                    newCategoryId = categoryRestoredMap.get(threadCategoryInfo.getCategoryId());
                } else {
                    Log.e(TAG, "restoredIdMap.get(categoryId) is null, categoryId : " + threadCategoryInfo.getCategoryId());
                    continue;
                }

                // Skips a link the backup already created for the same category and thread.
                if (threadCategorySet.contains(Pair.create(newCategoryId, threadId))) {
                    Log.d(TAG, "already exist category : " + newCategoryId + ", threadId : " + threadId);
                    continue;
                }

                // Automatically added categories (type 1) are not restored
                if (threadCategoryInfo.getCategoryType() == 1) {
                    Log.e(TAG, "restoreCategories() skip categoryType is TYPE_ADD_CATEGORY_AUTO(1)");
                    continue;
                }

                contentValues = new ContentValues();
                contentValues.put("thread_id", threadId);
                contentValues.put("category_id", newCategoryId);
                contentValues.put("category_type", threadCategoryInfo.getCategoryType());

                long threadCategoryId = originalDb.insert(THREAD_CATEGORIES, null, contentValues);
                if (threadCategoryId > 0) {
                    Log.d(TAG, "thread_categories threadId : " + threadId + ", category : " + newCategoryId);
                } else {
                    Log.e(TAG, "fail : restore thread_categories");
                }
            }
        }
    }
}
