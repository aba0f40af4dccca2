/*
 * Shows a 60dp floating view in the bottom-right corner as a system-level window while the service
 * is alive, adding it in onCreate and removing it in onDestroy. Callers use the static start/stop
 * helpers; a repeat start on a running service does not run onCreate again, so only one view is
 * added. The layout parameters come from the application object and are overwritten here, so any
 * other holder of that object sees these values.
 */
package com.brinedor.flashlight.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;

import com.brinedor.flashlight.FlashlightApplication;
import com.brinedor.flashlight.utils.AppUtils;
import com.brinedor.flashlight.view.MyFloatView;

/**
 * 悬浮服务
 */
public class FloatViewService extends Service {
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private MyFloatView floatView = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //加载视图
        floatView=new MyFloatView(this);

        //获取WindowManager
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        //设置LayoutParams(全局变量）相关参数
        layoutParams =((FlashlightApplication)getApplication()).getLayoutParams();

        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;//设置type 保证是全局且没有被释放掉
        layoutParams.format = PixelFormat.RGBA_8888;//支持透明
        // Not-touch-modal plus not-focusable send touches outside the square, and key input, to
        // the windows beneath; no-limits lets the window extend past the screen edges.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        //悬浮窗默认显示的位置
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        // With right and bottom gravity, x and y are offsets from the bottom-right corner, so 0,0
        // sits flush in that corner.
        layoutParams.x=0;
        layoutParams.y=0;

        layoutParams.width= AppUtils.dip2px(this,60.0F);
        layoutParams.height=AppUtils.dip2px(this,60.0F);

        //显示自定义悬浮窗口
        windowManager.addView(floatView, layoutParams);
    }

    /**
     * 启动服务
     * @param context
     */
    public static void startService(Context context) {
        context.startService(new Intent(context, FloatViewService.class));
    }

    /**
     * 停止服务
     * @param context
     */
    public static void stopService(Context context) {
        context.stopService(new Intent(context, FloatViewService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //移除悬浮窗口
        try{
            // If removal throws, the error is only logged and the fields keep their references.
            windowManager.removeView(floatView);
            floatView=null;
            windowManager=null;
            layoutParams=null;
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
