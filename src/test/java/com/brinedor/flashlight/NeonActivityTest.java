/*
 * Tests the neon stick screen with native graphics, so bitmap pixels are real and can be compared.
 * Before each test an accelerometer is added and the screen is built, and after each test the
 * screen is destroyed. The checks compare the centre pixel of the shown stick bitmap with the
 * expected tint of a swatch colour. They cover the panel and tab switches, palette cycling driven
 * by handler message 1, the twinkle timer, and recolouring on shake.
 */
package com.brinedor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.brinedor.ledflashlight.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NeonActivityTest {
    /**
     * The 18 swatch ids in palette order. swatch(i) reads index i and the cycling test wraps with
     * mod 18, so the length must stay 18.
     */
    private static final int[] SWATCHES = {R.id.btn_color1, R.id.btn_color2, R.id.btn_color3, R.id.btn_color4,
            R.id.btn_color5, R.id.btn_color6, R.id.btn_color7, R.id.btn_color8, R.id.btn_color9, R.id.btn_color10,
            R.id.btn_color11, R.id.btn_color12, R.id.btn_color13, R.id.btn_color14, R.id.btn_color15,
            R.id.btn_color16, R.id.btn_color17, R.id.btn_color18};
    private ActivityController<NeonActivity> controller;
    private NeonActivity activity;
    private ImageView stick;
    private SensorManager sensors;

    @Before
    public void setUp() {
        sensors = TestHost.prepare().getSystemService(SensorManager.class);
        // The accelerometer is added before the screen is built, so it already exists when the
        // screen starts. shake() later looks up this same sensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller = Robolectric.buildActivity(NeonActivity.class).setup();
        activity = controller.get();
        stick = activity.findViewById(R.id.img_style_main);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void stickTakesThePickedColourAndImageAndThePanelAndTabsSwitch() {
        click(R.id.btn_color4);
        // A white centre pixel of the glow image tinted by the fourth swatch gives the expected
        // centre colour.
        assertEquals(tint(swatch(3), Color.WHITE), centre());
        Bitmap glow = TestHost.field(activity, "glowBitmap");
        Bitmap shown = ((BitmapDrawable) stick.getDrawable()).getBitmap();
        // Only the sizes are compared: the shown bitmap must have the dimensions of the glowBitmap
        // field.
        assertEquals(glow.getWidth() + "x" + glow.getHeight(), shown.getWidth() + "x" + shown.getHeight());
        click(R.id.img_type5);
        // With image type 5, the base centre pixel is 0xFFF3F3F3 instead of white, so the same
        // swatch gives a slightly darker expected colour.
        assertEquals(tint(swatch(3), 0xFFF3F3F3), centre());

        View panel = activity.findViewById(R.id.neon_lin);
        click(R.id.neon_main);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        click(R.id.neon_set);
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(R.id.ly_btn_type);
        // tabs() gives one digit per panel (types, colours, install), with 1 meaning visible. Each
        // tab button must show only its own panel.
        assertEquals("100", tabs());
        click(R.id.ly_btn_color);
        assertEquals("010", tabs());
        click(R.id.ly_btn_install);
        assertEquals("001", tabs());
    }

    @Test
    public void firstColourButtonCyclesThePaletteInOrderOnTicksAndWraps() {
        click(R.id.lin_instal_static);
        // The looper is drained after choosing static mode, so nothing queued by that choice runs
        // in the middle of the ticks below.
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.btn_color1);
        int first = -1;
        for (int n = 0; n < 20; n++) {
            // Each tick toggles the stick's visibility. The extra tick when the stick is hidden
            // makes every pass end on a hidden stick, one colour step after the previous pass.
            if (stick.getVisibility() == View.INVISIBLE) tick();
            tick();
            assertEquals(View.INVISIBLE, stick.getVisibility());
            if (first < 0) {
                while (++first < 18 && tint(swatch(first), Color.WHITE) != centre()) ;
            }
            assertEquals("colour " + n, tint(swatch((first + n) % 18), Color.WHITE), centre());
        }
    }

    @Test
    public void twinkleBlinksOnTheTimerStaticStopsItAndShakeRecoloursOnlyOnAStrongShake() throws Exception {
        click(R.id.btn_color4);
        click(R.id.lin_instal_static);
        // Static mode leaves no timer, so nothing blinks.
        assertNull(TestHost.field(activity, "timer"));
        click(R.id.lin_instal_twinkle);
        // In twinkle mode the stick must both disappear and reappear, each within three seconds of
        // real time, and it must keep the picked colour.
        assertTrue(shows(View.INVISIBLE) && shows(View.VISIBLE));
        assertEquals(tint(swatch(3), Color.WHITE), centre());

        click(R.id.lin_instal_shake);
        assertNull(TestHost.field(activity, "timer"));
        // Shakes of 0 and 0.5 on x must leave the colour alone, and 200 must change it. Each
        // shake() sleeps 60 ms and stamps the event with System.nanoTime, so successive events are
        // spaced apart in time.
        shake(0);
        shake(0.5f);
        assertEquals(tint(swatch(3), Color.WHITE), centre());
        shake(200);
        assertNotEquals(tint(swatch(3), Color.WHITE), centre());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void tick() {
        // Message 1 goes straight to the screen's handler, and the looper is drained so the
        // message has run before the caller checks.
        activity.messageHandler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shows(int visibility) throws InterruptedException {
        // Polls real time for up to 3000 ms, draining the looper every 5 ms so any posted update
        // reaches the view. Returns false if the visibility is never seen.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (stick.getVisibility() == visibility) return true;
        }
        return false;
    }

    private void shake(float x) throws InterruptedException {
        Thread.sleep(60);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{x, 0, 0}).setTimestamp(System.nanoTime()).build());
    }

    private String tabs() {
        String s = "";
        for (int id : new int[]{R.id.ly_types, R.id.ly_colors, R.id.ly_install}) {
            s += activity.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
        }
        return s;
    }

    private int swatch(int index) {
        // A swatch's colour is the default colour of its GradientDrawable background, so every
        // swatch button must keep that kind of background.
        return ((GradientDrawable) activity.findViewById(SWATCHES[index]).getBackground()).getColor().getDefaultColor();
    }

    private int centre() {
        Bitmap bitmap = ((BitmapDrawable) stick.getDrawable()).getBitmap();
        // Integer division rounds down, so a 100 by 101 bitmap is read at (50, 50).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The glow image's pixel multiplied by the colour, plus 1 on blue. */
    private static int tint(int colour, int pixel) {
        // Each channel is rounded from pixel times colour over 255. For a white pixel and a
        // channel of 128: 255 * 128 / 255 = 128. Blue is capped at 255 after the extra 1 is added.
        return Color.rgb(Math.round(Color.red(pixel) * Color.red(colour) / 255f),
                Math.round(Color.green(pixel) * Color.green(colour) / 255f),
                Math.min(255, Math.round(Color.blue(pixel) * Color.blue(colour) / 255f) + 1));
    }
}
