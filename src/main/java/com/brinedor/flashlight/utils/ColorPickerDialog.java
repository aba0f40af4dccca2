/*
 * Builds a colour-choice dialog entirely in code. The constructor only stores its arguments;
 * onCreate orders the colours with the initial colour first, lays them out as rounded swatches
 * four to a row, and wires each one to the listener. Whether the window gets a title bar depends
 * on the title.
 */
package com.brinedor.flashlight.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * A dialog of eight colour swatches in two rows, the initial colour first and outlined. Tapping a
 * swatch reports its colour and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {
    /**
     * The palette's length also fixes the number of swatches, because the colors array below is
     * sized from it.
     */
    private static final int[] PALETTE = {Color.RED, 0xFFFF8800, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE};
    private static final int COLUMNS = 4;

    private final int initialColor;
    private final String title;
    private final OnColorSelectedListener listener;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public ColorPickerDialog(Context context, int initialColor, String title, OnColorSelectedListener listener) {
        super(context);
        this.initialColor = initialColor;
        this.title = title;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The feature request must come before super.onCreate and setContentView; a null or empty
        // title drops the title bar.
        if (TextUtils.isEmpty(title)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            setTitle(title);
        }
        super.onCreate(savedInstanceState);

        // The initial colour, then the palette without it, eight in all.
        int[] colors = new int[PALETTE.length];
        colors[0] = initialColor;
        int count = 1;
        // The count check caps the list at eight. If the initial colour is in the palette, its
        // entry is skipped and the other seven follow it. If it is not, the palette's last entry,
        // white, is left out.
        for (int i = 0; i < PALETTE.length && count < colors.length; i++) {
            if (PALETTE[i] != initialColor) {
                colors[count++] = PALETTE[i];
            }
        }

        Context context = getContext();
        int size = AppUtils.dip2px(context, 48);
        int margin = AppUtils.dip2px(context, 6);
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(margin, margin, margin, margin);
        LinearLayout row = null;
        // With the eight distinct palette colours, count always ends at 8, which gives two rows of
        // four.
        for (int i = 0; i < count; i++) {
            // Index 0 always opens a row, so row is non-null before its first addView.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                grid.addView(row);
            }
            // A final copy per swatch, so each click listener reports its own colour.
            final int color = colors[i];
            GradientDrawable swatch = new GradientDrawable();
            swatch.setColor(color);
            swatch.setCornerRadius(margin);
            // The first swatch, the initial colour, gets a 3 dp dark grey outline; the others get
            // 1 dp light grey outlines.
            swatch.setStroke(AppUtils.dip2px(context, i == 0 ? 3 : 1), i == 0 ? Color.DKGRAY : Color.LTGRAY);
            View view = new View(context);
            view.setBackgroundDrawable(swatch);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onColorSelected(color);
                    }
                    // Dismissed even without a listener, so a tap always closes the dialog.
                    dismiss();
                }
            });
            // Each swatch is 48 dp square with 6 dp on every side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(view, params);
        }
        setContentView(grid);
    }
}
