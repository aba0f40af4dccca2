/*
 * Drives the main screen through its start-time settings, the torch button, the double back press
 * to leave, and recreation. The screen's camera is a static field read by class, so every check
 * sees the camera of the newest instance. The private helpers send a complete back press, advance
 * the main looper's fake clock, and read the current flash mode.
 */
package com.brinedor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.brinedor.flashlight.utils.PrefUtils;
import com.brinedor.flashlight.utils.TorchController;
import com.brinedor.ledflashlight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestHost.prepare();
    }

    @Test
    public void startStoresTheFloatWindowOnceAndShowsTheMainScreen() {
        // These values are already stored before the main screen is built here, so the
        // application's start must have written them.
        assertEquals("19:0", PrefUtils.getString("FLOAT_VIEW_START_TIME", ""));
        assertEquals("7:0", PrefUtils.getString("FLOAT_VIEW_STOP_TIME", ""));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_open).getVisibility());
        assertTrue(FlashlightApplication.adSdkReady);
    }

    @Test
    public void torchIsOnAtOpenAndTheButtonTogglesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        activity.findViewById(R.id.btn_open).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        activity.findViewById(R.id.btn_open).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesAndTheCameraIsReleasedAfter() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Camera camera = TestHost.field(MainActivity.class, "camera");
        // The first back press only shows the exit toast and keeps the screen open. A second press
        // within the window finishes it.
        back(activity);
        assertEquals(activity.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
        // Destroying the screen does not release the camera at once. The release waits on the main
        // looper and has happened only after 500 ms of looper time.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(camera).isReleased());
        idle(500);
        assertTrue(shadowOf(camera).isReleased());
        // After the release the torch is off, both on the kept reference and on the static field.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, TorchController.getFlashMode(camera));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
    }

    @Test
    public void recreatingTheScreenReleasesTheOldCameraAndTheTorchStaysOn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Camera first = TestHost.field(MainActivity.class, "camera");
        // Recreation builds a new instance that opens a second camera into the same static field.
        // The first camera is released only after the looper runs.
        controller.recreate();
        idle(500);
        assertTrue(shadowOf(first).isReleased());
        assertFalse(shadowOf((Camera) TestHost.field(MainActivity.class, "camera")).isReleased());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
    }

    @Test
    public void backAfterMoreThanTwoSecondsToastsAgainInsteadOfLeaving() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        back(activity);
        ShadowToast.reset();
        // the app reads the wall clock (System.currentTimeMillis), which Robolectric does not fake
        // for app classes: the first press is moved 2001 ms into the past instead
        long firstPress = TestHost.field(activity, "lastBackPressTime");
        // 2001 ms is just past the two-second window, so the next press counts as a first press
        // again.
        TestHost.set(activity, "lastBackPressTime", firstPress - 2001);
        back(activity);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    private static void back(MainActivity activity) {
        // Both halves of the key press are sent, so this is a complete press whichever event the
        // screen acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void idle(long millis) {
        // idleFor moves the looper's fake clock forward and runs the messages that fall due, so
        // delayed posts run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String flashMode() {
        Camera camera = TestHost.field(MainActivity.class, "camera");
        return TorchController.getFlashMode(camera);
    }
}
