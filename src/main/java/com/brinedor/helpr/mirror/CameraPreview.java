/*
 * Hosts one SurfaceView for a camera preview and chooses the camera's preview size from the screen
 * size. setCamera reads the supported sizes, picks one with getOptimalPreviewSize, reports it
 * through PreviewSizeListener so the owner can resize its layout, then starts the preview and
 * binds it to the surface. The surface callbacks bind the display again when the surface is
 * created and stop the preview when it is destroyed. onLayout centers the surface child and scales
 * it to keep the preview's aspect ratio.
 */
package com.brinedor.helpr.mirror;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.List;

class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

    private final String logTag = "Preview";

    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    /**
     * Stays null if no supported size qualifies, and in that case the listener is not called.
     */
    public Size previewSize = null;
    List<Size> supportedSizes;
    Camera camera;
    /**
     * Guards stopPreview, so stopping happens only after setCamera has started a preview.
     */
    private boolean previewRunning = false;
    private PreviewSizeListener listener;
    /**
     * When set, it is read as a landscape size and swapped to portrait in onLayout; when null, the
     * child simply fills this view.
     */
    Size presetSize;
    
    public interface PreviewSizeListener {
        public void onPreviewSizeChanged( Size size );
    }

    public CameraPreview(Context context, PreviewSizeListener listener )
    {
        super( context );
        this.listener = listener;
        
        surfaceView = new SurfaceView( context );
        addView( surfaceView );
        
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback( this );
        // Push buffers were required for camera previews on old Android versions; later versions
        // ignore this setting.
        surfaceHolder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
    }
    
    public void setCamera( Camera camera ) {
        this.camera = camera;
        // Passing null only clears the stored camera and does nothing else.
        if ( this.camera != null ) {
            supportedSizes = this.camera.getParameters().getSupportedPreviewSizes();
            updatePreviewSize();
            this.camera.startPreview();
            previewRunning = true;
            
            try {
                camera.setPreviewDisplay( surfaceHolder );
            } catch ( IOException ex ) {
                Log.e( logTag, "IOException caused by setPreviewDisplay()", ex );
            }
        }
    }
    
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // resolveSize takes the parent's exact size, caps the minimum at an AT_MOST limit, or uses
        // the minimum when unspecified.
        int width = resolveSize( getSuggestedMinimumWidth(), widthMeasureSpec );
        int height = resolveSize( getSuggestedMinimumHeight(), heightMeasureSpec );
        setMeasuredDimension( width, height );
    }

    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b ) {
        if ( changed && getChildCount() > 0 ) {
            final View child = getChildAt( 0 );
            
            final int width = r - l;
            final int height = b - t;
            
            int previewWidth = 0;
            int previewHeight = 0;
            
            if ( presetSize != null ) {
                previewWidth = presetSize.height;
                previewHeight = presetSize.width;
            }
            else {
                previewWidth = width;
                previewHeight = height;
            }
            
            
            // Center the child surface within the parent
            if ( width * previewHeight > height * previewWidth ) {
                final int scaledChildWidth = previewWidth * height / previewHeight;
                child.layout( ( width - scaledChildWidth ) / 2, 0,
                                (width + scaledChildWidth) / 2, height );
            } else {
                final int scaledChildHeight = previewHeight * width / previewWidth;
                child.layout( 0, (height - scaledChildHeight) / 2,
                                width, (height + scaledChildHeight) / 2 );
            }
        }
        
    }
    
    @Override
    public void surfaceCreated( SurfaceHolder holder ) {
        System.out.println( "camera_surface,created!" );
        try {
            if ( camera != null ) {
                camera.setPreviewDisplay( holder );
            }
        } catch ( IOException ex ) {
            Log.e( logTag, "IOException caused by setPreviewDisplay()", ex );
        }
        catch ( Exception ex ) {
            Crashlytics.logException( ex );
        }
        
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) {
        System.out.println( "camera_surface,destroyed!" );
        // Exceptions from stopping during surface teardown are ignored, so the callback itself
        // never throws.
        try{
            stopPreview();
        }
        catch ( Exception ex ){}
    }

    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int w, int h ) {
        System.out.println( "camera_surface,changed!" );
    }
    
    public Size getOptimalPreviewSize( List<Size> sizes, int w, int h ) {

        final double ASPECT_TOLERANCE = 0.05;
        // updatePreviewSize passes the screen height as w, so a 1920x1080 portrait screen gives a
        // target ratio of 1.778 and a target height of 1080.
        double targetRatio = (double)w / h;
        if ( sizes == null ) return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        for ( Size size : sizes ) {
            double ratio = (double)size.width / size.height;
            // First pass: only sizes within 0.05 of the target ratio are kept, and among them the
            // height closest to the target wins; here 1920x1080 matches with a difference of 0.
            if ( Math.abs( ratio - targetRatio ) > ASPECT_TOLERANCE ) continue;
            if ( Math.abs( size.height - targetHeight ) < minDiff ) {
                optimalSize = size;
                minDiff = Math.abs( size.height - targetHeight );
            }
        }


        // Fallback when no size is close enough in ratio. A landscape size replaces the current
        // pick if its ratio difference is no worse than the current pick's and its height is
        // closer to the target. The result can still be null if no size is landscape.
        if ( optimalSize == null ) {
            minDiff = Double.MAX_VALUE;
            double minAspectDiff = Double.MAX_VALUE;
            
            for ( Size size : sizes ) {
                double ratio = (double)size.width / size.height;
                double aspectDiff = Math.abs( ratio - targetRatio );
                if ( aspectDiff > minAspectDiff ) continue;
                if ( ratio <= 1 ) continue;
                if ( Math.abs( size.height - targetHeight ) < minDiff ) {
                    optimalSize = size;
                    minAspectDiff = aspectDiff;
                    minDiff = Math.abs( size.height - targetHeight );
                }
            }
        }
        return optimalSize;
    }

    private void updatePreviewSize() {
        
        Camera.Parameters parameters = camera.getParameters();
        
        parameters.setExposureCompensation( 0 );
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int height = dm.heightPixels;
        int width = dm.widthPixels;
       
        // Height and width are swapped because camera sizes are landscape while the screen is
        // portrait.
        previewSize = getOptimalPreviewSize(
                parameters.getSupportedPreviewSizes(), height, width );
        if ( previewSize != null ) {
            parameters.setPreviewSize( previewSize.width, previewSize.height );

            // The listener runs before setParameters, so the owner lays out for this size before
            // the camera applies it.
            listener.onPreviewSizeChanged( previewSize );
        }

        camera.setParameters( parameters );
    }
    
    private void stopPreview() {
        // Checked and cleared first, so repeated surface teardowns stop the camera only once.
        if( previewRunning )
        {
            previewRunning = false;
            if ( camera != null ) {
                camera.setPreviewCallback( null );
                camera.stopPreview();
            }
        }
    }

}
