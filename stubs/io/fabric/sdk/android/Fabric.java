// Stand-in for the Fabric SDK, which is not served: with() only logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private Fabric() {}

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "with " + (kit == null ? "null" : kit.getClass().getSimpleName()) + " (stand-in)");
        }
        // A new instance on each call, not Fabric's shared singleton.
        return new Fabric();
    }
}
