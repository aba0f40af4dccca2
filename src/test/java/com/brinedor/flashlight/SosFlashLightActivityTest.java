/*
 * Tests the SOS screen on the real clock. The torch, read from the screen's camera field, must
 * show both short and long lit spans. The SOS button must stop and restart the blinking, a quick
 * double press must leave exactly one blink thread, and the close button must finish the screen.
 */
package com.brinedor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.brinedor.ledflashlight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SosFlashLightActivityTest {

    @Before
    public void setUp() {
        TestHost.prepare();
    }

    @Test
    public void torchBlinksSosAndTheButtonStopsAndRestartsIt() throws Exception {
        ActivityController<SosFlashLightActivity> controller = Robolectric.buildActivity(SosFlashLightActivity.class).setup();
        SosFlashLightActivity activity = controller.get();
        // Lit spans: dots are 100 ms, dashes 900 ms; the first span seen may be cut, so it is skipped.
        int dots = 0, dashes = 0, spans = 0;
        boolean lit = TestHost.torch(activity);
        // since holds the time of the last torch change. The loop ends once a dot and a dash have
        // both been seen, or after 8000 ms.
        long since = System.currentTimeMillis(), deadline = since + 8000;
        while ((dots == 0 || dashes == 0) && System.currentTimeMillis() < deadline) {
            boolean now = TestHost.torch(activity);
            if (now != lit) {
                long span = System.currentTimeMillis() - since;
                since = System.currentTimeMillis();
                // Only lit spans are classified. Spans from 500 to 699 ms count as neither dot nor
                // dash, so polling delay cannot turn one kind into the other.
                if (lit && spans++ > 0) {
                    if (span < 500) dots++;
                    else if (span >= 700) dashes++;
                }
                lit = now;
            }
            Thread.sleep(5);
        }
        assertTrue("dots " + dots + ", dashes " + dashes, dots > 0 && dashes > 0);

        activity.findViewById(R.id.btn_sos).performClick();
        // While stopped, the torch must not come on within 1500 ms.
        assertFalse(TestHost.torchTurns(activity, true, 1500));
        activity.findViewById(R.id.btn_sos).performClick();
        assertTrue(TestHost.torchTurns(activity, true, 3000));
        // off and on again within one symbol: the old thread ends, one blinks
        activity.findViewById(R.id.btn_sos).performClick();
        activity.findViewById(R.id.btn_sos).performClick();
        long end = System.currentTimeMillis() + 4000;
        while (blinkThreads() != 1 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(1, blinkThreads());
        assertTrue(TestHost.torchTurns(activity, true, 3000));

        activity.findViewById(R.id.img_close_color).performClick();
        assertTrue(activity.isFinishing());
        controller.pause();
    }

    private static long blinkThreads() {
        // Counts every live thread of type BlinkThread in the JVM, so a leftover thread from
        // another SOS screen would count too.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof SosFlashLightActivity.BlinkThread).count();
    }
}
