/*
 * Reacts to screen broadcasts. When the screen turns off, it starts the floating-view service, but
 * only if the stored switch is on and the current time falls inside the stored start/stop window.
 * When the user unlocks, it stops that service if the switch is on. The window check reads two
 * "H:M" strings from preferences, handles windows that cross midnight, and treats blank or
 * unparsable values as outside the window.
 */
package com.brinedor.flashlight.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brinedor.flashlight.service.FloatViewService;
import com.brinedor.flashlight.utils.PrefUtils;

import java.util.Calendar;

/**
 * 锁屏广播接收器
 */
public class LockerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The switch defaults to on when it was never saved. The times default to empty, which
        // isInTimeRange treats as outside, so nothing starts until a window is stored.
        boolean isLockerOn = PrefUtils.getBoolean("FLOAT_VIEW_STATE", true);
        String startTime=PrefUtils.getString("FLOAT_VIEW_START_TIME","");
        String stopTime=PrefUtils.getString("FLOAT_VIEW_STOP_TIME","");

        if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {//关屏的时候
            if(isLockerOn&&isInTimeRange(startTime,stopTime)){//开启自定义锁屏时，且记录时间内，则启动悬浮服务
                FloatViewService.startService(context);
            }
            Log.v("LockerReceiver", "LockerReceiver ACTION_SCREEN_OFF");
        } else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {//开屏的时候
            Log.v("LockerReceiver", "LockerReceiver ACTION_SCREEN_ON");
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {//解锁的时候
            Log.v("LockerReceiver", "LockerReceiver ACTION_USER_PRESENT");
            if(isLockerOn){
                FloatViewService.stopService(context);
            }
        }
    }

    private boolean isInTimeRange(String startTime,String stopTime){
        // Blank values or a bare ":" mean no window was set. Other malformed values, such as "5"
        // with no minute part, throw below and also yield false.
        if(startTime.equals("")||startTime.equals(":")||stopTime.equals("")||stopTime.equals(":")){
            return false;
        }
        try{
            String[] start=startTime.split(":");
            String[] stop=stopTime.split(":");
            // Both calendars start as "now" and get only hour, minute and second replaced, so they
            // fall on today's date and keep the current milliseconds.
            Calendar startTimeCalendar = Calendar.getInstance();
            Calendar stopTimeCalendar = Calendar.getInstance();
            startTimeCalendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(start[0]));
            startTimeCalendar.set(Calendar.MINUTE,Integer.parseInt(start[1]));
            startTimeCalendar.set(Calendar.SECOND,0);
            stopTimeCalendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(stop[0]));
            stopTimeCalendar.set(Calendar.MINUTE,Integer.parseInt(stop[1]));
            stopTimeCalendar.set(Calendar.SECOND,0);
            // A start later in the day than the stop wraps: 22:00–06:00 moves the stop to tomorrow
            // 06:00, and so does 22:30–22:10.
            boolean overnight=Integer.parseInt(start[0])*60+Integer.parseInt(start[1])>Integer.parseInt(stop[0])*60+Integer.parseInt(stop[1]);
            if(overnight){//记录的时间段横跨一天
                stopTimeCalendar.add(Calendar.DAY_OF_MONTH,1);
            }

            Calendar cl = Calendar.getInstance();
            Log.v("LockerReceiver", "LockerReceiver" + cl.get(Calendar.HOUR_OF_DAY)+"::"+cl.get(Calendar.MINUTE));
            // After midnight, before today's start, a window across midnight began yesterday.
            if(overnight&&cl.before(startTimeCalendar)){
                startTimeCalendar.add(Calendar.DAY_OF_MONTH,-1);
                stopTimeCalendar.add(Calendar.DAY_OF_MONTH,-1);
            }
            // Both ends are inclusive. For 22:00–06:00 at 23:30, the range is today 22:00 to
            // tomorrow 06:00, so the result is true. At 02:00 it shifts to yesterday 22:00 to
            // today 06:00, so true. At 12:00 it also shifts back, and 12:00 is past 06:00, so
            // false. For 08:00–18:00 at 12:00 the result is true.
            if(cl.getTimeInMillis()>=startTimeCalendar.getTimeInMillis()&&cl.getTimeInMillis()<=stopTimeCalendar.getTimeInMillis()){
                return true;
            }else{
                return false;
            }
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
