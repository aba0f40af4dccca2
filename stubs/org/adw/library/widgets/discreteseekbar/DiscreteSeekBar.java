// Stand-in for the DiscreteSeekBar library, which is not served: a plain SeekBar that draws
// the indicator text above its thumb and exposes that text as its content description.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

public class DiscreteSeekBar extends SeekBar {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnProgressChangeListener listener;
    private String indicator;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        // Room above the track for the text.
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        setPadding(getPaddingLeft(), getPaddingTop() + (int) Math.ceil(fm.descent - fm.ascent),
                getPaddingRight(), getPaddingBottom());
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showIndicator();
                if (listener != null) listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStartTrackingTouch(DiscreteSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStopTrackingTouch(DiscreteSeekBar.this);
            }
        });
        showIndicator();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    /** Sets the text shown for the value. Until it is first set, the value itself is shown. */
    public void setIndicatorFormatter(String text) {
        // The text is shown exactly as given, while the library uses it as a format string for the
        // value, so a text such as "%d" shows literally here.
        indicator = text;
        showIndicator();
    }

    public void setTrackColor(int color) {
        setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }

    public void setScrubberColor(int color) {
        setProgressTintList(ColorStateList.valueOf(color));
    }

    public void setThumbColor(int thumbColor, int indicatorColor) {
        setThumbTintList(ColorStateList.valueOf(thumbColor));
        // Only the text color changes here; in the library this color fills the indicator bubble.
        textPaint.setColor(indicatorColor);
        invalidate();
    }

    private String indicatorText() {
        return indicator != null ? indicator : String.valueOf(getProgress());
    }

    private void showIndicator() {
        setContentDescription(indicatorText());
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x;
        Drawable thumb = getThumb();
        if (thumb != null) {
            Rect b = thumb.getBounds();
            x = getPaddingLeft() - getThumbOffset() + b.exactCenterX();
        } else {
            int range = Math.max(1, getMax() - getMin());
            x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight())
                    * (getProgress() - getMin()) / (float) range;
        }
        // The text is drawn above the thumb on every frame, while the library shows its indicator
        // in a popup only while the thumb is pressed.
        canvas.drawText(indicatorText(), x, getPaddingTop() - textPaint.getFontMetrics().descent, textPaint);
    }
}
