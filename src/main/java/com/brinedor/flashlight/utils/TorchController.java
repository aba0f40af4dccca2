/*
 * Static helpers over the legacy Camera API. turnOn and turnOff put the torch or off flash mode on
 * the caller's Parameters and push them to the camera, and getFlashMode reads the current mode
 * back. A null camera or null parameters make turnOn and turnOff do nothing.
 */
package com.brinedor.flashlight.utils;

import android.hardware.Camera;

/**
 * Switches the camera LED through its flash mode.
 */
public class TorchController {

    public static void turnOn(Camera.Parameters params, Camera camera) {
        if (camera == null || params == null) {
            return;
        }
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        // The new flash mode takes effect only once the changed Parameters are set back on the
        // camera.
        camera.setParameters(params);
        // Some devices light the LED only while a preview runs.
        camera.startPreview();
    }

    public static void turnOff(Camera.Parameters params, Camera camera) {
        if (camera == null || params == null) {
            return;
        }
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        // Only the flash mode changes; a running preview is left running.
        camera.setParameters(params);
    }

    /**
     * FLASH_MODE_OFF when there is no camera or it reports no flash mode, so callers can compare
     * the result without a null check.
     */
    public static String getFlashMode(Camera camera) {
        if (camera == null) {
            return Camera.Parameters.FLASH_MODE_OFF;
        }
        String mode = camera.getParameters().getFlashMode();
        return mode == null ? Camera.Parameters.FLASH_MODE_OFF : mode;
    }
}
