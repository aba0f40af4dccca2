package com.brinedor.flashlight;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinedor.flashlight.utils.AppUtils;
import com.brinedor.flashlight.utils.ConfigUtils;
import com.brinedor.flashlight.view.CircleCanvas;
import com.brinedor.ledflashlight.R;

public class TWebRedirectViewActivity extends FullscreenActivity {
    private WebView webView;
    private String currentUrl = "";

    private CircleCanvas loadingView;
    private ScaleAnimation pulseAnimation;
    /**
     * Counts animation repeats so that the circle changes colour on every second one.
     */
    private int repeatCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browse);

        loadingView = (CircleCanvas) findViewById(R.id.circle_wait);
        setupWebView();
        startLoadingAnimation();

    }


    private void startLoadingAnimation() {
        // Shrinks the view from full size to a tenth, around its own centre.
        pulseAnimation = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        pulseAnimation.setDuration(1000);
        pulseAnimation.setRepeatMode(Animation.REVERSE);

        pulseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {


            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                repeatCount++;
                // REVERSE mode makes odd repeats fall at the smallest size, after a shrink, so the
                // colour changes once per 2000 ms shrink-and-grow cycle, while the circle is at
                // its smallest.
                if (repeatCount % 2 != 0) {
                    loadingView.nextColor();
                }
            }
        });
        loadingView.startAnimation(pulseAnimation);
    }

    @SuppressWarnings("deprecation")
    private void setupWebView() {
        webView = (WebView) findViewById(R.id.web_brower);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Passing true also clears cached files on disk, not only memory, so the page is loaded
        // fresh.
        webView.clearCache(true);
        WebSettings webSettings = webView.getSettings();
        if (webSettings != null) {
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setSupportZoom(false);
        }
        webView.setWebViewClient(new WebRedirectClient());

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent, and TextUtils.isEmpty treats
            // that the same as an empty string.
            currentUrl = intent.getStringExtra("webUriString");
            if (!TextUtils.isEmpty(currentUrl)) {
                webView.loadUrl(currentUrl);
            } else {
                // finish only schedules the close, so onCreate still goes on to start the
                // animation.
                finish();
            }

        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Clearing and cancelling the infinitely repeating animation stops it, and its colour
            // changes, along with the activity.
            loadingView.clearAnimation();
            if (pulseAnimation != null) {
                pulseAnimation.cancel();
                pulseAnimation = null;
            }
        } catch (Throwable t) {

        }

    }
    class WebRedirectClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v("TWebViewActivity", "TWebViewActivity onPageStarted url:" + url);

            super.onPageStarted(view, url, favicon);

        }

        @SuppressWarnings("deprecation") @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling the handler means a page with a certificate error is not loaded.
            handler.cancel();
        }

        @SuppressWarnings("deprecation") @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }

        @SuppressWarnings("deprecation") @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v("TWebViewActivity", "TWebViewActivity shouldOverrideUrlLoading url:" + url);

            if (TextUtils.isEmpty(url))
                return false;

            // market links go to the Play Store instead of the web view
            if (url.startsWith("market://")) {
                // Checks whether the Play Store package is installed. If it is, ConfigUtils opens
                // the link; if not, a plain ACTION_VIEW intent is tried. Failures in either path
                // are ignored, and the activity finishes in both cases.
                if (AppUtils.isAppInstalled(TWebRedirectViewActivity.this, "com.android.vending")) {
                    try {
                        ConfigUtils.openMarketUrl(url, TWebRedirectViewActivity.this.getApplicationContext());
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        Intent installIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(installIntent);
                    } catch (Exception e) {
                    }
                }
                TWebRedirectViewActivity.this.finish();
                return true;
            }
            return false;
        }
    }
}
