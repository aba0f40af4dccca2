/*
 * Forwards a named event with its string parameters straight to the Flurry analytics agent.
 */
package com.brinedor.flashlight.utils;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class Analytics {

    public static void logEvent(String event, Map<String, String> params) {
        FlurryAgent.logEvent(event, params);
    }
}
