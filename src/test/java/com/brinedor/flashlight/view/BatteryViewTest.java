/*
 * Robolectric tests of BatteryView's percent label, driven by sticky ACTION_BATTERY_CHANGED
 * broadcasts that carry level and scale extras. After each broadcast the main looper is idled, so
 * the view's receiver has run before the label and its colour are read.
 */
package com.brinedor.flashlight.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.flashlight.TestHost;
import com.brinedor.ledflashlight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryViewTest {
    private Activity activity;
    private BatteryView view;
    private TextView text;

    @Before
    public void setUp() {
        TestHost.prepare();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BatteryView(activity);
        activity.setContentView(view);
        text = view.findViewById(R.id.battery);
    }

    @Test
    public void showsTheLevelAsAPercentOfTheScale() {
        battery(45, 50);
        assertEquals("90%", text.getText().toString());
        assertEquals(Color.WHITE, text.getCurrentTextColor());

        // Removing and re-adding the view detaches and reattaches it; a later broadcast must still
        // update the label.
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        battery(30, 50);
        assertEquals("60%", text.getText().toString());
    }

    @Test
    public void fifteenPercentOrLessAndAZeroScaleShowInRed() {
        // 3 of 20 is exactly 15%, which must still be red; a zero scale must give -1% in red.
        battery(3, 20);
        assertEquals("15%", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        battery(7, 0);
        assertEquals("-1%", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
    }

    private void battery(int level, int scale) {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
