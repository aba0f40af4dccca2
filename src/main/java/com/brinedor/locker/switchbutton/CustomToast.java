/*
 * Holds the context given at construction; each show call makes and shows a new long toast with
 * the rate_us_toast text.
 */
package com.brinedor.locker.switchbutton;

import android.content.Context;
import android.widget.Toast;

import com.brinedor.ledflashlight.R;

/**
 * Shown after the user is sent to the store, asking for a rating.
 */
public class CustomToast {
    private final Context context;

    public CustomToast(Context context) {
        this.context = context;
    }

    public void show() {
        Toast.makeText(context, R.string.rate_us_toast, Toast.LENGTH_LONG).show();
    }
}
