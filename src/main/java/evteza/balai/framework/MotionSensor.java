/*
 * Streams motion sensor readings into native code. onStart starts a dedicated handler thread and
 * registers one shared listener for each sensor type selected at construction, and onStop
 * unregisters it and stops the thread. Each event of a handled type is forwarded with its first
 * three values and the seconds elapsed since the previous event of the same type. The four
 * per-type timestamps are the only state the listener carries between calls; onStart seeds them
 * and the listener advances them on the sensor thread.
 */
package evteza.balai.framework;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

public class MotionSensor
{
  private static final String TAG_NAME = "MotionSensor";

  // type: 0 = rotation vector, 1 = accelerometer, 2 = gyroscope, 3 = compass
  private static native void sampleSensorData(int type, float v0, float v1, float v2, float dt);

  /**
   * Created by onStart and quit by onStop; its looper delivers all sensor callbacks, keeping them
   * off the caller's thread.
   */
  private HandlerThread sensorThread_;
  private SensorManager sensorMgr_;
  
  /**
   * Nanosecond time of the previous event of each type, the base for that type's next dt.
   */
  private long rotationvectorTimestamp_;
  private long campassTimestamp_;
  private long gyroscopeTimestamp_;
  private long accelerometerTimestamp_;
  
  private boolean useRotationVector_;
  private boolean useCampass_;
  private boolean useGyroScope_;
  private boolean useAccelerometer_;
  
  private SensorEventListener sensorListener_ =
    new SensorEventListener()
    {
      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {}
      
      @Override
      public void onSensorChanged(SensorEvent event)
      {
        float dt = 0;
        switch (event.sensor.getType())
        {
          case Sensor.TYPE_ACCELEROMETER:
            // Converts the nanosecond gap to seconds: events 20,000,000 ns apart give dt = 0.02.
            // The stored timestamp is updated only after the native call, so the call receives the
            // gap from the previous event.
            dt = (float)((event.timestamp - accelerometerTimestamp_)*1e-9);
            MotionSensor.sampleSensorData(
                1,
                event.values[0], event.values[1], event.values[2], dt);
            accelerometerTimestamp_ = event.timestamp;
          break;
          case Sensor.TYPE_GYROSCOPE:
            dt = (float)((event.timestamp - gyroscopeTimestamp_)*1e-9);
            MotionSensor.sampleSensorData(
                2,
                event.values[0], event.values[1], event.values[2], dt);
            gyroscopeTimestamp_ = event.timestamp;
          break;
          case Sensor.TYPE_MAGNETIC_FIELD:
            dt = (float)((event.timestamp - campassTimestamp_)*1e-9);
            MotionSensor.sampleSensorData(
                3,
                event.values[0], event.values[1], event.values[2], dt);
            campassTimestamp_ = event.timestamp;
          break;
          case Sensor.TYPE_ROTATION_VECTOR:
            dt = (float)((event.timestamp - rotationvectorTimestamp_)*1e-9);
            // Only the first three rotation vector components are passed on; any further values in
            // the event are dropped.
            MotionSensor.sampleSensorData(
                0,
                event.values[0], event.values[1], event.values[2], dt);
            rotationvectorTimestamp_ = event.timestamp;
          break;
        }
      } // onSensorChanged()
      
    }; // sensorListener_
    
  /**
   * The flags choose which sensor types onStart registers; construction fails if there is no
   * sensor service.
   */
  public MotionSensor(Context context,
                      boolean useAccelerometer, boolean useGyroScope,
                      boolean useCampass, boolean useRotationVector)
  {
    sensorMgr_ = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    if (sensorMgr_ == null) throw new NullPointerException("SensorManager null pointer!");
    
    useAccelerometer_ = useAccelerometer;
    useGyroScope_ = useGyroScope;
    useCampass_ = useCampass;
    useRotationVector_ = useRotationVector;
    
  } // MotionSensor()
  
  public final boolean onStart()
  {
    // The result depends only on the flags: it stays true even if a sensor is missing or its
    // registration fails, since registerListener results are not checked.
    boolean ready = (useAccelerometer_ || useGyroScope_ ||
        useCampass_ || useRotationVector_);
    if (!ready)
    {
      Log.w(TAG_NAME, "motion sensors not working!");
    }
    else
    {
      sensorThread_ = new HandlerThread("SensorThread");
      sensorThread_.start();
      // Passing this handler makes the sensor service post events to the sensor thread.
      Handler handler = new Handler(sensorThread_.getLooper());
      
      // Seeds every type so the first dt is not measured from zero. Sensor timestamps count from
      // boot with deep sleep included, as elapsedRealtime does (System.nanoTime stops in sleep).
      rotationvectorTimestamp_ = campassTimestamp_ =
        gyroscopeTimestamp_ = accelerometerTimestamp_ = SystemClock.elapsedRealtime() * 1000000L;
      
      if (useAccelerometer_)
      {
        sensorMgr_.registerListener(sensorListener_,
            sensorMgr_.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_GAME,
            handler);
      }
      if (useGyroScope_)
      {
        sensorMgr_.registerListener(sensorListener_,
            sensorMgr_.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
            SensorManager.SENSOR_DELAY_GAME,
            handler);
      }
      if (useCampass_)
      {
        sensorMgr_.registerListener(sensorListener_,
            sensorMgr_.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
            SensorManager.SENSOR_DELAY_GAME,
            handler);
      }
      if (useRotationVector_)
      {
        sensorMgr_.registerListener(sensorListener_,
            sensorMgr_.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
            SensorManager.SENSOR_DELAY_GAME,
            handler);
      }
    }
    return ready;
  } // onStart()
  
  public final void onStop()
  {
    if (useAccelerometer_ || useGyroScope_ || useCampass_ || useRotationVector_)
    {
      // A single call detaches the listener from every sensor it was registered for. It runs
      // before the thread quits, so no further events are posted to its looper.
      sensorMgr_.unregisterListener(sensorListener_);
    }
    if (sensorThread_ != null)
    {
      // Quitting drops any events still queued; clearing the field lets a later onStart create a
      // fresh thread.
      sensorThread_.quit();
      sensorThread_ = null;
    }
  } // onStop()
  
} // MotionSensor
