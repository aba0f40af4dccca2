/*
 * Blinks the camera LED on a background thread while this screen is in front, with a seek bar
 * setting the length of each on and off phase, and fills one ad slot on the same screen. onCreate
 * starts a FlashLoopThread that calls pulseFlash over and over, and turnOnTorch opens the camera
 * on first use and switches the light through TorchController. The loop and the UI thread share
 * flashing, flashLoop, camera and flashDelay: onPause clears flashing and releases the camera
 * under the object lock, and onResume starts a fresh loop that first joins the old one. setupAds
 * shows an ad that is ready at once and stops listening; otherwise onMessageEvent swaps in an ad
 * when an EventBus message reports one loaded.
 */
package com.brinedor.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brinedor.flashlight.ads.InterstitialAdManager;
import com.brinedor.flashlight.ads.OtherWallAdManager;
import com.brinedor.flashlight.model.MessageEventBus;
import com.brinedor.flashlight.utils.Analytics;
import com.brinedor.flashlight.utils.TorchController;
import com.brinedor.flashlight.view.BDItemAdView;
import com.brinedor.flashlight.view.FBItemAdView;
import com.brinedor.flashlight.view.LocalItemAdView;
import com.brinedor.ledflashlight.R;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FlashLightActivity extends Activity {

	/**
	 * Loops while flashing is true and no newer loop has replaced it. An exception in one pulse is
	 * printed and the loop goes on to the next pulse. The loop only ends after the current pulse
	 * finishes, which can take up to two delays; a newer loop waits for that before it starts.
	 */
	class FlashLoopThread extends Thread {
		/**
		 * Initialised while the constructor runs, before the caller stores the new thread in
		 * flashLoop, so it holds the loop being replaced, or null for the first loop started in
		 * onCreate.
		 */
		private final Thread previous = flashLoop;

		@Override
		public void run() {
			try {
				if (previous != null) {
					// Waiting here keeps two loops from switching the torch at the same time after
					// a quick pause and resume.
					previous.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Checking flashLoop as well as flashing stops an old loop even when onResume set
			// flashing back to true before the old loop looked at it: the old loop sees it is no
			// longer flashLoop and exits, which lets the new loop's join return.
			while (flashing && flashLoop == this) {
				try {
					pulseFlash();
				} catch (Exception e) {  
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opened lazily by turnOnTorch and set back to null by onPause after release; cameraParameters
	 * is read from the same camera when it opens.
	 */
	private Camera camera;
	private DiscreteSeekBar seekBar;
	private Camera.Parameters cameraParameters;

	/**
	 * Written on the UI thread by onPause and onResume and read by FlashLoopThread. Once it is
	 * false, the loop does not start another pulse.
	 */
	private volatile boolean flashing = true;
	/**
	 * Volatile so a running loop sees at once that onResume has replaced it.
	 */
	private volatile FlashLoopThread flashLoop;
	/**
	 * A full pulse takes twice this value, so the default of 150 gives one blink every 300 ms.
	 */
	private int flashDelay = 150; // milliseconds the light stays on and off

	private DecimalFormat decimalFormat;
	private ImageView closeImage;
	private FBItemAdView fbAdView;
	private BDItemAdView bdAdView;
	private LocalItemAdView localAdView;

	private final String adShowTypeKey = "FlashLightAdShowType";

	/**
	 * Set when onMessageEvent shows the getBaiduAd ad, so a later getFacebookAd load is logged as
	 * "FB_Replace_BD" instead of "FB".
	 */
	private boolean bdReplacesFb = false;
	/**
	 * Set by onBackPressed only when it shows the interstitial, so onDestroy calls destroy on
	 * InterstitialAdManager only in that case.
	 */
	private boolean releaseAdOnExit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flash_light);
		seekBar = (DiscreteSeekBar) findViewById(R.id.seekbar);
		closeImage = (ImageView) findViewById(R.id.img_close_color);

		fbAdView = (FBItemAdView) findViewById(R.id.fbview);
		bdAdView = (BDItemAdView) findViewById(R.id.bdview);
		localAdView = (LocalItemAdView) findViewById(R.id.localview);

		decimalFormat = new DecimalFormat();
		decimalFormat.applyPattern("0.00");
		if (camera != null || cameraParameters != null) {
			camera = null;
			cameraParameters = null;
		}

		// The loop starts before the flash check below, which only shows a toast; on a device
		// without flash the loop still runs, and exceptions in turnOnTorch are caught and printed
		// there.
		flashLoop = new FlashLoopThread();
		flashLoop.start();
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {
			String err_msg = this.getResources().getString(
					R.string.has_no_flashlight);
			Toast.makeText(this, err_msg, Toast.LENGTH_LONG).show();
		}

		seekBar.setProgress(flashDelay);
		seekBar.setTrackColor(Color.WHITE);
		seekBar.setScrubberColor(Color.WHITE);
		seekBar.setTrackColor(Color.WHITE);
		seekBar.setThumbColor(Color.WHITE, Color.WHITE);
		seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
			@Override
			public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(DiscreteSeekBar seekBar,
					int progress, boolean fromUser) {
				// Shows the delay in seconds with the "0.00" pattern set above: progress 150
				// becomes "0.15s" and 1000 becomes "1.00s".
				FlashLightActivity.this.seekBar
						.setIndicatorFormatter(decimalFormat.format(progress
								/ 1000.0f) + "s");
				// pulseFlash reads flashDelay before each sleep, so a new value takes effect from
				// the next on or off phase.
				FlashLightActivity.this.flashDelay = progress;
			}

		});

		closeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlashLightActivity.this.onBackPressed();
			}
		});

		try {
			// A failure to register is dropped; then only an ad already ready in setupAds can
			// replace the local ad.
			EventBus.getDefault().register(this);
		} catch (Throwable e) {
		}
		// Called after registering, so when an ad is ready now setupAds can unregister at once and
		// later load events no longer reach onMessageEvent.
		setupAds();
	}

	/**
	 * MAIN thread mode makes EventBus deliver here on the UI thread, where the views may be
	 * changed.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEventBus eventBus) {
		// Names match without regard to case; a null or empty name matches neither branch and the
		// event is ignored.
		if (!TextUtils.isEmpty(eventBus.receiveName) && eventBus.receiveName.equalsIgnoreCase("RequestOtherWallFBSuc")) {
			if (eventBus.type == eventBus.onAdLoaded) {

				// The getFacebookAd ad is shown whenever it loads, hiding the other two views even
				// if the getBaiduAd ad is already showing.
				if (OtherWallAdManager.getInstance().getFacebookAd() != null) {
					try {
					fbAdView.setVisibility(View.VISIBLE);
					bdAdView.setVisibility(View.GONE);
					localAdView.setVisibility(View.GONE);
					fbAdView.bindAd(OtherWallAdManager.getInstance().getFacebookAd());

					HashMap<String, String> eventParams = new HashMap<String, String>();
					if (bdReplacesFb) {
						eventParams.put("Value","FB_Replace_BD");
					}
					else {
						eventParams.put("Value","FB");
					}
					Analytics.logEvent(adShowTypeKey, eventParams);

					}
					catch (Throwable e) {

					}
				} 
			}
		}
		else if (!TextUtils.isEmpty(eventBus.receiveName) && eventBus.receiveName.equalsIgnoreCase("RequestOtherWallBDSuc")) {
			if(eventBus.type == eventBus.onAdLoaded) {
				// The getBaiduAd ad goes up only while fbAdView is GONE and no getFacebookAd ad is
				// ready, so it does not cover one that is shown or ready.
				if (OtherWallAdManager.getInstance().getBaiduAd() != null && fbAdView.getVisibility() == View.GONE && !OtherWallAdManager.getInstance().isFacebookReady()) {
					try {
					bdAdView.setVisibility(View.VISIBLE);
					fbAdView.setVisibility(View.GONE);
					localAdView.setVisibility(View.GONE);
					bdAdView.bindAd(OtherWallAdManager.getInstance().getBaiduAd());

					bdReplacesFb = true;

					HashMap<String, String> eventParams = new HashMap<String, String>();
					eventParams.put("Value","BD");
					Analytics.logEvent(adShowTypeKey, eventParams);

					} catch (Throwable e) {

					}
				} 

			}
		}

	}

	/**
	 * The local view is filled first, as the fallback left showing when no network ad is ready.
	 */
	private void setupAds() {
		localAdView.getNativeAdBody().setText(R.string.keyboard_content);
		localAdView.getNativeAdTitle().setText(R.string.keyboard_name);
		Uri localUri = Uri.parse("res:///2130837707");
		localAdView.getNativeAdIcon().setImageURI(localUri);
		localAdView.getNativeAdCallToAction().setText(R.string.learn_more);
		localAdView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FlashLightActivity.this.openWebUrl("https://ad.apps.fm/a57OCmK__Ri1fTu1DjwPHa5px440Px0vtrw1ww5B54zY4NlYw3LGXK8XrIj9oRON0F4tykAYewe1ELmLNyjCG-l7uGs1jOkbwj0XtPp3jSiI7zYKbwJsEjBU_eonRm0G");
			}
		});

		
		// isFacebookReady is checked first, so a ready getBaiduAd ad is used only when that one is
		// not ready.
		if (OtherWallAdManager.getInstance().isFacebookReady()) {
			try{
				
				localAdView.setVisibility(View.GONE);
				fbAdView.setVisibility(View.VISIBLE);

				fbAdView.bindAd(OtherWallAdManager.getInstance().getFacebookAd());

				// Once an ad is shown here the bus is dropped, so later load events cannot replace
				// it.
				unregisterBus();

				HashMap<String, String> eventParams = new HashMap<String, String>();
				eventParams.put("Value","FB");
				Analytics.logEvent(adShowTypeKey, eventParams);

			} catch(Throwable e) {

			}
		} else if (OtherWallAdManager.getInstance().isBaiduReady()) {
			try {
				localAdView.setVisibility(View.GONE);
				bdAdView.setVisibility(View.VISIBLE);

				bdAdView.bindAd(OtherWallAdManager.getInstance().getBaiduAd());

				unregisterBus();

				HashMap<String, String> eventParams = new HashMap<String, String>();
				eventParams.put("Value","BD");
				Analytics.logEvent(adShowTypeKey, eventParams);
			}
			catch(Throwable e) {

			}
		}
		
	}

	/**
	 * Turns the LED light off.
	 */
	private void turnOffTorch() {
		// Does nothing before the first turnOnTorch or after onPause has set camera to null.
		if (camera != null && cameraParameters != null) {
			TorchController.turnOff(cameraParameters, camera);
		}
	}

	/**
	 * Pulse the flash (on then off), waiting the delay after each step.
	 */
	private void pulseFlash() {
		// Each pulse ends with the light off, so a loop that stops between pulses leaves the LED
		// dark.
		turnOnTorch();
		sleepFor(flashDelay);
		turnOffTorch();
		sleepFor(flashDelay);
	}

	/**
	 * Sleep thread.
	 * 
	 * @param milliseconds time to sleep
	 */
	private void sleepFor(long milliseconds) {

		try {
			// An interrupt ends the sleep early and is only printed; the pulse carries on with its
			// next step.
			Thread.sleep(milliseconds);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the LED light on, opening the camera first if needed.
	 */
	private synchronized void turnOnTorch() {
		// Locked with onPause, so a pulse that starts after onPause cleared flashing opens no
		// camera that nothing would release.
		if (!flashing) {
			return;
		}
		try {
			if (camera == null) {
				// Camera.open returns null when there is no back-facing camera; getParameters then
				// throws, the exception is caught below, and the next pulse tries again.
				camera = Camera.open();
				cameraParameters = camera.getParameters();
			}
			TorchController.turnOn(cameraParameters, camera);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from onPause: a new loop blinks again once the old one has ended.
		if (!flashing) {
			flashing = true;
			flashLoop = new FlashLoopThread();
			flashLoop.start();
		}
	}

	@Override
	protected synchronized void onPause() {
		super.onPause();
		try {
			// Cleared first, so a turnOnTorch waiting on the lock returns without opening the
			// camera.
			flashing = false;
			String flash = TorchController.getFlashMode(camera);
			if (flash.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
				// Turned off while camera is still set, because turnOffTorch does nothing once
				// camera is null.
				turnOffTorch();
			}
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				// Releasing lets other apps use the camera; with camera null, turnOnTorch opens it
				// again after onResume.
				camera.release();
				camera = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.finish();
		
		overridePendingTransition(R.anim.hold, R.anim.fade_out);
		
		// showInterstitial runs only while adOnExitPending is set, and the flag is cleared only
		// when an ad is shown, so a failed show leaves it pending for a later exit.
		if(FlashlightApplication.adOnExitPending && InterstitialAdManager.getInstance().showInterstitial()) {
			FlashlightApplication.adOnExitPending = false;
			releaseAdOnExit = true;	
		}		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterBus();
		
		if(releaseAdOnExit) {
			InterstitialAdManager.getInstance().destroy();
		}
	}

	private void unregisterBus() {
		try {
			// The isRegistered check lets setupAds and onDestroy both call this without
			// unregistering twice.
			if (EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().unregister(this);
			}
		} catch (Throwable e) {
		}
	}

	private void openWebUrl(String urlString) {
		// A null or empty URL does nothing; a failure to start the activity is printed.
		if (!TextUtils.isEmpty(urlString)) {
			Intent intent = new Intent(this, TWebRedirectViewActivity.class);
			intent.putExtra("webUriString", urlString);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
