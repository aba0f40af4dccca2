/*
 * Helpers for store links, the network check for ads, and time-based checks. Store links go
 * through startStore, which pins the intent to the Play Store app. openInPlayStore reports failure
 * so that a caller can fall back to openInBrowser, which opens the web page in any viewer.
 * isRecent compares a millisecond timestamp saved through PrefUtils with the current time.
 */
package com.brinedor.flashlight.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class ConfigUtils {
    private static final String STORE_PACKAGE = "com.android.vending";

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Opens the package's page in the Play Store app. False when the store could not be started.
     */
    public static boolean openInPlayStore(String packageName, Context context) {
        try {
            // When the store app is missing or cannot be started, startActivity throws, and that
            // becomes false here.
            startStore("market://details?id=" + packageName, context);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void openInBrowser(String packageName, Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            // NEW_TASK allows starting from an application or service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openMarketUrl(String url, Context context) {
        try {
            startStore(url, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void startStore(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Pinning the package means only the store app can resolve the URL; without that app,
        // startActivity throws instead of offering another handler.
        intent.setPackage(STORE_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Ads are requested only while the device has a connected network.
     */
    public static boolean isAdsAllowed(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network gives null, and null counts as not allowed.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when the time saved under key is less than the given minutes ago. A key never saved
     * (0) is not recent.
     */
    public static boolean isRecent(String key, int minutes) {
        long saved = PrefUtils.getLong(key, 0);
        // The 60L literal makes the product long before it can overflow int. For example, with 30
        // minutes the limit is 1,800,000 ms, so a time saved 20 minutes ago is recent and one
        // saved 40 minutes ago is not. A saved time in the future gives a negative difference,
        // which also counts as recent.
        return saved > 0 && System.currentTimeMillis() - saved < minutes * 60L * 1000L;
    }
}
