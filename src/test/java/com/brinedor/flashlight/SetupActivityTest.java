/*
 * Tests the settings screen: its two switches start and stop services and store their flags, the
 * float time text is zero-padded, the time picker dialog saves padded start and stop times, and
 * the privacy and rate rows start the right activities. Each switch check clicks twice, expecting
 * a started service and a true flag, then a stopped service and a false flag. The rate row is
 * checked without and then with the store app installed, because the screen chooses its target by
 * that.
 */
package com.brinedor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brinedor.flashlight.service.FloatMonitorService;
import com.brinedor.flashlight.service.NotificationService;
import com.brinedor.flashlight.utils.PrefUtils;
import com.brinedor.ledflashlight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // The application is kept because service starts and stops are recorded on it, not on the
        // activity.
        app = TestHost.prepare();
    }

    @Test
    public void switchesStartAndStopServicesAndSaveAndCancelLeaves() {
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        toggle(activity, R.id.switch_view, NotificationService.class, "NOTIFICATION_STATE");
        toggle(activity, R.id.float_view, FloatMonitorService.class, "FLOAT_VIEW_STATE");

        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    private void toggle(SetupActivity activity, int switchId, Class<?> service, String key) {
        activity.findViewById(switchId).performClick();
        assertEquals(service.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The default of false means the check passes only if true was really written. The later
        // check uses a default of true for the same reason.
        assertTrue(PrefUtils.getBoolean(key, false));
        activity.findViewById(switchId).performClick();
        // The stop intent must name the same service class that was started.
        assertEquals(service.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(PrefUtils.getBoolean(key, true));
    }

    @Test
    public void timeTextIsPaddedAndTheDialogSavesAnHHmmPair() {
        PrefUtils.putString("FLOAT_VIEW_START_TIME", "7:5");
        PrefUtils.putString("FLOAT_VIEW_STOP_TIME", "23:10");
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        TextView text = activity.findViewById(R.id.float_time_text);
        // Single-digit parts are padded to two digits, so 7:5 is shown as 07:05.
        assertEquals("07:05 - 23:10", text.getText().toString());

        activity.findViewById(R.id.float_time_layout).performClick();
        // The dialog fragment is added by a transaction, so the looper must run before the
        // fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Timepickerdialog");
        // The dialog's two pickers are private fields named start and end, read by reflection.
        TimePicker start = TestHost.field(dialog, "start");
        TimePicker end = TestHost.field(dialog, "end");
        start.setHour(9);
        start.setMinute(5);
        end.setHour(17);
        end.setMinute(30);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper runs again so anything the button posted has finished before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("09:05", PrefUtils.getString("FLOAT_VIEW_START_TIME", ""));
        assertEquals("17:30", PrefUtils.getString("FLOAT_VIEW_STOP_TIME", ""));
        assertEquals("09:05 - 17:30", text.getText().toString());

        // With a stop time that has no minute part, a freshly built screen shows the set-time
        // prompt instead of a range.
        PrefUtils.putString("FLOAT_VIEW_STOP_TIME", "7");
        activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertEquals(activity.getString(R.string.set_time), ((TextView) activity.findViewById(R.id.float_time_text)).getText().toString());
    }

    @Test
    public void privacyOpensTheWebPageAndRateOpensStoreOrBrowserThenToasts() {
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        activity.findViewById(R.id.privace_layout).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        // The privacy row opens the in-app web screen and passes the page address in webUriString,
        // the extra that screen reads.
        assertEquals(new ComponentName(activity, TWebRedirectViewActivity.class), web.getComponent());
        assertEquals("http://www.privacy-host.example/privacy.html", web.getStringExtra("webUriString"));

        activity.findViewById(R.id.reputation_layout).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // With no store app installed, the rate row opens the store's web page for this package.
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), browser.getDataString());
        // No toast appears right after the click. It shows up only once the looper has run for one
        // second.
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.rate_us_toast), ShadowToast.getTextOfLatestToast());

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Once the store package is installed, the same row sends a market link aimed at that
        // package instead.
        shadowOf(app.getPackageManager()).installPackage(store);
        activity.findViewById(R.id.reputation_layout).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
    }
}
