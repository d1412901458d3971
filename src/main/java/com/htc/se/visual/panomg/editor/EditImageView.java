/*
 * Draws a bitmap scaled to fit and centred in the view, and can turn it to any angle rounded to
 * whole degrees. Every matrix change goes through setMatrix, which copies the image matrix into
 * each SelectView so the selections stay aligned with the picture. resetBitmapBaseView and rotate
 * both rebuild the matrix through setBaseMatrix. setBaseMatrix does nothing until the view has a
 * size, so onLayout runs it again once the size is known. While a rotate listener is set, a
 * horizontal drag only reports an angle to the listener and does not turn the image; only rotate
 * does. Otherwise a touch grows or moves the SelectView hit at down.
 */
package com.htc.se.visual.panomg.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Editor image view. The bitmap is kept as a CustomBitmap, so its rotation is part of the image
 * matrix that fits it, centred, into the view. The SelectViews in mHighlightViews are drawn over
 * the image and their matrices follow every change of the image matrix. A touch drives the
 * rotation while a rotate listener is set, otherwise the selection under the finger.
 */
public class EditImageView extends ImageView {

    /**
     * Drawn in list order on top of the image; setMatrix overwrites each one's mMatrix, so a
     * matrix set on a SelectView directly does not last.
     */
    public ArrayList<SelectView> mHighlightViews = new ArrayList<SelectView>();

    /**
     * Created with no bitmap and kept for the view's life; setBitmap swaps what it holds, which is
     * why setBaseMatrix and center check getBitmap() for null.
     */
    private final CustomBitmap mBitmapDisplayed = new CustomBitmap(null);
    /**
     * Whole turn in degrees as a float; CustomBitmap only receives it rounded.
     */
    private float mCurrentAngle;
    // The turn the image had when the rotate listener was set; the user's angle turns from it.
    private float mBaseAngle;

    private OnRotateChangeListener mRotateListener;
    /**
     * 0 until setRotateSpan is called, and then every drag leaves the angle where it was.
     */
    private float mRotateSpan;
    /**
     * Kept between drags, so a new drag carries on from the angle the last one reached.
     */
    private float mRotatedAngle;
    /**
     * mRotatedAngle at ACTION_DOWN; each move recomputes from this and mDownX instead of adding up
     * deltas, so small errors don't pile up.
     */
    private float mStartAngle;

    /**
     * The selection grabbed at ACTION_DOWN, or null when the touch hit none; cleared on up or
     * cancel and by reset.
     */
    private SelectView mMotionHighlightView;
    /**
     * Edge code from validateEdges, handed back unchanged to handleMotion on every move.
     */
    private int mMotionEdge;
    private float mDownX;
    private float mLastX;
    /**
     * Previous touch position, so handleMotion gets the movement since the last event and not
     * since down.
     */
    private float mLastY;

    /**
     * Told about the angle as a horizontal drag turns it, like a seek bar's listener. isFromUser is
     * false when the angle was set in code through setRotatedAngle.
     */
    public interface OnRotateChangeListener {
        void onAngleChanged(float degree, boolean isFromUser);

        void onStartTrackingTouch();

        void onStopTrackingTouch();
    }

