/*
 * Pairs a bitmap with a rotation in degrees and reports its rotated size and the drawing matrix
 * for it. Width and height swap on odd quarter turns.
 */
package com.htc.se.visual.panomg.editor;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class CustomBitmap {

    private Bitmap mBmp;
    private int mRotationVal;
    private static final int FULL_ROTATION = 360;
    private static final int NEXT_ROTATION = 90;

	public static final String TAG = "CustomBitmap";

    public CustomBitmap(Bitmap bmp) {
        mBmp = bmp;
        mRotationVal = 0;
    }

    public CustomBitmap(Bitmap bmp, int rotateVal) {
        mBmp = bmp;
        mRotationVal = (rotateVal % FULL_ROTATION);
    }

    public void setRotation(int val) {
        mRotationVal = val;
    }

    public int getRotation() {
        return mRotationVal;
    }

    public Bitmap getBitmap() {
        return mBmp;
    }

    public void setBitmap(Bitmap bmp) {
        mBmp = bmp;
    }

    /**
     * Moves the centre to the origin, rotates, then moves it to the centre of the rotated bounds.
     * Example: a 400x200 bitmap at 90 degrees shifts by (-200,-100), turns, then shifts by
     * (100,200).
     */
    public Matrix getRotationalMatrix() {
        Matrix m = new Matrix();
        if (0 == mRotationVal)
            return m;
        int cx = mBmp.getWidth() / 2;
        int cy = mBmp.getHeight() / 2;
        m.preTranslate(-cx, -cy);
        m.postRotate(mRotationVal);
        m.postTranslate(getWidth()/2, getHeight()/2);
        return m;
    }

    /**
     * Counts whole quarter turns; odd counts swap sides, so 270 gives 3 and swaps, 180 gives 2 and
     * does not.
     */
    public boolean isOrientationChanged() {
        return ((mRotationVal) / NEXT_ROTATION) % 2 != 0 ? true : false;
    }

    public int getHeight() {
        return (isOrientationChanged() ? mBmp.getWidth() : mBmp.getHeight());
    }

    public int getWidth() {
        return (isOrientationChanged() ? mBmp.getHeight() : mBmp.getWidth());
    }

    /**
     * Clears the reference after recycling so a second call does nothing.
     */
    public void recycle() {
    	if(mBmp != null){
    		mBmp.recycle();
    		mBmp = null;
    	}
    	return;
    }
}
