/*
 * Shows a full-screen compass. An orientation sensor listener records a target heading, and a
 * Handler loop started in onResume eases the dial toward it every 20 ms, rotates CompassView, and
 * rebuilds the direction letters and degree digits from images. onPause sets paused and
 * unregisters the sensor, which ends the loop at its next tick. An ad slot starts with a local
 * placeholder: a network ad already loaded at creation is bound at once and the EventBus
 * subscription is dropped, otherwise onMessageEvent swaps in whichever ad loads later, with
 * fbAdView taking precedence over bdAdView.
 */
package com.brinedor.helpr.compass;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brinedor.flashlight.FlashlightApplication;
import com.brinedor.flashlight.FullscreenActivity;
import com.brinedor.flashlight.TWebRedirectViewActivity;
import com.brinedor.flashlight.ads.InterstitialAdManager;
import com.brinedor.flashlight.ads.OtherWallAdManager;
import com.brinedor.flashlight.model.MessageEventBus;
import com.brinedor.flashlight.utils.Analytics;
import com.brinedor.flashlight.view.BDItemAdView;
import com.brinedor.flashlight.view.FBItemAdView;
import com.brinedor.flashlight.view.LocalItemAdView;
import com.brinedor.ledflashlight.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CompassMainActivity extends FullscreenActivity {
    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * currentAngle is the angle the dial is drawn at. targetAngle is the negated sensor azimuth in
     * [0,360) that the loop eases toward.
     */
    private float currentAngle;
    private float targetAngle;
    private AccelerateInterpolator interpolator;
    /**
     * True stops the rotation loop. It starts true and is cleared only in onResume.
     */
    private boolean paused;
    private boolean isChinese;
    private CompassView compassView;
    private LinearLayout directionLayout;
    private LinearLayout angleLayout;
    private ImageView closeButton;
    private FBItemAdView fbAdView;
    private BDItemAdView bdAdView;
    private LocalItemAdView localAdView;
    /**
     * Divisor of the 20 ms tick delay; at 1.0 the loop runs about 50 times a second.
     */
    private final float unitScale = 1.0F;
    private final String showTypeKey = "CompassWallAdShowType";
    protected final Handler handler = new Handler();
    /**
     * Set once bdAdView has been shown, so a later fbAdView load is logged as a replacement.
     */
    private boolean fbReplacedBd = false;
    /**
     * Set when the exit interstitial was shown, so onDestroy tears down the interstitial manager.
     */
    private boolean shouldResetAdOnExit = false;

    /**
     * Each tick moves currentAngle part of the way to targetAngle and redraws the dial and labels.
     */
    protected Runnable rotationRunnable = new Runnable() {
        @Override
        public void run() {
            if (compassView != null && !paused) {
                if (currentAngle != targetAngle) {
                    float targetAngleAdjusted = targetAngle;

                    // Wraps the target into the half-turn nearest currentAngle so the dial takes
                    // the short way round: with current 10 and target 350, the target becomes -10,
                    // a gap of -20 rather than +340.
                    if (targetAngleAdjusted - currentAngle > 180.0f) {
                        targetAngleAdjusted -= 360.0f;
                    } else if (targetAngleAdjusted - currentAngle < -180.0f) {
                        targetAngleAdjusted += 360.0f;
                    }

                    float deltaAngle = targetAngleAdjusted - currentAngle;
                    // deltaAngle only chooses the interpolation input. After this clamp its
                    // magnitude is at most 1, so the input used below is 0.3.
                    if (Math.abs(deltaAngle) > 1.0f) {
                        if (deltaAngle > 0.0f)
                            deltaAngle = 1.0f;
                        else
                            deltaAngle = -1.0f;
                    }

                    // The dial moves by the full gap times getInterpolation(0.3), which for a
                    // default AccelerateInterpolator is 0.3 squared, or 0.09. A gap of -20 gives a
                    // step of -1.8, so 10 becomes 8.2, then the result is normalized into [0,360).
                    currentAngle = normalizeAngle(currentAngle + (targetAngleAdjusted - currentAngle) * interpolator.getInterpolation(Math.abs(deltaAngle) > 1.0f ? 0.4f : 0.3f));

                    compassView.setCompassAngle(currentAngle);
                }

                // The labels are rebuilt on every tick, even when the dial did not move.
                updateCompassUi();

                // The repost happens only inside the not-paused branch, so the loop ends on its
                // own after onPause.
                handler.postDelayed(rotationRunnable, (long) (20 / unitScale));
            }
        }
    };

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // values[0] of the orientation sensor is the azimuth in degrees
            float droidAzimuth = -1 * sensorEvent.values[0];
            // Negating turns the dial opposite to the device so north stays fixed on screen; an
            // azimuth of 90 gives a target of 270.
            targetAngle = normalizeAngle(droidAzimuth);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass_main);

        closeButton = (ImageView) findViewById(R.id.img_close_color);
        fbAdView = (FBItemAdView) findViewById(R.id.fbview);
        bdAdView = (BDItemAdView) findViewById(R.id.bdview);
        localAdView = (LocalItemAdView) findViewById(R.id.localview);

        // initFields must run after setContentView because it looks up compassView and the label
        // layouts.
        initFields();
        initSensor();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        try{
            // The activity registers before setupAds so that setupAds can unregister when an ad is
            // already available.
            EventBus.getDefault().register(this);
        }catch (Throwable ex){}

        setupAds();
    }

    /**
     * Handles ad-load broadcasts on the main thread. Only events whose receiveName matches and
     * whose type is onAdLoaded are acted on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEventBus event) {
        if (!TextUtils.isEmpty(event.receiveName) && event.receiveName.equalsIgnoreCase("RequestOtherWallFBSuc") && event.type == event.onAdLoaded)
        {
            if(OtherWallAdManager.getInstance().getFacebookAd() != null) {
                try {
                    fbAdView.setVisibility(View.VISIBLE);
                    bdAdView.setVisibility(View.GONE);
                    localAdView.setVisibility(View.GONE);

                    fbAdView.bindAd(OtherWallAdManager.getInstance().getFacebookAd());

                    HashMap<String,String> hashMap = new HashMap<String, String>();
                    // fbReplacedBd is true when bdAdView was on screen first, so the logged value
                    // records the swap.
                    if (fbReplacedBd) {
                        hashMap.put("Value","FB_Replace_BD");
                    }else
                        hashMap.put("Value","FB");
                    Analytics.logEvent(showTypeKey,hashMap);
                } catch (Throwable e) {
                }
            }
        }
        else if (!TextUtils.isEmpty(event.receiveName) && event.receiveName.equalsIgnoreCase("RequestOtherWallBDSuc") && event.type == event.onAdLoaded)
        {
            if(OtherWallAdManager.getInstance().getBaiduAd() != null)
            {
                // bdAdView is shown only while fbAdView is hidden and no fbAdView ad is ready, so
                // it never displaces one.
                if(fbAdView.getVisibility() == View.GONE && !OtherWallAdManager.getInstance().isFacebookReady()) {
                    try {
                        bdAdView.setVisibility(View.VISIBLE);
                        fbAdView.setVisibility(View.GONE);
                        localAdView.setVisibility(View.GONE);

                        bdAdView.bindAd(OtherWallAdManager.getInstance().getBaiduAd());
                        fbReplacedBd = true;
                        HashMap<String,String> hashMap = new HashMap<String, String>();
                        hashMap.put("Value","BD");
                        Analytics.logEvent(showTypeKey,hashMap);
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }

    /**
     * Fills the local placeholder, then binds a ready network ad if there is one, checking
     * fbAdView's source first. Binding either ad unregisters from EventBus, so later load events
     * can no longer swap the slot. If neither is ready, the placeholder stays and onMessageEvent
     * waits for a load.
     */
    private void setupAds() {
        localAdView.getNativeAdBody().setText(R.string.keyboard_content);
        localAdView.getNativeAdTitle().setText(R.string.keyboard_name);
        Uri uri = Uri.parse("res:///2130837707");
        localAdView.getNativeAdIcon().setImageURI(uri);
        localAdView.getNativeAdCallToAction().setText(R.string.learn_more);
        localAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl("https://ad.apps.fm/a57OCmK__Ri1fTu1DjwPHa5px440Px0vtrw1ww5B54zY4NlYw3LGXK8XrIj9oRON0F4tykAYewe1ELmLNyjCG-l7uGs1jOkbwj0XtPp3jSiI7zYKbwJsEjBU_eonRm0G");
            }
        });
        if(OtherWallAdManager.getInstance().isFacebookReady()) {
            try
            {
                localAdView.setVisibility(View.GONE);
                fbAdView.setVisibility(View.VISIBLE);
                fbAdView.bindAd(OtherWallAdManager.getInstance().getFacebookAd());
                unregisterEventBus();

                HashMap<String,String> hashMap = new HashMap<String, String>();
                hashMap.put("Value","FB");
                Analytics.logEvent(showTypeKey,hashMap);
            }catch (Throwable e){}
        }else if (OtherWallAdManager.getInstance().isBaiduReady()){
            try {
                localAdView.setVisibility(View.GONE);
                bdAdView.setVisibility(View.VISIBLE);

                bdAdView.bindAd(OtherWallAdManager.getInstance().getBaiduAd());
                unregisterEventBus();

                HashMap<String,String> hashMap = new HashMap<String, String>();
                hashMap.put("Value","BD");
                Analytics.logEvent(showTypeKey,hashMap);
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);

        // The exit flag is application-wide. It is cleared only when the interstitial actually
        // shows.
        if (FlashlightApplication.adOnExitPending) {
            if(InterstitialAdManager.getInstance().showInterstitial()) {
                FlashlightApplication.adOnExitPending = false;
                shouldResetAdOnExit = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (sensor != null) {
            // The listener is attached only if an orientation sensor was found; without one,
            // targetAngle stays 0.
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }

        paused = false;

        // A tick still pending from before onPause is dropped, so only one loop runs.
        handler.removeCallbacks(rotationRunnable);
        handler.postDelayed(rotationRunnable, (long) (20 / unitScale));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Halts the rotation loop at its next tick.
        paused = true;

        if (sensor != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    private void initFields() {
        currentAngle = 0.0f;
        targetAngle = 0.0f;

        interpolator = new AccelerateInterpolator();

        paused = true;

        // A Chinese locale selects the _cn direction images and the east/west-first label order.
        isChinese = TextUtils.equals(Locale.getDefault().getLanguage(), "zh");

        compassView = (CompassView) findViewById(R.id.compass_pointer);
        directionLayout = (LinearLayout) findViewById(R.id.layout_direction);
        angleLayout = (LinearLayout) findViewById(R.id.layout_angle);
    }

    private void initSensor() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        // The first orientation sensor is used. With none, sensor stays null and onResume and
        // onPause skip the listener calls.
        if (deviceSensors.size() > 0) {
            sensor = deviceSensors.get(0);
        }

    }

    /**
     * Recreates every label view on each call. It reads targetAngle, not currentAngle, so the text
     * shows the sensor heading before the dial finishes easing.
     */
    private void updateCompassUi() {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        directionLayout.removeAllViews();
        angleLayout.removeAllViews();

        // Negating again recovers the heading: a target of 270 gives 90.
        float angle = normalizeAngle(targetAngle * -1);

        ImageView imageWest = null;
        ImageView imageEast = null;

        // The sectors overlap by 45 degrees so that diagonals get two letters. For example, 45
        // falls in both the east and north ranges and shows N then E, or E then N with the Chinese
        // images. An exact boundary such as 22.5 matches only one sector.
        if (angle > 22.5 && angle < 157.5) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(isChinese ? R.drawable.compass_e_cn : R.drawable.compass_e);
            imageView.setLayoutParams(layoutParams);

            imageEast = imageView;
        } else if (angle > 202.5 && angle < 337.5) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(isChinese ? R.drawable.compass_w_cn : R.drawable.compass_w);
            imageView.setLayoutParams(layoutParams);

            imageWest = imageView;
        }

        ImageView imageNorth = null;
        ImageView imageSouth = null;

        if (angle > 112.5 && angle < 247.5) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(isChinese ? R.drawable.compass_s_cn : R.drawable.compass_s);
            imageView.setLayoutParams(layoutParams);

            imageSouth = imageView;
        } else if (angle < 67.5 || angle > 292.5) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(isChinese ? R.drawable.compass_n_cn : R.drawable.compass_n);
            imageView.setLayoutParams(layoutParams);

            imageNorth = imageView;
        }

        if (isChinese) {
            if (imageEast != null) {
                directionLayout.addView(imageEast);
            }
            if (imageWest != null) {
                directionLayout.addView(imageWest);
            }
            if (imageSouth != null) {
                directionLayout.addView(imageSouth);
            }
            if (imageNorth != null) {
                directionLayout.addView(imageNorth);
            }
        } else {
            if (imageSouth != null) {
                directionLayout.addView(imageSouth);
            }
            if (imageNorth != null) {
                directionLayout.addView(imageNorth);
            }
            if (imageEast != null) {
                directionLayout.addView(imageEast);
            }
            if (imageWest != null) {
                directionLayout.addView(imageWest);
            }
        }

        // The heading is truncated to 0..359. The flag hasHundreds forces a middle zero once there
        // is a hundreds digit, so 105 shows as 1, 0, 5 and 7 shows as just 7.
        int value = (int)(angle);
        boolean hasHundreds;
        if (value >= 100) {
            angleLayout.addView(digitImage(value / 100));
            value = value % 100;
            hasHundreds = true;
        }
        else hasHundreds = false;
        if (value >= 10 || hasHundreds) {
            angleLayout.addView(digitImage(value / 10));
            value = value % 10;
        }

        angleLayout.addView(digitImage(value));

        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.compass_degree);
        imageView.setLayoutParams(layoutParams);

        angleLayout.addView(imageView);
    }

    /**
     * Maps a single digit to its image; any value outside 1 to 9 falls back to the zero image.
     */
    private ImageView digitImage(final int num) {
        int drawableId = R.drawable.compass_number_0;

        switch (num) {
            case 1:
                drawableId = R.drawable.compass_number_1;
                break;
            case 2:
                drawableId = R.drawable.compass_number_2;
                break;
            case 3:
                drawableId = R.drawable.compass_number_3;
                break;
            case 4:
                drawableId = R.drawable.compass_number_4;
                break;
            case 5:
                drawableId = R.drawable.compass_number_5;
                break;
            case 6:
                drawableId = R.drawable.compass_number_6;
                break;
            case 7:
                drawableId = R.drawable.compass_number_7;
                break;
            case 8:
                drawableId = R.drawable.compass_number_8;
                break;
            case 9:
                drawableId = R.drawable.compass_number_9;
                break;
        }

        ImageView imageView = new ImageView(this);
        imageView.setImageResource(drawableId);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(layoutParams);

        return imageView;
    }

    /**
     * Adding 720 before % keeps results in [0,360) for inputs above -720, because Java's float %
     * keeps the sign of the dividend: -10 becomes 710 % 360, which is 350.
     */
    private float normalizeAngle(float angle) {
        float returnAngle = angle;

        returnAngle += 720.0f;
        returnAngle %= 360.0f;

        return returnAngle;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterEventBus();

        // The interstitial manager is destroyed only if this activity showed the interstitial on
        // exit.
        if (shouldResetAdOnExit) {
            InterstitialAdManager.getInstance().destroy();
        }
    }

    private void unregisterEventBus()
    {
        try
        {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }catch (Throwable t){}
    }

    /**
     * Ignores empty strings. Otherwise it opens the link in TWebRedirectViewActivity in a new task
     * and prints any launch failure.
     */
    private void openUrl(String uriStr) {
        if (TextUtils.isEmpty(uriStr)) {
            return;
        }

        Intent intentAd = new Intent(this, TWebRedirectViewActivity.class);
        intentAd.putExtra("webUriString", uriStr);
        intentAd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intentAd);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
