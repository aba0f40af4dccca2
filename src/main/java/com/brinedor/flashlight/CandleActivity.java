/*
 * Shows a candle flame image that sways with the device's tilt. onSensorChanged cuts the
 * accelerometer X value to an integer and, for -10 to 10, turns it into a target angle of twice
 * that many degrees. animateFlame plays that as a short rotation on top of an endless flicker. The
 * animating flag, set and cleared by animation listeners, makes animateFlame drop readings while a
 * rotation runs. The sensor is registered in onCreate, registered again in onResume and
 * unregistered in onPause.
 */
package com.brinedor.flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.brinedor.flashlight.ads.InterstitialAdManager;
import com.brinedor.ledflashlight.R;

public class CandleActivity extends Activity implements SensorEventListener {

  private final String logTag = "CandleActivity";
  private ImageView flameView;
  private ImageView closeButton;
  private SensorManager sensorManager;

  private Sensor accelerometer;

  /**
   * Truncated values of the latest event; only axisX moves the flame, the others are just logged.
   */
  private int axisX;

  private int axisY;

  private int axisZ;

  private boolean animating = false;

  private boolean atRest = false;

  /**
   * Last rotation target on the right and on the left side; each side keeps its own, and the next
   * rotation on that side starts from it.
   */
  private int lastPositiveTilt = 0;
  private int lastNegativeTilt = 0;

  /**
   * Base time in milliseconds: a rotation lasts 100 ms and the flicker in animateFlame 30 times
   * that, 3000 ms.
   */
  private int animationDuration = 100;

