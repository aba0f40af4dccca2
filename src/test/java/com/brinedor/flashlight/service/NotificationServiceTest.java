/*
 * Robolectric tests of the ongoing notification that NotificationService posts with id 100. Its
 * remote view is inflated into a real view, its buttons are clicked, and the activity each click
 * starts is read back. Icons are compared by the drawable resource that each button's background
 * was created from. The second test registers a launcher activity for the locker package and sends
 * a package-added broadcast; the notification must then show the installed icon and launch that
 * activity directly.
 */
package com.brinedor.flashlight.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.brinedor.flashlight.MainActivity;
import com.brinedor.flashlight.SetupActivity;
import com.brinedor.flashlight.TestHost;
import com.brinedor.ledflashlight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestHost.prepare();
        Robolectric.buildService(NotificationService.class).create();
    }

    @Test
    public void ongoingNotificationButtonsOpenThisAppItsSettingsOrTheStore() {
        // Tested with a bitwise and, so other flags may be set as well.
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View view = shown();

        assertEquals(MainActivity.class.getName(), click(view, R.id.img_btn_flashlight).getComponent().getClassName());
        assertEquals(SetupActivity.class.getName(), click(view, R.id.img_btn_flashlight_main).getComponent().getClassName());
        // Before the locker package is present, this button must open its store page.
        Intent store = click(view, R.id.img_btn_lock_screen);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.brinedor.locker", store.getDataString());
    }

    @Test
    public void installedAppIsOpenedAndPackageBroadcastsUpdateTheIcons() {
        assertEquals(R.drawable.icon_locker_no, icon(shown(), R.id.img_btn_lock_screen));

        ComponentName lockerMain = new ComponentName("com.brinedor.locker", "com.brinedor.locker.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The shadow package manager gets both the activity and a main/launcher filter, so the
        // package resolves as a launchable app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(lockerMain);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(lockerMain, launcher);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.brinedor.locker")));
        shadowOf(Looper.getMainLooper()).idle();
        View view = shown();
        assertEquals(R.drawable.icon_locker, icon(view, R.id.img_btn_lock_screen));
        // The instamag button keeps its not-installed icon, so only the added package changes.
        assertEquals(R.drawable.icon_instamg_no, icon(view, R.id.img_btn_instamag));
        assertEquals(lockerMain, click(view, R.id.img_btn_lock_screen).getComponent());
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
    }

    private View shown() {
        // Each call inflates a new view from the current notification, so calling it again after
        // the broadcast sees the updated icons.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    private static int icon(View view, int id) {
        return shadowOf(view.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private Intent click(View view, int id) {
        view.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }
}
