/*
 * Shows a menu of feature tiles. Each tile opens one feature screen, closes this menu and logs a
 * Flurry event. All the click handlers follow the same steps in the same order. Some handlers
 * first call MainActivity.releaseCamera() to give up the shared camera, then start the target
 * activity, apply the hold/fade_out transition, call finish(), and log "FunctionClicked_功能事件" with
 * a "type" value. A touch that no tile consumes, or a back press, closes the menu with the same
 * transition.
 */
package com.brinedor.flashlight;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.brinedor.helpr.compass.CompassMainActivity;
import com.brinedor.helpr.mirror.CameraMirrorActivity;
import com.brinedor.ledflashlight.R;

import java.util.HashMap;

public class FunctionListActivity extends FullscreenActivity {

    /**
     * Each field is one tile from activity_function_list. They are looked up once in onCreate and
     * used only to attach click listeners.
     */
    private LinearLayout sosLayout;
    private LinearLayout flashScreenLayout;
    private LinearLayout policeLightLayout;
    private LinearLayout policeScreenLightLayout;
    private LinearLayout flashLightLayout;
    private LinearLayout compassLayout;
    private LinearLayout cameraLayout;
    private LinearLayout mirrorLayout;
    private LinearLayout candleLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_list);


        //*************初始化控件*****************
        sosLayout = (LinearLayout)findViewById(R.id.lin_sos);
        flashScreenLayout = (LinearLayout)findViewById(R.id.flin_flash_screen);
        policeLightLayout = (LinearLayout)findViewById(R.id.lin_police_light);
        policeScreenLightLayout = (LinearLayout)findViewById(R.id.lin_police_screen_light);
        flashLightLayout = (LinearLayout)findViewById(R.id.lin_flash_light);
        compassLayout = (LinearLayout)findViewById(R.id.lin_compass);
        cameraLayout = (LinearLayout)findViewById(R.id.lin_camera);
        mirrorLayout = (LinearLayout)findViewById(R.id.lin_mirror);
        candleLayout = (LinearLayout)findViewById(R.id.lin_candle);

        //*************设置点击监听*****************
        setupClickListeners();

    }

    /**
     * Must run after the findViewById calls in onCreate. If a tile id is absent from the layout,
     * its field is null and setOnClickListener throws here.
     */
    private void setupClickListeners() {
        //*************设置点击监听*****************
        sosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity keeps the device camera in static fields. Calling releaseCamera
                // here turns the torch off, puts the main screen's button in its off look and
                // releases the camera, so it is free when the SOS screen starts.
                MainActivity.releaseCamera();

                Intent sosFlashLightIntent = new Intent(FunctionListActivity.this, SosFlashLightActivity.class);
                startActivity(sosFlashLightIntent);
                // overridePendingTransition applies to the transition just requested by
                // startActivity. The incoming screen uses hold and the outgoing one uses fade_out.
                // Every exit path in this class uses this same pair.
                overridePendingTransition(R.anim.hold, R.anim.fade_out);

                // Finishing after the start keeps this menu out of the back stack. Back from the
                // feature screen therefore skips it.
                FunctionListActivity.this.finish();


                // finish() only schedules the close, so this logging still runs. Every tile logs
                // the same event name, and only the "type" value tells the tiles apart.
                HashMap param = new HashMap();
                param.put("type", "SOS");
                FlurryAgent.logEvent("FunctionClicked_功能事件", param);
            }
        });

        // Four tiles do not call releaseCamera: this one, the two police tiles and the compass.
        // When they are opened, the camera and torch state held by MainActivity stay as they were.
        flashScreenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent flashScreenIntent = new Intent(FunctionListActivity.this, FlashScreenActivity.class);
                startActivity(flashScreenIntent);
                overridePendingTransition(R.anim.hold, R.anim.fade_out);

                FunctionListActivity.this.finish();

                HashMap param = new HashMap();
                param.put("type", "FlashScreen");
                FlurryAgent.logEvent("FunctionClicked_功能事件", param);
            }
        });

        policeLightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent policeLightIntent = new Intent(FunctionListActivity.this, PoliceLightActivity.class);
                startActivity(policeLightIntent);
                overridePendingTransition(R.anim.hold, R.anim.fade_out);

                FunctionListActivity.this.finish();

                HashMap param = new HashMap();
                // The "type" labels do not follow the class names. PoliceLightActivity logs
                // "Warning" and PoliceFlashScreenActivity logs "Emergency". Renaming a class
                // therefore leaves the reported data unchanged, and changing a label splits it.
                param.put("type", "Warning");
                FlurryAgent.logEvent("FunctionClicked_功能事件", param);
            }
        });

        policeScreenLightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent policeScreenLightIntent = new Intent(FunctionListActivity.this, PoliceFlashScreenActivity.class);
                startActivity(policeScreenLightIntent);
                overridePendingTransition(R.anim.hold, R.anim.fade_out);

                FunctionListActivity.this.finish();
                HashMap param = new HashMap();
                param.put("type", "Emergency");
                FlurryAgent.logEvent("FunctionClicked_功能事件", param);

            }
        });

        flashLightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.releaseCamera();

                Intent flashLightIntent = new Intent(FunctionListActivity.this, FlashLightActivity.class);
                startActivity(flashLightIntent);
                overridePendingTransition(R.anim.hold, R.anim.fade_out);

                FunctionListActivity.this.finish();

                HashMap param = new HashMap();
                // FlashLightActivity is reported as "Flicker".
                param.put("type", "Flicker");
                FlurryAgent.logEvent("FunctionClicked_功能事件", param);
            }
        });

        compassLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent compassIntent = new Intent(FunctionListActivity.this, CompassMainActivity.class);
                startActivity(compassIntent);

                overridePendingTransition(R.anim.hold, R.anim.fade_out);

                FunctionListActivity.this.finish();

                HashMap param = new HashMap();
                param.put("type", "Compass");
                FlurryAgent.logEvent("FunctionClicked_功能事件", param);
            }
        });

        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera and mirror tiles both release the shared camera before their screens
                // start.
                MainActivity.releaseCamera();
                Intent cameraIntent = new Intent(FunctionListActivity.this, CameraActivity.class);
                startActivity(cameraIntent);

                overridePendingTransition(R.anim.hold, R.anim.fade_out);

                FunctionListActivity.this.finish();

                HashMap param = new HashMap();
                param.put("type", "Night Camera");
                FlurryAgent.logEvent("FunctionClicked_功能事件", param);
            }
        });

        mirrorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.releaseCamera();
                Intent mirrorIntent = new Intent(FunctionListActivity.this, CameraMirrorActivity.class);
                startActivity(mirrorIntent);

                overridePendingTransition(R.anim.hold, R.anim.fade_out);

                FunctionListActivity.this.finish();

                HashMap param = new HashMap();
                param.put("type", "Mirror");
                FlurryAgent.logEvent("FunctionClicked_功能事件", param);
            }
        });
        candleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.releaseCamera();
                // The candle tile opens NeonActivity and logs "Candle".
                Intent neonIntent = new Intent(FunctionListActivity.this, NeonActivity.class);
                startActivity(neonIntent);
                overridePendingTransition(R.anim.hold, R.anim.fade_out);
                FunctionListActivity.this.finish();

                HashMap param = new HashMap();
                param.put("type", "Candle");
                FlurryAgent.logEvent("FunctionClicked_功能事件", param);
            }
        });

    }

    /**
     * Runs only for touches that no tile consumed, such as touches on the empty area around the
     * tiles. Any such touch, even the first down event, closes the menu. Returning true marks the
     * event as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
        return true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity. The transition is set afterwards so that
        // this close animates like the others.
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }
}
