/*
 * Robolectric test of CameraActivity. It calls the preview surface's callbacks by hand and checks
 * that the torch is on and previewing. Then it fires the capture button and the camera key and
 * feeds pictures to the JPEG callbacks they leave with the camera. assertSaved checks that each
 * picture becomes its own file in the pictures folder and is passed to the media scanner. Fields
 * are read and written by name through TestHost, and destroying the surface must release the
 * camera.
 */
package com.brinedor.flashlight;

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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * Byte 2 is overwritten with each picture's index, so each saved file's content shows which
     * callback wrote it.
     */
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
        // Each registered callback is told that the surface now exists; after that the test
        // expects the torch mode and a running preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = TestHost.field(activity, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, TorchController.getFlashMode(camera));
        assertTrue(shadowOf(camera).isPreviewing());

        Runnable button = () -> activity.findViewById(R.id.takepicture).performClick();
        Runnable key = () -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        // Each assertSaved call empties the pictures folder first, so its file count covers only
        // its own batch.
        assertSaved(activity, camera, jpegCallback(camera, button));
        // two camera-key pictures within one second both stay
        assertSaved(activity, camera, jpegCallback(camera, key), jpegCallback(camera, key));

        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // Tearing down the surface must also release the camera.
        assertTrue(shadowOf(camera).isReleased());
    }

    /** The trigger must leave a JPEG callback with the camera, which then hands it the picture. */
    private static Camera.PictureCallback jpegCallback(Camera camera, Runnable trigger) {
        // Clearing the field first means a trigger that takes no picture leaves null, and the test
        // then fails when it calls that null callback.
        TestHost.set(camera, "mJpegCallback", null);
        trigger.run();
        return TestHost.field(camera, "mJpegCallback");
    }

    /** Each callback gets a picture of its own; each must land in a JPEG file of its own. */
    private static void assertSaved(CameraActivity activity, Camera camera, Camera.PictureCallback... callbacks) throws Exception {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // listFiles on a missing folder returns null, so a folder that does not exist is treated
        // as empty.
        for (File old : dir.exists() ? dir.listFiles() : new File[0]) {
            old.delete();
        }
        // Clearing the scanner's recorded paths means only this batch's scans count below.
        ShadowMediaScannerConnection.reset();
        Set<String> expected = new HashSet<>();
        for (int i = 0; i < callbacks.length; i++) {
            byte[] jpeg = JPEG.clone();
            // Callback 0 writes 0 and callback 1 writes 1, so two pictures saved in the same
            // moment stay distinct; if the second overwrote the first, one file would remain and
            // the count check would fail.
            jpeg[2] = (byte) i;
            callbacks[i].onPictureTaken(jpeg, camera);
            expected.add(Arrays.toString(jpeg));
        }
        File[] files = dir.listFiles();
        assertEquals(callbacks.length, files.length);
        Set<String> saved = new HashSet<>();
        for (File file : files) {
            saved.add(Arrays.toString(Files.readAllBytes(file.toPath())));
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        }
        // Comparing the contents as sets ignores file names and order; it checks only that every
        // picture's bytes were saved.
        assertEquals(expected, saved);
    }
}
