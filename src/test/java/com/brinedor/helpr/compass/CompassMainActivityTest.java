/*
 * Robolectric tests of the compass screen. An orientation sensor is added to the shadow sensor
 * manager, headings are sent as the first value of sensor events, and the direction and angle rows
 * are read as the drawable resources their image views show. After each event the main looper is
 * advanced 20 ms, so posted updates have run. tearDown restores the default locale because one
 * test switches to China.
 */
package com.brinedor.helpr.compass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinedor.flashlight.TestHost;
import com.brinedor.ledflashlight.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CompassMainActivityTest {
    private Sensor sensor;
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        TestHost.prepare();
        sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensorManager()).addSensor(sensor);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void sensorTurnsTheDialAndShowsLettersAndDigits() {
        CompassMainActivity activity = Robolectric.buildActivity(CompassMainActivity.class).setup().get();
        heading(45);
        // The pointer's rotationAngle field must have moved away from 0 by more than 0.01.
        assertNotEquals(0f, (float) TestHost.field(activity.findViewById(R.id.compass_pointer), "rotationAngle"), 0.01f);
        // 45 degrees shows N then E, and the digits 4 and 5 followed by a degree sign.
        shows(activity, R.id.layout_direction, R.drawable.compass_n, R.drawable.compass_e);
        shows(activity, R.id.layout_angle, R.drawable.compass_number_4, R.drawable.compass_number_5, R.drawable.compass_degree);
    }

    @Test
    public void lettersAndDigitsFollowTheHeading() {
        CompassMainActivity activity = Robolectric.buildActivity(CompassMainActivity.class).setup().get();
        // 105 shows plain E and three digits; 7 shows N and a single digit with no leading zeros;
        // 300 shows N then W.
        heading(105);
        shows(activity, R.id.layout_direction, R.drawable.compass_e);
        shows(activity, R.id.layout_angle,
                R.drawable.compass_number_1, R.drawable.compass_number_0, R.drawable.compass_number_5, R.drawable.compass_degree);
        heading(7);
        shows(activity, R.id.layout_direction, R.drawable.compass_n);
        shows(activity, R.id.layout_angle, R.drawable.compass_number_7, R.drawable.compass_degree);
        heading(300);
        shows(activity, R.id.layout_direction, R.drawable.compass_n, R.drawable.compass_w);

        // The locale is changed before a new activity is built; at 135 that activity must use the
        // _cn letters, E then S.
        Locale.setDefault(Locale.CHINA);
        activity = Robolectric.buildActivity(CompassMainActivity.class).setup().get();
        heading(135);
        shows(activity, R.id.layout_direction, R.drawable.compass_e_cn, R.drawable.compass_s_cn);
    }

    private void heading(float degrees) {
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{degrees, 0, 0}).build());
        // idleFor also advances the looper clock, so updates delayed by up to 20 ms run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private static void shows(CompassMainActivity activity, int layoutId, int... images) {
        ViewGroup layout = activity.findViewById(layoutId);
        // Every child is compared in order, so an extra or missing image also fails.
        int[] ids = new int[layout.getChildCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = shadowOf(((ImageView) layout.getChildAt(i)).getDrawable()).getCreatedFromResId();
        }
        assertArrayEquals(images, ids);
    }
}
