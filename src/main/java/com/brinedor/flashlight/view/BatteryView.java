/*
 * Displays the battery charge as percentage text beside an icon and turns the text red when the
 * charge is low. Construction inflates the layout and caches the text and icon views. Attaching to
 * a window builds a new receiver for battery-changed broadcasts and registers it with the context.
 * Each broadcast recomputes the percentage and rewrites the text and its colour. The setters for
 * colour, size and typeface act on the cached text view, but every broadcast resets the colour.
 */
package com.brinedor.flashlight.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.ledflashlight.R;

/**
 * Shows the battery percentage. A receiver is registered each time the view is attached to a window
 * and unregistered when it is detached.
 */
public class BatteryView extends FrameLayout {

    private BroadcastReceiver batteryReceiver;
    private IntentFilter filter;
    private TextView batteryText;
    private ImageView batteryIcon;

    public BatteryView(Context context) {
        super(context);
        initView(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setTextColor(int color){
        // The null check covers calls made before initView has cached the text view.
        if(batteryText != null){
            batteryText.setTextColor(color);
        }
    }

    public void setTextSize(float size){
        if(batteryText != null){
            batteryText.setTextSize(size);
        }
    }

    public void setTypeface(Typeface typeface){
        if(batteryText != null){
            batteryText.setTypeface(typeface);
        }
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_battery, this, true);

        batteryText = (TextView) findViewById(R.id.battery);
        batteryIcon = (ImageView) findViewById(R.id.battery_icon_left);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering here pairs with the unregister in onDetachedFromWindow, so updates arrive
        // only while the view is in a window.
        registerBatteryReceiver();
    }

    private void registerBatteryReceiver() {

        // A new receiver is created on each attach and stored in the field, so the detach step
        // unregisters the most recent one.
        batteryReceiver = new BroadcastReceiver() {
            int scale = 0;
            int level = 0;

            @Override
            public void onReceive(Context context, Intent intent) {

                int battery = 0;
                String action = intent.getAction();

                // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current state arrives right
                // after registration instead of waiting for the next change.
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    level = intent.getIntExtra("level", 0);
                    // Missing extras default to level 0 and scale 100, which reads as 0%.
                    scale = intent.getIntExtra("scale", 100);
                    if (level >= 0 && scale > 0) {
                        // Integer division truncates. Level 37 of scale 50 gives 3700 / 50 = 74,
                        // and level 149 of scale 200 gives 74.5, cut to 74.
                        battery = (level * 100) / scale;
                    } else {
                        // A negative level or a non-positive scale yields -1, which shows as "-1%"
                        // in red.
                        battery = -1;
                    }

                    batteryText.setText(battery + "%");

                    // At 15% or below, including the -1 case, the text turns red; above it the
                    // text turns white. Either way this overrides any colour set through
                    // setTextColor.
                    if(battery<=15){
                        batteryText.setTextColor(Color.RED);
                    }else{
                        batteryText.setTextColor(Color.WHITE);
                    }

                    switch (intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN)) {
                        case BatteryManager.BATTERY_STATUS_CHARGING:

                            break;
                        case BatteryManager.BATTERY_STATUS_DISCHARGING:

                            break;
                        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:

                            break;
                        default:

                            break;
                    }
                    switch (intent.getIntExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC)) {
                        case BatteryManager.BATTERY_PLUGGED_AC:

                            break;
                        case BatteryManager.BATTERY_PLUGGED_USB:

                            break;
                        default:
                            // 电池未充电


                            break;
                    }
                    switch (intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN)) {
                        case BatteryManager.BATTERY_HEALTH_COLD:

                            break;
                        case BatteryManager.BATTERY_HEALTH_DEAD:

                            break;
                        case BatteryManager.BATTERY_HEALTH_GOOD:

                            break;
                        case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                            // 电池过热

                            break;
                        case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                            // 电池电压过高

                            break;
                        default:

                            break;
                    }
                }
            }

        };

        filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The receiver is registered on this view's context, the same context the detach step
        // unregisters it from.
        this.getContext().registerReceiver(batteryReceiver, filter);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Exceptions from unregistering, such as for a receiver already removed, are swallowed so
        // they don't propagate out of detach.
        if(batteryReceiver != null){
            try{
                this.getContext().unregisterReceiver(batteryReceiver);
            }catch (Exception e){}
        }
    }
}
