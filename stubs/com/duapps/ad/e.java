// Stand-in for the DU ad SDK, which is not served: a native ad. There is no ad server,
// so a load reports an error to the listener and no ad is ever loaded.
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class e {
    private final int pid;
    private c listener;

    public e(Context context, int pid) {
        this.pid = pid;
    }

    /** Sets the listener. */
    public void a(c listener) {
        this.listener = listener;
    }

    /** Loads: reports the error on the calling thread's looper if it has one, else at once. */
    public void c() {
        Log.w("DuAd", "load pid " + pid + ": no ad server (stand-in)");
        Runnable report = new Runnable() {
            @Override
            public void run() {
                c l = listener;
                if (l != null) l.a(e.this, new a_2(1000, "No ad server (stand-in SDK)"));
            }
        };
        Looper looper = Looper.myLooper();
        if (looper != null) new Handler(looper).post(report);
        else report.run();
    }

    /** Whether an ad is loaded: never. */
    public boolean a() {
        return false;
    }

    /** Title; null while nothing is loaded. */
    public String d() { return null; }

    /** Body; null while nothing is loaded. */
    public String e() { return null; }

    /** Icon URL; null while nothing is loaded. */
    public String f() { return null; }

    /** Call to action; null while nothing is loaded. */
    public String g() { return null; }

    /**
     * Registers the view that shows the ad. Clicks would be reported only for a loaded ad, and
     * none ever loads, so the view's own click handling is left alone.
     */
    public void a(View v) {
    }
}
