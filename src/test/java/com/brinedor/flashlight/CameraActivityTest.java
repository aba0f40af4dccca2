package com.brinedor.flashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brinedor.flashlight.utils.TorchController;
import com.brinedor.ledflashlight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9};

    @Before
    public void setUp() {
        TestHost.prepare();
    }

    @Test
    public void previewKeepsTheTorchOnAndButtonOrCameraKeySaveAJpeg() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = TestHost.field(activity, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, TorchController.getFlashMode(camera));
        assertTrue(shadowOf(camera).isPreviewing());

        assertSaved(activity, camera, () -> activity.findViewById(R.id.takepicture).performClick());
        assertSaved(activity, camera, () -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));

        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertTrue(shadowOf(camera).isReleased());
    }

    /** The trigger must leave a JPEG callback with the camera, which then hands it the picture. */
    private static void assertSaved(CameraActivity activity, Camera camera, Runnable trigger) throws Exception {
        TestHost.set(camera, "mJpegCallback", null);
        trigger.run();
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        for (File old : dir.exists() ? dir.listFiles() : new File[0]) {
            old.delete();
        }
        ShadowMediaScannerConnection.reset();
        ((Camera.PictureCallback) TestHost.field(camera, "mJpegCallback")).onPictureTaken(JPEG, camera);
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertArrayEquals(JPEG, Files.readAllBytes(files[0].toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getAbsolutePath()));
    }
}
