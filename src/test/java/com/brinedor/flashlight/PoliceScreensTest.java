/*
 * Tests the two police screens on real time. The lamp screen must swap its top and bottom images,
 * and the flash screen must switch its background between red and blue. Both screens must raise
 * the system brightness to 255 when resumed and restore the earlier 100 when paused. The flash
 * screen's voice button must start and stop the alarm player that AppUtils keeps statically.
 * nextChange drives the main looper while polling the clock, so the timing checks use measured
 * gaps.
 */
package com.brinedor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.brinedor.flashlight.utils.AppUtils;
import com.brinedor.ledflashlight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Set;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class PoliceScreensTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = TestHost.prepare().getContentResolver();
        // A known brightness of 100 lets the tests check that pausing restores the value from
        // before the screen opened.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        // The alarm player is static in AppUtils, so it is stopped here to keep one test's sound
        // out of the next test.
        AppUtils.stopAlarmSound();
    }

    @Test
    public void warningLampsSwapEverySecondAtFullBrightness() throws Exception {
        ActivityController<PoliceLightActivity> controller = Robolectric.buildActivity(PoliceLightActivity.class).setup();
        ImageView top = controller.get().findViewById(R.id.img_top);
        ImageView bottom = controller.get().findViewById(R.id.img_bottom);
        assertEquals(255, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
        // Both lamps are folded into one number, so a change to either one is seen. A swap always
        // changes it, because a*31+b equals b*31+a only when a equals b.
        IntSupplier lamps = () -> image(top) * 31 + image(bottom);
        // The first change is taken as a start mark, because the state shown before it may have
        // been up for any part of its period.
        long first = nextChange(lamps, 3000);
        int topLit = image(top);
        assertNotEquals(topLit, image(bottom));
        long gap = nextChange(lamps, 3000) - first;
        assertEquals(topLit, image(bottom));
        // The bound is a lower one only, because each mark can arrive up to one polling step late.
        assertTrue("gap " + gap, gap >= 700);
        controller.pause();
        assertEquals(100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));

        controller.resume();
        assertEquals(255, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
        nextChange(lamps, 3000);
        controller.pause();
    }

    @Test
    public void screenAlternatesRedAndBlueAndTheVoiceButtonPlaysAndStopsTheAlarm() throws Exception {
        // The shadow player is given media info for the default alarm URI (1000 ms long, no
        // preparation delay), so it accepts that source when the alarm plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestHost.prepare(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<PoliceFlashScreenActivity> controller = Robolectric.buildActivity(PoliceFlashScreenActivity.class).setup();
        View root = controller.get().findViewById(R.id.ly_root);
        IntSupplier colour = () -> ((ColorDrawable) root.getBackground()).getColor();
        long first = nextChange(colour, 3000);
        int was = colour.getAsInt();
        long gap = nextChange(colour, 3000) - first;
        // The colours are compared as sets, so the order does not matter, but both red and blue
        // must be seen.
        assertEquals(Set.of(Color.RED, Color.BLUE), Set.of(was, colour.getAsInt()));
        assertTrue("gap " + gap, gap >= 400);

        View voice = controller.get().findViewById(R.id.btn_voice);
        voice.performClick();
        MediaPlayer player = TestHost.field(AppUtils.class, "alarmPlayer");
        assertTrue(player.isPlaying());
        voice.performClick();
        // Stopping the alarm goes all the way to release, which leaves the player in END and
        // clears the field.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(TestHost.field(AppUtils.class, "alarmPlayer"));

        // The alarm is turned back on before pausing: pausing must drop it, and resuming must
        // start a new player.
        voice.performClick();
        controller.pause();
        assertNull(TestHost.field(AppUtils.class, "alarmPlayer"));
        controller.resume();
        assertEquals(255, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertTrue(((MediaPlayer) TestHost.field(AppUtils.class, "alarmPlayer")).isPlaying());
        nextChange(colour, 3000);
        controller.pause();
    }

    private static int image(ImageView view) {
        // An image is identified by the resource id it was loaded from, which Robolectric records
        // on the drawable.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Runs the main looper until the state changes (once stale messages are flushed); returns when. */
    private static long nextChange(IntSupplier state, long ms) throws InterruptedException {
        // The start state is read only after this drain, so a change that was already pending
        // counts as part of the start.
        shadowOf(Looper.getMainLooper()).idle();
        int start = state.getAsInt();
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (state.getAsInt() != start) return System.currentTimeMillis();
        }
        // fail throws, so the return after it never runs. The return exists only because the
        // method must return a value.
        fail("no change in " + ms + " ms");
        return 0;
    }
}
