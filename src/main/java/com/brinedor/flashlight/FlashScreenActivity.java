/*
 * Turns the screen into a light: a coloured layer fills it, the system brightness is forced to 255
 * while this screen is in front and put back on close or pause, and a seek bar sets this window's
 * own brightness. setupBrightnessControls saves the old system level in savedBrightness, wires the
 * close and colour buttons and sizes the seek bar from the display; onPause and onResume then
 * switch between the saved level and 255. openColorDialog changes the layer's colour through
 * ColorPickerDialog. The ad slot works as in FlashLightActivity: setupAds shows a ready ad and
 * unregisters from EventBus, otherwise onMessageEvent swaps in an ad when a load event arrives.
 */
package com.brinedor.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.brinedor.flashlight.ads.InterstitialAdManager;
import com.brinedor.flashlight.ads.OtherWallAdManager;
import com.brinedor.flashlight.model.MessageEventBus;
import com.brinedor.flashlight.utils.Analytics;
import com.brinedor.flashlight.utils.BrightnessController;
import com.brinedor.flashlight.utils.ColorPickerDialog;
import com.brinedor.flashlight.view.BDItemAdView;
import com.brinedor.flashlight.view.FBItemAdView;
import com.brinedor.flashlight.view.LocalItemAdView;
import com.brinedor.ledflashlight.R;

