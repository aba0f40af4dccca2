/*
 * Main torch screen. A single on/off button turns the camera flash on and off with scale and fade
 * animations. The camera, its parameters, the torchOn flag and the views it animates are held in
 * static fields. Because of that, the static methods turnOffTorch, showTorchOff and releaseCamera,
 * which other activities call, act on whichever instance last ran onCreate. Creation releases any
 * leftover camera, turns the torch on at once, registers with EventBus and starts the ad managers.
 * onMessageEvent then decides which of three ad views fills the shared ad slot. onDestroy waits
 * 500 ms before turning the torch off and releasing the camera.
 */
package com.brinedor.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.brinedor.flashlight.ads.InterstitialAdManager;
import com.brinedor.flashlight.ads.MainWallAdManager;
import com.brinedor.flashlight.ads.OtherWallAdManager;
import com.brinedor.flashlight.model.MessageEventBus;
import com.brinedor.flashlight.utils.Analytics;
import com.brinedor.flashlight.utils.TorchController;
import com.brinedor.flashlight.view.BDItemAdView;
import com.brinedor.flashlight.view.FBItemAdView;
import com.brinedor.flashlight.view.LocalItemAdView;
import com.brinedor.ledflashlight.R;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends Activity {

    /**
     * These views are static so the static torch methods can animate them. Each onCreate replaces
     * them with the new instance's views.
     */
    private static Button openButton;

    private static ImageView backgroundImage;
    private static ImageView buttonOnBackground;
    private static Camera camera;
    private static Camera.Parameters cameraParameters;
    /**
     * The state the user asked for, not a report of the hardware. The open button flips it before
     * calling turnOnTorch or turnOffTorch, and showTorchOff clears it.
     */
    private static boolean torchOn = false;

    private ImageView functionImage;
    private ImageView setupImage;

    //ad

    private FBItemAdView fbAdView;
    private BDItemAdView bdAdView;
    private LocalItemAdView localAdView;


    // 上次点击返回键的时间
    private long lastBackPressTime;

    /**
     * Analytics event name for the wall ad that was shown. Its "Value" is "FB", "FB_Replace_BD" or
     * "BD".
     */
    public final String wallAdShowTypeKey = "MainWallAdShowType";

    // 是否已显示过百度广告
    private boolean bdAdShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main_backup);

		/* *************Find Views to which we need to refer************* */
        openButton = (Button) findViewById(R.id.btn_open);

        // The glow images are visible only in the on look. turnOnTorch shows them; the shrink
        // animation and showTorchOff hide them.
        backgroundImage = (ImageView) findViewById(R.id.img_bg);
        buttonOnBackground = (ImageView) findViewById(R.id.img_btnon_bg);

        // The three ad views share one slot. onMessageEvent makes one visible and sets the other
        // two to GONE. localAdView gets fixed content in setupNativeAd.
        fbAdView = (FBItemAdView)findViewById(R.id.fbview);
        bdAdView = (BDItemAdView)findViewById(R.id.bdview);
        localAdView = (LocalItemAdView)findViewById(R.id.localview);


        functionImage = (ImageView) findViewById(R.id.img_function);
        setupImage = (ImageView) findViewById(R.id.btn_setup);



		/* *************Initialize Camera objects and Fire up the torch on************* */
        if (camera != null || cameraParameters != null) {
            // A camera kept from an earlier instance is released and the static fields cleared, so
            // turnOnTorch below can get it again from Camera.open().
            if (camera != null) {
                camera.release();
            }
            camera = null;
            cameraParameters = null;
        }

        // The torch goes on as soon as the screen opens. When turnOnTorch fails, its catch clears
        // torchOn again, so the first tap on openButton tries again.
        torchOn = true;
        turnOnTorch();


        /* *************Check if device has flash present************* */
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            Toast.makeText(this, getResources().getString(R.string.has_no_flashlight), Toast.LENGTH_LONG).show();
        }

        setupButtonListeners();

        setupNativeAd();
        //messageEventBus
        try{
            // EventBus throws if the same object is registered twice or has no @Subscribe method.
            // Any failure is swallowed, and this screen then simply gets no ad events.
            EventBus.getDefault().register(this);
        }catch(Throwable e){}

        // The application context is passed, so the ad managers keep no reference to this
        // activity. Load results come back only through onMessageEvent.
        MainWallAdManager.getInstance().load(FlashlightApplication.getAppContext());


        OtherWallAdManager.getInstance().load(FlashlightApplication.getAppContext());


        InterstitialAdManager.getInstance().init(FlashlightApplication.getAppContext());

    }


    /**
     * The local ad's text, icon and button label are set here from app resources. A tap opens its
     * link through openWebPage.
     */
    private void setupNativeAd(){


        localAdView.getNativeAdBody().setText(R.string.keyboard_content);
        localAdView.getNativeAdTitle().setText(R.string.keyboard_name);
        Uri uri = Uri.parse("res:///2130837707");
        localAdView.getNativeAdIcon().setImageURI(uri);
        localAdView.getNativeAdCallToAction().setText(R.string.learn_more);
        localAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openWebPage("https://ad.apps.fm/a57OCmK__Ri1fTu1DjwPHa5px440Px0vtrw1ww5B54zY4NlYw3LGXK8XrIj9oRON0F4tykAYewe1ELmLNyjCG-l7uGs1jOkbwj0XtPp3jSiI7zYKbwJsEjBU_eonRm0G");

            }
        });

    }




    /**
     * ThreadMode.MAIN delivers the event on the UI thread, so views can be changed here even if
     * the event was posted from a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEventBus event) {
        // A loaded Facebook ad always takes the slot, even over a Baidu ad already shown. For
        // example, if Baidu loads first, bdAdShown becomes true; when Facebook loads later, it
        // replaces Baidu and logs "FB_Replace_BD". If bindAd throws, the visibility changes
        // already made stay and nothing is logged.
        if(!TextUtils.isEmpty(event.receiveName) && event.receiveName.equalsIgnoreCase("RequestMainWallFBSuc") && event.type == event.onAdLoaded){
            if (MainWallAdManager.getInstance().getFacebookAd() != null) {
                try {
                    fbAdView.setVisibility(View.VISIBLE);
                    bdAdView.setVisibility(View.GONE);
                    localAdView.setVisibility(View.GONE);
                    fbAdView.bindAd(MainWallAdManager.getInstance().getFacebookAd());

                    HashMap param = new HashMap();
                    if(bdAdShown){
                        param.put("Value","FB_Replace_BD");
                    }else{
                        param.put("Value","FB");
                    }
                    Analytics.logEvent(wallAdShowTypeKey,param);
                } catch (Throwable e1) {
                }
            }
        }

        //没有显示或准备好Facebook广告时显示百度广告
        if(!TextUtils.isEmpty(event.receiveName) && event.receiveName.equalsIgnoreCase("RequestMainWallBDSuc") && event.type == event.onAdLoaded){
            // Baidu is shown only while the Facebook view is GONE and the manager reports no
            // Facebook ad ready. After Facebook is visible, later Baidu events change nothing.
            if (MainWallAdManager.getInstance().getBaiduAd() != null && fbAdView.getVisibility() == View.GONE && (!MainWallAdManager.getInstance().isFacebookReady())) {
                try {
                    bdAdView.setVisibility(View.VISIBLE);
                    fbAdView.setVisibility(View.GONE);
                    localAdView.setVisibility(View.GONE);
                    bdAdView.bindAd(MainWallAdManager.getInstance().getBaiduAd());

                    // Recorded so a later Facebook load can report that it replaced Baidu.
                    bdAdShown = true;

                    HashMap param = new HashMap();
                    param.put("Value","BD");
                    Analytics.logEvent(wallAdShowTypeKey,param);

                } catch (Throwable e1) {
                }
            }
        }



    }


    private void setupButtonListeners() {

        /* *************Set click listeners for function, setup and ON/Off buttons************* */

        functionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This starts without finishing, so MainActivity stays underneath. The function
                // list may still release this screen's camera through the static releaseCamera.
                Intent functionListIntent = new Intent(MainActivity.this, FunctionListActivity.class);
                startActivity(functionListIntent);
            }
        });


        setupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent setupIntent = new Intent(MainActivity.this, SetupActivity.class);
                startActivity(setupIntent);
                overridePendingTransition(R.anim.hold, R.anim.fade_out);
            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is flipped first and then acted on. If torchOn was true, a tap makes it
                // false and calls turnOffTorch. If turnOnTorch fails, its error path sets the flag
                // back to false.
                torchOn = !torchOn;
                if (torchOn) {
                    turnOnTorch();
                } else {
                    turnOffTorch();
                }

                HashMap param = new HashMap();
                param.put("type", "照亮开关");
                FlurryAgent.logEvent("FlashButtonClicked_首页按钮点击事件", param);
            }


        });


    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the Flurry session that onStart began. The two calls are kept paired across the
        // visible lifetime.
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }


    /**
     * Does nothing unless a camera and its parameters are held, so the UI stays as it is in that
     * case. The flash is switched off at once. The glow shrinks from 1.5x and fades over 400 ms,
     * and the shrink listener then sets the off drawable. The camera stays open, so the next
     * turnOnTorch skips Camera.open().
     */
    private static void turnOffTorch() {

        if (camera != null && cameraParameters != null) {
            backgroundImage.setVisibility(View.GONE);
            final AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(400);
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(createShrinkAnimation(400));
            set.addAnimation(alphaAnimation);
            buttonOnBackground.startAnimation(set);
            openButton.startAnimation(alphaAnimation);
            TorchController.turnOff(cameraParameters, camera);
        }
    }

    /**
     * An already open camera is reused. Camera.open() runs only when the static camera is null,
     * for example after onCreate's cleanup or after releaseCamera.
     */
    private void turnOnTorch() {
        try {

            // The UI switches to the on look before the camera is opened. When Camera.open()
            // throws, the catch below puts the off look and flag back.
            backgroundImage.setVisibility(View.VISIBLE);
            buttonOnBackground.setVisibility(View.VISIBLE);
            openButton.setBackgroundResource(R.drawable.btn_on);
            // This animation keeps the glow at 1.5x after it ends. createShrinkAnimation starts
            // from 1.5x so the two join without a jump.
            buttonOnBackground.startAnimation(createOvershootAnimation(400));
            if (camera == null) {
                camera = Camera.open();
                cameraParameters = camera.getParameters();
            }

            TorchController.turnOn(cameraParameters, camera);
        } catch (Exception e) {
            e.printStackTrace();
            showTorchOff();
        }
    }

    /**
     * The off look without animation. torchOn is cleared, so the next tap on openButton takes the
     * turnOnTorch path.
     */
    private static void showTorchOff() {
        // The off drawable is set at once here, without the shrink animation that turnOffTorch
        // uses.
        openButton.setBackgroundResource(R.drawable.btb_off);
        torchOn = false;
        buttonOnBackground.clearAnimation();
        backgroundImage.setVisibility(View.GONE);
        buttonOnBackground.setVisibility(View.GONE);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second back press within 2000 ms exits. For example, a press at t=0 shows the
            // toast and stores 0; a press at t=1500 gives 1500 > 2000, which is false, so the
            // activity finishes. A press at t=2500 would show the toast again and store 2500.
            // Because lastBackPressTime starts at 0, the first press always shows the toast.
            if (System.currentTimeMillis() - lastBackPressTime > 2 * 1000) {
                Toast.makeText(this, getResources().getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
            }
        } else {
            // Only keys other than back get default handling. Back always returns true, which
            // consumes it.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The Handler is created on the main thread, so the delayed task runs there, after
            // this activity is destroyed.
            final Handler handler = new Handler();
            final Camera heldCamera = camera;
            // Torch-off and camera release run 500 ms later on the main thread, unless a new
            // instance has released this camera in the meantime. Exceptions thrown inside run()
            // happen after this try has exited.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If a newer onCreate has already released the camera and replaced the static
                    // field, this task leaves the newer camera alone.
                    if (camera != heldCamera) {
                        return;
                    }
                    if (TorchController.getFlashMode(camera).equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                        turnOffTorch();
                        torchOn = !torchOn;
                    }
                    if (camera != null) {
                        camera.stopPreview();
                        camera.setPreviewCallback(null);
                        camera.release();
                        camera = null;
                    }
                }
            }, 500);

            // Unregistering happens right away, not after the delay, so no ad events reach this
            // destroyed instance.
            EventBus.getDefault().unregister(this);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    //亮灯效果动画
    private Animation createOvershootAnimation(long duration) {

        // This scales about the view's centre from 1.0x to 1.5x. OvershootInterpolator(3) goes
        // past 1.5x before it settles back, which gives the burst effect. Its listener does
        // nothing.
        ScaleAnimation animation = new ScaleAnimation(
                1.0f, 1.5f, //Start and end values for the X axis scaling
                1.0f, 1.5f, //Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, //Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); //Pivot point of Y scaling
        animation.setFillAfter(true); //Needed to keep the result of the animation
        animation.setDuration(duration);
        animation.setInterpolator(new OvershootInterpolator(3));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return animation;
    }

    //熄灯效果动画，结束后恢复关闭状态的按钮
    private static Animation createShrinkAnimation(long duration) {
        // This animation has no fillAfter, so the glow would snap back to 1.5x when it ends. The
        // end listener hides the glow and clears the animation so that does not show.
        Animation animation = new ScaleAnimation(
                1.5f, 1.0f, //Start and end values for the X axis scaling
                1.5f, 1.0f, //Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, //Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); //Pivot point of Y scaling
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                openButton.setBackgroundResource(R.drawable.btb_off);
                buttonOnBackground.setVisibility(View.GONE);
                buttonOnBackground.clearAnimation();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return animation;

    }

    /**
     * Static so other activities can free the camera before they start. Torch-off runs only if the
     * flash mode reads as torch. Then the off look is applied, the preview is stopped, the preview
     * callback is cleared and the camera is released. Any exception is printed and swallowed.
     */
    public static void releaseCamera() {
        try {
            if (camera != null) {
                if (TorchController.getFlashMode(camera).equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    if (camera != null && cameraParameters != null) {
                        turnOffTorch();
                        TorchController.turnOff(cameraParameters, camera);

                    }
                }

                // The next tap on openButton then reopens the camera, because it is null after
                // this method.
                showTorchOff();
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * A null or empty string does nothing. The link goes to TWebRedirectViewActivity under the
     * extra "webUriString". FLAG_ACTIVITY_NEW_TASK puts it in a new task, and a failure to start
     * is printed and ignored.
     */
    private void openWebPage(String webString){
        if(!TextUtils.isEmpty(webString)){

            Intent intent = new Intent(this, TWebRedirectViewActivity.class);
            intent.putExtra("webUriString",webString);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try{
                startActivity(intent);
            }catch(Throwable e){
                e.printStackTrace();
            }


        }

    }


}
