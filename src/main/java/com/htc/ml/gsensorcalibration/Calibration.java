/*
 * Runs a multi-position accelerometer calibration. Each calibrateOneSide call registers for
 * accelerometer events. onSensorChanged then waits for an unbroken still window in the requested
 * orientation, averages that window into one sample and reports the result through the context's
 * ICallback. After five accepted samples it adds a mirrored sixth, fits three scales and three
 * offsets with NelderMead, writes samples and coefficients to files and SharedPreferences, and
 * reports overall success. Check mode, toggled by checkGSensor, shares the same listener and keeps
 * the raw and corrected tilt angles current for the two getters.
 */
package com.htc.ml.gsensorcalibration;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Calibration implements SensorEventListener {
    public enum deviceOrientation { FACE_UP, PORTRAIT_UP, PORTRAIT_DOWN, LANDSCAPE_LEFT, LANDSCAPE_RIGHT, OTHERS};
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private boolean isCollecting, isNotStill;
    private boolean isChecking;
    private boolean isCalibrating;
    private boolean hasCalibrated;
    private long beginTime;
    /**
     * Wall-clock ms after beginTime past which a collection attempt stops and STATUS_NOT_STILL is
     * reported.
     */
    private static final int TIMEOUT = 2000;
    private float[] prevAccData = new float[3];
    private long prevAccTime;
    /**
     * Maximum change per millisecond on every axis between consecutive events for the device to
     * count as still; a change of 0.3 over 5 ms gives 0.06 and counts as motion.
     */
    private static float STILL_THRESHOLD = 0.0539f;
    /**
     * Length, in event-timestamp ms, of the still window averaged into one sample.
     */
    private final int DATA_COLLECT_DURATION = 500;
    /**
     * Mirroring the sixth row runs only when these two are exactly 5 and 6.
     */
    private int DATA_COLLECT_NUM = 5;
    private int DATA_USE_NUM = 6;
    /**
     * Events in the first 300 ms after beginTime are ignored, so samples come from the 300 to 2000
     * ms window.
     */
    private final int DATA_COLLECT_COUNTDOWN = 300;
    private float[] tempGSensor = new float[3];
    deviceOrientation ori;
    /**
     * One row per accepted side, plus one spare row for the mirrored sample; dataCount is the next
     * free row.
     */
    private float[][] dataGSensor;
    /**
     * Three scales followed by three offsets; a corrected axis is scale times raw minus offset.
     */
    private double[] coefCalibration;
    /**
     * tempCount is the number of events summed into tempGSensor; zero means no still window has
     * started.
     */
    private int dataCount, tempCount;
    private long firstAccTime;
    private NelderMead nm;
    private ICallback ic;
    private float rawAngle;
    private float caliAngle;
    private NumberFormat nfFormat = NumberFormat.getInstance();
    
    private static final String SHARE_KEY = "AccelParameters";
    private static final String OUTPUTFILE = "/mnt/sdcard/accel_offset.txt";
    private BufferedWriter mOutput = null;
    private BufferedWriter mCoefOutput = null;
    private File file;
    private File coefFile;
    private static final String FOLDER = "/mnt/sdcard/GSensorCali/";
    private static final String FILENAME = ".log";
    private float[] checkGSensor = new float[3];
    private Context context;

    public Calibration(Context context) {
        this.mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        this.context = context;
        
        dataGSensor = new float[DATA_COLLECT_NUM+1][3];
        coefCalibration = new double[6];
        for(int i=0; i<3; i++) {
            coefCalibration[i] = 1.;
            coefCalibration[i+3] = 0.;
        }
        isCalibrating = false;
        hasCalibrated = false;
        // The context must implement ICallback, otherwise this cast throws ClassCastException.
        ic = (ICallback)context;
        rawAngle = 0;
        caliAngle = 0;
        isChecking = false;
        nfFormat.setMaximumFractionDigits(4);
    }
    
    /**
     * Starts one attempt for the expected orientation. A zeroed prevAccData tells onSensorChanged
     * to seed its reference from the next event.
     */
    public void calibrateOneSide(deviceOrientation ori) {
        this.ori = ori;
        resetTempData();
        for(int i=0; i<3; i++)
            prevAccData[i] = 0.f;
        prevAccTime = 0;
        isCollecting = true;
        isNotStill = false;
        // The attempt window uses wall-clock time, while the still duration uses event timestamps.
        beginTime = new Date().getTime();
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
    }
    
    /**
     * Registers only when no collection holds the listener. When turning off during a collection,
     * the listener stays, and the collection branch unregisters it later.
     */
    public void checkGSensor(boolean isCheck) {
        isChecking = isCheck;
        if(isCheck) {
            for(int i=0; i<3; i++)
                checkGSensor[i] = 0.f;
            if(!isCollecting) {
                mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
            }
        } else {
        	if(!isCollecting)
        		mSensorManager.unregisterListener(this);
        }
    }

    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Event timestamps are nanoseconds; this converts them to ms so they match the ms
            // constants.
            long accTime = event.timestamp / 1000000;
            long now = new Date().getTime();
            if(isChecking) {
                float tempValue[] = new float[3];
                for(int i=0; i<3; i++)
                    tempValue[i] = event.values[i];
                rawAngle = calcAngle(tempValue[0], tempValue[1], tempValue[2]);
                // Before any fit, scales are 1 and offsets 0, so caliAngle equals rawAngle.
                caliAngle = calcAngle((float)(coefCalibration[0]*tempValue[0]-coefCalibration[3]),
                        (float)(coefCalibration[1]*tempValue[1]-coefCalibration[4]),
                        (float)(coefCalibration[2]*tempValue[2]-coefCalibration[5]));
            }
            if(isCollecting && now - beginTime >= DATA_COLLECT_COUNTDOWN && now - beginTime <= TIMEOUT) {
                // On the first event the differences are zero, and an interval equal to the whole
                // timestamp keeps rates far below the threshold, so that event counts as still.
                if(prevAccData[0] == 0 && prevAccData[1] == 0 && prevAccData[2] == 0) {
                    for(int i=0; i<3; i++)
                        prevAccData[i] = event.values[i];
                    prevAccTime = 0;
                }
                double timeInterval = accTime - prevAccTime;
                if(Math.abs(prevAccData[0] - event.values[0]) / timeInterval < STILL_THRESHOLD
                   && Math.abs(prevAccData[1] - event.values[1]) / timeInterval < STILL_THRESHOLD
                   && Math.abs(prevAccData[2] - event.values[2]) / timeInterval < STILL_THRESHOLD) { // still
                    if(tempCount == 0) {
                        firstAccTime = accTime;
                    }
                    // A window is complete only when the first event at or beyond 500 ms arrives.
                    // That event closes the window and is not itself summed.
                    if(accTime - firstAccTime < DATA_COLLECT_DURATION) { // still for less than DATA_COLLECT_DURATION ms, accumulate the data
                        for(int i=0; i<3; i++) {
                            tempGSensor[i] += event.values[i];
                        }
                        tempCount++;
                    } else { // still for more than DATA_COLLECT_DURATION ms, get current tempGsensor value and judge whether it's good side
                        float tempValue[] = new float[3];
                        for(int i=0; i<3; i++) {
                            // Averages the summed events, for example a sum of 980 over 100 events
                            // gives 9.8.
                            tempValue[i] = tempGSensor[i] / tempCount;
                            tempGSensor[i] = 0.f;
                        }
                        tempCount = 0;
                            float pitch = calcPitch(tempValue[0], tempValue[1], tempValue[2]);
                            float roll = calcRoll(tempValue[0], tempValue[2]);
                        deviceOrientation curOri = getDeviceOrientation(pitch, roll);
                        // A wrong side stores nothing but still ends the attempt, so the caller
                        // must call calibrateOneSide again.
                        if(curOri == ori) {
                                for(int i=0; i<3; i++) {
                                    dataGSensor[dataCount][i] = tempValue[i];
                                }
                                dataCount++;
                                ic.callback(ICallback.statusCode.STATUS_ONE_SIDE_SUCCESS);
                        } else {
                                ic.callback(ICallback.statusCode.STATUS_WRONG_SIDE);
                        }
                        beginTime = now;
                        isCollecting = false;
                        // After the fifth accepted side, the fit below runs during this same
                        // event.
                        if(dataCount == DATA_COLLECT_NUM)
                            isCalibrating = true;
                        // Check mode keeps the listener; checkGSensor(false) removes it then.
                        if(!isChecking)
                            mSensorManager.unregisterListener(this);
                    }
                } else { // not still
                    // Any motion discards the partial window, so the 500 ms of stillness must be
                    // unbroken.
                    if(tempCount != 0)
                        resetTempData();
                }
                for(int i=0; i<3; i++)
                    prevAccData[i] = event.values[i];
                prevAccTime = accTime;
            } else if(isCollecting && now - beginTime > TIMEOUT) {
                isCollecting = false;
                if(!isChecking)
                    mSensorManager.unregisterListener(this);
                if(!isNotStill) {
                    ic.callback(ICallback.statusCode.STATUS_NOT_STILL);
                    isNotStill = true;
                }
            }
            if(isCalibrating) {
                // mirror the face-up sample to stand in for the face-down side
                if(DATA_COLLECT_NUM == 5 && DATA_USE_NUM == 6) {
                    // Copies row 0 with z negated, so (0.1, -0.2, 9.8) becomes (0.1, -0.2, -9.8)
                    // in row 5 and dataCount rises to 6.
                    dataGSensor[5][0] = dataGSensor[0][0];
                    dataGSensor[5][1] = dataGSensor[0][1];
                    dataGSensor[5][2] = -dataGSensor[0][2];
                    dataCount++;
                }
                nm = new NelderMead();
                // Minimises, over all rows, the squared difference between the corrected squared
                // magnitude and 9.81 squared. It writes the result into coefCalibration in place,
                // so check mode uses the new values at once.
                nm.getCoef(dataGSensor, dataCount, coefCalibration);
                nm = null;
                createFile();
                // Logs only the collected rows, not the mirrored row, then one line with the six
                // coefficients.
                for(int i=0; i<DATA_COLLECT_NUM; i++) {
                    writeLog(dataGSensor[i][0] + "," + dataGSensor[i][1] + "," + dataGSensor[i][2]);
                }
                writeLog(coefCalibration[0] + "," + coefCalibration[1] + "," + coefCalibration[2] 
                         + "," + coefCalibration[3] + "," + coefCalibration[4] + "," + coefCalibration[5]);
                
                SharedPreferences mSp = context.getSharedPreferences(SHARE_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor mEdit = mSp.edit();
                // Clearing first leaves only the flag and the six current values in the store.
                mEdit.clear();
                mEdit.putBoolean("Calibreated", true);
                // Interleaves the values so that par0 and par1 are the x scale and offset, par2
                // and par3 the y pair, and par4 and par5 the z pair.
                int[] mapping = { 0, 3, 1, 4, 2, 5 };
                for (int i = 0; i < 6; ++i)
                    mEdit.putFloat("par" + i, (float)coefCalibration[mapping[i]]);
                mEdit.commit();
                
                // The coefficient file holds the same interleaved order, space-separated, with at
                // most four fraction digits.
                String str = nfFormat.format(coefCalibration[0]) + " " + nfFormat.format(coefCalibration[3]) + " "
                        + nfFormat.format(coefCalibration[1]) + " " + nfFormat.format(coefCalibration[4]) + " "
                        + nfFormat.format(coefCalibration[2]) + " " + nfFormat.format(coefCalibration[5]);
                // Null when createFile could not open the coefficient file; the write is then
                // skipped.
                if (null != mCoefOutput) {
                    try {
                        mCoefOutput.write(str);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                closeFile();

                isCalibrating = false;
                hasCalibrated = true;
                // The next run fills the rows from row 0 again.
                dataCount = 0;
                ic.callback(ICallback.statusCode.STATUS_ALL_SUCCESS);
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        
    }
    
    private void resetTempData() {
        tempCount = 0;
        for(int i=0; i<3; i++) {
            tempGSensor[i] = 0.f;
        }
    }

    public float getRawAngle() {
        return rawAngle;
    }
    
    public float getCaliAngle() {
        return caliAngle;
    }
    
    /**
     * Tilt of the x-y vector within the screen plane; z is ignored. Each branch keeps the atan2
     * result within -90 to 90 degrees, and the folding moves it toward the nearest axis. Example:
     * x=0.1, y=9.8 gives about -89.4, plus 90 makes 0.6.
     */
    private float calcAngle(float xValue, float yValue, float zValue) {
        float degPerRad = 180/(float)Math.PI;
        float xyAngle = 0;
        if(xValue > 0) {
            xyAngle = (float)Math.atan2(-yValue, xValue) * degPerRad;
        } else {
            xyAngle = (float)Math.atan2(yValue, -xValue) * degPerRad;
        }
        if(xyAngle > 60) {
            xyAngle -= 90;
        } else if(xyAngle < -60) {
            xyAngle += 90;
        }
        return xyAngle;
    }
    
    private float calcPitch(float xValue, float yValue, float zValue) {
        // Ranges from -90 to 90. Face-up (0,0,9.8) gives 0, and y=9.8 gives -90, which is
        // PORTRAIT_UP.
        return (float)Math.toDegrees(Math.atan2(-yValue, Math.sqrt(xValue*xValue+zValue*zValue)));
    }

    private float calcRoll(float xValue, float zValue) {
        // Face-up gives 0. x=-9.8, z=0 gives 90, which is LANDSCAPE_RIGHT.
        return (float)Math.toDegrees(Math.atan2(-xValue, zValue));
    }
    
    /**
     * Checks the bands in order, and the first match wins. A face-down sample, where z is near
     * -9.8, has a roll near 180 and falls to OTHERS.
     */
    private deviceOrientation getDeviceOrientation(float pitch, float roll) {
        // default as OTHERS
        deviceOrientation orientation = deviceOrientation.OTHERS;
        // face-up
        if(pitch >= -15 && pitch <= 15 && roll >= -15 && roll <= 15) {
            orientation = deviceOrientation.FACE_UP;
        } else if(pitch >= -90 && pitch <= -60) {
            orientation = deviceOrientation.PORTRAIT_UP;
        } else if(pitch >= 60 && pitch <= 90) {
            orientation = deviceOrientation.PORTRAIT_DOWN;
        } else if(pitch >= -10 && pitch <= 10 && roll >= -120 && roll <= -60) {
            orientation = deviceOrientation.LANDSCAPE_LEFT;
        } else if(pitch >= -10 && pitch <= 10 && roll >= 60 && roll <= 120) {
            orientation = deviceOrientation.LANDSCAPE_RIGHT;
        }
        return orientation;
    }
    
    private void createFile() {
        // A new timestamped log file is made for each fit.
        SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MMdd-HHmm-ssSSS");
        String pri = mDateFormat.format(Long.valueOf(new Date().getTime()));
        
        File logDir = new File(FOLDER);
        if (!logDir.exists()) {
            logDir.mkdir();
        }

        try {
            file = new File(FOLDER + pri + FILENAME);
            if (!file.exists()) {
                file.createNewFile();
            }
            if (null != mOutput) {
                try {
                    mOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mOutput = null;
            }
            // The log is opened in append mode, while the coefficient file below is overwritten on
            // each fit.
            mOutput = new BufferedWriter(new FileWriter(file, true));
        } catch (Exception e) {
        }
        try {
            coefFile = new File(OUTPUTFILE);
            if (!coefFile.exists()) {
                coefFile.createNewFile();
            }
            if (null != mCoefOutput) {
                try {
                    mCoefOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mCoefOutput = null;
            }
            mCoefOutput = new BufferedWriter(new FileWriter(coefFile, false));
        } catch (Exception e) {
        }
    }

    /**
     * Flushes after every line so the log survives an interrupted run.
     */
    private void writeLog(String str) { // output to sdcard
        if (null != mOutput) {
            try {
                mOutput.write(str);
                mOutput.newLine();
                mOutput.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nulls both writers so the next createFile opens fresh ones.
     */
    private void closeFile() {
        if (null != mOutput) {
            try {
                mOutput.flush();
                mOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mOutput = null;
        }
        if (null != mCoefOutput) {
            try {
                mCoefOutput.flush();
                mCoefOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCoefOutput = null;
        }
    }
}
