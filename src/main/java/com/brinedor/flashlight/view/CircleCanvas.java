/*
 * Draws one filled, anti-aliased circle and cycles its colour through a fixed palette of five.
 * nextColor advances the palette index and requests a redraw, and onDraw paints the circle in the
 * current colour.
 */
package com.brinedor.flashlight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brinedor.flashlight.utils.AppUtils;

public class CircleCanvas extends View{

    private String[] colors = new String[]{"#009688","#4caf50","#8bc34a","#ffc107","#ff7043"};
    private int centerX = 0;
    private int centerY = 0;
    private int colorIndex = 0;
    public CircleCanvas(Context context) {
        super(context);
        initPaint();
    }

    public CircleCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CircleCanvas(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private Paint paint = null;

    private void initPaint(){
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor(colors[0]));
        // The centre sits 50dp from the view's left and top edges, and onDraw uses a 30dp radius,
        // so the circle spans 20dp to 80dp on both axes.
        centerX = AppUtils.dip2px(getContext(),50.0f);
        centerY = AppUtils.dip2px(getContext(),50.0f);
    }

    public void nextColor(){
        try{
            colorIndex = colorIndex+1;
            // The index wraps after the fifth entry: index 4 plus one is 5, which resets to 0.
            if(colorIndex>4){
                colorIndex = 0;
            }
            paint.setColor(Color.parseColor(colors[colorIndex]));
            invalidate();
        }catch (Throwable e){

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX,centerY, AppUtils.dip2px(getContext(),30.0f),paint);
    }
}
