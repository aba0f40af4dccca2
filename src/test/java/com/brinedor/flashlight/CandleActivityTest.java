/*
 * Checks CandleActivity against an accelerometer added before launch. A small sideways tilt must
 * leave the flame still. A larger tilt must start an animation set whose second part turns the
 * flame from 0 to 10 degrees. The close button must finish the activity.
 */
package com.brinedor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.brinedor.ledflashlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CandleActivityTest {

    @Test
    public void flameLeansWithTheXTiltAndCloseFinishes() {
        Application app = TestHost.prepare();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Added before the activity starts, so the activity finds an accelerometer when it
        // registers its listener.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        CandleActivity activity = Robolectric.buildActivity(CandleActivity.class,
                new Intent(app, CandleActivity.class)).setup().get();
        ImageView flame = activity.findViewById(R.id.img_candle_flame);

        tilt(sensors, accelerometer, 0.4f);
        // An x tilt of 0.4 must not start any animation.
        assertNull(flame.getAnimation());
        tilt(sensors, accelerometer, 5.2f);
        // The lean is the set's second animation; its angles are read from fields because
        // RotateAnimation exposes no getters for them.
        RotateAnimation lean = (RotateAnimation) ((AnimationSet) flame.getAnimation()).getAnimations().get(1);
        assertEquals(0f, (float) TestHost.field(lean, "mFromDegrees"), 0f);
        // A tilt of 5.2 must lean the flame to exactly 10 degrees, starting from 0.
        assertEquals(10f, (float) TestHost.field(lean, "mToDegrees"), 0f);

        activity.findViewById(R.id.img_close_color).performClick();
        // The close control's click must end the screen.
        assertTrue(activity.isFinishing());
    }

    private static void tilt(SensorManager sensors, Sensor sensor, float x) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{x, 0, 9.8f}).setTimestamp(1).build());
    }
}
