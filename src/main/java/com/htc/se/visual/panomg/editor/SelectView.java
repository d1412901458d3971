/*
 * Models a crop selection kept in image coordinates in mCropRect and mapped through a copied
 * matrix into view pixels in mScreenRect, which draw and hit-testing use. setup must run before
 * draw, validateEdges or handleMotion, since it sets the matrix, bounds and aspect ratio and loads
 * the corner drawables. validateEdges turns a touch point into edge bits or MOVE, and handleMotion
 * takes those flags with drag deltas, converts the deltas to image units and calls moveBy or
 * growBy. Both keep the rectangle inside the image bounds, rebuild mScreenRect, repaint the host
 * view and call enableSave on the PanEditorActivity that is the view's context.
 */
package com.htc.se.visual.panomg.editor;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.htc.se.visual.panomg.R;

public class SelectView {

    View mCropView;
    boolean mIsFocused;
    boolean mHidden;
    private ModifyMode mMode = ModifyMode.None;
    /**
     * setup stores the caller's RectF itself, so moveBy and growBy change the caller's object too.
     */
    RectF mCropRect;
    private RectF mImageViewRect;
    private boolean isKeepingAspectRatio = false;
    private final Paint mFocusPaint = new Paint();
    private final Paint mNoFocusPaint = new Paint();
    private final Paint mOutlinePaint = new Paint();
    private Drawable mResizeDrawableTopLeft;
    private Drawable mResizeDrawableTopRight;
    private Drawable mResizeDrawableBotLeft;
    private Drawable mResizeDrawableBotRight;
    private float mInitAspectRatio;

    /**
     * View-pixel copy of mCropRect, rebuilt by mapLayout after every change.
     */
    Rect mScreenRect;
    Matrix mMatrix;
    /**
     * Each flag is its own bit so edges combine; validateEdges starts from GROW_NONE and ORs edges
     * in, so a touch near the left and top edges yields 1|2|8 = 11.
     */
    public static final int GROW_NONE = (1 << 0);
    public static final int GROW_LEFT_EDGE = (1 << 1);
    public static final int GROW_RIGHT_EDGE = (1 << 2);
    public static final int GROW_TOP_EDGE = (1 << 3);
    public static final int GROW_BOTTOM_EDGE = (1 << 4);
    public static final int MOVE = (1 << 5);

    public SelectView(View cropView) {
        mCropView = cropView;
    }

    /**
     * Only setup calls this, so a focused draw outside Move mode needs setup to have run first.
     */
    private void init() {
        Resources resources = mCropView.getResources();
        mResizeDrawableTopLeft = resources.getDrawable(R.drawable.topleft);
        mResizeDrawableTopRight = resources.getDrawable(R.drawable.topright);
        mResizeDrawableBotLeft = resources.getDrawable(R.drawable.botleft);
        mResizeDrawableBotRight = resources.getDrawable(R.drawable.botright);
    }

    public boolean hasFocus() {
        return mIsFocused;
    }

