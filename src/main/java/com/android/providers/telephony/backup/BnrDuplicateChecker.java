/*
 * Detects SMS and MMS rows that already exist in the telephony database, so that items being
 * restored are not inserted twice. loadExistingItems reads every row of the sms or pdu table once.
 * It files each row id in a static per-type map under the hash of that row's key fields.
 * isDuplicatedItem hashes an incoming item, looks up that bucket and re-queries only those ids,
 * comparing fields exactly because different items can share a hash. initDuplicateChecker has to
 * run before any SMS description is built, since it changes how SMS dates are normalized, and
 * clearAllItemsMap empties the maps so the next load reads the tables again.
 */
package com.android.providers.telephony.backup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.telephony.secutil.SecProviderUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

public class BnrDuplicateChecker {
    private static final String TAG = "TP/BnRDuplicateChecker";
    /**
     * Shared by all callers: hash of key fields to the ids of rows with that hash; a bucket holds
     * several ids when rows repeat or hashes collide.
     */
    private static final HashMap<Integer, ArrayList<Long>> mSmsItemsMap = new HashMap<>();
    private static final HashMap<Integer, ArrayList<Long>> mMmsItemsMap = new HashMap<>();
    /**
     * Read by refineSmsDate at each call, so descriptions built before and after a change to this
     * flag hold differently truncated dates and will not match.
     */
    private static boolean mEnableSmsServerTime = false;

    public static class MmsItemDescription extends ItemDescription {
        String date;
        String messageBox;
        String messageId;
        String transactionId;

        @Override
        protected int generateHash() {
            String str;
            StringBuilder sb = new StringBuilder();
            sb.append(this.date);
            sb.append("%%");
            sb.append(this.messageBox);
            sb.append("%%");
            sb.append(this.transactionId);
            String fields = sb.toString();
            if (this.messageId != null) {
                StringBuilder withId = new StringBuilder();
                withId.append(this.messageId);
                withId.append(fields);
                str = withId.toString();
            } else {
                str = fields;
            }
            return str.hashCode();
        }

        @Override
        protected boolean isDuplicated(Cursor cursor) {
            String rowDate = cursor.getString(cursor.getColumnIndex("date"));
            String rowMessageBox = cursor.getString(cursor.getColumnIndex("msg_box"));
            String rowTransactionId = cursor.getString(cursor.getColumnIndex("tr_id"));
            String rowMessageId = cursor.getString(cursor.getColumnIndex("m_id"));
            // TextUtils.equals treats two nulls as equal, so a row without a message id matches an
            // item without one.
            if (TextUtils.equals(this.messageId, rowMessageId) && TextUtils.equals(this.date, rowDate) && TextUtils.equals(this.messageBox, rowMessageBox) && TextUtils.equals(this.transactionId, rowTransactionId)) {
                return true;
            }
            return false;
        }

        @Override
        protected Type getType() {
            return Type.MMS;
        }

        public MmsItemDescription(ContentValues contentValues) {
            super();
            this.date = contentValues.getAsString("date");
            this.messageBox = contentValues.getAsString("msg_box");
            this.transactionId = contentValues.getAsString("tr_id");
            this.messageId = contentValues.getAsString("m_id");
        }

        public MmsItemDescription(Cursor cursor) {
            super();
            this.date = cursor.getString(cursor.getColumnIndex("date"));
            this.messageBox = cursor.getString(cursor.getColumnIndex("msg_box"));
            this.transactionId = cursor.getString(cursor.getColumnIndex("tr_id"));
            this.messageId = cursor.getString(cursor.getColumnIndex("m_id"));
        }
    }

    // With server time enabled, the last three digits (milliseconds) are dropped.
    private static String refineSmsDate(String str) {
        if (mEnableSmsServerTime) {
            // For example "1234567" becomes "1234"; null or strings of three characters or fewer
            // all become "0", so such items share one date.
            return (str == null || str.length() <= 3) ? "0" : str.substring(0, str.length() - 3);
        }
        return str;
    }

    public static class SmsItemDescription extends ItemDescription {
        public String address;
        public String body;
        public String date;
        public String type;

        @Override
        protected int generateHash() {
            StringBuilder sb = new StringBuilder();
            sb.append(this.date);
            sb.append("%%");
            sb.append(this.type);
            sb.append("%%");
            sb.append(this.body);
            return sb.toString().hashCode();
        }

        @Override
        protected boolean isDuplicated(Cursor cursor) {
            // The row's date is truncated the same way as in the constructors, so both sides are
            // compared in the same form.
            String refinedDate = BnrDuplicateChecker.refineSmsDate(cursor.getString(cursor.getColumnIndex("date")));
            String rowType = cursor.getString(cursor.getColumnIndex("type"));
            String rowBody = cursor.getString(cursor.getColumnIndex("body"));
            String rowAddress = cursor.getString(cursor.getColumnIndex("address"));
            // The address is not part of the hash, so the same message to different recipients
            // lands in one bucket and is told apart here; PhoneNumberUtils.compare lets
            // differently formatted forms of one number still match.
            return TextUtils.equals(this.date, refinedDate) && TextUtils.equals(this.type, rowType) && TextUtils.equals(this.body, rowBody) && (TextUtils.equals(this.address, rowAddress) || PhoneNumberUtils.compare(this.address, rowAddress));
        }

        @Override
        protected Type getType() {
            return Type.SMS;
        }

