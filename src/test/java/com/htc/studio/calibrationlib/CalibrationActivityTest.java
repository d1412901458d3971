package com.htc.studio.calibrationlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class CalibrationActivityTest {
    private static final float G = 9.81f;
    // The sensor reads raw with scale * raw - offset = true. No z offset: the fit mirrors face up
    // as face down, which only a zero z offset matches.
    private static final float[] S = { 1.02f, 0.98f, 1.01f }, O = { 0.1f, -0.2f, 0f };

    private CalibrationActivity activity;
    private ShadowSensorManager sensors;
    private final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private long time = 1000000000L;

    private void start() {
        activity = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accel);
        activity.findViewById(R.id.btn_startall).performClick();
    }

    private void send(float x, float y, float z) {
        time += 20000000L;
        float[] raw = { (x + O[0]) / S[0], (y + O[1]) / S[1], (z + O[2]) / S[2] };
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                .setValues(raw).setTimestamp(time).build());
    }

    // Calibration ignores the first 300 ms (wall clock) after a request, then wants 500 ms
    // (event time) of still samples.
    private void hold(float x, float y, float z) throws InterruptedException {
        Thread.sleep(350);
        for (int i = 0; i <= 26; i++)
            send(x, y, z);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shownSide() {
        return shadowOf(activity.findViewById(R.id.LinearLayout).getBackground()).getCreatedFromResId();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("AccelParameters", Context.MODE_PRIVATE);
    }

    @Test
    public void fiveStillSidesStoreTheFittedParameters() throws InterruptedException {
        start();
        assertEquals(R.drawable.coli_01, shownSide());
        hold(0, 0, G);
        assertEquals(R.drawable.coli_02, shownSide());
        hold(0, G, 0);
        assertEquals(R.drawable.coli_03, shownSide());
        hold(0, -G, 0);
        assertEquals(R.drawable.coli_04, shownSide());
        hold(G, 0, 0);
        assertEquals(R.drawable.coli_05, shownSide());
        assertFalse(activity.isFinishing());
        hold(-G, 0, 0);

        assertTrue(activity.isFinishing());
        assertTrue(sensors.getListeners().isEmpty());
        assertTrue(prefs().getBoolean("Calibreated", false));
        // par0..par5 = scaleX, offX, scaleY, offY, scaleZ, offZ, as PanOMGView.onResume reads them
        float[] expected = { S[0], O[0], S[1], O[1], S[2], O[2] };
        for (int i = 0; i < 6; i++)
            assertEquals("par" + i, expected[i], prefs().getFloat("par" + i, -1000), 1e-3);
    }

    @Test
    public void wrongSideAndMovingPhoneAskForTheSameSideAgain() throws InterruptedException {
        start();
        hold(0, G, 0); // portrait while face up is asked
        assertEquals(R.drawable.coli_01, shownSide());
        assertEquals(1, sensors.getListeners().size());

        long asked = System.currentTimeMillis();
        Thread.sleep(350);
        for (int i = 0; i < 40; i++)
            send(0, 0, i % 2 == 0 ? G : G - 3); // shaking: never still for 500 ms
        Thread.sleep(Math.max(0, 2100 - (System.currentTimeMillis() - asked)));
        send(0, 0, G); // the first event after the 2 s window reports NOT_STILL
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.coli_01, shownSide());
        assertEquals(1, sensors.getListeners().size());

        hold(0, 0, G); // face up is still the side asked for
        assertEquals(R.drawable.coli_02, shownSide());
        assertFalse(prefs().contains("Calibreated"));
    }
}
