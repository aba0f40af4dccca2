/*
 * Draws its image drawable rotated about the view centre by the angle set through setCompassAngle.
 */
package com.brinedor.helpr.compass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CompassView extends ImageView {
	private float rotationAngle = 0;
	private Drawable dialDrawable = null;
	
	public CompassView(Context context) {
		super(context);
	}

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The drawable and its bounds are captured on the first draw, using the view size at that
		// moment.
		if (dialDrawable == null) {
			dialDrawable = getDrawable();
			dialDrawable.setBounds(0, 0, getWidth(), getHeight());
		}
		
		canvas.save();

		canvas.rotate(rotationAngle,getWidth()/2, getHeight()/2);
		dialDrawable.draw(canvas);

		canvas.restore();
	}
	
	public void setCompassAngle(float rotationAngle) {
		this.rotationAngle = rotationAngle;
		
		// invalidate schedules onDraw with the new angle.
		invalidate();
	}
}
