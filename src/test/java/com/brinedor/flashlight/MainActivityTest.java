package com.brinedor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View;

import com.brinedor.flashlight.utils.PrefUtils;
import com.brinedor.flashlight.utils.TorchController;
import com.brinedor.ledflashlight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestHost.prepare();
    }

    @Test
    public void startStoresTheFloatWindowOnceAndShowsTheMainScreen() {
        assertEquals("19:0", PrefUtils.getString("FLOAT_VIEW_START_TIME", ""));
        assertEquals("7:0", PrefUtils.getString("FLOAT_VIEW_STOP_TIME", ""));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_open).getVisibility());
        assertTrue(FlashlightApplication.adSdkReady);
    }

    @Test
    public void torchIsOnAtOpenAndTheButtonTogglesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        activity.findViewById(R.id.btn_open).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        activity.findViewById(R.id.btn_open).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
    }

    private static String flashMode() {
        Camera camera = TestHost.field(MainActivity.class, "camera");
        return TorchController.getFlashMode(camera);
    }
}
