/*
 * Checks FlashLightActivity's blinking torch. It must come on after launch; the seek bar's
 * progress sets the blink period and the bar's label; and the torch must come back on after a
 * pause and resume. Each TestHost.torchTurns call gets the torch state to wait for and a 3000 ms
 * limit.
 */
package com.brinedor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.brinedor.ledflashlight.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FlashLightActivityTest {

    @Before
    public void setUp() {
        TestHost.prepare();
    }

    @Test
    public void torchBlinksWithTheBarsPeriodAndTheLabelShowsSeconds() throws Exception {
        ActivityController<FlashLightActivity> controller = Robolectric.buildActivity(FlashLightActivity.class).setup();
        FlashLightActivity activity = controller.get();
        assertTrue(TestHost.torchTurns(activity, true, 3000));
        DiscreteSeekBar bar = activity.findViewById(R.id.seekbar);
        bar.setProgress(500);
        // Progress 500 is shown as 0.50s, so progress is in milliseconds and the label shows
        // seconds with two decimals.
        assertEquals("0.50s", bar.getContentDescription().toString());
        // The step after the next switch is the first one timed with the new period.
        assertTrue(TestHost.torchTurns(activity, !TestHost.torch(activity), 3000));
        // Timing starts here, right after a switch. With the 500 ms period, the next switch must
        // come no sooner than 300 ms, which the test requires.
        long start = System.currentTimeMillis();
        assertTrue(TestHost.torchTurns(activity, !TestHost.torch(activity), 3000));
        long step = System.currentTimeMillis() - start;
        assertTrue("step " + step, step >= 300);
        // Pausing and then resuming must bring the torch back on.
        controller.pause();
        controller.resume();
        assertTrue(TestHost.torchTurns(activity, true, 3000));
        controller.pause();
    }
}
