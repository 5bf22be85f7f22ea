package com.android.providers.telephony;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Telephony;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.android.internal.telephony.TelephonyPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Caller checks shared by the message providers.
 */
public class ProviderUtil {
    // A nested query or a second statement lets a caller read past the table it asked for.
    private static final Pattern INVALID_SQL = Pattern.compile("(?i)\\bselect\\b|;|--|/\\*");

    private static boolean isSystemOrPhone(int uid) {
        int appId = UserHandle.getAppId(uid);
        return appId == Process.SYSTEM_UID || appId == Process.PHONE_UID || uid == Process.myUid();
    }

    /**
     * On an automotive device only the system, the phone process and this app itself have full
     * access; every other caller gets the restricted SQL checks of hasInValidQuerySql.
     */
    public static boolean isAccessRestricted(Context context, String callingPackage, int uid) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)
                && !isSystemOrPhone(uid) && !context.getPackageName().equals(callingPackage);
    }

    /**
     * For a restricted caller, a projection, selection or sort order that holds a nested query or
     * another statement is refused. "_id ASC LIMIT 10 OFFSET 20" passes.
     */
    public static boolean hasInValidQuerySql(boolean restricted, String[] projection,
            String selection, String sortOrder) {
        if (!restricted) {
            return false;
        }
        if (projection != null) {
            for (String column : projection) {
                if (isInvalid(column)) {
                    return true;
                }
            }
        }
        return isInvalid(selection) || isInvalid(sortOrder);
    }

    private static boolean isInvalid(String sql) {
        return sql != null && INVALID_SQL.matcher(sql).find();
    }

    public static boolean hasInValidSelectionSql(Context context, String callingPackage,
            String selection) {
        return hasInValidQuerySql(isAccessRestricted(context, callingPackage,
                Binder.getCallingUid()), null, selection, null);
    }

    /**
     * True when the caller gave no creator, or may not choose one; the caller's package is then
     * stored as the creator.
     */
    public static boolean shouldSetCreator(ContentValues values, int uid) {
        return !values.containsKey("creator") || !isSystemOrPhone(uid);
    }

    public static boolean shouldRemoveCreator(ContentValues values, int uid) {
        return values.containsKey("creator") && !isSystemOrPhone(uid);
    }

    /**
     * A change made by another app is told to the default SMS app, which owns the messages.
     */
    public static void notifyIfNotDefaultSmsApp(Uri uri, String callingPackage, Context context) {
        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
        if (defaultSmsPackage != null && !defaultSmsPackage.equals(callingPackage)) {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_EXTERNAL_PROVIDER_CHANGE, uri);
            intent.setPackage(defaultSmsPackage);
            context.sendBroadcast(intent);
        }
    }

    /**
     * "sub_id IN (...)" for the subscriptions of the user; "" when the device has none, so that
     * nothing is filtered; null when the user may see none of them.
     */
    public static String getSelectionBySubIds(Context context, UserHandle userHandle) {
        List<SubscriptionInfo> subs = context.getSystemService(SubscriptionManager.class)
                .getActiveSubscriptionInfoList();
        if (subs == null || subs.isEmpty()) {
            return "";
        }
        List<Integer> subIds = new ArrayList<>();
        for (SubscriptionInfo sub : subs) {
            if (TelephonyPermissions.checkSubscriptionAssociatedWithUser(context,
                    sub.getSubscriptionId(), userHandle)) {
                subIds.add(sub.getSubscriptionId());
            }
        }
        return subIds.isEmpty() ? null : "sub_id IN (" + TextUtils.join(",", subIds) + ")";
    }
}
