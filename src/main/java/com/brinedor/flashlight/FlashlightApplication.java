/*
 * Sets up process-wide state once when the app starts: it keeps the application context in a
 * static field, initialises the Facebook SDK and DuAdNetwork, and on first run stores default
 * start and stop times for the float view. Static fields adSdkReady and adOnExitPending carry ad
 * state to other classes, and getExecutor lends a shared thread pool created on first use.
 */
package com.brinedor.flashlight;

import android.app.Application;
import android.content.Context;
import android.view.WindowManager;

import com.duapps.ad.base.DuAdNetwork;
import com.facebook.FacebookSdk;
import com.brinedor.flashlight.utils.PrefUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FlashlightApplication extends Application{
	private WindowManager.LayoutParams layoutParams = null;
	
	public static Context appContext;
	public static ExecutorService executor;
	
	/**
	 * False when DuAdNetwork.init threw, including Errors as well as Exceptions.
	 */
	public static boolean adSdkReady = false;
	/**
	 * Read and cleared by onBackPressed in both activities when an exit interstitial is shown;
	 * nothing here sets it to true.
	 */
	public static boolean adOnExitPending = false;
	@Override
	public void onCreate() {
		super.onCreate();
		try {
		appContext = getApplicationContext();
		 FacebookSdk.sdkInitialize(getApplicationContext());
		}
		 catch (Exception e) {
		  e.printStackTrace();
		}
		layoutParams = new WindowManager.LayoutParams();
		// FIRST_RUN reads as true when unset and is written false right away, so the default times
		// are stored on the first launch only.
		if(PrefUtils.getBoolean("FIRST_RUN", true)) {
			PrefUtils.putString("FLOAT_VIEW_START_TIME", "19:0");
			PrefUtils.putString("FLOAT_VIEW_STOP_TIME", "7:0");
			PrefUtils.putBoolean("FIRST_RUN", false);
		}
		try {
			DuAdNetwork.init(appContext, "{\"native\": [{\"pid\": \"12398\",\"fbids\": [\"xxxxxxxx_xxxxxxxx\"]},{\"pid\": \"12399\",\"fbids\": [\"xxxxxxxx_xxxxxxxx\"]}]}");
			FlashlightApplication.adSdkReady = true;
		}
		catch (Throwable e) {
			FlashlightApplication.adSdkReady = false;
		}
	}
	
	public static ExecutorService getExecutor() {
        // Created once under the class lock. The pool adds a thread for each task and keeps none
        // idle: an ad request quits its thread's Looper, and a thread can prepare only one.
        if (null == executor) {
            synchronized (FlashlightApplication.class) {
                if (null == executor) {
                    executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 0L, TimeUnit.SECONDS,
                            new SynchronousQueue<Runnable>());
                }
            }
        }

        return executor;
    }
	
	public WindowManager.LayoutParams getLayoutParams() {
		return layoutParams;
	}

    public static Context getAppContext(){
        return appContext;
    }

}
