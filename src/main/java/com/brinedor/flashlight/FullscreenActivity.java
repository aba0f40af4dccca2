/*
 * Gives each screen that extends it a window with no title bar and no status bar, so subclasses
 * must call this onCreate before their own setContentView.
 */
package com.brinedor.flashlight;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the full-screen screens: no title bar and no status bar. The window is set up before
 * the subclass calls setContentView.
 */
public class FullscreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature only works before content is set, which is why it runs ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }
}
