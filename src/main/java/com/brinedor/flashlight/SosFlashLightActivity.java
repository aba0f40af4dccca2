/*
 * Runs an SOS flashlight screen: a background BlinkThread loops over the dot and dash pattern and
 * switches the camera torch on and off through TorchController, while the button toggles the
 * shared volatile flashing flag that stops or restarts that loop. The camera is opened by the
 * first blink and kept for later ones until onPause turns the torch off, clears flashing so the
 * thread winds down, and releases the camera. The ad slot first shows a local promo. It switches
 * to a Facebook or Baidu native ad that is already loaded, or else waits for EventBus load events
 * to switch later. Leaving through back or the close icon finishes the activity and may show an
 * exit interstitial.
 */
package com.brinedor.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SosFlashLightActivity extends Activity {
    private Button sosButton;
    private ImageView closeColorView;
    private Camera camera;
    private Camera.Parameters cameraParameters;
    /**
     * Event name under which each ad display is logged, with the value naming the network that
     * filled the slot.
     */
    private final String adShowTypeKey = "SosFlashLightAdShowType";
    /**
     * Times in milliseconds; each symbol keeps the torch on for its duration and then off for the
     * same time, so a dot takes 200 ms, a dash 1800 ms and one full pass 3*200 + 3*1800 + 3*200 =
     * 6600 ms.
     */
    private final int dotDuration = 100;// short blink
    private final int dashDuration = 900;// long blink
    /**
     * Read by BlinkThread and turnOnTorch off the main thread, so writes from the button and
     * onPause must be visible to them.
     */
    private volatile boolean flashing = false;// whether the SOS blinking is running
    /**
     * A BlinkThread keeps looping only while it is still the value held here, so storing a new
     * thread retires the old one.
     */
    private volatile BlinkThread blinkThread;
    /**
     * Nine symbols: three dots, three dashes, three dots. BlinkThread restarts after the last one.
     */
    private String[] morseCode = new String[]{".", ".", ".", "-", "-", "-", ".", ".", "."};//SOS in Morse code

    private FBItemAdView fbAdView;
    private LocalItemAdView localAdView;
    private BDItemAdView bdAdView;

    /**
     * Set once a Baidu ad has been shown, so that a Facebook ad arriving later is logged as
     * FB_Replace_BD instead of FB.
     */
    private boolean fbReplacedByBd = false;
    /**
     * Set only when an exit interstitial was actually shown, so that onDestroy releases it.
     */
    private boolean needsAdRelease = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sos);

        sosButton = (Button) findViewById(R.id.btn_sos);
        closeColorView = (ImageView) findViewById(R.id.img_close_color);

        fbAdView = (FBItemAdView) findViewById(R.id.fbview);
        bdAdView = (BDItemAdView) findViewById(R.id.bdview);
        localAdView = (LocalItemAdView) findViewById(R.id.localview);

        //clear previous camera references
        if (camera != null || cameraParameters != null) {
            camera = null;
            cameraParameters = null;
        }

        setupListeners();

        // Only a warning; blinking still starts below, and turnOnTorch catches and logs a failure
        // to open the camera.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            Toast.makeText(this, getResources().getString(R.string.has_no_flashlight), Toast.LENGTH_LONG).show();
        }

        sosButton.setBackgroundResource(R.drawable.sos_on);
        // Blinking starts as soon as the screen opens; the flag is set before start so the new
        // thread's loop condition already holds.
        flashing = true;
        // The constructor captures the current blinkThread as its predecessor before this
        // assignment replaces it.
        blinkThread = new BlinkThread();
        blinkThread.start();

        // A registration failure is ignored; the slot then keeps whatever showAd chose.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {

        }

        showAd();
    }

    /**
     * Runs on the main thread because it changes views. A loaded Facebook ad always takes the slot
     * from Baidu or the local promo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEventBus messageEventBus) {
        if (!TextUtils.isEmpty(messageEventBus.receiveName) && messageEventBus.receiveName.equalsIgnoreCase("RequestOtherWallFBSuc")) {
            if(messageEventBus.type == messageEventBus.onAdLoaded){
                if (OtherWallAdManager.getInstance().getFacebookAd() != null) {
                    try {
                        fbAdView.setVisibility(View.VISIBLE);
                        bdAdView.setVisibility(View.GONE);
                        localAdView.setVisibility(View.GONE);
                        fbAdView.bindAd(OtherWallAdManager.getInstance().getFacebookAd());

                        HashMap<String, String> hmAnalytics = new HashMap<String, String>();
                        if (fbReplacedByBd) {
                            hmAnalytics.put("Value", "FB_Replace_BD");
                        } else {
                            hmAnalytics.put("Value", "FB");
                        }
                        Analytics.logEvent(adShowTypeKey, hmAnalytics);
                    } catch (Throwable t) {

                    }
                }
            }
        } else if (!TextUtils.isEmpty(messageEventBus.receiveName) && messageEventBus.receiveName.equalsIgnoreCase("RequestOtherWallBDSuc")) {
            if(messageEventBus.type == messageEventBus.onAdLoaded){
                // A Baidu ad only takes the slot while the Facebook view is hidden and no Facebook
                // ad is ready, so Facebook wins over Baidu.
                if (OtherWallAdManager.getInstance().getBaiduAd() != null && fbAdView.getVisibility() == View.GONE && !OtherWallAdManager.getInstance().isFacebookReady()) {
                    try {
                        bdAdView.setVisibility(View.VISIBLE);
                        fbAdView.setVisibility(View.GONE);
                        localAdView.setVisibility(View.GONE);
                        bdAdView.bindAd(OtherWallAdManager.getInstance().getBaiduAd());

                        fbReplacedByBd = true;

                        HashMap<String, String> hmAnalytics = new HashMap<String, String>();
                        hmAnalytics.put("Value", "BD");
                        Analytics.logEvent(adShowTypeKey, hmAnalytics);

                    } catch (Throwable t) {

                    }
                }
            }
        }
    }


    /**
     * The local promo is filled first so the slot has content at once. If a Facebook ad is ready
     * it is shown, else a ready Baidu ad; if neither is ready, the local view stays and EventBus
     * stays registered so onMessageEvent can switch later.
     */
    private void showAd() {
        localAdView.getNativeAdBody().setText(R.string.keyboard_content);
        localAdView.getNativeAdTitle().setText(R.string.keyboard_name);
        Uri iconUri = Uri.parse("res:///2130837707");
        localAdView.getNativeAdIcon().setImageURI(iconUri);
        localAdView.getNativeAdCallToAction().setText(R.string.learn_more);
        localAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://ad.apps.fm/YOUR_APPS_FM_LINK_ID";
                openUrl(url);
            }
        });


        if (OtherWallAdManager.getInstance().isFacebookReady()) {
            try {
                localAdView.setVisibility(View.GONE);

                fbAdView.setVisibility(View.VISIBLE);
                fbAdView.bindAd(OtherWallAdManager.getInstance().getFacebookAd());
                // Unregistering stops later load events from replacing the ad already shown.
                unregisterEventBus();

                HashMap<String, String> hmAnalytics = new HashMap<String, String>();
                hmAnalytics.put("Value", "FB");
                Analytics.logEvent(adShowTypeKey, hmAnalytics);
            } catch (Throwable t) {

            }
        } else if (OtherWallAdManager.getInstance().isBaiduReady()) {
            try {
                localAdView.setVisibility(View.GONE);

                bdAdView.setVisibility(View.VISIBLE);
                bdAdView.bindAd(OtherWallAdManager.getInstance().getBaiduAd());
                unregisterEventBus();

                HashMap<String, String> hmAnalytics = new HashMap<String, String>();
                hmAnalytics.put("Value", "BD");
                Analytics.logEvent(adShowTypeKey, hmAnalytics);

            } catch (Throwable t) {

            }
        }
    }

    private void setupListeners() {
        // turn on/off blinking
        sosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each switch back on starts a new BlinkThread. The previous thread exits after
                // its current symbol once it sees flashing cleared or itself replaced, and the new
                // one waits for that.
                if (!flashing) {
                    sosButton.setBackgroundResource(R.drawable.sos_on);
                    flashing = true;
                    blinkThread = new BlinkThread();
                    blinkThread.start();

                } else {
                    sosButton.setBackgroundResource(R.drawable.sos_off);
                    // Only clears the flag: the thread finishes its current symbol, whose
                    // torch-off step leaves the light off, and then exits.
                    flashing = false;
                }
            }
        });

        closeColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    // thread that makes the flashlight blink
    class BlinkThread extends Thread {
        /**
         * Initialised during construction, before the caller stores the new instance, so this
         * holds the thread being replaced, or null for the first one.
         */
        private final Thread previous = blinkThread;

        @Override
        public void run() {
            int i = 0;
            try {
                if (previous != null) {
                    // Waiting for the old thread keeps two threads from driving the torch at once;
                    // if interrupted, this thread starts anyway.
                    previous.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (flashing && blinkThread == this) {
                try {
                    // After the last index, i is set to -1 so the increment below makes it 0.
                    // That pass blinks nothing, and the pattern repeats without an extra pause.
                    if (i < morseCode.length) {
                        if (morseCode[i].equals(".")) {
                            blinkDot();
                        } else if (morseCode[i].equals("-")) {
                            blinkDash();
                        }
                    } else {
                        // restart the sequence
                        i = -1;
                    }
                    i++;
                    Log.v("SosFlashLightActivity", "SosFlashLightActivity----" + i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing until turnOnTorch has opened the camera, and nothing after onPause has released
     * it.
     */
    private void turnOffTorch() {
        if (camera != null && cameraParameters != null) {
            TorchController.turnOff(cameraParameters, camera);
        }
    }

    private void blinkDot() {
        turnOnTorch();

        sleepMillis(dotDuration);

        turnOffTorch();
        sleepMillis(dotDuration);
        // The preview is stopped after each symbol, while the camera stays open for the next one.
        if (camera != null) {
            camera.stopPreview();
        }
    }

    private void sleepMillis(long sleepTime) {
        try {
            Thread.sleep(sleepTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void turnOnTorch() {
        // Locked with onPause, so a symbol that starts after onPause cleared flashing opens no
        // camera that nothing would release.
        if (!flashing) {
            return;
        }
        try {
            // Opened once and reused until onPause releases it and sets it to null. If opening
            // fails, the exception is logged, camera stays null, and the next symbol tries again.
            if (camera == null) {
                camera = Camera.open();
                cameraParameters = camera.getParameters();
            }
            TorchController.turnOn(cameraParameters, camera);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void blinkDash() {
        turnOnTorch();
        sleepMillis(dashDuration);

        turnOffTorch();
        sleepMillis(dashDuration);

        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Shares the lock with turnOnTorch, so a turnOnTorch that ran before this has its camera
     * released here, and one that runs after sees flashing false and opens nothing.
     */
    @Override
    protected synchronized void onPause() {
        super.onPause();
        try {
            // An exception from any step in this block is caught and logged, and the steps after
            // it are skipped.
            if (TorchController.getFlashMode(camera).equals(Camera.Parameters.FLASH_MODE_TORCH))
                turnOffTorch();
            // The button shows off again, so after the screen returns the user has to tap it to
            // restart blinking.
            if (flashing) {
                sosButton.setBackgroundResource(R.drawable.sos_off);
                flashing = false;
            }

            if (camera != null) {
                camera.stopPreview();
                // The callback is cleared before release, and camera is set to null so that a
                // later turnOnTorch opens it again.
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);

        if (FlashlightApplication.adOnExitPending) {
            if (InterstitialAdManager.getInstance().showInterstitial()) {
                FlashlightApplication.adOnExitPending = false;
                needsAdRelease = true;
            }
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Covers the case where no ad was ready in showAd, so the registration is still active.
        unregisterEventBus();

        if (needsAdRelease) {
            InterstitialAdManager.getInstance().destroy();
        }
    }

    private void unregisterEventBus() {
        try {
            // The isRegistered check lets this run twice, from showAd and again from onDestroy,
            // without unregistering twice.
            if (EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);
        } catch (Throwable t) {

        }
    }

    private void openUrl(String url) {
        // A null or empty url opens nothing; a failure to start the activity is logged.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(this, TWebRedirectViewActivity.class);
            intent.putExtra("webUriString", url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
