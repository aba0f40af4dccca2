/*
 * Shows a two-lamp police light at full brightness. A background thread posts an empty message
 * every 1000 ms to a main-thread Handler, which lights the top or the bottom lamp image in turn.
 * The running flag and the blinkThread field bind the thread to the lifecycle: onPause ends it and
 * restores the brightness saved in onCreate, and onResume starts a replacement. An ad slot opens
 * with local content and is replaced by an FB or BD ad, right away when OtherWallAdManager already
 * has one or later when EventBus reports a load, and each display is logged.
 */
package com.brinedor.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.brinedor.flashlight.ads.InterstitialAdManager;
import com.brinedor.flashlight.ads.OtherWallAdManager;
import com.brinedor.flashlight.model.MessageEventBus;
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

public class PoliceLightActivity extends Activity {

    /**
     * Analytics event name for ad displays here, with the source (FB, BD or FB_Replace_BD) as the
     * Value parameter.
     */
    private final String adShowTypeKey = "PoliceLightAdShowType";

    /**
     * Each message moves the light once, so a full top-then-bottom cycle lasts two messages, 2000
     * ms.
     */
    private final int blinkIntervalMs = 1000;

    private ImageView closeButton;
    private ImageView topLight;
    private ImageView bottomLight;

    // ===== 广告区域 =====
    private FBItemAdView fbAdView;
    private BDItemAdView bdAdView;
    private LocalItemAdView localAdView;

    /**
     * Set in onCreate from the current brightness; onPause restores it unless it is still -1.
     */
    private int savedBrightness = -1;
    /**
     * Made on the main thread, so its handler can change the lamp images; blink threads post to it
     * from the background.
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
    private volatile LightBlinkThread blinkThread;
    /**
     * true lights the top lamp next, false the bottom one. It starts false, so the first message
     * lights the bottom lamp.
     */
    private boolean lightPhase = false;
    /**
     * Becomes true once an event shows a BD ad; a later FB display is then logged as
     * FB_Replace_BD.
     */
    private boolean fbReplacedByBd = false;
    /**
     * Set only when onBackPressed shows the interstitial, so onDestroy destroys it only then.
     */
    private boolean closeAdOnDestroy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_police_light);
        topLight = (ImageView) findViewById(R.id.img_top);
        bottomLight = (ImageView) findViewById(R.id.img_bottom);
        closeButton = (ImageView) findViewById(R.id.img_close_color);

        // ===== 初始化广告控件 =====
        fbAdView = (FBItemAdView) findViewById(R.id.fbview);
        bdAdView = (BDItemAdView) findViewById(R.id.bdview);
        localAdView = (LocalItemAdView) findViewById(R.id.localview);

        // Saved before setBrightness below overwrites it, so onPause can put the user's level
        // back.
        savedBrightness = BrightnessController.getBrightness(PoliceLightActivity.this);

        //调节屏幕亮度到最高
        BrightnessController.setBrightness(PoliceLightActivity.this.getContentResolver(), 255);

        // 闪烁开始
        blinkHandler = new Handler() {
            // The message is only a tick: each call flips lightPhase and swaps which image shows
            // the on drawable.
            public void handleMessage(Message msg) {
                if (lightPhase) {
                    showTopLightOn();
                    lightPhase = false;
                } else {
                    showBottomLightOn();
                    lightPhase = true;
                }
            }
        };

        // 启动闪烁线程
        blinkThread = new LightBlinkThread();
        // Assigned to blinkThread before start, so the thread's own check blinkThread == this
        // passes from its first pass.
        blinkThread.start();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares onBackPressed so both ways out get the same animation and interstitial
                // handling.
                PoliceLightActivity.this.onBackPressed();
            }
        });

        // 注册EventBus 并加载广告
        try {
            // Registration comes before setupLocalAd because that method unregisters when an ad is
            // already loaded; registering afterwards would leave a subscription in place until
            // onDestroy.
            EventBus.getDefault().register(this);
        }catch (Throwable e){};
        setupLocalAd();
    }

    /**
     * Runs on the main thread. An onAdLoaded event named RequestOtherWallFBSuc, matched ignoring
     * case, always shows the FB ad. One named RequestOtherWallBDSuc shows BD only when the FB view
     * is gone and no FB ad is ready.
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
                    // Example: if an FB ad became ready but its event has not arrived yet, the FB
                    // view is still gone but isFacebookReady is true, so BD is skipped.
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
     * Sets up the fallback local ad and its click target, then shows an ad already held by
     * OtherWallAdManager, FB before BD. Binding either one unregisters from EventBus, which
     * freezes the slot. If neither is ready, the local content stays visible and the subscription
     * waits for load events.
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
                // Unsubscribed once an ad is bound here, so no event can switch the slot later.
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

    /**
     * 顶部灯亮
     */
    private void showTopLightOn(){
        // Each helper sets both images, so exactly one lamp shows the on drawable whatever the
        // previous state was.
        topLight.setImageResource(R.drawable.w_warning_light_on);
        bottomLight.setImageResource(R.drawable.w_warning_light_off);
    }

    /**
     * 底部灯亮
     */
    private void showBottomLightOn(){
        topLight.setImageResource(R.drawable.w_warning_light_off);
        bottomLight.setImageResource(R.drawable.w_warning_light_on);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Back in the foreground after onPause: full brightness and blinking start again.
        if (!running) {
            // Must be true before the new thread starts, or its first loop check could end it
            // immediately.
            running = true;
            BrightnessController.setBrightness(PoliceLightActivity.this.getContentResolver(), 255);
            blinkThread = new LightBlinkThread();
            blinkThread.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Cleared before the brightness restore, so the loop stops even if that call throws;
            // any exception is only printed.
            running = false;
            if (savedBrightness != -1) {
                BrightnessController.setBrightness(PoliceLightActivity.this.getContentResolver(), savedBrightness);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // finish comes first, then the hold/fade_out transition. adOnExitPending is cleared only
        // if showInterstitial returns true, so an exit where it fails keeps the ad pending.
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

        // Runs whether or not setupLocalAd already unsubscribed; the isRegistered check makes the
        // repeat a no-op.
        unregisterEventBus();
        if (closeAdOnDestroy) {
            InterstitialAdManager.getInstance().destroy();
        }
    }

    /**
     * Posts one blink message every blinkIntervalMs until running is false or a newer thread has
     * replaced it. Exceptions are printed and the loop continues.
     */
    class LightBlinkThread extends Thread {
        @Override
        public void run() {
            while (running && blinkThread == this) {

                try {
                    Message msg = new Message();
                    // Posted before sleeping, so a newly started thread changes the lamps
                    // immediately.
                    blinkHandler.sendMessage(msg);
                    sleep(blinkIntervalMs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 反注册EventBus
    private void unregisterEventBus() {
        // isRegistered guards the call so it works from both setupLocalAd and onDestroy; anything
        // thrown is dropped.
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }catch (Throwable e){}
    }

    /**
     * Empty or null URLs do nothing. Otherwise TWebRedirectViewActivity opens as a new task with
     * the URL in the webUriString extra, and a failed start is only printed.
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