    public void setFocus(boolean focused) {
        mIsFocused = focused;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    /**
     * Unfocused, only the outline is drawn; focused, everything outside the selection is dimmed,
     * then the outline and, unless the mode is Move, the corner handles are drawn.
     */
    protected void draw(Canvas canvas) {
        if (mHidden) {
            return;
        }

        // Each branch restores this save; in the focused branch the restore comes before drawPath,
        // so the outline stroke, which straddles the rectangle edge, is not cut by the DIFFERENCE
        // clip.
        canvas.save();

        Path path = new Path();
        if (!hasFocus()) {
            mOutlinePaint.setColor(0xFF00FFCC);
            canvas.drawRect(mScreenRect, mOutlinePaint);
            canvas.restore();
        } else {
            Rect viewDrawingRect = new Rect();
            mCropView.getDrawingRect(viewDrawingRect);

            path.addRect(new RectF(mScreenRect), Path.Direction.CW);
            mOutlinePaint.setColor(0xFF00FFCC);
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawRect(viewDrawingRect, hasFocus() ? mFocusPaint : mNoFocusPaint);
            canvas.restore();
            canvas.drawPath(path, mOutlinePaint);
            if (mMode != ModifyMode.Move) {
                // Handles are centred on the corners; the top ones share the top-left drawable's
                // half width and the top-right's half height. For a 40 by 40 handle with left 100
                // and top 50, the top-left bounds are 81, 30, 121, 70.
                int left = mScreenRect.left + 1;
                int right = mScreenRect.right + 1;
                int bottom = mScreenRect.bottom + 3;

                int halfWidthTopLeft = mResizeDrawableTopLeft.getIntrinsicWidth() / 2;
                int halfHeightTopRight = mResizeDrawableTopRight.getIntrinsicHeight() / 2;
                int halfHeightBotLeft = mResizeDrawableBotLeft.getIntrinsicHeight() / 2;
                int halfWidthBotRight = mResizeDrawableBotRight.getIntrinsicWidth() / 2;

                int cornerX = mScreenRect.left;
                int top = mScreenRect.top;

                mResizeDrawableTopLeft.setBounds(left - halfWidthTopLeft, top - halfHeightTopRight, left
                        + halfWidthTopLeft, top + halfHeightTopRight);
                mResizeDrawableTopLeft.draw(canvas);

                mResizeDrawableTopRight.setBounds(right - halfWidthTopLeft, top - halfHeightTopRight, right
                        + halfWidthTopLeft, top + halfHeightTopRight);
                mResizeDrawableTopRight.draw(canvas);

                mResizeDrawableBotLeft.setBounds(cornerX - halfWidthBotRight, bottom - halfHeightBotLeft, cornerX
                        + halfWidthBotRight, bottom + halfHeightBotLeft);
                mResizeDrawableBotLeft.draw(canvas);

                cornerX = mScreenRect.right;

                mResizeDrawableBotRight.setBounds(cornerX - halfWidthBotRight, bottom - halfHeightBotLeft, cornerX
                        + halfWidthBotRight, bottom + halfHeightBotLeft);
                mResizeDrawableBotRight.draw(canvas);
            }
        }
    }

    /**
     * Repaints only when the mode changes; draw hides the handles in Move mode.
     */
    public void setMode(ModifyMode mode) {
        if (mode != mMode) {
            mMode = mode;
            mCropView.invalidate();
        }
    }

    /**
     * Hit-tests a view point with a 20 pixel tolerance. For a rectangle 100, 100, 300, 200, the
     * point 105, 150 is near the left edge and inside the 80 to 220 band, giving 1|2 = 3; 200, 150
     * matches no edge but lies inside, giving MOVE; 400, 400 gives GROW_NONE.
     */
    public int validateEdges(float x, float y) {
        Rect r = mapLayout();
        int retval = GROW_NONE;
        boolean verticalCheck = (y >= r.top - 20.0f)
                && (y < r.bottom + 20.0f);
        boolean horizontalCheck = (x >= r.left - 20.0f)
                && (x < r.right + 20.0f);

        if ((Math.abs(r.left - x) < 20.0f) && verticalCheck) {
            retval |= GROW_LEFT_EDGE;
        }

        if ((Math.abs(r.right - x) < 20.0f) && verticalCheck) {
            retval |= GROW_RIGHT_EDGE;
        }

        if ((Math.abs(r.top - y) < 20.0f) && horizontalCheck) {
            retval |= GROW_TOP_EDGE;
        }

        if ((Math.abs(r.bottom - y) < 20.0f) && horizontalCheck) {
            retval |= GROW_BOTTOM_EDGE;
        }

        // MOVE is chosen only when no edge bit was added, so an edge grab wins over moving.
        if (retval == GROW_NONE && r.contains((int) x, (int) y)) {
            retval = MOVE;
        }

        return retval;
    }

    /**
     * View deltas are scaled by crop size over screen size; a crop 1000 units wide shown as 200
     * pixels turns a 10 pixel drag into 50 units.
     */
    void handleMotion(int edge, float dx, float dy) {
        Rect r = mapLayout();

        if (edge == GROW_NONE) {
            return;
        } else if (edge == MOVE) {
            moveBy(dx * (mCropRect.width() / r.width()),
                    dy * (mCropRect.height() / r.height()));
        } else {
            // A delta along an axis with no grabbed edge is dropped, so a side edge resizes only
            // horizontally.
            if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) {
                dx = 0;
            }

            if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) {
                dy = 0;
            }

            float xDelta = dx * (mCropRect.width() / r.width());
            float yDelta = dy * (mCropRect.height() / r.height());
            // Dragging the left or top edge outward gives a negative delta, so it is negated: dx
            // of -10 on the left edge becomes a growth of 10.
            growBy((((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1) * xDelta,
                    (((edge & GROW_TOP_EDGE) != 0) ? -1 : 1) * yDelta);
        }
    }

    /**
     * Shifts, then pushes back inside the image. With image bounds 0 to 1000 and a crop at 900 to
     * 1000, a move of 50 gives 950 to 1050; the right-hand check offsets by -50, back to 900 to
     * 1000.
     */
    void moveBy(float dx, float dy) {
        Rect invalRect = new Rect(mScreenRect);
        mCropRect.offset(dx, dy);
        mCropRect.offset(Math.max(0, mImageViewRect.left - mCropRect.left),
                Math.max(0, mImageViewRect.top - mCropRect.top));
        mCropRect.offset(Math.min(0, mImageViewRect.right - mCropRect.right),
                Math.min(0, mImageViewRect.bottom - mCropRect.bottom));
        // The repaint area is the union of old and new screen rectangles, widened by 10 pixels on
        // every side.
        mScreenRect = mapLayout();
        invalRect.union(mScreenRect);
        invalRect.inset(-10, -10);
        mCropView.invalidate(invalRect);
        ((PanEditorActivity) mCropView.getContext()).enableSave();
    }

    /**
     * inset(-x, -y) grows both opposite edges, so the width changes by 2x; with the ratio kept,
     * the other axis is derived from the first nonzero one.
     */
    void growBy(float x, float y) {
        final float MIN_SIZE = 25f;
        if (isKeepingAspectRatio) {
            if (x != 0) {
                y = x / mInitAspectRatio;
            } else if (y != 0) {
                x = y * mInitAspectRatio;
            }
        }
        RectF r = new RectF(mCropRect);

        // With image width 1000, crop width 900 and x of 80, 900 + 160 exceeds 1000, so x becomes
        // 50 and the width exactly 1000.
        if ((x > 0f) && (r.width() + (2f * x) > mImageViewRect.width())) {
            x = (mImageViewRect.width() - r.width()) / 2f;
            if (isKeepingAspectRatio) {
                y = x / mInitAspectRatio;
            }
        }

        if ((y > 0f) && (r.height() + (2f * y) > mImageViewRect.height())) {
            y = (mImageViewRect.height() - r.height()) / 2f;
            if (isKeepingAspectRatio) {
                x = y * mInitAspectRatio;
            }
        }

        r.inset(-x, -y);

        // Sizes under MIN_SIZE, in image units, are widened back symmetrically; with the ratio
        // kept the minimum height is MIN_SIZE over the ratio, 12.5 for a ratio of 2.
        if (r.width() < MIN_SIZE) {
            r.inset(-(MIN_SIZE - r.width()) / 2f, 0);
        }

        float minHeight = isKeepingAspectRatio ? (MIN_SIZE / mInitAspectRatio)
                : MIN_SIZE;
        if (r.height() < minHeight) {
            r.inset(0, -(minHeight - r.height()) / 2f);
        }

        // Slides the rectangle back inside the image; per axis only one side is corrected.
        if (r.left < mImageViewRect.left) {
            r.offset(mImageViewRect.left - r.left, 0);
        } else if (r.right > mImageViewRect.right) {
            r.offset(-(r.right - mImageViewRect.right), 0);
        }

        if (r.top < mImageViewRect.top) {
            r.offset(0, mImageViewRect.top - r.top);
        } else if (r.bottom > mImageViewRect.bottom) {
            r.offset(0, -(r.bottom - mImageViewRect.bottom));
        }

        mCropRect.set(r);
        mScreenRect = mapLayout();
        mCropView.invalidate();
        ((PanEditorActivity) mCropView.getContext()).enableSave();
    }

    /**
     * The int casts truncate toward zero, so 10.7 becomes 10.
     */
    public Rect getCropRect() {
        return new Rect((int) mCropRect.left, (int) mCropRect.top,
                (int) mCropRect.right, (int) mCropRect.bottom);
    }

    /**
     * Rounds each mapped side to the nearest pixel; mMatrix is set only in setup.
     */
    private Rect mapLayout() {
        final RectF r = new RectF(mCropRect.left, mCropRect.top,
                mCropRect.right, mCropRect.bottom);

        mMatrix.mapRect(r);

        return new Rect(Math.round(r.left), Math.round(r.top),
                Math.round(r.right), Math.round(r.bottom));
    }

    /**
     * Only rebuilds mScreenRect; it does not repaint mCropView.
     */
    public void invalidate() {
        mScreenRect = mapLayout();
    }

    public void setup(Matrix m, Rect imageRect, RectF cropRect,
            boolean keepingAspectRatio) {
        // Copied, so later changes to the caller's matrix do not move the selection.
        mMatrix = new Matrix(m);

        mCropRect = cropRect;
        mImageViewRect = new RectF(imageRect);
        isKeepingAspectRatio = keepingAspectRatio;
        // Fixed from the crop size at setup, for example 1600 by 900 gives about 1.78.
        mInitAspectRatio = mCropRect.width() / mCropRect.height();

        mScreenRect = mapLayout();
        mFocusPaint.setARGB(125, 50, 50, 50);
        mNoFocusPaint.setARGB(125, 50, 50, 50);
        mOutlinePaint.setStrokeWidth(5F);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setAntiAlias(true);
        mMode = ModifyMode.None;
        init();
    }

    enum ModifyMode {
        None, Move, Grow
    }
}
