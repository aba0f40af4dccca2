// Stand-in for the Flurry analytics SDK (the served versions lack onStartSession(Context, String)):
// sessions and events go to the log only.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {}

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession " + (context == null ? "" : context.getClass().getSimpleName()));
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession " + (context == null ? "" : context.getClass().getSimpleName()));
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        // Only the event id and parameters are logged, and nothing is sent to Flurry.
        Log.i(TAG, "logEvent " + eventId + " " + parameters);
    }
}
