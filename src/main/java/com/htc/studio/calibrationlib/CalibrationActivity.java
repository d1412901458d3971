/*
 * Steps the user through five phone orientations for accelerometer calibration, showing each
 * side's picture and handing Calibration that side. Calibration answers through callback, which
 * moves on to the next side, repeats the same one, or ends the screen. Each new request is posted
 * on mHandler instead of being made from inside the callback. onDestroy drops a pending request
 * and unregisters mCalibration from the sensor service.
 */
package com.htc.studio.calibrationlib;

import android.app.Activity;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.htc.ml.gsensorcalibration.Calibration;
import com.htc.ml.gsensorcalibration.Calibration.deviceOrientation;
import com.htc.ml.gsensorcalibration.ICallback;

/**
 * The accelerometer calibration screen. The start button asks Calibration for the shown side,
 * and each side done asks for the next one; a wrong side or a moving phone asks for the same side
 * again, and the screen ends once Calibration has fitted and stored all sides.
 */
public class CalibrationActivity extends Activity implements ICallback {
    // Face up comes first: Calibration mirrors row 0 as the face-down side.
    private static final deviceOrientation[] SIDES = { deviceOrientation.FACE_UP,
            deviceOrientation.PORTRAIT_UP, deviceOrientation.PORTRAIT_DOWN,
            deviceOrientation.LANDSCAPE_LEFT, deviceOrientation.LANDSCAPE_RIGHT };
    private static final int[] SIDE_IMAGES = { R.drawable.coli_01, R.drawable.coli_02,
            R.drawable.coli_03, R.drawable.coli_04, R.drawable.coli_05 };

    private Calibration mCalibration;
    private View mLayout;
    /**
     * Index into both SIDES and SIDE_IMAGES, so the two arrays must keep the same length and
     * order; it only grows, on success.
     */
    private int mSide;
    /**
     * Created with the activity, so its posts run on the activity's thread.
     */
    private final Handler mHandler = new Handler();
    // Calibration stops its listener after it reports, so the next request is posted.
    private final Runnable mAskSide = new Runnable() {
        public void run() {
            mLayout.setBackgroundResource(SIDE_IMAGES[mSide]);
            mCalibration.calibrateOneSide(SIDES[mSide]);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        mLayout = findViewById(R.id.LinearLayout);
        mCalibration = new Calibration(this);
        findViewById(R.id.btn_startall).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts at the side mSide holds, which is 0 on a fresh screen.
                mAskSide.run();
            }
        });
    }

    public void callback(statusCode code) {
        switch (code) {
        case STATUS_ONE_SIDE_SUCCESS:
            // Example: after the fifth success mSide becomes 5, equal to SIDES.length, so nothing
            // more is asked and the screen waits for STATUS_ALL_SUCCESS.
            if (++mSide < SIDES.length)
                mHandler.post(mAskSide);
            break;
        case STATUS_WRONG_SIDE:
        // mSide is left as it is, so the same picture and side are asked for again.
        case STATUS_NOT_STILL:
            mHandler.post(mAskSide);
            break;
        case STATUS_ALL_SUCCESS:
            finish();
            break;
        // Other statuses change nothing.
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes a request still queued, so calibrateOneSide can't run after the screen is gone.
        mHandler.removeCallbacks(mAskSide);
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(mCalibration);
        super.onDestroy();
    }
}
