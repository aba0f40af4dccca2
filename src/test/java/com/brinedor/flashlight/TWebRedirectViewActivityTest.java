/*
 * Tests the web redirect screen. It must load the URL from the webUriString extra under an
 * endlessly repeating scale animation, and it must let ordinary links load in the WebView. Market
 * links must go to another activity and finish the screen, and with no URL the screen must finish
 * at once.
 */
package com.brinedor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;

import com.brinedor.ledflashlight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TWebRedirectViewActivityTest {
    private static final String URL = "https://example.com/promo";

    @Before
    public void setUp() {
        TestHost.prepare();
    }

    @Test
    public void loadsTheUrlWithThePulsingCircle() {
        TWebRedirectViewActivity activity = open(URL);
        assertEquals(URL, shadowOf((WebView) activity.findViewById(R.id.web_brower)).getLastLoadedUrl());
        Animation pulse = activity.findViewById(R.id.circle_wait).getAnimation();
        assertTrue(pulse instanceof ScaleAnimation);
        assertEquals(Animation.INFINITE, pulse.getRepeatCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void marketLinksGoToTheStoreAndNoUrlFinishes() {
        TWebRedirectViewActivity activity = open(URL);
        WebView web = activity.findViewById(R.id.web_brower);
        // false means the WebView loads the ordinary link itself. true means the screen took over
        // the market link.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/next"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x.y"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=x.y", store.getDataString());
        assertTrue(activity.isFinishing());

        // A null extra makes the screen finish straight from setup.
        assertTrue(open(null).isFinishing());
    }

    private static TWebRedirectViewActivity open(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("webUriString", url);
        // setClassName fixes the component, so the intent is explicit for the screen being built.
        intent.setClassName("flashlight.camera.mobile.color.brinedor.flashlight", TWebRedirectViewActivity.class.getName());
        return Robolectric.buildActivity(TWebRedirectViewActivity.class, intent).setup().get();
    }
}
