/*
 * Drives accelerometer calibration under Robolectric by feeding a shadowed sensor manager raw
 * readings computed for five phone orientations. Some tests click the start button of
 * CalibrationActivity and follow its side image and stored preferences. Others build Calibration
 * directly over a Callbacks context and read the status codes it reports. send() turns a true
 * acceleration into the raw value the S/O model predicts and stamps it 20 ms after the previous
 * event. hold() waits out the ignored start, then sends enough events to span the stillness
 * window.
 */
package com.htc.studio.calibrationlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.htc.ml.gsensorcalibration.Calibration;
import com.htc.ml.gsensorcalibration.Calibration.deviceOrientation;
import com.htc.ml.gsensorcalibration.ICallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalibrationActivityTest {
    /**
     * Standard gravity in m/s², the size of the single nonzero axis on each still side.
     */
    private static final float G = 9.81f;
    // The sensor reads raw with scale * raw - offset = true. No z offset: the fit mirrors face up
    // as face down, which only a zero z offset matches.
    private static final float[] S = { 1.02f, 0.98f, 1.01f }, O = { 0.1f, -0.2f, 0f };

    private CalibrationActivity activity;
    private ShadowSensorManager sensors;
    private final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Event timestamps in nanoseconds; each test instance starts at one second and only adds, so
     * every event is later than the one before.
     */
    private long time = 1000000000L;

    private void start() {
        // setup() takes the activity through create, start and resume; the accelerometer is then
        // added to the shadow of its SensorManager before the start button is clicked.
        activity = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accel);
        activity.findViewById(R.id.btn_startall).performClick();
    }

    private void send(float x, float y, float z) {
        time += 20000000L;
        // Inverts scale * raw - offset = true, so raw = (true + offset) / scale; for x = 0 the raw
        // value is 0.1 / 1.02 ≈ 0.098, which 1.02 * 0.098 - 0.1 maps back to 0.
        float[] raw = { (x + O[0]) / S[0], (y + O[1]) / S[1], (z + O[2]) / S[2] };
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                .setValues(raw).setTimestamp(time).build());
    }

    // Calibration ignores the first 300 ms (wall clock) after a request, then wants 500 ms
    // (event time) of still samples.
    private void hold(float x, float y, float z) throws InterruptedException {
        // 350 ms clears the 300 ms wall-clock window with 50 ms to spare.
        Thread.sleep(350);
        // 27 events at 20 ms steps span 26 × 20 = 520 ms of event time, just over the 500 ms of
        // stillness needed.
        for (int i = 0; i <= 26; i++)
            send(x, y, z);
        // Runs posted main-looper work, such as moving the screen to the next side, before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shownSide() {
        // Identifies the side being asked for by the resource the layout's background was created
        // from, coli_01 to coli_05 in request order.
        return shadowOf(activity.findViewById(R.id.LinearLayout).getBackground()).getCreatedFromResId();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("AccelParameters", Context.MODE_PRIVATE);
    }

    @Test
    public void fiveStillSidesStoreTheFittedParameters() throws InterruptedException {
        start();
        // The side order is face up, portrait up, portrait down, landscape left (+x), then
        // landscape right (-x).
        assertEquals(R.drawable.coli_01, shownSide());
        hold(0, 0, G);
        assertEquals(R.drawable.coli_02, shownSide());
        hold(0, G, 0);
        assertEquals(R.drawable.coli_03, shownSide());
        hold(0, -G, 0);
        assertEquals(R.drawable.coli_04, shownSide());
        hold(G, 0, 0);
        assertEquals(R.drawable.coli_05, shownSide());
        // Four sides are done, so the activity must still be open.
        assertFalse(activity.isFinishing());
        hold(-G, 0, 0);

        // After the fifth side the activity finishes, unregisters its listener and writes the
        // fitted values.
        assertTrue(activity.isFinishing());
        assertTrue(sensors.getListeners().isEmpty());
        assertTrue(prefs().getBoolean("Calibreated", false));
        // par0..par5 = scaleX, offX, scaleY, offY, scaleZ, offZ, as PanOMGView.onResume reads them
        float[] expected = { S[0], O[0], S[1], O[1], S[2], O[2] };
        // The default of -1000 makes a missing key fail, and the 1e-3 tolerance allows for float
        // rounding in the fit.
        for (int i = 0; i < 6; i++)
            assertEquals("par" + i, expected[i], prefs().getFloat("par" + i, -1000), 1e-3);
    }

    @Test
    public void wrongSideAndMovingPhoneAskForTheSameSideAgain() throws InterruptedException {
        start();
        hold(0, G, 0); // portrait while face up is asked
        assertEquals(R.drawable.coli_01, shownSide());
        // One listener still registered shows that collection goes on after a wrong side.
        assertEquals(1, sensors.getListeners().size());

        long asked = System.currentTimeMillis();
        Thread.sleep(350);
        // Readings alternate between 9.81 and 6.81 on z, a 3 m/s² swing every 20 ms, so no 500 ms
        // run is still.
        for (int i = 0; i < 40; i++)
            send(0, 0, i % 2 == 0 ? G : G - 3); // shaking: never still for 500 ms
        // Sleeps whatever is left of 2100 ms since the request, so the next event falls after the
        // 2 s window however long the shaking took.
        Thread.sleep(Math.max(0, 2100 - (System.currentTimeMillis() - asked)));
        send(0, 0, G); // the first event after the 2 s window reports NOT_STILL
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.coli_01, shownSide());
        assertEquals(1, sensors.getListeners().size());

        hold(0, 0, G); // face up is still the side asked for
        assertEquals(R.drawable.coli_02, shownSide());
        // Only two sides are done, so nothing has been stored.
        assertFalse(prefs().contains("Calibreated"));
    }

    @Test
    public void aSecondRunStartsFromTheFirstRowAgain() throws InterruptedException {
        Callbacks told = new Callbacks();
        Calibration calibration = calibrationFor(told);
        // sides[i] and names[i] pair each true gravity vector with the orientation requested for
        // it.
        float[][] sides = { { 0, 0, G }, { 0, G, 0 }, { 0, -G, 0 }, { G, 0, 0 }, { -G, 0, 0 } };
        deviceOrientation[] names = { deviceOrientation.FACE_UP, deviceOrientation.PORTRAIT_UP,
                deviceOrientation.PORTRAIT_DOWN, deviceOrientation.LANDSCAPE_LEFT,
                deviceOrientation.LANDSCAPE_RIGHT };
        for (int i = 0; i < 5; i++) {
            calibration.calibrateOneSide(names[i]);
            hold(sides[i][0], sides[i][1], sides[i][2]);
        }
        assertEquals(ICallback.statusCode.STATUS_ALL_SUCCESS, told.last());

        // A sixth request after ALL_SUCCESS reports only ONE_SIDE_SUCCESS, so the five-side count
        // starts over and does not complete at once.
        calibration.calibrateOneSide(deviceOrientation.FACE_UP);
        hold(0, 0, G);
        assertEquals(ICallback.statusCode.STATUS_ONE_SIDE_SUCCESS, told.last());
    }

    @Test
    public void angleCheckKeepsReceivingWhenACollectionEnds() throws InterruptedException {
        Callbacks told = new Callbacks();
        Calibration calibration = calibrationFor(told);
        // The check starts during a collection that then succeeds.
        calibration.calibrateOneSide(deviceOrientation.FACE_UP);
        // The check is turned on while a collection is running; the angle must still update after
        // that collection ends.
        calibration.checkGSensor(true);
        hold(0, 0, G);
        assertEquals(ICallback.statusCode.STATUS_ONE_SIDE_SUCCESS, told.last());
        assertAngleFollows(calibration, G / 2);
        calibration.checkGSensor(false);

        // A collection times out, then the check starts.
        calibration.calibrateOneSide(deviceOrientation.PORTRAIT_UP);
        // 2100 ms without events passes the 2 s window, so the next event brings the NOT_STILL
        // report.
        Thread.sleep(2100);
        send(0, G, 0);
        assertEquals(ICallback.statusCode.STATUS_NOT_STILL, told.last());
        calibration.checkGSensor(true);
        // Starting the check after a timed-out collection must also receive events.
        assertAngleFollows(calibration, -G / 2);
    }

    private void assertAngleFollows(Calibration calibration, float x) {
        // assertNotEquals with a delta of 1 demands that the angle move by more than 1 after a
        // single event whose x component is G/2 or -G/2.
        float before = calibration.getRawAngle();
        send(x, G / 2, G / 2);
        assertNotEquals(before, calibration.getRawAngle(), 1);
    }

    private Calibration calibrationFor(Callbacks told) {
        // The shadow is fetched through the Callbacks context, which wraps the same application
        // that Calibration is given.
        sensors = shadowOf((SensorManager) told.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accel);
        return new Calibration(told);
    }

    /** The app's Context as the ICallback that Calibration casts it to, keeping what it is told. */
    private static class Callbacks extends ContextWrapper implements ICallback {
        /**
         * Every status code in call order; last() reads the newest and throws when none has
         * arrived yet.
         */
        private final List<statusCode> codes = new ArrayList<>();

        Callbacks() {
            super(RuntimeEnvironment.getApplication());
        }

        public void callback(statusCode code) {
            codes.add(code);
        }

        statusCode last() {
            return codes.get(codes.size() - 1);
        }
    }
}
