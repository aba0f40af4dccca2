// Stand-in for the MaterialDateRangePicker library, which is not served: only the type that
// OnTimeSetListener names; the stand-in dialog passes null for it.
package com.borax12.materialdaterangepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Unlike the library's clock picker, this draws nothing.
 */
public class RadialPickerLayout extends FrameLayout {
    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
