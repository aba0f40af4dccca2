/*
 * Robolectric tests of the ad slots. They build real screens and drive the ad managers by posting
 * MessageEventBus events on the default EventBus. Results are read from view visibility and from
 * the FlurryAgent log lines that ShadowLog captures. Helpers post an event, read a text view,
 * count failed BD requests and pick the last MainWallAdShowType value. Two SDK subclasses report
 * themselves as loaded, so the tests can plant them in the managers' fields through TestHost.
 */
package com.brinedor.flashlight.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brinedor.flashlight.FlashlightApplication;
import com.brinedor.flashlight.MainActivity;
import com.brinedor.flashlight.TWebRedirectViewActivity;
import com.brinedor.flashlight.TestHost;
import com.brinedor.flashlight.model.MessageEventBus;
import com.brinedor.flashlight.utils.ConfigUtils;
import com.brinedor.flashlight.utils.PrefUtils;
import com.brinedor.helpr.compass.CompassMainActivity;
import com.brinedor.ledflashlight.R;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.facebook.drawee.view.SimpleDraweeView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class AdSlotTest {

    @Before
    public void setUp() {
        TestHost.prepare();
        // screens left open by earlier tests stay subscribed to the default bus: start a new one
        TestHost.set(EventBus.class, "defaultInstance", null);
        // Same reset for both ad manager singletons, so an ad planted in one test's manager is not
        // seen by the next.
        TestHost.set(MainWallAdManager.class, "instance", null);
        TestHost.set(InterstitialAdManager.class, "instance", null);
    }

    @Test
    public void everyScreenShowsTheLocalPromoALoadedFbAdWinsAndTheTapOpensTheWebPage() {
        // A fresh main screen must show the local promo with the keyboard strings and a learn-more
        // button, and a tap on it must start the web redirect screen with an https address.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View local = main.findViewById(R.id.localview);
        assertEquals(View.VISIBLE, local.getVisibility());
        assertEquals(main.getString(R.string.keyboard_name), text(local, R.id.native_ad_title));
        assertEquals(main.getString(R.string.keyboard_content), text(local, R.id.native_ad_body));
        assertEquals(main.getString(R.string.learn_more), text(local, R.id.native_ad_call_to_action));
        String icon = String.valueOf(((SimpleDraweeView) local.findViewById(R.id.native_ad_icon)).getController());
        assertTrue(icon, icon.contains("res:///2130837707"));
        local.performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(TWebRedirectViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("webUriString").startsWith("https://"));

        // BD succeeds first, then FB; FB ends up shown while both BD and the local promo are
        // hidden.
        post("RequestMainWallBDSuc");
        post("RequestMainWallFBSuc");
        assertEquals(View.VISIBLE, main.findViewById(R.id.fbview).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bdview).getVisibility());
        assertEquals(View.GONE, local.getVisibility());

        // A second screen still starts with its own local promo, so the FB result on the main
        // screen does not change it.
        Activity compass = Robolectric.buildActivity(CompassMainActivity.class).setup().get();
        View otherLocal = compass.findViewById(R.id.localview);
        assertEquals(View.VISIBLE, otherLocal.getVisibility());
        assertEquals(main.getString(R.string.keyboard_name), text(otherLocal, R.id.native_ad_title));
    }

    @Test
    public void bdOnlyWhileFbIsNeitherShownNorReadyAndFbReplacesBd() {
        // Order is checked step by step: BD alone is shown and logged as BD, a later FB replaces
        // it and is logged as FB_Replace_BD, and a BD success after that leaves the BD view
        // hidden.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        post("RequestMainWallBDSuc");
        assertEquals(View.VISIBLE, main.findViewById(R.id.bdview).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.localview).getVisibility());
        assertEquals("{Value=BD}", lastShowType());
        post("RequestMainWallFBSuc");
        assertEquals(View.VISIBLE, main.findViewById(R.id.fbview).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bdview).getVisibility());
        assertEquals("{Value=FB_Replace_BD}", lastShowType());
        post("RequestMainWallBDSuc");
        assertEquals(View.GONE, main.findViewById(R.id.bdview).getVisibility());

        // Second case: an FB ad is already planted before any result arrives, so a BD success must
        // be ignored and the local promo must stay, and the next FB success shows the planted ad's
        // title logged as plain FB.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.set(MainWallAdManager.getInstance(), "fbNativeAd", new LoadedNativeAd(fresh));
        // Together with the loaded ad, this last-FB time of now is the setup under which the
        // following BD success must not show.
        PrefUtils.putLong("GetMainFbForLastTime", System.currentTimeMillis());
        post("RequestMainWallBDSuc");
        assertEquals(View.GONE, fresh.findViewById(R.id.bdview).getVisibility());
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.localview).getVisibility());
        post("RequestMainWallFBSuc");
        assertEquals("FB title", text(fresh.findViewById(R.id.fbview), R.id.native_ad_title));
        assertEquals("{Value=FB}", lastShowType());
    }

    @Test
    public void anAnsweredAdRequestFreesItsThreadAndTheNextRequestStillReachesTheSdk() throws InterruptedException {
        // Cast so the number of active pool threads can be read.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) FlashlightApplication.getExecutor();
        // Two rounds show that threads freed after round one still carry a new request; failure
        // logs accumulate, so round n expects 2n of them.
        for (int round = 1; round <= 2; round++) {
            MainWallAdManager.getInstance().load(TestHost.prepare());
            OtherWallAdManager.getInstance().load(TestHost.prepare());
            // Polls for up to 5 seconds, draining the main looper on each pass, until no pool
            // thread is active and both BD requests of this round have logged a failure; the
            // asserts after the loop catch a timeout.
            for (long end = System.currentTimeMillis() + 5000; (pool.getActiveCount() > 0 || duFailures() < 2 * round) && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(0, pool.getActiveCount());
            assertEquals(2 * round, duFailures());
        }
    }

    private static int duFailures() {
        int failures = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            // String.matches needs the whole message to match, so any extra text around the event
            // would not be counted.
            if (item.msg.matches("logEvent (Main|Other)WallBD \\{value=Event_Failed}")) failures++;
        }
        return failures;
    }

    @Test
    public void isRecentOnlyForATimeSavedWithinTheMinutes() {
        // Times are counted back from now: 9 minutes ago is within 10 minutes, 11 minutes ago is
        // not, and a key that was never saved is not recent.
        long now = System.currentTimeMillis();
        assertFalse(ConfigUtils.isRecent("never_saved", 10));
        PrefUtils.putLong("saved", now - 9 * 60_000L);
        assertTrue(ConfigUtils.isRecent("saved", 10));
        PrefUtils.putLong("saved", now - 11 * 60_000L);
        assertFalse(ConfigUtils.isRecent("saved", 10));
    }

    @Test
    public void backFromAFeatureScreenShowsALoadedInterstitialOncePerProcess() {
        // The flag is raised before the first screen; its back press finishes with no ad loaded
        // and leaves the flag set, so an exit with nothing to show does not use up the single
        // showing.
        FlashlightApplication.adOnExitPending = true;
        Activity first = Robolectric.buildActivity(CompassMainActivity.class).setup().get();
        first.onBackPressed();
        assertTrue(first.isFinishing());
        assertTrue(FlashlightApplication.adOnExitPending);

        // A loaded interstitial is planted; the second back press must show it exactly once and
        // clear the flag.
        LoadedInterstitial ad = new LoadedInterstitial(first);
        TestHost.set(InterstitialAdManager.getInstance(), "interstitialAd", ad);
        ActivityController<CompassMainActivity> second = Robolectric.buildActivity(CompassMainActivity.class).setup();
        second.get().onBackPressed();
        assertTrue(second.get().isFinishing());
        assertEquals(1, ad.shown);
        assertFalse(FlashlightApplication.adOnExitPending);
        // Destroying the screen must reach the ad's destroy, which also makes its isAdLoaded
        // false.
        second.pause().stop().destroy();
        assertTrue(ad.destroyed);

        // With the flag already cleared, a third screen's back press finishes without showing the
        // newly planted ad.
        LoadedInterstitial next = new LoadedInterstitial(first);
        TestHost.set(InterstitialAdManager.getInstance(), "interstitialAd", next);
        Activity third = Robolectric.buildActivity(CompassMainActivity.class).setup().get();
        third.onBackPressed();
        assertTrue(third.isFinishing());
        assertEquals(0, next.shown);
    }

    private static void post(String name) {
        MessageEventBus event = new MessageEventBus();
        event.receiveName = name;
        // Every posted result uses type 1; only receiveName tells the results apart.
        event.type = 1;
        EventBus.getDefault().post(event);
    }

    private static String text(View slot, int id) {
        return ((TextView) slot.findViewById(id)).getText().toString();
    }

    /**
     * Scans the whole log and keeps overwriting, so the value of the latest MainWallAdShowType
     * event is returned, or null if none was logged.
     */
    private static String lastShowType() {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            if (item.msg.startsWith("logEvent MainWallAdShowType ")) {
                last = item.msg.substring("logEvent MainWallAdShowType ".length());
            }
        }
        return last;
    }

    /**
     * Reports loaded with a fixed title and call to action, so a native ad can be shown without
     * any request.
     */
    private static class LoadedNativeAd extends NativeAd {
        LoadedNativeAd(Context context) {
            super(context, "test");
        }

        @Override
        public boolean isAdLoaded() {
            return true;
        }

        @Override
        public String getAdCallToAction() {
            return "Install";
        }

        @Override
        public String getAdTitle() {
            return "FB title";
        }
    }

    /**
     * Counts show calls and records destroy; isAdLoaded turns false once destroyed.
     */
    private static class LoadedInterstitial extends InterstitialAd {
        int shown;
        boolean destroyed;

        LoadedInterstitial(Context context) {
            super(context, "test");
        }

        @Override
        public boolean isAdLoaded() {
            return !destroyed;
        }

        @Override
        public boolean show() {
            shown++;
            return true;
        }

        @Override
        public void destroy() {
            destroyed = true;
        }
    }
}
