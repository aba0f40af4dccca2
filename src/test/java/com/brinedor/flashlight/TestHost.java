/*
 * Prepares each test's environment and gives tests reflective access to a screen's private fields.
 * prepare must run before any activity is built, because it sets the camera list and the flash
 * feature those screens find. field and set both go through declared. torch and torchTurns build
 * on field to read the flash mode of the camera a screen keeps.
 */
package com.brinedor.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.brinedor.flashlight.utils.TorchController;
import com.facebook.soloader.SoLoader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

/**
 * The phone's part that Robolectric lacks: Fresco's native libraries (SoLoader's test mode), no
 * Google Play services to bind for the ad id, and a back camera with a flash, plus a front camera
 * when asked.
 */
public final class TestHost {
    private TestHost() {
    }

    public static Application prepare(boolean frontCamera) {
        SoLoader.setInTestMode();
        Application app = RuntimeEnvironment.getApplication();
        // Binding to this action is refused by the shadow application.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The shadow camera list is cleared first, so cameras registered by an earlier test do not
        // remain.
        ShadowCamera.clearCameraInfo();
        // The back camera is id 0 with orientation 90. The front camera, when asked for, is id 1
        // with orientation 270.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        if (frontCamera) {
            addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        }
        return app;
    }

    public static Application prepare() {
        return prepare(false);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Reads a private field that the screen keeps to itself, such as the camera it opened. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            // A Class owner means a static field, read with a null instance. Any other owner is
            // read as an instance field. Reflection failures become an AssertionError, so the test
            // fails with the cause attached.
            return (T) declared(owner, name).get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets such a field (a static one when owner is a class), for what the host cannot drive. */
    public static void set(Object owner, String name, Object value) {
        try {
            declared(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field declared(Object owner, String name) throws NoSuchFieldException {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // getDeclaredField looks only at this exact class, not its superclasses, so an inherited
        // field cannot be reached.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Whether the torch of the camera that the screen keeps in its field "camera" is on. */
    public static boolean torch(Object screen) {
        Camera camera = field(screen, "camera");
        // The constant is compared first, so a null mode reads as off instead of throwing.
        return Camera.Parameters.FLASH_MODE_TORCH.equals(TorchController.getFlashMode(camera));
    }

    /** Waits up to ms for a blinking screen's torch to be on (or off); false when it never was. */
    public static boolean torchTurns(Object screen, boolean on, long ms) throws InterruptedException {
        // Polls every 5 ms on the real clock, which suits screens that blink from their own
        // threads.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (torch(screen) == on) return true;
        }
        return false;
    }
}