    public EditImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX makes the view draw with the matrix that setMatrix sets, instead of fitting the
        // bitmap itself.
        setScaleType(ScaleType.MATRIX);
    }

    public void add(SelectView hv) {
        mHighlightViews.add(hv);
        invalidate();
    }

    public void remove(SelectView hv) {
        mHighlightViews.remove(hv);
        invalidate();
    }

    /**
     * Runs r on this view's message queue after the current work; remove(Runnable) cancels it if
     * it has not run yet.
     */
    public void queue(Runnable r) {
        post(r);
    }

    public void remove(Runnable r) {
        removeCallbacks(r);
    }

    /**
     * Drops the selections and the rotation, and ends any touch in progress.
     */
    public void reset() {
        // mMotionHighlightView is cleared with the list, so a move event after reset has no stale
        // selection to resize.
        mHighlightViews.clear();
        mMotionHighlightView = null;
        mBitmapDisplayed.setRotation(0);
        mCurrentAngle = 0;
        mBaseAngle = 0;
        mRotatedAngle = 0;
        invalidate();
    }

    /**
     * A new bitmap starts unrotated.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        resetBitmapBaseView(bm, true);
    }

    /**
     * Shows the bitmap fitted and centred in the view, keeping the current rotation unless
     * resetRotation is set. Before the first layout the matrix is left to onLayout.
     */
    public void resetBitmapBaseView(Bitmap bitmap, boolean resetRotation) {
        // ImageView gets the bitmap first, so the matrix set below applies to the new drawable.
        super.setImageBitmap(bitmap);
        mBitmapDisplayed.setBitmap(bitmap);
        if (resetRotation) {
            mBitmapDisplayed.setRotation(0);
            mCurrentAngle = 0;
            mBaseAngle = 0;
        }
        setBaseMatrix();
    }

    /**
     * Turns the image to the given angle, in degrees from the turn it had when the rotate listener
     * was set. getCurrentAngle() gives the whole turn, that one included.
     */
    public void rotate(float degree) {
        // Example: listener set at 30 degrees, rotate(15) gives 45, and rotate(0) goes back to 30,
        // not to 0.
        mCurrentAngle = mBaseAngle + degree;
        // 12.6 degrees reaches CustomBitmap as 13, while mCurrentAngle keeps 12.6.
        mBitmapDisplayed.setRotation(Math.round(mCurrentAngle));
        setBaseMatrix();
    }

    public float getCurrentAngle() {
        return mCurrentAngle;
    }

    /**
     * Sets the angle the next rotate drag starts from, and tells the listener (not from the user).
     */
    public void setRotatedAngle(float angle) {
        mRotatedAngle = angle;
        if (mRotateListener != null) {
            mRotateListener.onAngleChanged(angle, false);
        }
    }

    /**
     * Degrees turned by a drag across the whole width of the view.
     */
    public void setRotateSpan(float span) {
        mRotateSpan = span;
    }

    public void setOnRotateChangeListener(OnRotateChangeListener listener) {
        mRotateListener = listener;
        // Remembers the present turn, so later rotate calls count from it.
        mBaseAngle = mCurrentAngle;
    }

    /**
     * Moves the image to the middle of the view along the axes asked for.
     */
    public void center(boolean horizontal, boolean vertical) {
        Bitmap bmp = mBitmapDisplayed.getBitmap();
        if (bmp == null) {
            return;
        }
        // Works on a copy and applies it through setMatrix, so the selections receive the new
        // matrix too.
        Matrix m = new Matrix(getImageMatrix());
        RectF r = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
        // r becomes the image's bounds on screen after the current scale and rotation.
        m.mapRect(r);
        // Example: view 1000 wide, image 800 wide with left at 50: dx = (1000 - 800) / 2 - 50 =
        // 50, which moves its left edge to 100.
        m.postTranslate(horizontal ? (getWidth() - r.width()) / 2f - r.left : 0,
                vertical ? (getHeight() - r.height()) / 2f - r.top : 0);
        setMatrix(m);
    }

    private void setBaseMatrix() {
        // With no size yet the scale would be 0, so the work waits for onLayout.
        if (mBitmapDisplayed.getBitmap() == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float w = mBitmapDisplayed.getWidth();
        float h = mBitmapDisplayed.getHeight();
        // The smaller ratio makes the image fit both ways. Example: view 1080x1920, image
        // 4000x2000: scale = min(0.27, 0.96) = 0.27, giving 1080x540 placed at (0, 690).
        float scale = Math.min(getWidth() / w, getHeight() / h);
        // Scale and translate are posted after the rotation, so the image is turned first and then
        // fitted.
        Matrix m = mBitmapDisplayed.getRotationalMatrix();
        m.postScale(scale, scale);
        m.postTranslate((getWidth() - w * scale) / 2f, (getHeight() - h * scale) / 2f);
        setMatrix(m);
    }

    private void setMatrix(Matrix m) {
        setImageMatrix(m);
        for (SelectView hv : mHighlightViews) {
            // All selections get the same matrix, so their image-space rectangles land on the
            // displayed picture.
            hv.mMatrix.set(getImageMatrix());
            hv.invalidate();
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The fit depends only on the view's size, so it is redone only when the layout changed.
        if (changed) {
            setBaseMatrix();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super.onDraw, so the selections lie over the image.
        for (SelectView hv : mHighlightViews) {
            hv.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // While a listener is set every touch goes to the angle, and the selections can't be
        // moved.
        if (mRotateListener != null) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mStartAngle = mRotatedAngle;
                mRotateListener.onStartTrackingTouch();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: span 90, width 1000, start angle 10, finger 250 px right of down: 10 +
                // 250 / 1000 * 90 = 32.5. Dragging left gives a smaller angle.
                mRotatedAngle = mStartAngle + (x - mDownX) / getWidth() * mRotateSpan;
                mRotateListener.onAngleChanged(mRotatedAngle, true);
                ((PanEditorActivity) getContext()).enableSave();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mRotateListener.onStopTrackingTouch();
                break;
            }
            // Consumes every event, so the view keeps getting the moves and the up of the gesture.
            return true;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            for (SelectView hv : mHighlightViews) {
                // The first selection in list order that the point hits wins; the rest are not
                // tested.
                int edge = hv.validateEdges(x, y);
                if (edge != SelectView.GROW_NONE) {
                    mMotionEdge = edge;
                    mMotionHighlightView = hv;
                    // MOVE means the point is inside the selection; any other edge value resizes
                    // it.
                    hv.setMode(edge == SelectView.MOVE
                            ? SelectView.ModifyMode.Move : SelectView.ModifyMode.Grow);
                    break;
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mMotionHighlightView != null) {
                // Passes the movement since the previous event, in view pixels.
                mMotionHighlightView.handleMotion(mMotionEdge, x - mLastX, y - mLastY);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mMotionHighlightView != null) {
                mMotionHighlightView.setMode(SelectView.ModifyMode.None);
                mMotionHighlightView = null;
            }
            break;
        }
        // Updated on every event, down included, so the first move's delta is measured from the
        // down point.
        mLastX = x;
        mLastY = y;
        return true;
    }
}
