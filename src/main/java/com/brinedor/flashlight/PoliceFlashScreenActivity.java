/*
 * Turns the screen into a full-brightness police light. A background thread posts one empty
 * message every 600 ms to a main-thread Handler, which swaps the root background between red and
 * blue, and a toggle plays or stops an alarm sound. The running flag and the blinkThread field tie
 * that thread to the lifecycle: onPause stops it and restores the brightness read in onCreate, and
 * onResume starts a new one. An ad slot starts with local content and switches to an FB or BD ad,
 * either at once when OtherWallAdManager already holds one or later through EventBus load events,
 * and each display is logged.
 */
package com.brinedor.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.brinedor.flashlight.ads.InterstitialAdManager;
import com.brinedor.flashlight.ads.OtherWallAdManager;
import com.brinedor.flashlight.model.MessageEventBus;
import com.brinedor.flashlight.utils.AppUtils;
import com.brinedor.flashlight.utils.Analytics;
import com.brinedor.flashlight.utils.BrightnessController;
import com.brinedor.flashlight.view.BDItemAdView;
import com.brinedor.flashlight.view.FBItemAdView;
import com.brinedor.flashlight.view.LocalItemAdView;
import com.brinedor.ledflashlight.R;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PoliceFlashScreenActivity extends Activity {

    /**
     * Analytics event name for each ad display on this screen; the shown source goes in the Value
     * parameter.
     */
    private final String adShowTypeKey = "PoliceFlashAdShowType";

    /**
     * Milliseconds between background changes, so one red-plus-blue cycle takes two messages, 1200
     * ms.
     */
    private final int blinkIntervalMs = 600;

    private ImageView closeButton;
    private RelativeLayout rootLayout;
    private ToggleButton voiceButton;

    // ===== 广告区域 =====
    private FBItemAdView fbAdView;
    private BDItemAdView bdAdView;
    private LocalItemAdView localAdView;

    /**
     * Brightness read in onCreate before it is forced to 255; onPause writes it back only when it
     * is not -1.
     */
    private int savedBrightness = -1;
    /**
     * Created in onCreate on the main thread, so handleMessage runs there and may touch views; the
     * blink threads only send to it.
     */
    private Handler blinkHandler;
    /**
     * Set false on the main thread in onPause and read by the blink thread, whose loop ends after
     * its current sleep. onResume sets it again and starts a new thread.
     */
    private volatile boolean running = true;
    /**
     * The thread that blinks now; an older one that sees it replaced ends after its current sleep.
     */
    private volatile FlashBlinkThread blinkThread;
    /**
     * Picks the next color: true paints red next, false paints blue. It starts false, so the first
     * message paints blue and the colors alternate from there.
     */
    private boolean flashOn = false;
    /**
     * Set when an event shows a BD ad and never cleared in this class, so a later FB load is
     * logged as FB_Replace_BD instead of FB.
     */
    private boolean fbReplacedByBd = false;
    /**
     * True only if onBackPressed really showed the exit interstitial, so onDestroy destroys it in
     * that case alone.
     */
    private boolean closeAdOnDestroy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_police_flash);
        rootLayout = (RelativeLayout) findViewById(R.id.ly_root);
        voiceButton = (ToggleButton) findViewById(R.id.btn_voice);
        closeButton = (ImageView) findViewById(R.id.img_close_color);

        // ===== 初始化广告控件 =====
        fbAdView = (FBItemAdView) findViewById(R.id.fbview);
        bdAdView = (BDItemAdView) findViewById(R.id.bdview);
        localAdView = (LocalItemAdView) findViewById(R.id.localview);

        // Must be read before setBrightness below overwrites the setting, or the user's level
        // could not be put back in onPause.
        savedBrightness = BrightnessController.getBrightness(PoliceFlashScreenActivity.this);

        //调节屏幕亮度到最高
        BrightnessController.setBrightness(PoliceFlashScreenActivity.this.getContentResolver(), 255);

        // 闪烁开始
        blinkHandler = new Handler() {
            // The message carries no data; every call just flips flashOn and paints, so the rhythm
            // comes only from how often the thread posts.
            public void handleMessage(Message msg) {
                if (flashOn) {
                    rootLayout.setBackgroundColor(Color.RED);
                    flashOn = false;
                } else {
                    rootLayout.setBackgroundColor(Color.BLUE);
                    flashOn = true;
                }
            }
        };

        // 启动闪烁线程
        blinkThread = new FlashBlinkThread();
        // blinkThread is assigned before start, so the new thread's check blinkThread == this
        // already holds on its first pass.
        blinkThread.start();

        // 默认关闭声音警报
        voiceButton.setChecked(false);
        // Attached after setChecked(false), so that initial call fires no listener and
        // stopAlarmSound is not called at startup.
        voiceButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    AppUtils.startAlarmSound(PoliceFlashScreenActivity.this);
                } else {
                    AppUtils.stopAlarmSound();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through onBackPressed so the close button gets the same finish animation
                // and exit interstitial as the back key.
                PoliceFlashScreenActivity.this.onBackPressed();
            }
        });

        // 注册EventBus 并加载广告
        try {
            // Any failure to register is swallowed. Registration must come before setupLocalAd,
            // which unregisters at once when an ad is already loaded; in the other order that
            // unregister would find nothing, and the subscription would stay until onDestroy.
            EventBus.getDefault().register(this);
        }catch (Throwable e){};
        setupLocalAd();
    }

    /**
     * Delivered on the main thread, so views are changed directly. Only onAdLoaded events with the
     * two receiveName values, matched ignoring case, do anything: an FB load takes the slot
     * whatever was shown, while a BD load is shown only while no FB ad is shown or ready.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MessageEventBus event) {
        if (!TextUtils.isEmpty(event.receiveName) && event.receiveName.equalsIgnoreCase("RequestOtherWallFBSuc")) {
            if (event.type == event.onAdLoaded) {
                if (OtherWallAdManager.getInstance().getFacebookAd() != null) {
                    try {
                        fbAdView.setVisibility(View.VISIBLE);
                        bdAdView.setVisibility(View.GONE);
                        localAdView.setVisibility(View.GONE);

                        fbAdView.bindAd(OtherWallAdManager.getInstance().getFacebookAd());

                        final HashMap<String, String> parameters = new HashMap<String, String>();
                        // Example: a BD load is shown first and sets fbReplacedByBd; when FB then
                        // loads, it hides the BD view and logs FB_Replace_BD.
                        if (fbReplacedByBd) {
                            parameters.put("Value", "FB_Replace_BD");
                        } else {
                            parameters.put("Value", "FB");
                        }
                        Analytics.logEvent(adShowTypeKey, parameters);

                    }catch (Throwable e){};

                }
            }
        }
        if (!TextUtils.isEmpty(event.receiveName) && event.receiveName.equalsIgnoreCase("RequestOtherWallBDSuc")) {
            if (event.type == event.onAdLoaded) {
                if (OtherWallAdManager.getInstance().getBaiduAd() != null) {
                    // Both conditions are needed. The FB view may still be gone while
                    // OtherWallAdManager already reports an FB ad ready, and in that case BD is
                    // skipped.
                    if (fbAdView.getVisibility() == View.GONE &&  !OtherWallAdManager.getInstance().isFacebookReady()) {
                        //只有在FB广告没有被展示的状态下 展示BD
                        try {
                            bdAdView.setVisibility(View.VISIBLE);
                            fbAdView.setVisibility(View.GONE);
                            localAdView.setVisibility(View.GONE);

                            bdAdView.bindAd(OtherWallAdManager.getInstance().getBaiduAd());
                            final HashMap<String, String> parameters = new HashMap<String, String>();
                            //FB广告还没展示出来之前 去展示了BD广告 标记FB被BD替代
                            fbReplacedByBd = true;
                            parameters.put("Value", "BD");
                            Analytics.logEvent(adShowTypeKey, parameters);
                        }catch (Throwable e){};

                    }
                }
            }
        }
    }

    /**
     * Fills the local view from resources and points its click at openUrl, then checks
     * OtherWallAdManager for an ad that loaded before this activity. FB is preferred over BD. When
     * either is bound, the EventBus subscription is dropped, so later load events leave the slot
     * alone; with neither ready, the local content stays until an event arrives.
     */
    private void setupLocalAd() {
        // local ad最初始的时候用Local布局 （后期Facebook ad啊 Baidu ad啊 最新获得时候刷新过去就好了）
        localAdView.getNativeAdBody().setText(R.string.keyboard_content);
        localAdView.getNativeAdTitle().setText(R.string.keyboard_name);
        Uri localIconUri = Uri.parse("res:///2130837707");
        localAdView.getNativeAdIcon().setImageURI(localIconUri);
        localAdView.getNativeAdCallToAction().setText(R.string.learn_more);
        localAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 全屏警灯推keyboard链接
                openUrl("https://ad.apps.fm/a57OCmK__Ri1fTu1DjwPHa5px440Px0vtrw1ww5B54zY4NlYw3LGXK8XrIj9oRON0F4tykAYewe1ELmLNyjCG-l7uGs1jOkbwj0XtPp3jSiI7zYKbwJsEjBU_eonRm0G");
            }
        });

        //这样写的原因：当 Activity OnCreate 时广告数据已经加载进来的部分场景
        if (OtherWallAdManager.getInstance().isFacebookReady()){
            try {
                localAdView.setVisibility(View.GONE);
                fbAdView.setVisibility(View.VISIBLE);
                fbAdView.bindAd(OtherWallAdManager.getInstance().getFacebookAd());
                unregisterEventBus();

                final HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("Value", "FB");
                Analytics.logEvent(adShowTypeKey, parameters);

            }catch (Throwable e){};

        }else if (OtherWallAdManager.getInstance().isBaiduReady()){
            try {
                localAdView.setVisibility(View.GONE);
                bdAdView.setVisibility(View.VISIBLE);
                bdAdView.bindAd(OtherWallAdManager.getInstance().getBaiduAd());
                unregisterEventBus();

                final HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("Value", "BD");
                Analytics.logEvent(adShowTypeKey, parameters);

            }catch (Throwable e){};

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Back in the foreground after onPause: brightness, blinking and the alarm (when its
        // toggle is on) start again.
        if (!running) {
            // Set before the new thread starts; otherwise its first loop check could see false and
            // the thread would end at once.
            running = true;
            BrightnessController.setBrightness(PoliceFlashScreenActivity.this.getContentResolver(), 255);
            blinkThread = new FlashBlinkThread();
            blinkThread.start();
            // onPause stopped the sound but left the toggle checked, so the toggle state alone
            // decides whether the sound restarts.
            if (voiceButton.isChecked()) {
                AppUtils.startAlarmSound(PoliceFlashScreenActivity.this);
            }
        }
    }

    /**
     * Undoes what onCreate turned on while the screen is hidden. Exceptions from the brightness or
     * sound calls are only printed, after super.onPause has already run.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Cleared first, so blinking stops even if a later step here throws.
            running = false;
            if (savedBrightness != -1) {
                BrightnessController.setBrightness(PoliceFlashScreenActivity.this.getContentResolver(), savedBrightness);
            }
            AppUtils.stopAlarmSound();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The interstitial is tried only while FlashlightApplication.adOnExitPending is set. That flag
     * is cleared only when showInterstitial returns true, so a failed attempt leaves it set for a
     * later exit.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);

        if (FlashlightApplication.adOnExitPending) {
            if (InterstitialAdManager.getInstance().showInterstitial()) {
                FlashlightApplication.adOnExitPending = false;

                // 在当前Activity销毁时再销毁插屏广告
                closeAdOnDestroy = true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Called even when setupLocalAd already unregistered; unregisterEventBus checks
        // isRegistered first, so the second call does nothing.
        unregisterEventBus();
        if (closeAdOnDestroy) {
            InterstitialAdManager.getInstance().destroy();
        }
    }

    /**
     * Posts one blink message every blinkIntervalMs until running is false or a newer thread has
     * replaced it. Exceptions, including an interrupted sleep, are printed and the loop continues.
     */
    class FlashBlinkThread extends Thread {
        @Override
        public void run() {
            while (running && blinkThread == this) {

                try {
                    Message msg = new Message();
                    blinkHandler.sendMessage(msg);
                    // The message is sent before sleeping, so a newly started thread paints a
                    // change at once instead of after a full interval.
                    sleep(blinkIntervalMs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 反注册EventBus
    private void unregisterEventBus() {
        // Guarded by isRegistered so it can run from both setupLocalAd and onDestroy; anything
        // thrown is swallowed and the caller continues.
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }catch (Throwable e){}
    }

    /**
     * Ignores null or empty URLs; otherwise it hands the URL to TWebRedirectViewActivity as the
     * webUriString extra. FLAG_ACTIVITY_NEW_TASK is added, and any failure to start is printed
     * rather than thrown.
     */
    private void openUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(this, TWebRedirectViewActivity.class);
            intent.putExtra("webUriString", url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