        public SmsItemDescription(ContentValues contentValues) {
            super();
            this.date = BnrDuplicateChecker.refineSmsDate(contentValues.getAsString("date"));
            this.type = contentValues.getAsString("type");
            this.body = contentValues.getAsString("body");
            this.address = contentValues.getAsString("address");
        }

        public SmsItemDescription(Cursor cursor) {
            super();
            this.date = BnrDuplicateChecker.refineSmsDate(cursor.getString(cursor.getColumnIndex("date")));
            this.type = cursor.getString(cursor.getColumnIndex("type"));
            this.body = cursor.getString(cursor.getColumnIndex("body"));
            this.address = cursor.getString(cursor.getColumnIndex("address"));
        }
    }

    public enum Type {
        /**
         * Each projection lists _id plus exactly the columns that the matching constructor and
         * isDuplicated read; a column left out would make getColumnIndex return -1.
         */
        SMS(new String[]{"_id", "date", "type", "body", "address"}, "sms", SmsItemDescription::new),
        MMS(new String[]{"_id", "date", "msg_box", "tr_id", "m_id"}, "pdu", MmsItemDescription::new);

        final String[] DUPLICATION_CHECK_PROJECTION;
        final Function<Cursor, ItemDescription> ITEM_GETTER;
        final String TABLE;

        private Type(String[] projection, String table, Function<Cursor, ItemDescription> itemGetter) {
            this.DUPLICATION_CHECK_PROJECTION = projection;
            this.TABLE = table;
            this.ITEM_GETTER = itemGetter;
        }
    }

    public static void initDuplicateChecker(boolean enableSmsServerTime) {
        mEnableSmsServerTime = enableSmsServerTime;
    }

    private static Map<Integer, ArrayList<Long>> getItemMap(Type type) {
        int ordinal = type.ordinal();
        // SMS has ordinal 0 and MMS has ordinal 1; any other value gets an empty map, so lookups
        // on it find nothing.
        if (ordinal == 0) {
            return mSmsItemsMap;
        }
        if (ordinal != 1) {
            return Collections.emptyMap();
        }
        return mMmsItemsMap;
    }

    public static void loadExistingItems(SQLiteDatabase database, Type type) {
        if (database == null) {
            Log.i(TAG, "loadExistingItems(): failed!");
            return;
        }
        Map<Integer, ArrayList<Long>> itemMap = getItemMap(type);
        // A non-empty map counts as already loaded and skips the query; rows inserted after a load
        // stay unseen until clearAllItemsMap. A table that was empty gets queried again on each
        // call.
        if (itemMap.size() > 0) {
            Log.d(TAG, "SMS Items already loaded");
            return;
        }
        try (Cursor cursor = database.query(type.TABLE, type.DUPLICATION_CHECK_PROJECTION, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                loadExistingItem(cursor, type);
            }
        } catch (Exception e) {
            Log.i(TAG, "loadExistingItems(): failed!");
        }
    }

    private static void loadExistingItem(Cursor cursor, Type type) {
        Map<Integer, ArrayList<Long>> itemMap = getItemMap(type);
        ItemDescription description = type.ITEM_GETTER.apply(cursor);
        // The description's hash, cached after the first call, is the key; the row's _id is
        // appended to that bucket.
        if (!itemMap.containsKey(description.hashCode())) {
            itemMap.put(description.hashCode(), new ArrayList<>());
        }
        ArrayList<Long> ids = itemMap.get(description.hashCode());
        if (ids != null) {
            ids.add(Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
        }
    }

    public static boolean isDuplicatedItem(SQLiteDatabase database, ItemDescription itemDescription) {
        Map<Integer, ArrayList<Long>> itemMap = getItemMap(itemDescription.getType());
        // A miss means no existing row shares the hash, so the item counts as new without touching
        // the database.
        if (itemMap.containsKey(itemDescription.hashCode())) {
            ArrayList<Long> ids = itemMap.get(itemDescription.hashCode());
            if (ids != null) {
                return checkDuplication(database, ids, itemDescription);
            }
        }
        return false;
    }

    private static boolean checkDuplication(SQLiteDatabase database, Collection<Long> collection, ItemDescription itemDescription) {
        // Builds an _id IN selection from the bucket, so only candidate rows are re-read.
        String selectionIdsIn = SecProviderUtil.getSelectionIdsIn("_id", collection);
        try (Cursor cursor = database.query(itemDescription.getType().TABLE, itemDescription.getType().DUPLICATION_CHECK_PROJECTION, selectionIdsIn, null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (itemDescription.isDuplicated(cursor)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "checkDuplication(): error", e);
            return false;
        }
    }

    public static void clearAllItemsMap() {
        // Clearing both maps makes the next loadExistingItems call query the tables again.
        Stream.of(mSmsItemsMap, mMmsItemsMap).filter(Objects::nonNull).forEach(Map::clear);
    }

    public static abstract class ItemDescription {
        private int mHashCode;
        private boolean mHashComputed;

        /**
         * Private, so only the classes nested in BnrDuplicateChecker can extend it.
         */
        private ItemDescription() {
        }

        protected abstract int generateHash();

        protected abstract Type getType();

        protected abstract boolean isDuplicated(Cursor cursor);

        // Computed lazily so that the subclass fields are already set.
        @Override
        public int hashCode() {
            // Once cached, the value does not change if the fields are modified later.
            if (!this.mHashComputed) {
                this.mHashCode = generateHash();
                this.mHashComputed = true;
            }
            return this.mHashCode;
        }
    }
}