  private boolean exitAdPending = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_candle);
    
    
    closeButton = (ImageView) this.findViewById(R.id.img_close_color);
    // The close button finishes without the exit-ad logic of onBackPressed.
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    flameView = (ImageView) this.findViewById(R.id.img_candle_flame);

    AnimationSet animationSet = new AnimationSet(true);
    Animation scaleAnimation = createScaleAnimation(3000l);
    animationSet.addAnimation(scaleAnimation);
    addRotation(animationSet, 3000l);

    registerSensor();
  }

  private void registerSensor() {
    // Registers at the fastest rate only when the device reports an accelerometer feature;
    // otherwise only a log line is written.
    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
      Log.i("SensorManager", "Present");
      sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
    } else {
      Log.i("SensorManager", "Not-Found");
    }
  }

  private Animation createScaleAnimation(long animationDuration) {
    // Stretches the height from 1.0 to 1.2 about the view's bottom-right corner (RELATIVE_TO_SELF
    // 1f on both axes); REVERSE with INFINITE repeats makes it grow and shrink forever.
    ScaleAnimation a = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 1f,
        Animation.RELATIVE_TO_SELF, 1f);
    a.setDuration(animationDuration);
    a.setRepeatMode(Animation.REVERSE);
    a.setRepeatCount(Animation.INFINITE);
    a.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
      }
    });
    return a;
  }

  private void addRotation(AnimationSet animationSet, long animationDuration) {
    // Swings from -20 to 20 degrees about the same bottom-right pivot as the scale.
    RotateAnimation rotateAnimation = new RotateAnimation(-20f, 20f, Animation.RELATIVE_TO_SELF,
        1f, Animation.RELATIVE_TO_SELF, 1f);
    rotateAnimation.setDuration(animationDuration);
    animationSet.addAnimation(rotateAnimation);
  }

  @Override
  public void onBackPressed() {
    finish();
    this.overridePendingTransition(R.anim.hold, R.anim.fade_out);

    // Show an ad if the ad is ready.
    if (FlashlightApplication.adOnExitPending) {
      if (InterstitialAdManager.getInstance().showInterstitial()) {
        FlashlightApplication.adOnExitPending = false;
        exitAdPending = true;
      }
    }
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if(exitAdPending){
      InterstitialAdManager.getInstance().destroy();
    }
  };

  private void animateFlame(float fromDegrees, float toDegrees, final boolean animateRotation) {
    // A request is dropped while a rotation runs or when both angles are zero, so the call made
    // for axisX 0 starts nothing.
    if (!animating && (fromDegrees != 0 || toDegrees != 0)) {

      ScaleAnimation inAndOut = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 1f,
          Animation.RELATIVE_TO_SELF, 1f);
      inAndOut.setDuration(animationDuration * 30);
      inAndOut.setRepeatMode(Animation.REVERSE);
      inAndOut.setRepeatCount(Animation.INFINITE);

      RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, toDegrees,
          Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
      
      inAndOut.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
          // Without a rotation the flicker holds the flag itself; since it repeats forever, the
          // flag stays set while it plays.
          if (!animateRotation) {
            animating = true;
          }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          if (!animateRotation) {
            animating = false;
          }
        }
      });
        
      rotateAnimation.setDuration(animationDuration);
      // Keeps the flame at toDegrees after the 100 ms rotation instead of snapping back upright.
      rotateAnimation.setFillAfter(true);
      rotateAnimation.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
          // With a rotation, this listener alone sets and clears the flag, so a new tilt can be
          // taken about every 100 ms.
          animating = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          animating = false;
        }
      });

      // false lets each child keep its own interpolator.
      AnimationSet animationSet = new AnimationSet(false);
      animationSet.addAnimation(inAndOut);

      if (animateRotation) {
        animationSet.addAnimation(rotateAnimation);
      }

      // Starting a new set replaces the animation the view was running, flicker included.
      flameView.startAnimation(animationSet);
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {

    // Casting truncates toward zero: 3.7 gives 3 and -0.9 gives 0.
    axisX = (int) event.values[0]; // acceleration in direction of X axis
    axisY = (int) event.values[1]; // acceleration in direction of Y axis
    axisZ = (int) event.values[2]; // acceleration in direction of Z axis

    // A zero reading clears both stored tilts, so the next tilt on either side rotates from 0.
    if (axisX == 0) {
      animateFlame(0, 0, false);
      atRest = true;
      lastPositiveTilt = 0;
      lastNegativeTilt = 0;
    }

    // Example: with lastPositiveTilt 4, a reading of 3.7 gives axisX 3, rotates from 4 to 6
    // degrees and stores 6. The angle is stored even when animateFlame dropped the request, so the
    // next rotation starts from it.
    if (axisX == 1) {
      animateFlame(lastPositiveTilt, 2, true);
      lastPositiveTilt = 2;
    }

    if (axisX == 2) {
      animateFlame(lastPositiveTilt, 4, true);
      lastPositiveTilt = 4;
    }

    if (axisX == 3) {
      animateFlame(lastPositiveTilt, 6, true);
      lastPositiveTilt = 6;
    }

    if (axisX == 4) {
      animateFlame(lastPositiveTilt, 8, true);
      lastPositiveTilt = 8;
    }

    if (axisX == 5) {
      animateFlame(lastPositiveTilt, 10, true);
      lastPositiveTilt = 10;
    }

    if (axisX == 6) {
      animateFlame(lastPositiveTilt, 12, true);
      lastPositiveTilt = 12;
    }

    if (axisX == 7) {
      animateFlame(lastPositiveTilt, 14, true);
      lastPositiveTilt = 14;
    }

    if (axisX == 8) {
      animateFlame(lastPositiveTilt, 16, true);
      lastPositiveTilt = 16;
    }

    if (axisX == 9) {
      animateFlame(lastPositiveTilt, 18, true);
      lastPositiveTilt = 18;
    }

    if (axisX == 10) {
      animateFlame(lastPositiveTilt, 20, true);
      lastPositiveTilt = 20;
    }

    // Left tilts use lastNegativeTilt, so moving straight from axisX 2 to -1 rotates from the left
    // side's stored angle (0 if none since the last zero) to -2, not from 4.
    if (axisX == -1) {
      animateFlame(lastNegativeTilt, -2, true);
      lastNegativeTilt = -2;
    }

    if (axisX == -2) {
      animateFlame(lastNegativeTilt, -4, true);
      lastNegativeTilt = -4;
    }

    if (axisX == -3) {
      animateFlame(lastNegativeTilt, -6, true);
      lastNegativeTilt = -6;
    }

    if (axisX == -4) {
      animateFlame(lastNegativeTilt, -8, true);
      lastNegativeTilt = -8;
    }

    if (axisX == -5) {
      animateFlame(lastNegativeTilt, -10, true);
      lastNegativeTilt = -10;
    }

    if (axisX == -6) {
      animateFlame(lastNegativeTilt, -12, true);
      lastNegativeTilt = -12;
    }

    if (axisX == -7) {
      animateFlame(lastNegativeTilt, -14, true);
      lastNegativeTilt = -14;
    }

    if (axisX == -8) {
      animateFlame(lastNegativeTilt, -16, true);
      lastNegativeTilt = -16;
    }

    if (axisX == -9) {
      animateFlame(lastNegativeTilt, -18, true);
      lastNegativeTilt = -18;
    }

    // Readings beyond ±10, such as 11, match no branch and leave the flame and stored angles
    // unchanged.
    if (axisX == -10) {
      animateFlame(lastNegativeTilt, -20, true);
      lastNegativeTilt = -20;
    }

    
    Log.v(logTag, "CandleActivity X-AXIS" + axisX + "\nY-AXIS" + axisY + "\nZ-AXIS" + axisZ);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  protected void onResume() {
    super.onResume();
    try {
      // Registers again at the slower UI rate; any exception is swallowed.
      sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    } catch (Exception e) {
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    try {
      // Unregisters only when an accelerometer was found; a failure is ignored.
      if (accelerometer!=null){
        sensorManager.unregisterListener(this);
      }
    } catch (Exception e) {
    }
  }

  


}
