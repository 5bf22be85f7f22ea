/*
 * Static helpers for the telephony provider that hold no state, so they can be called in any
 * order. They build SQL IN and NOT IN selections from id collections, copy a cursor row into
 * ContentValues, and decide whether inserted values still need SIM identity columns. They also
 * check package permissions through PackageManager and trim a path to its last segment.
 */
package com.android.providers.telephony.secutil;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SemPlatform;
import android.text.TextUtils;

import java.util.Iterator;

public class SecProviderUtil {
    public static boolean isSepOver135() {
        // True for any platform integer at or above the fixed threshold, false below it.
        return SemPlatform.SEM_PLATFORM_INT >= 130500;
    }

    public static boolean shouldSkipInsertedMessage(String packageName) {
        // Comparing from the literal side means a null packageName gives false instead of
        // throwing. Case is ignored, so any of the three fixed names in any letter case matches.
        return "com.samsung.android.scloud".equalsIgnoreCase(packageName) ||
                "com.wssnps".equalsIgnoreCase(packageName) ||
                "com.sec.android.easyMover".equalsIgnoreCase(packageName);
    }

    public static void setExtraCallingPkg(Intent intent, String callingPkg) {
        // putExtras merges this bundle into the intent's extras, so only the "calling_pkg" key is
        // set or replaced.
        Bundle allData = new Bundle();
        allData.putString("calling_pkg", callingPkg);
        intent.putExtras(allData);
    }

    public static String getSelectionIdsIn(String columnName,Iterable<?> ids) {
        // Values are joined with commas and no quoting, so this suits numeric ids; ids [3,7] give
        // "col IN (3,7)".
        return columnName + " IN ("+ TextUtils.join(",", ids) + ")";
    }

    public static String getSelectionStringsIn(String columnName, Iterable<?> ids) {
        Iterator<?> iterator = ids.iterator();
        // An empty iterable yields "" rather than "col IN ()", so the caller gets no condition at
        // all.
        if(!iterator.hasNext()) {
            return "";
        }else {
            StringBuilder builder = new StringBuilder();
            // Each value is wrapped in single quotes without escaping; ["a","b"] gives "col IN
            // ('a', 'b')".
            builder.append(columnName).append(" IN ('").append(iterator.next()).append("'");
            while(iterator.hasNext()) {
                builder.append(", ").append("'").append(iterator.next()).append("'");
            }

            return builder.append(")").toString();
        }
    }

    public static String getSelectionIdsNotIn(String columnName,Iterable<?> ids) {
        // Uses the same unquoted join as getSelectionIdsIn; ids [3,7] give "col NOT IN (3,7)".
        return columnName + " NOT IN ("+ TextUtils.join(",", ids) + ")";
    }

    /**
     * Reads whatever row the cursor is positioned on, so the caller must move it first. The switch
     * on the column type picks the matching getter, so integers are stored as Long, floats as
     * Double and blobs as byte[].
     */
    public static ContentValues getContentValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        String[] columnNames = cursor.getColumnNames();
        for (int index = 0; index < columnNames.length; index++) {
            switch (cursor.getType(index)) {
                case Cursor.FIELD_TYPE_NULL:
                    // NULL columns are skipped, so their keys are absent from the result rather
                    // than present with a null value.
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(columnNames[index], cursor.getLong(index));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(columnNames[index], cursor.getDouble(index));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    values.put(columnNames[index], cursor.getString(index));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(columnNames[index], cursor.getBlob(index));
                    break;
            }
        }
        return values;
    }

    /**
     * True only when sub_id is present and above -1, the creator is not the messaging package, and
     * neither sim_imsi nor sim_slot is present yet. For example {sub_id:0} gives true, {sub_id:0,
     * sim_slot:1} gives false and {sub_id:-1} gives false. Null values give false.
     */
    public static boolean shouldAddImsiAndSlot(ContentValues values) {
        boolean shouldUpdate = false;
        if (values != null) {
            String creator = values.getAsString("creator");
            Integer subId = values.getAsInteger("sub_id");
            boolean bMessage = !TextUtils.isEmpty(creator) && "com.samsung.android.messaging".equalsIgnoreCase(creator);
            boolean bSubId = subId != null && subId > -1;
            boolean bSimImsi = values.containsKey("sim_imsi");
            boolean bSimSlot = values.containsKey("sim_slot");
            shouldUpdate = bSubId && !bMessage && !bSimImsi && !bSimSlot;
        }
        return shouldUpdate;
    }
    public static boolean isGrantedPackage(Context context, String permission, String packageName) {
        // The check is made for the named package through PackageManager, not for the calling
        // process.
        if(PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(permission, packageName)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasReadPrivilegedPhoneStatePermission(Context context, String packageName) {
        if(isGrantedPackage(context, "android.permission.READ_PRIVILEGED_PHONE_STATE", packageName)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getFileName(String path) {
        // A null path gives idx -1, so null is returned unchanged.
        int idx = (path == null) ? -1 : path.lastIndexOf('/');
        if (idx >= 0) {  // If separator doesn't exist, idx will be -1.
            // "a/b/c.txt" becomes "c.txt", and a path ending in '/' such as "a/b/" becomes "".
            path = path.substring(idx + 1);
        }
        return path;
    }
}
