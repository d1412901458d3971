/*
 * Builds raw accelerometer readings for six faces from known scales and offsets, then checks that
 * getCoef, told to use six rows, recovers them.
 */
package com.htc.ml.gsensorcalibration;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NelderMeadTest {
    @Test
    public void fitRecoversKnownScalesAndOffsetsFromTheGivenRowsOnly() {
        double[] s = { 1.02, 0.98, 1.01 }, o = { 0.1, -0.2, 0.15 };
        double g = 9.81;
        double[][] sides = { { 0, 0, g }, { 0, g, 0 }, { 0, -g, 0 }, { g, 0, 0 }, { -g, 0, 0 }, { 0, 0, -g } };
        float[][] raw = new float[6][3];
        for (int i = 0; i < 6; i++)
            for (int j = 0; j < 3; j++)
                raw[i][j] = (float) ((sides[i][j] + o[j]) / s[j]);
        double[] coef = new double[6];
        // The 9 built-in sample rows past the 6 given ones must not enter the fit.
        new NelderMead().getCoef(raw, 6, coef);
        assertArrayEquals(new double[] { s[0], s[1], s[2], o[0], o[1], o[2] }, coef, 1e-4);
    }
}