import java.util.HashMap;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FlashScreenActivity extends Activity {
	private ImageView closeImage;
	private ImageView changeColorImage;
	private FrameLayout colorLayout;
	private DiscreteSeekBar brightnessBar;
	private FBItemAdView fbAdView;
	private BDItemAdView bdAdView;
	private LocalItemAdView localAdView;

	private final String adShowTypeKey = "FlashScreenAdShowType";

	/**
	 * -1 means the system level has not been read yet, and onPause then leaves brightness alone.
	 */
	private int savedBrightness = -1;
	private int brightnessValue = 150;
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
		setContentView(R.layout.activity_flashscreen);
		colorLayout = (FrameLayout) findViewById(R.id.fra_color);
		closeImage = (ImageView) findViewById(R.id.img_close_color);
		changeColorImage = (ImageView) findViewById(R.id.img_change_color);
		brightnessBar = (DiscreteSeekBar) findViewById(R.id.seekbars);

		fbAdView = (FBItemAdView) findViewById(R.id.fbview);
		bdAdView = (BDItemAdView) findViewById(R.id.bdview);
		localAdView = (LocalItemAdView) findViewById(R.id.localview);

		// Runs before the ads are set up, so brightness is forced up as soon as the screen is
		// created.
		setupBrightnessControls();

		try {
			// A failure to register is dropped; then only an ad already ready in setupAds can
			// replace the local ad.
			EventBus.getDefault().register(this);
		} catch (Throwable e) {
		}
		setupAds();
	}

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

		// A separate if rather than else, but one name cannot equal both strings, so at most one
		// branch runs for an event.
		if (!TextUtils.isEmpty(eventBus.receiveName) && eventBus.receiveName.equalsIgnoreCase("RequestOtherWallBDSuc")) {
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
				FlashScreenActivity.this.openWebUrl("https://ad.apps.fm/a57OCmK__Ri1fTu1DjwPHa5px440Px0vtrw1ww5B54zY4NlYw3LGXK8XrIj9oRON0F4tykAYewe1ELmLNyjCG-l7uGs1jOkbwj0XtPp3jSiI7zYKbwJsEjBU_eonRm0G");
			}
		});

		
		// isFacebookReady is checked first, so a ready getBaiduAd ad is used only when that one is
		// not ready.
		if (OtherWallAdManager.getInstance().isFacebookReady()) {
			try {
				localAdView.setVisibility(View.GONE);
				fbAdView.setVisibility(View.VISIBLE);

				fbAdView.bindAd(OtherWallAdManager.getInstance().getFacebookAd());

				// Once an ad is shown here the bus is dropped, so later load events cannot replace
				// it.
				unregisterBus();

				HashMap<String, String> eventParams = new HashMap<String, String>();
				eventParams.put("Value","FB");
				Analytics.logEvent(adShowTypeKey, eventParams);
			}
			catch(Throwable e) {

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

	private SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seek) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seek) {
		}

		@Override
		public void onProgressChanged(SeekBar seek, int value,
				boolean fromTouch) {

			formatProgressLabel(value);

			applyBrightness(value);
		}
	};

	private void setupBrightnessControls() {
		// Colour Layout that is changed.
		colorLayout.setBackgroundColor(Color.RED);
		colorLayout.setVisibility(View.VISIBLE);

		// Saves the current level before forcing 255, so the close button and onPause can put it
		// back.
		savedBrightness = BrightnessController
				.getBrightness(FlashScreenActivity.this);
		BrightnessController.setBrightness(getContentResolver(), 255);

		closeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restores the level before leaving; onPause then writes the same saved value
				// again.
				BrightnessController.setBrightness(
						getContentResolver(), savedBrightness);
				FlashScreenActivity.this.onBackPressed();
			}
		});

		changeColorImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlashScreenActivity.this.openColorDialog(v);
			}
		});
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		ViewGroup.LayoutParams barParams = brightnessBar.getLayoutParams();
		// The bar is sized from the screen height: on a 1080 by 1920 display it is 1920 * 3 / 5 =
		// 1152 pixels wide.
		barParams.width = (height * 3) / 5;
		brightnessBar.setLayoutParams(barParams);
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) brightnessBar
				.getLayoutParams();
		// On the same display the right margin is -(1080 / 2) + 50 = -490 pixels.
		marginParams.rightMargin = -(width / 2) + 50;
		brightnessBar.setLayoutParams(marginParams);
		// Set before the listener below is attached, so this starting value does not change the
		// window brightness; only moving the bar does.
		brightnessBar.setProgress(50);
		brightnessBar.setTrackColor(Color.WHITE);
		brightnessBar.setScrubberColor(Color.WHITE);
		brightnessBar.setThumbColor(Color.WHITE, Color.WHITE);
		brightnessBar
				.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
					@Override
					public void onStartTrackingTouch(
							DiscreteSeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(
							DiscreteSeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(
							DiscreteSeekBar seekBar,
							int progress, boolean fromUser) {
						
						
						WindowManager.LayoutParams lp = getWindow().getAttributes();

						// Overrides the system level for this window only: progress 50 gives 0.5
						// and 100 gives 1.0, full brightness.
						lp.screenBrightness = progress / 100f;
						
						getWindow().setAttributes(lp);
						brightnessBar.setIndicatorFormatter(String.valueOf(progress));
						brightnessValue = progress;
						
					}

				});
	}

	public void openColorDialog(View view) {
		ColorPickerDialog dialog = new ColorPickerDialog(this, Color.BLUE, "",
				new ColorPickerDialog.OnColorSelectedListener() {
					@Override
					public void onColorSelected(int color) {
						// The picked colour replaces the background of the whole layer.
						colorLayout.setBackgroundColor(color);
					}
				});
		dialog.show();
	}

	private void formatProgressLabel(int progress) {

		String label = "";
		if (progress > 50) {
			label = String.valueOf(progress - 50);
		} else if (progress < 50) {
			label = "-" + String.valueOf(50 - progress);
		} else if (progress != 50) {
			label = String.valueOf(progress);
		}
	}

	/**
	 * Maps value to the window brightness scale of 0.0 to 1.0 by dividing by 100, so 75 gives
	 * 0.75.
	 */
	private void applyBrightness(int value) {
		// Set Brightness
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = value / 100f;
		getWindow().setAttributes(lp);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause put the saved level back, so full brightness is applied again on return.
		BrightnessController.setBrightness(getContentResolver(), 255);
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {

			// Put the user's level back while another app is in front, but only once it has been
			// read.
			if (savedBrightness != -1) {
				BrightnessController.setBrightness(
						getContentResolver(), savedBrightness);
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
