// Stand-in for the DU ad SDK, which is not served: no ad server is reachable, so init only logs.
package com.duapps.ad.base;

import android.content.Context;
import android.util.Log;

public final class DuAdNetwork {
    private DuAdNetwork() {}

    public static void init(Context context, String config) {
        Log.i("DuAdNetwork", "init (stand-in, no ad server); config length "
                + (config == null ? 0 : config.length()));
    }
}
