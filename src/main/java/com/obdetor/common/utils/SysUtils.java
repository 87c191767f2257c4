/*
 * Reads facts about the running app from its own package: version code and name from PackageInfo,
 * the debuggable flag from ApplicationInfo, and edition switches from boolean manifest meta-data.
 * A failed lookup with NameNotFoundException falls back to 0, null or false instead of throwing.
 */
package com.obdetor.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class SysUtils {

    /**
     * Shared by both version getters; it returns null only when the package manager cannot find
     * the app's own package name.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static boolean isDebuggable(Context context) {
        // A bitwise test of FLAG_DEBUGGABLE on the Context's ApplicationInfo flags, with no
        // package manager lookup.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isProEdition(Context context) {
        return getMetaDataFlag(context, "pro");
    }

    public static boolean isFetEdition(Context context) {
        return getMetaDataFlag(context, "fet");
    }

    /** A boolean &lt;meta-data&gt; of the app manifest's &lt;application&gt;, false when absent. */
    private static boolean getMetaDataFlag(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null && metaData.getBoolean(name, false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
