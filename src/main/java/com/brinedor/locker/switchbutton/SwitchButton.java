/*
 * A Switch subclass that adds no behaviour; its three constructors pass straight to Switch, and
 * the two-argument one is the one XML inflation calls.
 */
package com.brinedor.locker.switchbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The settings screen's on/off switch.
 */
public class SwitchButton extends Switch {

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
