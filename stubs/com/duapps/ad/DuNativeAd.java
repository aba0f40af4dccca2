// Stand-in for the DU ad SDK, which is not served: a native ad. There is no ad server,
// so a load reports an error to the listener and no ad is ever loaded.
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class DuNativeAd {
    private final int pid;
    private DuAdListener listener;

    public DuNativeAd(Context context, int pid) {
        this.pid = pid;
    }

    public void setMobulaAdListener(DuAdListener listener) {
        this.listener = listener;
    }

    /** Loads: reports the error on the calling thread's looper if it has one, else at once. */
    public void load() {
        Log.w("DuAd", "load pid " + pid + ": no ad server (stand-in)");
        Runnable report = new Runnable() {
            @Override
            public void run() {
                DuAdListener l = listener;
                if (l != null) l.onError(DuNativeAd.this, new AdError(1000, "No ad server (stand-in SDK)"));
            }
        };
        Looper looper = Looper.myLooper();
        if (looper != null) new Handler(looper).post(report);
        else report.run();
    }

    /** Whether an ad is loaded: never. */
    public boolean isAdLoaded() {
        return false;
    }

    /** Null while nothing is loaded, as are the three below. */
    public String getTitle() { return null; }

    public String getShortDesc() { return null; }

    public String getIconUrl() { return null; }

    public String getCallToAction() { return null; }

    /**
     * Registers the view that shows the ad. Clicks would be reported only for a loaded ad, and
     * none ever loads, so the view's own click handling is left alone.
     */
    public void registerViewForInteraction(View v) {
    }
}
