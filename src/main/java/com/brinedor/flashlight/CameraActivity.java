/*
 * Runs a camera preview with the flash held in torch mode and takes pictures on request. The
 * surface callback owns the camera: surfaceCreated opens it and starts the preview with torch
 * flash and continuous-picture focus. surfaceChanged runs an autofocus whose success reapplies
 * those settings plus JPEG output. surfaceDestroyed switches the torch off through TorchController
 * and releases the camera. The camera field is null whenever no camera is held, and both picture
 * paths check it before capturing.
 */
package com.brinedor.flashlight;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.brinedor.flashlight.ads.InterstitialAdManager;
import com.brinedor.flashlight.utils.AppUtils;
import com.brinedor.flashlight.utils.TorchController;
import com.brinedor.ledflashlight.R;

import java.io.File;
import java.io.IOException;

/**
 * Camera preview screen that keeps the flash in torch mode and can take pictures.
 */
public class CameraActivity extends Activity {
	private Camera camera;
	/**
	 * Shared by surfaceCreated and the autofocus callback; once set, it is reused rather than
	 * re-read when the surface is created again.
	 */
	private Camera.Parameters cameraParameters = null;
	private long lastCaptureTime = 0;
	Bundle lastPictureBundle = null;

	/**
	 * Set only when onBackPressed actually showed the interstitial, so onDestroy destroys the ad
	 * manager just in that case.
	 */
	private boolean exitAdPending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		SurfaceView sv = (SurfaceView) this.findViewById(R.id.surfaceView);
		sv.getHolder().setKeepScreenOn(true);

		sv.getHolder().addCallback(new SurfaceCallback());

	}// end onCreate

	/**
	 * Writes the bytes through AppUtils and has the resulting file scanned; an IOException from
	 * saving reaches the caller.
	 */
	public void savePicture(byte[] data) throws IOException {
		File photo = AppUtils.savePictureFile(this, data);
		AppUtils.scanPictureFile(photo.getAbsolutePath(), this);
	}

	@Override
	public void onBackPressed() {
		finish();
		this.overridePendingTransition(R.anim.hold, R.anim.fade_out);
		// Show an ad if the ad is ready.
		if (FlashlightApplication.adOnExitPending) {
			if (InterstitialAdManager.getInstance().showInterstitial()){
				FlashlightApplication.adOnExitPending = false;
				this.exitAdPending = true;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(exitAdPending){
			InterstitialAdManager.getInstance().destroy();
		}
	}

	private final class SurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder,
				int format, int width, int height) {
			try {
				// Parameters are reapplied only when focus succeeds; a failed focus keeps the
				// settings made in surfaceCreated.
				camera.autoFocus(new Camera.AutoFocusCallback() {

					@Override
					public void onAutoFocus(boolean success,
							Camera camera) {
						if (success) {
							try {
								cameraParameters = camera.getParameters();
								cameraParameters
										.setPictureFormat(PixelFormat.JPEG);

								cameraParameters
										.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
								cameraParameters
										.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
								camera.setParameters(cameraParameters);

								camera.startPreview();
								camera.cancelAutoFocus();

								camera.cancelAutoFocus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				camera = Camera.open();
				camera.setPreviewDisplay(holder);

				camera.setDisplayOrientation(getDisplayRotationDegrees(CameraActivity.this));

				if (cameraParameters == null)
					cameraParameters = camera.getParameters();
				cameraParameters
						.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				cameraParameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(cameraParameters);
				camera.startPreview();
				camera.cancelAutoFocus();
			} catch (Exception e) {
				e.printStackTrace();
				// On any failure while opening or configuring, one more attempt starts the preview
				// and cancels autofocus, and a second failure is only logged.
				try {
					camera.startPreview();
					camera.cancelAutoFocus();
				} catch (Exception retryError) {
					retryError.printStackTrace();
				}
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (camera != null) {
				try {
					// The torch goes off before release so the flash does not outlive the preview;
					// nulling the field makes the key and button handlers ignore input.
					TorchController.turnOff(cameraParameters, camera);
					camera.release();
					camera = null;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};

	private final class PictureCallback implements
			Camera.PictureCallback {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				// Keeps the raw bytes under "bytes" and restarts the preview, which stops after a
				// capture, before saving.
				lastPictureBundle = new Bundle();
				lastPictureBundle.putByteArray("bytes", data);
				camera.startPreview();
				savePicture(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes a picture when the hardware camera key is pressed.
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_CAMERA:
			if (camera != null) {
				// A repeat count of zero limits a held key to one picture; the event still goes to
				// the superclass.
				if (event.getRepeatCount() == 0) {
					camera.takePicture(shutterCallback, null, null,
							new PictureCallback());
				}
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}


	// Preview orientation for the current display rotation
	public static int getDisplayRotationDegrees(Activity context) {
		// Maps display rotation to preview angle: ROTATION_0 gives 90, ROTATION_90 gives 0,
		// ROTATION_180 gives 270, ROTATION_270 gives 180, anything else stays 0.
		int rotation = context.getWindowManager().getDefaultDisplay()
				.getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 90;
			break;
		case Surface.ROTATION_90:
			degrees = 0;
			break;
		case Surface.ROTATION_180:
			degrees = 270;
			break;
		case Surface.ROTATION_270:
			degrees = 180;
			break;
		default:
		}
		return degrees;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void btnOnclick(View v) {
		if (camera == null) {
			return;
		}
		switch (v.getId()) {

		case R.id.takepicture:
			// ignore taps closer than two seconds apart
			long current = System.currentTimeMillis();
			// Every tap resets lastCaptureTime, even an ignored one, so taps at 0, 1500 and 3000
			// ms capture only at 0 ms; a capture needs more than 2000 ms since the previous tap.
			if (current - lastCaptureTime > 2000) {
				camera.takePicture(shutterCallback, null, null,
						new PictureCallback());
				lastCaptureTime = current;

			} else {
				lastCaptureTime = current;
			}

			break;

		case R.id.img_close:
			onBackPressed();
			break;
		}
	}
}
