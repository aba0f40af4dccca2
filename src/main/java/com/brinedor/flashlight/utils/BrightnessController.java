/*
 * Both calls go through Settings.System and catch every exception, so a caller never sees a
 * failure: a read returns -1 and a failed write is only logged.
 */
package com.brinedor.flashlight.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * Reads and writes the system screen brightness (0-255).
 */
public class BrightnessController {

    /**
     * -1 when the setting cannot be read, which the screens take as "nothing saved".
     */
    public static int getBrightness(Context context) {
        try {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static void setBrightness(ContentResolver resolver, int brightness) {
        try {
            // Any exception, such as a missing permission to write system settings, is logged and
            // the setting stays as it was.
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
