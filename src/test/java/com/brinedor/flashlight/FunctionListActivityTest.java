/*
 * Checks the function list screen: each row starts its own screen and finishes the list, the
 * camera rows turn the main screen's torch off and release its camera, and a touch outside the
 * rows closes the list. Every test builds fresh activities for each row, because a clicked list
 * finishes and cannot be clicked again.
 */
package com.brinedor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.brinedor.flashlight.utils.TorchController;
import com.brinedor.helpr.compass.CompassMainActivity;
import com.brinedor.helpr.mirror.CameraMirrorActivity;
import com.brinedor.ledflashlight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FunctionListActivityTest {

    @Before
    public void setUp() {
        // Passing true registers a front camera with id 1 besides the back camera.
        TestHost.prepare(true);
    }

    @Test
    public void eachRowOpensItsScreenAndClosesTheList() {
        // rows and screens are parallel arrays: the row at index i must open the screen at index
        // i, so both must change together.
        int[] rows = {R.id.lin_sos, R.id.flin_flash_screen, R.id.lin_police_light, R.id.lin_police_screen_light,
                R.id.lin_flash_light, R.id.lin_compass, R.id.lin_camera, R.id.lin_mirror, R.id.lin_candle};
        Class<?>[] screens = {SosFlashLightActivity.class, FlashScreenActivity.class, PoliceLightActivity.class,
                PoliceFlashScreenActivity.class, FlashLightActivity.class, CompassMainActivity.class,
                CameraActivity.class, CameraMirrorActivity.class, NeonActivity.class};
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.img_function).performClick();
        // The list is reached from the main screen so the loop below can reuse the exact intent
        // the main screen sends, extras included.
        Intent listIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(FunctionListActivity.class.getName(), listIntent.getComponent().getClassName());
        for (int i = 0; i < rows.length; i++) {
            // A new list is built for every row, since clicking a row finishes the list it belongs
            // to.
            FunctionListActivity list = Robolectric.buildActivity(FunctionListActivity.class, listIntent).setup().get();
            list.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
            assertTrue(list.isFinishing());
        }
    }

    @Test
    public void cameraRowsTurnTheMainTorchOffFirstOtherRowsLeaveItOn() {
        // Order matters here: the first five rows are the camera rows, and the index test below
        // depends on that.
        int[] rows = {R.id.lin_sos, R.id.lin_flash_light, R.id.lin_camera, R.id.lin_mirror, R.id.lin_candle,
                R.id.flin_flash_screen, R.id.lin_police_light, R.id.lin_police_screen_light, R.id.lin_compass};
        for (int i = 0; i < rows.length; i++) {
            // A fresh main screen opens a camera with its torch on. camera is read by class, so it
            // is a static field and holds the newest screen's camera.
            Robolectric.buildActivity(MainActivity.class).setup();
            Camera camera = TestHost.field(MainActivity.class, "camera");
            FunctionListActivity list = Robolectric.buildActivity(FunctionListActivity.class).setup().get();
            list.findViewById(rows[i]).performClick();
            // i < 5 splits the array: indexes 0 to 4 must set the flash mode off and release the
            // camera, while the rest must leave the torch on and the camera held.
            boolean cameraRow = i < 5;
            assertEquals(cameraRow ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH,
                    TorchController.getFlashMode(camera));
            assertEquals(cameraRow, shadowOf(camera).isReleased());
        }
    }

    @Test
    public void aTouchOutsideTheRowsClosesTheList() {
        FunctionListActivity list = Robolectric.buildActivity(FunctionListActivity.class).setup().get();
        long now = SystemClock.uptimeMillis();
        // A down event at (1, 1) with no meta state falls outside the rows and must finish the
        // list at once.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(list.isFinishing());
    }
}
