/*
 * hasPermission checks the grant and requestPermission sends the user to the settings page that
 * grants it. No result comes back, so a caller has to call hasPermission again after the user
 * returns.
 */
package com.brinedor.flashlight.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

/**
 * The "draw over other apps" permission the floating button needs from Android 6.0 on.
 */
public class OverlayPermission {

    public static boolean hasPermission(Context context) {
        // Below API 23 this permission is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Opens this app's overlay-permission settings page from the view's context.
     */
    public static void requestPermission(View view) {
        Context context = view.getContext();
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            // An activity context can start the page in its own task; any other context needs
            // NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            // A device without this settings screen makes startActivity throw, and that is only
            // logged.
            e.printStackTrace();
        }
    }
}
