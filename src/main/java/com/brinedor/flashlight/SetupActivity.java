/*
 * Settings screen that reads and writes preferences through PrefUtils. A notification switch
 * starts or stops NotificationService and saves NOTIFICATION_STATE. A float-view switch starts or
 * stops FloatMonitorService and saves FLOAT_VIEW_STATE; on one brand, turning it on without
 * overlay permission opens a permission request, and onResume settles the result. A range time
 * picker saves start and stop times as HH:mm strings and displays them, and two rows open the
 * app's store or browser page and a privacy page.
 */
package com.brinedor.flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.borax12.materialdaterangepicker.RadialPickerLayout;
import com.borax12.materialdaterangepicker.TimePickerDialog;
import com.brinedor.flashlight.service.FloatMonitorService;
import com.brinedor.flashlight.service.NotificationService;
import com.brinedor.flashlight.utils.AppUtils;
import com.brinedor.flashlight.utils.ConfigUtils;
import com.brinedor.flashlight.utils.OverlayPermission;
import com.brinedor.flashlight.utils.PrefUtils;
import com.brinedor.ledflashlight.R;
import com.brinedor.locker.switchbutton.CustomToast;
import com.brinedor.locker.switchbutton.SwitchButton;

import java.util.Calendar;
import java.util.Locale;

public class SetupActivity extends Activity {

