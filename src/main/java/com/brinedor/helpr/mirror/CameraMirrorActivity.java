/*
 * Shows the front camera as a full-screen mirror while the screen brightness is held at its
 * maximum. onCreate builds a CameraPreview and resizes the preview container and bottom bar from
 * the preview size it reports. onResume finds and opens the front camera, hands it to the preview
 * and to a new OrientationTracker, and sets the display orientation. onPause releases the camera,
 * drops the tracker and restores the brightness saved in onCreate. Between those calls the
 * tracker's callback keeps re-rotating the preview, and the two buttons lead to back handling and
 * a tracker restart.
 */
package com.brinedor.helpr.mirror;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.brinedor.flashlight.FlashlightApplication;
import com.brinedor.flashlight.FullscreenActivity;
import com.brinedor.flashlight.ads.InterstitialAdManager;
import com.brinedor.flashlight.utils.AppUtils;
import com.brinedor.flashlight.utils.BrightnessController;
import com.brinedor.ledflashlight.R;

public class CameraMirrorActivity extends FullscreenActivity {
    
    Context context;
    Activity activity;
    Camera camera;
    FrameLayout surfaceContainer;
    FrameLayout bottomBar;
    ImageView closeButton;
    ImageView correctButton;
    CameraPreview cameraPreview;
    /**
     * True from the moment onResume opens the camera until onPause releases it; it is what lets
     * onPause release the camera only once.
     */
    private boolean previewing = false;
    /**
     * Index of the first front-facing camera found in onResume; getDisplayOrientation and the
     * tracker callback read it again later.
     */
    private int cameraId;
    int displayOrientation;
    OrientationTracker orientationTracker;
    
    /**
     * Stays -1 until onCreate reads a level, and -1 tells onPause there is nothing to restore.
     */
    private int savedBrightness = -1;
    /**
     * Set only when this activity showed the exit interstitial, so onDestroy frees the ad manager
     * only in that case.
     */
    private boolean releaseAdOnExit = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        context = this;
        activity = this;

        setContentView( R.layout.activity_camera_mirror_main );
        surfaceContainer = (FrameLayout)findViewById( R.id.surfaceContainer );
        bottomBar = (FrameLayout)findViewById( R.id.mirror_bottom_bar );
        closeButton = (ImageView)findViewById( R.id.btn_close_mirror );
        correctButton = (ImageView)findViewById( R.id.btn_correct_mirror );
        
