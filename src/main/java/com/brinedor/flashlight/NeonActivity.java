/*
 * Shows a glow-stick image that stays still, blinks on a timer or changes color when the phone is
 * shaken, with a slide-in settings panel for picking the image, color and mode, plus one ad slot.
 * onCreate builds the palette and asset map, wires the panel, then picks which ad view to show;
 * ads that finish loading later arrive as EventBus messages. The java.util.Timer thread only posts
 * messages to messageHandler, so every view change runs on the main thread in onTimerTick. Every
 * tint goes through applyNeonTint, and the blink and shake modes share nextColor's cycling index.
 * currentType (1 static, 2 twinkle, 3 shake) decides whether the timer runs and whether
 * onSensorChanged reacts.
 */
package com.brinedor.flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.brinedor.flashlight.ads.OtherWallAdManager;
import com.brinedor.flashlight.model.MessageEventBus;
import com.brinedor.flashlight.utils.Analytics;
import com.brinedor.flashlight.view.BDItemAdView;
import com.brinedor.flashlight.view.FBItemAdView;
import com.brinedor.flashlight.view.LocalItemAdView;
import com.brinedor.ledflashlight.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NeonActivity extends Activity implements SensorEventListener {
    private LocalItemAdView localAdView;
    private FBItemAdView fbAdView;
    private BDItemAdView bdAdView;
    private ArrayList<Integer> colors;
    private LinearLayout btnTypeLayout;
    private LinearLayout btnColorLayout;
    private LinearLayout btnInstallLayout;
    private RadioButton shakeRadio;
    private RadioButton twinkleRadio;
    private RadioButton staticRadio;
    private ImageView settingsButton;
    private SensorManager sensorManager;
    private LinearLayout neonMainLayout;
    private Sensor accelerometer;
    /**
     * Color applied by the next retint; picking a new image reapplies it.
     */
    private int currentColor;
    /**
     * Mode 1, 2 or 3 as set through selectType; starts at 2 to match the twinkle radio that
     * onCreate checks.
     */
    private int currentType;
    /**
     * True while the settings panel is shown; the open and close handlers check it so each
     * animation runs only on a real state change.
     */
    boolean panelVisible;
    /**
     * Set once the bd view has been shown, so a later fb load is logged as replacing it.
     */
    private boolean fbReplacedByBd;
    /**
     * Untinted source image decoded from assets; it is recycled and reloaded when another image is
     * picked.
     */
    private Bitmap glowBitmap;
    private ImageView neonImage;
    private Timer timer;
    private GlowTimerTask timerTask;
    /**
     * When true, each blink cycle advances to the next palette color; palette button 0 turns it on
     * and any other button turns it off.
     */
    private boolean randomColor;
    /**
     * Previous accelerometer reading, used to measure how much acceleration changed between kept
     * samples; all start at zero.
     */
    private float lastX;
    private float lastY;
    private float lastZ;
    /**
     * Time in ms of the last kept sensor sample; starting at 0 makes the first diffTime huge, so
     * the first sample gives a speed near zero and never counts as a shake.
     */
    private long lastSensorTime;
    /**
     * Analytics event name under which the kind of ad shown is logged.
     */
    private final String adShowTypeKey = "NeonAdShowType";
    private Region region = new Region();
    private HashMap<Integer, String> glowFileNames = null;
    /**
     * Position in colors of the color nextColor returns next.
     */
    private int colorIndex = 0;
    /**
     * Delay and interval in ms for the blink timer; each tick flips visibility once, so a full
     * on-off cycle at 600 takes 1200 ms.
     */
    private int timerPeriod = 600;
    /**
     * Created with the activity on the main thread, so messages sent from the timer thread are
     * handled there; only what == 1 does anything.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    onTimerTick(msg);
                    break;
            }
        }
    };

    /**
     * Order matters: initGlowData fills colors before the color buttons read it, and the event bus
     * is registered before initAdViews so initAdViews can unregister it when an ad is already
     * ready.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neon);
        // Runs before glowBitmap and neonImage are assigned, so its tint call returns without
        // drawing; the timer's first tick is handled on the main thread only after onCreate
        // returns.
        initGlowData();
        initSensor();
        fbAdView = (FBItemAdView) findViewById(R.id.fbview);
        bdAdView = (BDItemAdView) findViewById(R.id.bdview);
        localAdView = (LocalItemAdView) findViewById(R.id.localview);
        // The first asset is shown untinted until a tick, type or color change retints it.
        glowBitmap = loadAssetBitmap(this, "glowstick01.png");
        neonImage = (ImageView)findViewById(R.id.img_style_main);
        neonImage.setImageBitmap(glowBitmap);

        RelativeLayout colorLayout = (RelativeLayout)findViewById(R.id.ly_colors);
        RelativeLayout typeLayout = (RelativeLayout)findViewById(R.id.ly_types);
        RelativeLayout installLayout = (RelativeLayout)findViewById(R.id.ly_install);
        final FrameLayout neonLayout = (FrameLayout)findViewById(R.id.neon_lin);
        final Animation openAnimation = AnimationUtils.loadAnimation(this, R.anim.neno_open);
        final Animation closeAnimation = AnimationUtils.loadAnimation(this, R.anim.neno_close);
        staticRadio = (RadioButton)findViewById(R.id.lin_instal_static);
        twinkleRadio = (RadioButton)findViewById(R.id.lin_instal_twinkle);
        shakeRadio = (RadioButton)findViewById(R.id.lin_instal_shake);
        twinkleRadio.setChecked(true);
        ImageView img_type1 = (ImageView)findViewById(R.id.img_type1);
        ImageView img_type2 = (ImageView)findViewById(R.id.img_type2);
        ImageView img_type3 = (ImageView)findViewById(R.id.img_type3);
        ImageView img_type4 = (ImageView)findViewById(R.id.img_type4);
        ImageView img_type5 = (ImageView)findViewById(R.id.img_type5);
        ImageView img_type6 = (ImageView)findViewById(R.id.img_type6);
        ImageView img_type7 = (ImageView)findViewById(R.id.img_type7);
        ImageView img_type8 = (ImageView)findViewById(R.id.img_type8);
        ImageView img_type9 = (ImageView)findViewById(R.id.img_type9);
        ImageView img_type10 = (ImageView)findViewById(R.id.img_type10);
        // Keys 1 to 10 match the keys of glowFileNames.
        img_type1.setOnClickListener(new TypeClickListener(1));
        img_type2.setOnClickListener(new TypeClickListener(2));
        img_type3.setOnClickListener(new TypeClickListener(3));
        img_type4.setOnClickListener(new TypeClickListener(4));
        img_type5.setOnClickListener(new TypeClickListener(5));
        img_type6.setOnClickListener(new TypeClickListener(6));
        img_type7.setOnClickListener(new TypeClickListener(7));
        img_type8.setOnClickListener(new TypeClickListener(8));
        img_type9.setOnClickListener(new TypeClickListener(9));
        img_type10.setOnClickListener(new TypeClickListener(10));
        int[] btns = {
                R.id.btn_color1,R.id.btn_color2,R.id.btn_color3,R.id.btn_color4,R.id.btn_color5,
                R.id.btn_color6,R.id.btn_color7,R.id.btn_color8,R.id.btn_color9,R.id.btn_color10,
                R.id.btn_color11,R.id.btn_color12,R.id.btn_color13,R.id.btn_color14,R.id.btn_color15,
                R.id.btn_color16,R.id.btn_color17,R.id.btn_color18,
        };
        // Button i gets palette color i and a listener for index i, so the 18 buttons line up with
        // the 18 colors; button 0 also shows the first color but switches random mode on.
        for (int i = 0; i < btns.length; i++ ){
            Button button = (Button)findViewById(btns[i]);
            GradientDrawable bgShape = (GradientDrawable)button.getBackground();
            bgShape.setColor(colors.get(i));
            if (button != null){
                button.setOnClickListener(new ColorClickListener(i));
            }
        }

        twinkleRadio.setChecked(true);
        // Each radio click clears the other two radios itself, keeping one mode checked, then
        // switches mode.
        staticRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twinkleRadio.setChecked(false);
                shakeRadio.setChecked(false);
                selectType(1);
            }
        });
        twinkleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                staticRadio.setChecked(false);
                shakeRadio.setChecked(false);
                selectType(2);
            }
        });
        shakeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twinkleRadio.setChecked(false);
                staticRadio.setChecked(false);
                selectType(3);
            }
        });
        neonMainLayout = (LinearLayout) findViewById(R.id.neon_main);
        // Tapping the main area closes the panel: the view is hidden and the close animation plays
        // on it.
        neonMainLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (panelVisible){
                    neonLayout.setVisibility(View.INVISIBLE);
                    neonLayout.startAnimation(closeAnimation);
                    panelVisible = false;
                }
            }
        });
        settingsButton = (ImageView) findViewById(R.id.neon_set);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (! panelVisible){
                    neonLayout.setVisibility(View.VISIBLE);
                    neonLayout.startAnimation(openAnimation);
                    panelVisible = true;
                }
            }
        });

        // Each of the three tab buttons shows one of the color, type and install layouts and hides
        // the other two.
        btnTypeLayout = (LinearLayout) findViewById(R.id.ly_btn_type);
        btnTypeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                colorLayout.setVisibility(View.INVISIBLE);
                typeLayout.setVisibility(View.VISIBLE);
                installLayout.setVisibility(View.INVISIBLE);
            }
        });
        btnColorLayout = (LinearLayout) findViewById(R.id.ly_btn_color);
        btnColorLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                colorLayout.setVisibility(View.VISIBLE);
                typeLayout.setVisibility(View.INVISIBLE);
                installLayout.setVisibility(View.INVISIBLE);
            }
        });
        btnInstallLayout = (LinearLayout) findViewById(R.id.ly_btn_install);
        btnInstallLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                colorLayout.setVisibility(View.INVISIBLE);
                typeLayout.setVisibility(View.INVISIBLE);
                installLayout.setVisibility(View.VISIBLE);
            }
        });
        // The panel starts open, so panelVisible is set to match.
        neonLayout.setVisibility(View.VISIBLE);
        neonLayout.startAnimation(openAnimation);
        panelVisible = true;

        // A registration failure is swallowed; later ad loads then simply never reach
        // onMessageEvent.
        try {
            EventBus.getDefault().register(this);
        }catch (Throwable tx){

        }
        initAdViews();
    }

    /**
     * Handles ad-load notifications on the main thread, swapping which of the three ad views is
     * visible and logging which kind was shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEventBus messageEvent) {
        // An fb load takes the slot whenever an fb ad exists, hiding the bd and local views even
        // if a bd ad was showing.
        if (!TextUtils.isEmpty(messageEvent.receiveName) && messageEvent.receiveName.equalsIgnoreCase("RequestOtherWallFBSuc")) {
            if (messageEvent.type == messageEvent.onAdLoaded) {
                if(OtherWallAdManager.getInstance().getFacebookAd() != null) {
                    try {
                        fbAdView.setVisibility(View.VISIBLE);
                        bdAdView.setVisibility(View.GONE);
                        localAdView.setVisibility(View.GONE);
                        fbAdView.bindAd(OtherWallAdManager.getInstance().getFacebookAd());
                        HashMap<String,String> kvmap = new HashMap<>();
                        // Logs FB_Replace_BD when the bd view had been shown earlier, else FB.
                        if(fbReplacedByBd)
                            kvmap.put("Value","FB_Replace_BD");
                        else
                            kvmap.put("Value","FB");
                        Analytics.logEvent(adShowTypeKey,kvmap);
                    }catch (Throwable tx){

                    }
                }
            }
        }else if(!TextUtils.isEmpty(messageEvent.receiveName) && messageEvent.receiveName.equalsIgnoreCase("RequestOtherWallBDSuc")){
            //如果当前已经showfb广告就不能在showbd
            if (messageEvent.type == messageEvent.onAdLoaded) {
                if (OtherWallAdManager.getInstance().getBaiduAd() != null && fbAdView.getVisibility() == View.GONE && !OtherWallAdManager.getInstance().isFacebookReady()) {
                    try {
                        bdAdView.setVisibility(View.VISIBLE);
                        fbAdView.setVisibility(View.GONE);
                        localAdView.setVisibility(View.GONE);
                        bdAdView.bindAd(OtherWallAdManager.getInstance().getBaiduAd());
                        fbReplacedByBd = true;
                        HashMap<String,String> kvmap = new HashMap<>();
                        kvmap.put("Value","BD");
                        Analytics.logEvent(adShowTypeKey,kvmap);
                    }catch (Throwable tx){

                    }
                }
            }
        }
    }

    /**
     * Fills the local view with fixed text, icon and a click that opens a redirect page, then
     * shows an already-loaded fb ad, or else an already-loaded bd ad. Showing either unregisters
     * the event bus so no later load can swap the ad; if neither is ready the subscription stays
     * and onMessageEvent may replace the local view later.
     */
    private void initAdViews(){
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
        if (OtherWallAdManager.getInstance().isFacebookReady()){
            // Errors while binding are swallowed, leaving whatever visibilities were already set.
            try {
                localAdView.setVisibility(View.GONE);
                fbAdView.setVisibility(View.VISIBLE);
                fbAdView.bindAd(OtherWallAdManager.getInstance().getFacebookAd());
                unregisterEventBus();
                HashMap<String, String> kvmap = new HashMap<>();
                kvmap.put("Value", "FB");
                Analytics.logEvent(adShowTypeKey, kvmap);
            }catch (Throwable tx){

            }
        }else if(OtherWallAdManager.getInstance().isBaiduReady()){
            try {
                localAdView.setVisibility(View.GONE);
                bdAdView.setVisibility(View.VISIBLE);
                bdAdView.bindAd(OtherWallAdManager.getInstance().getBaiduAd());
                unregisterEventBus();
                HashMap<String, String> kvmap = new HashMap<>();
                kvmap.put("Value", "BD");
                Analytics.logEvent(adShowTypeKey, kvmap);
            }catch (Throwable tx){

            }
        }
    }

    /**
     * Registers the accelerometer listener again after onPause removed it, at UI rate; any
     * exception is ignored.
     */
    protected void onResume() {
        super.onResume();
        try {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }catch (Exception ex){

        }
    }

    /**
     * Stops sensor updates while paused; the blink timer is not stopped here.
     */
    protected void onPause() {
        super.onPause();
        try {
            if (accelerometer != null) {
                sensorManager.unregisterListener(this);
            }
        }catch (Exception ex){

        }
    }

    /**
     * Stops the timer thread and drops the event bus subscription so neither calls into the
     * destroyed activity.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        stopTimer();
        unregisterEventBus();
    }

    /**
     * Registers at the fastest rate only when the device reports an accelerometer feature;
     * onResume registers again at UI rate.
     */
    private void initSensor(){
        sensorManager   = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer   = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
            Log.i("SensorManager","Present");
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        } else {
            Log.i("SensorManager","Not-Found");
        }
    }

    private void initGlowData(){

        // Keys 1 to 10 name the image assets chosen through TypeClickListener.
        glowFileNames = new HashMap<Integer, String>();
        glowFileNames.put(1, "glowstick01.png");
        glowFileNames.put(2, "glowstick02.png");
        glowFileNames.put(3, "glowstick03.png");
        glowFileNames.put(4, "glowstick04.png");
        glowFileNames.put(5, "glowstick05.png");
        glowFileNames.put(6, "glowstick06.png");
        glowFileNames.put(7, "glowstick07.png");
        glowFileNames.put(8, "glowstick08.png");
        glowFileNames.put(9, "glowstick09.png");
        glowFileNames.put(10, "glowstick10.png");

        // Index i colors button i, nextColor cycles in this order, and entry 0 doubles as the
        // random-mode button.
        colors = new ArrayList<Integer>();
        colors.add(Color.rgb(155,232,255));
        colors.add(Color.rgb(205,12,193));
        colors.add(Color.rgb(230,32,150));
        colors.add(Color.rgb(251,0,10));
        colors.add(Color.rgb(251,30,114));
        colors.add(Color.rgb(223,189,10));
        colors.add(Color.rgb(255,255,11));
        colors.add(Color.rgb(35,201,81));
        colors.add(Color.rgb(118,23,8));
        colors.add(Color.rgb(32,178,170));
        colors.add(Color.rgb(0,82,255));
        colors.add(Color.rgb(0,109,31));
        colors.add(Color.rgb(253,109,31));
        colors.add(Color.rgb(135,206,250));
        colors.add(Color.rgb(118,255,8));
        colors.add(Color.rgb(135,52,213));
        colors.add(Color.rgb(0,191,255));
        colors.add(Color.rgb(30,155,255));

        // Starts in type 2 with random colors on, so the image blinks and changes color each
        // cycle.
        randomColor     = true;
        currentColor    = colors.get(0);
        currentType     = 2;
        applyNeonTint(glowBitmap, neonImage, currentColor);
        startTimer();
    }

    /**
     * The first tick comes after timerPeriod ms and then every timerPeriod ms, each running
     * GlowTimerTask on the timer thread.
     */
    public void startTimer() {
        // A timer that is still running is stopped, so its thread ends before it is replaced.
        stopTimer();
        timer = new Timer();
        timerTask = new GlowTimerTask();
        timer.schedule(timerTask,timerPeriod,timerPeriod);
    }

    /**
     * Cancels the task and the timer, purges cancelled tasks and nulls both so startTimer can
     * build fresh ones; does nothing if no timer exists.
     */
    public void stopTimer() {
        if (timer != null) {
            if(timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    // Blinks the image; in random-color mode the next color is applied while it is hidden
    private void onTimerTick(Message msg) {

        // In random mode one cycle is two ticks, hide-and-retint then show, so at 600 ms the color
        // changes every 1200 ms.
        if (randomColor)
        {
            if (neonImage.getVisibility()==View.INVISIBLE){
                neonImage.setVisibility(View.VISIBLE);
            }else{
                currentColor = nextColor();
                applyNeonTint(glowBitmap, neonImage, currentColor);
                neonImage.setVisibility(View.INVISIBLE);
            }
        }else{

            if (neonImage.getVisibility()==View.INVISIBLE){
                neonImage.setVisibility(View.VISIBLE);
            }else{
                neonImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns the color at colorIndex and moves the index on, wrapping after the last: with 18
     * colors, index 17 returns the last color and resets to 0. Twinkle and shake share this index,
     * so switching modes continues the sequence.
     */
    private int nextColor()
    {
        int c = colors.get(colorIndex);
        colorIndex++;
        if (colorIndex >= colors.size()) {
            colorIndex = 0;
        }
        return c;
    }

    /**
     * Makes the image visible first because the blink timer may have left it hidden. Type 1 stops
     * the timer and retints with the current color; type 2 resets the period to 600 ms and
     * restarts the timer; type 3 stops the timer and leaves color changes to onSensorChanged.
     */
    private void selectType(int type) {
        neonImage.setVisibility(View.VISIBLE);
        currentType = type;
        if (type == 1){
            stopTimer();
            applyNeonTint(glowBitmap, neonImage, currentColor);
        }else if (type == 2){
            timerPeriod = 600;
            startTimer();
        }else if (type == 3){
            stopTimer();
        }
    }

    /**
     * Loads the asset for imageIndex and retints it with the current color. The view's image is
     * cleared before the old source is recycled, since the view may still hold it (onCreate shows
     * glowBitmap directly). In type 2 the timer restarts so blinking begins again from the new
     * image.
     */
    private void changeGlowImage(int imageIndex) {
        if (imageIndex >= 0 && imageIndex <= glowFileNames.size()) {
            String fileName = glowFileNames.get(imageIndex);
            if (glowBitmap != null && !glowBitmap.isRecycled())
            {
                neonImage.setImageBitmap(null);
                glowBitmap.recycle();
            }

            glowBitmap = loadAssetBitmap(this, fileName);
            applyNeonTint(glowBitmap, neonImage, currentColor);
            if (currentType == 2) {
                stopTimer();
                startTimer();
            }
        }
    }

    /**
     * Stores the color and retints only when a source bitmap exists.
     */
    private void setColor(int color){

        currentColor = color;
        if (glowBitmap != null) {
            applyNeonTint(glowBitmap, neonImage, currentColor);
        }
    }

    /**
     * Returns null for a null or empty name, when the asset cannot be opened, or when
     * BitmapFactory cannot decode it; an opened stream is closed afterward.
     */
    public static Bitmap loadAssetBitmap(Context pContext, String pAssetName) {

        InputStream inputStream = null;
        Bitmap image = null;
        if (pAssetName == null || pAssetName.length() == 0)
            return image;

        AssetManager assetManager = pContext.getAssets();
        try {
            inputStream = assetManager.open(pAssetName);
            if (inputStream != null){
                image = BitmapFactory.decodeStream(inputStream);
            }
        }catch (IOException ex){
            ex.printStackTrace();
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    private void applyNeonTint(Bitmap aSourceBitmap, ImageView targetImageView, int aColor) {
        if (aSourceBitmap != null){
            // Tints a whole mutable copy rather than aSourceBitmap, so glowBitmap stays untinted.
            // Repeated color changes therefore never compound.
            Bitmap sourceBitmap = aSourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Paint paint = new Paint();
            // The filter multiplies each RGB channel by the matching channel of aColor over 255,
            // so bright pixels move toward aColor and black stays black: with rgb(251,0,10), white
            // becomes a red.
            ColorFilter filter = new LightingColorFilter (aColor, 1);
            paint.setColorFilter(filter);
            // The view is given the copy before drawing; it is the same object the canvas draws
            // into.
            targetImageView.setImageBitmap(sourceBitmap);
            Canvas canvas = new Canvas(sourceBitmap);
            canvas.drawBitmap(sourceBitmap, 0, 0, paint);
        }
    }


    /**
     * Delegates to onBackPressed; it has the public one-View signature a layout onClick attribute
     * needs.
     */
    public void doBack(View view){
        onBackPressed();
    }

    /**
     * Keeps the image key 1 to 10 it was built with and loads that image on click.
     */
    class TypeClickListener implements View.OnClickListener {
        int index = 0;
        public TypeClickListener(int i){
            index = i;
        }
        @Override
        public void onClick(View v) {
            changeGlowImage(index);
        }
    }

    /**
     * Index 0 only turns random mode on and keeps the current color; any other index turns it off
     * and applies colors[index] at once.
     */
    class ColorClickListener implements View.OnClickListener{

        int index = 0;
        public ColorClickListener(int i){
            index = i;
        }
        @Override
        public void onClick(View v)
        {

            if (index == 0)
            {
                randomColor = true;
                return;
            }else
            {
                randomColor = false;
                int c = colors.get(index);
                setColor(c);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy){}

    @Override
    public void onSensorChanged(SensorEvent event){
        if (currentType==3)
        {

            long curTime = System.currentTimeMillis();
            long diffTime = (curTime - lastSensorTime);
            if (diffTime < 50) {
                return;
            }

            lastSensorTime = curTime;
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float deltaX = x - lastX;
            float deltaY = y - lastY;
            float deltaZ = z - lastZ;

            // The reading is stored even without a shake, so each comparison is against the
            // previous kept sample.
            lastX = x;
            lastY = y;
            lastZ = z;

            double speed = Math.sqrt(deltaX*deltaX + deltaY*deltaY + deltaZ*deltaZ) / diffTime * 10000;

            if (speed >= 2000)
            {
                currentColor = nextColor();
                applyNeonTint(glowBitmap, neonImage, currentColor);
            }
        }
    }

    /**
     * Checks registration first, so the calls from initAdViews and onDestroy can both run; any
     * error is swallowed.
     */
    private void unregisterEventBus(){
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }catch (Throwable tx){

        }
    }

    /**
     * Opens the url in TWebRedirectViewActivity as the webUriString extra; an empty url does
     * nothing and a failure to start is only printed.
     */
    private void openUrl(String url){
        if (!TextUtils.isEmpty(url)){
            Intent adIntent = new Intent(this,TWebRedirectViewActivity.class);
            adIntent.putExtra("webUriString", url);
            adIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(adIntent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the timer thread and touches no views; it only posts what = 1 for messageHandler to
     * handle on the main thread.
     */
    class  GlowTimerTask extends TimerTask {

        public void run() {
            Message message = new Message();
            message.what = 1;
            messageHandler.sendMessage(message);
        }
    };
}
