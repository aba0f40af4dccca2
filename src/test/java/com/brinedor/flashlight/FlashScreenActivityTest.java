/*
 * Checks FlashScreenActivity's colour and brightness handling. With system brightness at 100, the
 * screen opens red at 255. A tapped swatch must change the background and close the dialog. The
 * bar must set the window brightness as a fraction. Pause must restore 100, and resume must raise
 * the brightness to 255 again.
 */
package com.brinedor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.ContentResolver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.ViewGroup;

import com.brinedor.ledflashlight.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FlashScreenActivityTest {

    @Test
    public void redScreenTakesThePickedColourAndTheBarAndSystemBrightness() {
        ContentResolver resolver = TestHost.prepare().getContentResolver();
        // The user's brightness before launch, 100, is the value pause must put back.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        ActivityController<FlashScreenActivity> controller = Robolectric.buildActivity(FlashScreenActivity.class).setup();
        FlashScreenActivity activity = controller.get();
        ViewGroup screen = activity.findViewById(R.id.fra_color);
        // On opening, the background must be red and the system brightness raised to 255.
        assertEquals(Color.RED, ((ColorDrawable) screen.getBackground()).getColor());
        assertEquals(255, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));

        activity.findViewById(R.id.img_change_color).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's content view holds the grid ColorPickerDialog built, and the grid's
        // children are its two rows.
        ViewGroup grid = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Swatches: blue (the initial colour), red, orange, yellow / green, cyan, magenta, white.
        ((ViewGroup) grid.getChildAt(1)).getChildAt(0).performClick();
        // Row 1, column 0 is the fifth swatch, which is green.
        assertEquals(Color.GREEN, ((ColorDrawable) screen.getBackground()).getColor());
        assertFalse(dialog.isShowing());

        ((DiscreteSeekBar) activity.findViewById(R.id.seekbars)).setProgress(80);
        // Progress 80 must give a window screenBrightness of 0.8.
        assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        controller.pause();
        // Pausing puts back the system brightness saved at launch, 100.
        assertEquals(100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
        controller.resume();
        // Resuming raises the system brightness to 255 again.
        assertEquals(255, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
    }
}