    private RelativeLayout privacyLayout;
    private ImageView cancelButton;
    private SwitchButton notificationSwitch;
    private RelativeLayout floatTimeLayout;
    private TextView floatTimeText;
    private SwitchButton floatViewSwitch;
    private RelativeLayout reputationLayout;
    /**
     * Set when the float switch opened the overlay permission request; onResume reads and clears
     * it to settle the switch after the user returns.
     */
    private boolean awaitingOverlayPermission = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        initSwitches();
        initCancel();
        initFloatTime();
        initPrivacy();

    }

    private void initPrivacy() {
        privacyLayout = (RelativeLayout) findViewById(R.id.privace_layout);
        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl("http://www.privacy-host.example/privacy.html");
            }
        });
    }

    private void initFloatTime() {
        floatTimeText = (TextView) findViewById(R.id.float_time_text);
        floatTimeLayout = (RelativeLayout) findViewById(R.id.float_time_layout);
        reputationLayout = (RelativeLayout) findViewById(R.id.reputation_layout);
        // Both values default to an empty string. A missing value or a bare colon on either end
        // leaves the text as the layout has it.
        String savedStart = PrefUtils.getString("FLOAT_VIEW_START_TIME", "");
        String savedStop = PrefUtils.getString("FLOAT_VIEW_STOP_TIME", "");
        // Re-pads the stored parts to two digits. Example: stored 7:5 and 18:30 display as 07:05 -
        // 18:30. The color turns black before parsing, so a value that fails to parse (no colon or
        // non-digits) keeps the old text but in black.
        if (!savedStart.equals("") && !savedStart.equals(":")&&!savedStop.equals("")&&!savedStop.equals(":")){
            floatTimeText.setTextColor(Color.BLACK);
            try {
                String[] startTime = savedStart.split(":");
                String[] stopTime = savedStop.split(":");
                String startHour = Integer.parseInt(startTime[0])<10?"0"+Integer.parseInt(startTime[0]):""+Integer.parseInt(startTime[0]);
                String startMinute = Integer.parseInt(startTime[1])<10?"0"+Integer.parseInt(startTime[1]):""+Integer.parseInt(startTime[1]);
                String stopHour = Integer.parseInt(stopTime[0])<10?"0"+Integer.parseInt(stopTime[0]):""+Integer.parseInt(stopTime[0]);
                String stopMinute = Integer.parseInt(stopTime[1])<10?"0"+Integer.parseInt(stopTime[1]):""+Integer.parseInt(stopTime[1]);
                String timeText = startHour+ ":" + startMinute+" - " + stopHour + ":" + stopMinute;
                floatTimeText.setText(timeText);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        floatTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // Both ends of the range start at the current hour and minute, and the chosen pair
                // arrives in TimeSetListener. Cancelling only logs, so the stored times stay
                // unchanged.
                TimePickerDialog timePicker = TimePickerDialog.newInstance(new TimeSetListener(), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                timePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Log.d("TimePicker", "Dialog was cancelled");
                    }
                });
                timePicker.show(getFragmentManager(), "Timepickerdialog");
            }
        });
        reputationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageName = ConfigUtils.getAppPackageName(SetupActivity.this);
                // With com.android.vending installed, the delayed toast follows only when
                // openInPlayStore reports success. Without it, the browser fallback opens and the
                // toast always follows.
                if (isPlayStoreInstalled()){
                    if (ConfigUtils.openInPlayStore(packageName, SetupActivity.this)) {
                        showToastDelayed(SetupActivity.this);
                    }
                }else {
                    ConfigUtils.openInBrowser(packageName,SetupActivity.this);
                    showToastDelayed(SetupActivity.this);
                }
            }
        });
    }

    /**
     * True when AppUtils reports the package com.android.vending as installed.
     */
    private boolean isPlayStoreInstalled() {
        return AppUtils.isAppInstalled(this, "com.android.vending");
    }

    /**
     * The Handler is created on the calling thread, the main thread here, and shows CustomToast
     * after 1000 ms.
     */
    private void showToastDelayed(final Context context) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new CustomToast(context).show();
            }
        }, 1000L);
    }

    /**
     * Gets both ends of the range in one call. Each field below 10 gains a leading zero, start and
     * stop are saved under separate keys as HH:mm, and the text shows them joined by " - ".
     * Example: 9:5 to 17:30 saves 09:05 and 17:30 and displays 09:05 - 17:30.
     */
    private class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(RadialPickerLayout view, int hourStart, int minuteStart, int hourStop, int minuteStop) {
            String startHour;
            if (hourStart<10){
                startHour = "0"+hourStart;
            }else {
                startHour = ""+hourStart;
            }
            String startMinute;
            if (minuteStart<10){
                startMinute = "0"+minuteStart;
            }else {
                startMinute = ""+minuteStart;
            }
            String stopHour;
            if (hourStop<10){
                stopHour = "0"+hourStop;
            }else {
                stopHour = ""+hourStop;
            }
            String stopMinute;
            if (minuteStop<10){
                stopMinute = "0"+minuteStop;
            }else {
                stopMinute = ""+minuteStop;
            }
            String timeText = startHour + ":" + startMinute + " - " + stopHour + ":"
                    + stopMinute;
            PrefUtils.putString("FLOAT_VIEW_START_TIME", startHour + ":"
                    + startMinute);
            PrefUtils.putString("FLOAT_VIEW_STOP_TIME", stopHour + ":"
                    + stopMinute);
            // Turns the text black, as initFloatTime does once a saved range exists.
            floatTimeText.setTextColor(Color.BLACK);
            floatTimeText.setText(timeText);
        }
    }

    private void initSwitches() {
        //notification switch
        notificationSwitch = (SwitchButton) findViewById(R.id.switch_view);
        // The saved state is applied before the listener is attached, so restoring it starts or
        // stops no service.
        boolean notificationServiceState = PrefUtils.getBoolean("NOTIFICATION_STATE", false);
        notificationSwitch.setChecked(notificationServiceState);
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if(isChecked){
                        NotificationService.startService(SetupActivity.this);
                    }else {
                        NotificationService.stopService(SetupActivity.this);
                    }

                    // Written only after the service call returns. If that call throws, the switch
                    // shows the new state but the preference keeps the old one.
                    PrefUtils.putBoolean("NOTIFICATION_STATE", isChecked);
                }catch (Exception e){
                    e.printStackTrace();
                };

            }
        });
        //floatview switch
        final String brand = Build.BRAND;
        // Read and applied before the listener below is attached, so restoring the switch does not
        // run that listener.
        boolean floatViewState = PrefUtils.getBoolean("FLOAT_VIEW_STATE", false);
        floatViewSwitch = (SwitchButton) findViewById(R.id.float_view);
        //小米 单独处理
        if (brand.toLowerCase().contains("xiaomi")) {

            floatViewSwitch.setChecked(PrefUtils.getBoolean("FLOAT_VIEW_STATE", false));
        } else {
            floatViewSwitch.setChecked(floatViewState);
        }

        floatViewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Turning on: on the special-cased brand without overlay permission, nothing is
                // saved yet. Instead awaitingOverlayPermission is set and the request opens, and
                // onResume then either saves true or unchecks the switch. Every other path saves
                // true at once.
                if (isChecked) {
                    try {
                        //小米 单独处理
                        if (brand.toLowerCase().contains("xiaomi")) {
                            if (OverlayPermission.hasPermission(SetupActivity.this)) {
                                PrefUtils.putBoolean("FLOAT_VIEW_STATE", isChecked);
                            } else {
                                awaitingOverlayPermission = true;
                                OverlayPermission.requestPermission(buttonView);
                            }

                        } else {
                            PrefUtils.putBoolean("FLOAT_VIEW_STATE", isChecked);
                        }
                        // Runs after either branch, including while a permission request is still
                        // pending.
                        FloatMonitorService.start(SetupActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        //kill floview's service
                        FloatMonitorService.stop(SetupActivity.this);
                        // The service is stopped before false is saved.
                        PrefUtils.putBoolean("FLOAT_VIEW_STATE", isChecked);
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    private void initCancel() {
        cancelButton = (ImageView) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetupActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Also runs on return from the permission screen, but acts only when a request is pending on
     * that brand. Granted saves FLOAT_VIEW_STATE as true; refused unchecks the switch, whose
     * listener then stops FloatMonitorService and saves false. The flag is cleared either way, so
     * later resumes skip this.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final String brand = Build.BRAND;
        try {
            if (brand.toLowerCase(Locale.ENGLISH).contains("xiaomi") && awaitingOverlayPermission) {
                if (OverlayPermission.hasPermission(SetupActivity.this)) {
                    PrefUtils.putBoolean("FLOAT_VIEW_STATE", true);
                } else {
                    floatViewSwitch.setChecked(false);
                }
                awaitingOverlayPermission = false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // Only finishes with the hold/fade_out transition; no exit interstitial is tried on this
        // screen.
        finish();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);

    }

    /**
     * Does nothing for null or empty input. Otherwise it starts TWebRedirectViewActivity as a new
     * task with the URL in the webUriString extra, and prints any failure to start.
     */
    private void openUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(this, TWebRedirectViewActivity.class);
            intent.putExtra("webUriString", url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