        // max out screen brightness
        // Saved before forcing 255 so onPause can put the user's level back.
        savedBrightness = BrightnessController.getBrightness( this );
        BrightnessController.setBrightness( getContentResolver(),255 );
        
        
        // Runs from CameraPreview.setCamera once a size is chosen, so the layout is redone on each
        // onResume.
        cameraPreview = new CameraPreview( this, new CameraPreview.PreviewSizeListener() {
            @Override
            public void onPreviewSizeChanged( Camera.Size size ) {
                
                // Camera sizes are landscape, so width and height are swapped to get portrait
                // values: 1280x720 becomes 720 wide and 1280 tall.
                int realWidth = size.height;
                int realHeight = size.width;
                
                DisplayMetrics dm = getResources().getDisplayMetrics();
                
                // The bottom bar is sized to fill whatever the preview leaves below it.
                int deviceHeight = dm.heightPixels;
                // Example: 720 preview pixels over a 1080 px screen gives scale 0.667, so a 1280
                // tall preview fills 1920 px.
                float scale = (float)realWidth / (float)dm.widthPixels;
                int surfaceHeight = (int)(realHeight/scale);
                
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)surfaceContainer.getLayoutParams();
                params.height = surfaceHeight;
                surfaceContainer.setLayoutParams( params );
                
                // With deviceHeight 2160 and 60dp at density 3 (180 px), 1920 < 1980, so the bar
                // grows to 240 px; if the gap is 60dp or less, the bar keeps its layout height.
                if( surfaceHeight < deviceHeight - AppUtils.dip2px( CameraMirrorActivity.this, 60.0F ) )
                {
                    FrameLayout.LayoutParams bottomParams = (FrameLayout.LayoutParams)bottomBar.getLayoutParams();
                    bottomParams.height = deviceHeight - surfaceHeight;
                    bottomBar.setLayoutParams( bottomParams );
                }
            }
        } );
        surfaceContainer.addView( cameraPreview );
        
        
        closeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Routed through onBackPressed so the exit transition and the exit-ad check run as
                // they do for the back key.
                onBackPressed();
            }
        } );


        correctButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                restartOrientationTracking();
            }
        } );

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause put the saved level back, so the mirror is lit to the full again on return.
        BrightnessController.setBrightness( getContentResolver(),255 );
        
        try {
            int camNum = Camera.getNumberOfCameras();
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            
            // Picks the first front-facing camera. The last-index check is reached only when that
            // index did not break the loop, so reaching it means no camera faced front.
            for ( int i = 0; i < camNum; i++ ) {
                try {
                    Camera.getCameraInfo( i, camInfo );
                    if ( camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                        cameraId = i;
                        break;
                    }
                }catch ( Exception e ){
                    e.printStackTrace();
                    OrientationTracker.reportError( this );
                    finish();
                }
                
                if ( i == camNum - 1 )
                {
                    Toast.makeText( this, getResources().getString( R.string.no_have_front_camera), Toast.LENGTH_SHORT ).show();
                    finish();
                    return;
                }
            }
            
            // The tracker is built after open because it captures this camera. setCamera then
            // sizes and starts the preview. previewing is set as soon as the camera is open, so
            // onPause releases it even when a later step throws.
            camera = Camera.open( cameraId );
            previewing = true;
            setupOrientationTracker();
            cameraPreview.setCamera( camera );
            // The sum can exceed 359, so it is reduced mod 360 when applied: for example 270 + 180
            // = 450 becomes 90.
            displayOrientation = OrientationTracker.getDisplayRotation( true, this )
                                    + getDisplayOrientation( cameraId );

            camera.setDisplayOrientation( displayOrientation % 360 );
            
            enableOrientationTracking();
            
        } catch ( Exception ex ) {
            ex.printStackTrace();
            Crashlytics.logException( ex );
            Toast.makeText( this, getResources().getString( R.string.camera_no_permission), Toast.LENGTH_SHORT ).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Guarded so the camera is released only after onResume opened it, and at most once.
        if ( previewing ) {
            previewing = false;
            if ( camera != null ) {
                // The preview callback is cleared before stopping, so no frame is delivered to a
                // camera that is about to be released.
                camera.setPreviewCallback( null );
                camera.stopPreview();
                // The preview drops its reference, so its surface callbacks no longer touch the
                // released camera.
                cameraPreview.setCamera( null );
                camera.release();
                camera = null;
            }
        }

        // The tracker holds this camera, so it is stopped and dropped here; onResume builds a new
        // one for the newly opened camera.
        if ( orientationTracker != null ) {
            orientationTracker.stop();
            orientationTracker = null;
        }
        
        try {
            //恢复亮度
            if(savedBrightness!=-1)
                BrightnessController.setBrightness( getContentResolver(), savedBrightness );
            AppUtils.onPauseCleanup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the clockwise rotation the preview needs for the current screen rotation, from the
     * camera's mount angle in info.orientation.
     */
    public int getDisplayOrientation( int cameraId ) {
        int rotation = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo( cameraId, info );
        
        int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
        switch ( displayRotation ) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }
        
        if ( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
            // Front cameras are mirrored, so the angle is negated: mount 270 at ROTATION_0 gives
            // (360 - 270) % 360 = 90.
            return ( 360 - ( rotation + info.orientation ) % 360 ) % 360;
        }
        else {
            // Back camera: mount 90 at ROTATION_90 gives (90 - 90 + 360) % 360 = 0.
            return ( info.orientation - rotation + 360 ) % 360;
        }
    }

    public void setupOrientationTracker()
    {
        orientationTracker = new OrientationTracker( this, camera, cameraId,
                new OrientationTracker.OrientationListener() {
                    
            @Override
            public void onOrientationChanged( int viewDegrees ) {
                // Same formula as onResume, plus the extra degrees reported by the tracker.
                int displayOrientation = OrientationTracker.getDisplayRotation( true, CameraMirrorActivity.this )
                                        + getDisplayOrientation( cameraId ) + viewDegrees;
                CameraMirrorActivity.this.displayOrientation = displayOrientation % 360;
                // From API 14, setDisplayOrientation may be called while the preview runs; before
                // that, the preview has to be stopped around the call.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
                    try {
                        camera.setDisplayOrientation( CameraMirrorActivity.this.displayOrientation );
                    } catch ( Exception ex ) {
                        ex.printStackTrace();
                    }
                } else {
                    camera.stopPreview();
                    try {
                        camera.setDisplayOrientation( CameraMirrorActivity.this.displayOrientation );
                    } catch ( Exception ex ) {
                        ex.printStackTrace();
                    }
                    camera.startPreview();
                }
            }
            
            @Override
            public void onRestartRequested() {
                restartOrientationTracking();
            }
        } );
    }
    
    /**
     * Stops then starts the tracker; used by the correct button and by the tracker's own restart
     * request.
     */
    public void restartOrientationTracking() {
        if ( orientationTracker != null ) {
            orientationTracker.stop();
            orientationTracker.start();
        }
    }

    /**
     * Stops then resumes the tracker; called at the end of onResume once the camera and tracker
     * exist.
     */
    public void enableOrientationTracking()
    {
        if ( orientationTracker != null ) {
            orientationTracker.stop();
            orientationTracker.resume();
        }
    }
    
    
    @Override
    public void onBackPressed() {
        // finish comes before overridePendingTransition, so the hold and fade-out animations
        // replace the default exit animation.
        finish();
        overridePendingTransition( R.anim.hold, R.anim.fade_out );
        
        // The ad is shown only once per pending flag; the flag is cleared only when
        // showInterstitial reports success.
        if(FlashlightApplication.adOnExitPending) {
            if (InterstitialAdManager.getInstance().showInterstitial()) {
                FlashlightApplication.adOnExitPending = false;
                releaseAdOnExit = true;
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(releaseAdOnExit)
            InterstitialAdManager.getInstance().destroy();
    }
    

}
