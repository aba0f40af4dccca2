/*
 * Robolectric tests of the mirror screen. With a front camera, it must open camera 1 with a
 * running preview and hold brightness at 255 while shown. On pause it must go back to the saved
 * 100 and release the camera, and the correct button must reapply a rotation of 90. Without a
 * front camera it must show a toast and finish.
 */
package com.brinedor.helpr.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.provider.Settings;

import com.brinedor.flashlight.TestHost;
import com.brinedor.flashlight.utils.BrightnessController;
import com.brinedor.ledflashlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraMirrorActivityTest {

    @Test
    public void frontCameraPreviewAtFullBrightnessAndCorrectButtonReappliesRotation() {
        Application app = TestHost.prepare(true);
        // A system brightness of 100 is saved first, so the restore on pause can be checked
        // against it.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        ActivityController<CameraMirrorActivity> controller = Robolectric.buildActivity(CameraMirrorActivity.class).setup();
        CameraMirrorActivity activity = controller.get();
        assertEquals(255, BrightnessController.getBrightness(activity));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = activity.camera;
        assertTrue(shadowOf(camera).isPreviewing());

        // The orientation is reset to 0, so the click itself must set 90.
        camera.setDisplayOrientation(0);
        TestHost.prepare(true); // the shadow writes display orientations into the camera info
        activity.findViewById(R.id.btn_correct_mirror).performClick();
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        controller.pause();
        assertEquals(100, BrightnessController.getBrightness(activity));
        assertTrue(shadowOf(camera).isReleased());
        // Resuming must raise brightness to 255 again.
        controller.resume();
        assertEquals(255, BrightnessController.getBrightness(activity));
        controller.pause();
    }

    @Test
    public void withoutAFrontCameraItToastsAndFinishes() {
        TestHost.prepare();
        CameraMirrorActivity activity = Robolectric.buildActivity(CameraMirrorActivity.class).setup().get();
        assertEquals(activity.getString(R.string.no_have_front_camera), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
