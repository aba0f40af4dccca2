/*
 * Shows a draggable flashlight icon in a window managed by the window manager: taps switch the
 * camera torch on and off, and drags move the window. onTouchEvent records the raw touch point and
 * passes every event to a GestureDetector. The detector's listener toggles the torch on a single
 * tap and moves the window on scroll, using that point. The layout params come from the
 * application object and are changed in place. A camera opened by a tap is held until the next tap
 * or until the view leaves its window.
 */
package com.brinedor.flashlight.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brinedor.flashlight.FlashlightApplication;
import com.brinedor.flashlight.MainActivity;
import com.brinedor.flashlight.utils.TorchController;
import com.brinedor.ledflashlight.R;

public class MyFloatView extends ImageView {

    private WindowManager windowManager = null;
    private GestureDetector gestureDetector = null;
    private float screenWidth, screenHeight;
    private WindowManager.LayoutParams layoutParams = null;
    private Camera camera;
    private Camera.Parameters cameraParams;
    private float touchX, touchY;
    private boolean flashOn = false;

    public MyFloatView(Context context) {
        super(context);
        windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = ((FlashlightApplication) getContext().getApplicationContext()).getLayoutParams();
        gestureDetector = new GestureDetector(getContext(), new FloatGestureListener());
        setImageResource(R.drawable.icon_flashlight_off);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates are relative to the screen, not the view, which updateWindowPosition
        // needs to place the window.
        touchX = event.getRawX();
        touchY = event.getRawY();
        Log.i("currP", "currX" + touchX + "====currY" + touchY);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                break;
        }
        gestureDetector.onTouchEvent(event);
        // Returning true claims the whole gesture, so move and up events keep arriving for the
        // detector.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try{
            // Detaching turns the torch off and releases the camera held by this view.
            TorchController.turnOff(cameraParams,camera);

            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }catch (Exception e){
            try{
                e.printStackTrace();
            }catch (Exception ee){

            }

        }

    }

    private void updateWindowPosition() {
        // Screen size is read before each move, so a rotation is followed.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The offset is the distance from the touch to the screen's right and bottom edges. On a
        // 1080-pixel-wide screen, a touch at x 1000 gives x = 80.
        layoutParams.x = (int) (screenWidth - touchX);
        layoutParams.y = (int) (screenHeight - touchY);
        windowManager.updateViewLayout(this, layoutParams);
        // The touch point is zeroed after each move; the next touch event sets it again before the
        // detector runs.
        touchX = touchY = 0;
    }

    private class FloatGestureListener implements GestureDetector.OnGestureListener{

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // flashOn flips before the camera is tried. If Camera.open throws, the exception is
            // caught, and flashOn and the icon go back to off.
            flashOn = !flashOn;
            if(flashOn){
                setImageResource(R.drawable.icon_flashlight_on);
                try{
                    MainActivity.releaseCamera();
                    // The camera and its parameters are opened once and reused on later taps,
                    // until the off branch or detaching releases the camera and sets the field
                    // back to null.
                    if (camera == null) {
                        camera = Camera.open();
                        cameraParams = camera.getParameters();
                    }

                    TorchController.turnOn(cameraParams,camera);
                }catch (Exception ex){
                    ex.printStackTrace();
                    flashOn = false;
                    setImageResource(R.drawable.icon_flashlight_off);
                }

            }else{
                setImageResource(R.drawable.icon_flashlight_off);
                try{
                    // Turning off releases the camera as well, so the next tap that turns the
                    // torch on opens it again.
                    TorchController.turnOff(cameraParams,camera);
                    if (camera != null) {
                        camera.stopPreview();
                        camera.setPreviewCallback(null);
                        camera.release();
                        camera = null;
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            // The return value doesn't affect touch handling, since onTouchEvent returns true
            // regardless.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Each scroll step moves the window to the latest raw touch point; the scroll
            // distances are not used.
            updateWindowPosition();
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }
}
