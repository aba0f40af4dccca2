/*
 * Wraps an OrientationEventListener that rounds the sensor angle to a quarter turn. Whenever that
 * quarter or the display rotation changes, it tells the listener the extra turn the preview needs.
 * start clears the remembered values and then resumes; resume enables the sensor and checks at
 * once; stop disables the sensor. lastQuarter and lastDisplay make repeated readings in one
 * position report nothing.
 */
package com.brinedor.helpr.mirror;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.brinedor.ledflashlight.R;

/**
 * Follows how the phone is held, in quarter turns, and tells the mirror screen when the preview
 * rotation must be applied again.
 * <p>
 * The screen sets getDisplayRotation(true) + getDisplayOrientation(cameraId) + viewDegrees.
 * getDisplayOrientation already counts the display rotation, so viewDegrees is the turn that
 * takes the extra display rotation back out: (360 - display rotation) % 360. In a portrait-only
 * screen that is always 0, which keeps the picture upright like a real mirror whichever way the
 * phone is turned; when the screen turns (including 180 degree flips, which do not recreate the
 * activity) the preview is turned with it.
 */
public class OrientationTracker {
    /**
     * Used in report to look up the window manager for the current display rotation.
     */
    private final Context context;
    private final Camera camera;
    private final OrientationListener listener;
    /**
     * Built once in the constructor; enable and disable switch its readings on and off.
     */
    private final OrientationEventListener eventListener;
    /**
     * Last reported quarter turn and display rotation, -1 when nothing was reported yet.
     */
    private int lastQuarter = -1;
    private int lastDisplay = -1;

    public interface OrientationListener {
        void onOrientationChanged(int viewDegrees);

        /**
         * Not called by the tracker itself; the screen's correct button restarts tracking.
         */
        void onRestartRequested();
    }

    public OrientationTracker(Context context, Camera camera, int cameraId, OrientationListener listener) {
        this.context = context;
        this.camera = camera;
        this.listener = listener;
        eventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                // ORIENTATION_UNKNOWN arrives when the device is too close to flat to tell; such
                // readings are skipped.
                if (orientation != ORIENTATION_UNKNOWN) {
                    // Rounds to the nearest quarter: 44 gives (89/90)*90 = 0, 46 gives 90, and 316
                    // gives 360, which the modulo turns into 0.
                    report(((orientation + 45) / 90 * 90) % 360);
                }
            }
        };
    }

    /**
     * Reports when the phone's quarter turn or the display rotation differs from the last report.
     */
    private void report(int quarter) {
        // Without a camera nothing is reported, and the last values stay as they were.
        if (camera == null) {
            return;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int display = toDegrees(wm.getDefaultDisplay().getRotation());
        // The display turns a moment after the phone does, so a change of either counts.
        if (quarter != lastQuarter || display != lastDisplay) {
            lastQuarter = quarter;
            lastDisplay = display;
            // For example, a display at 90 gives (360 - 90) % 360 = 270; a display at 0 gives 360,
            // which the modulo turns into 0.
            listener.onOrientationChanged((360 - display) % 360);
        }
    }

    /**
     * Tracks afresh: the current display rotation is reported now, the phone's position on the
     * next reading.
     */
    public void start() {
        // With both set to -1, the report made by resume finds that the display rotation differs
        // and always fires. The quarter stays -1 until the next sensor reading, which then fires
        // again.
        lastQuarter = -1;
        lastDisplay = -1;
        resume();
    }

    /**
     * Goes on tracking; a display rotation not yet reported (as after onResume) is reported now.
     */
    public void resume() {
        eventListener.enable();
        // Passing lastQuarter keeps the quarter unchanged, so only a display rotation different
        // from lastDisplay triggers a report here.
        report(lastQuarter);
    }

    public void stop() {
        eventListener.disable();
    }

    /**
     * The display's rotation: in degrees (0, 90, 180, 270) when inDegrees is true, otherwise the
     * Surface.ROTATION_* value.
     */
    public static int getDisplayRotation(boolean inDegrees, Activity activity) {
        // Needs an Activity for its window manager, whereas report gets the window manager from
        // the context's system service.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        return inDegrees ? toDegrees(rotation) : rotation;
    }

    private static int toDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                // ROTATION_0 and any unexpected value both map to 0.
                return 0;
        }
    }

    public static void reportError(Context context) {
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, R.string.camera_error, Toast.LENGTH_SHORT).show();
    }
}
