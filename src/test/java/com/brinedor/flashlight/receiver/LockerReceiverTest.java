/*
 * Robolectric tests of the floating torch button. With FLOAT_VIEW_STATE on and FloatMonitorService
 * created in setUp, a screen-off broadcast should start FloatViewService only when the local time
 * lies in the start and stop times saved in preferences. Helpers move the default time zone to a
 * chosen local hour, save the time window, send screen-off and report whether the service started,
 * and dispatch touches. tearDown restores the default zone, since localHour changes it for the
 * whole JVM.
 */
package com.brinedor.flashlight.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.brinedor.flashlight.FlashlightApplication;
import com.brinedor.flashlight.TestHost;
import com.brinedor.flashlight.service.FloatMonitorService;
import com.brinedor.flashlight.service.FloatViewService;
import com.brinedor.flashlight.utils.PrefUtils;
import com.brinedor.flashlight.utils.TorchController;
import com.brinedor.flashlight.view.MyFloatView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LockerReceiverTest {
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() {
        app = TestHost.prepare();
        PrefUtils.putBoolean("FLOAT_VIEW_STATE", true);
        Robolectric.buildService(FloatMonitorService.class).create();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void screenOffShowsTheButtonTapTogglesTorchDragMovesUnlockRemoves() {
        localHour(12);
        window("11:00", "14:00");
        assertTrue(screenOffStartsButton());
        ServiceController<FloatViewService> service = Robolectric.buildService(FloatViewService.class).create();
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        // The most recently added window view is taken as the floating button.
        MyFloatView button = (MyFloatView) views.get(views.size() - 1);

        // A down and an up at the same point make a tap: the first tap must leave the button's
        // camera in torch mode, and the second must clear its camera field to null.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, TorchController.getFlashMode(TestHost.field(button, "camera")));
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertNull(TestHost.field(button, "camera"));

        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // Dragging to (100,150) must place the window at screen size minus pointer position; on a
        // 480 by 800 screen that gives x 380 and y 650.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 100, 150);
        WindowManager.LayoutParams params = ((FlashlightApplication) app).getLayoutParams();
        assertEquals(dm.widthPixels - 100, params.x);
        assertEquals(dm.heightPixels - 150, params.y);

        // Unlocking must stop FloatViewService, and destroying the service must take the button
        // out of the window manager.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FloatViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(windows.getViews().contains(button));
    }

    @Test
    public void timeWindowInsideOutsideAcrossMidnightUnsetOrMalformed() {
        localHour(12);
        window("09:00", "17:00");
        assertTrue(screenOffStartsButton());
        window("14:00", "17:00");
        assertFalse(screenOffStartsButton());
        window("22:00", "06:00");
        assertFalse(screenOffStartsButton());
        localHour(23);
        assertTrue(screenOffStartsButton());
        localHour(2);
        assertTrue(screenOffStartsButton());
        window("", "06:00");
        assertFalse(screenOffStartsButton());
        window("0:00", "23");
        assertFalse(screenOffStartsButton());
        window("0:00", "23:59");
        PrefUtils.putBoolean("FLOAT_VIEW_STATE", false);
        assertFalse(screenOffStartsButton());
    }

    /** Sets the default time zone so that the local time now falls in the given hour. */
    private static void localHour(int hour) {
        // Example: with a UTC hour of 20 and hour 2, (2-20)%24 is -18, +36 and %24 give 18, and
        // -12 gives +6 hours, so the local time is 26, hour 2 of the next day. The +36 stops
        // Java's remainder from going negative, and the -12 keeps the offset within -12 to +11.
        long utcHour = System.currentTimeMillis() / 3600000L % 24;
        long offset = ((hour - utcHour) % 24 + 36) % 24 - 12;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset * 3600000L), "test"));
    }

    private static void window(String start, String stop) {
        PrefUtils.putString("FLOAT_VIEW_START_TIME", start);
        PrefUtils.putString("FLOAT_VIEW_STOP_TIME", stop);
    }

    private boolean screenOffStartsButton() {
        // Cleared first so a service started by an earlier call is not read as started now; the
        // looper is then idled so receivers have run before the check.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        return started != null && started.getComponent().getClassName().equals(FloatViewService.class.getName());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event is recycled after dispatch, and the looper is idled so anything the touch
        // posts runs before the next step.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
