/*
 * Draws a bitmap loaded from a raw resource at the view's top-left corner with its red channel
 * boosted. setNumBackground decodes the bitmap and requests a redraw, and onDraw paints it through
 * a colour-matrix filter. Until a bitmap is set, nothing is drawn.
 */
package com.brinedor.flashlight.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class BlendColorView extends View {

    private int fillColor = Color.RED;
    Bitmap background;

    Paint paint ;
    private ColorMatrix colorMatrix = null;

    public BlendColorView(Context context) {
        super(context);
        setup();
    }

    public BlendColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
    }

    public void setNumBackground(int res){
        // openRawResource throws Resources.NotFoundException for an unknown id. If decoding fails,
        // the field becomes null and onDraw draws nothing.
        InputStream stream = getResources().openRawResource(res);
        background = BitmapFactory.decodeStream(stream);
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        invalidate();

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(background != null){
            paint = new Paint();
            colorMatrix = new ColorMatrix();

            // doubles the red channel, leaves the others unchanged
            float[] colorTransform = {
                    2f, 0, 0, 0, 0
                    , 0, 1, 0, 0, 0
                    , 0, 0, 1, 0, 0
                    , 0, 0, 0, 1, 0};

            // Results are clamped to 0..255. A red of 100 becomes 200, and a red of 200 becomes
            // 400, which is clamped to 255.
            colorMatrix.set(colorTransform);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            // The identity matrix draws the bitmap unscaled at (0, 0), so any part larger than the
            // view is clipped.
            canvas.drawBitmap(background, new Matrix(),paint);
        }
    }
}
