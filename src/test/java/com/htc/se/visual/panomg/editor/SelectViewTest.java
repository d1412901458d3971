/*
 * Checks the geometry of a SelectView on its own, built over the editor's image view. With an
 * identity matrix, image units equal view pixels inside bounds of 400x200. Separate tests cover
 * hit-testing, growBy and moveBy clamping, and how handleMotion scales a drag by the image matrix.
 * The editor opens from a cached bitmap, so its path needs no file.
 */
package com.htc.se.visual.panomg.editor;

import static com.htc.se.visual.panomg.editor.SelectView.GROW_BOTTOM_EDGE;
import static com.htc.se.visual.panomg.editor.SelectView.GROW_LEFT_EDGE;
import static com.htc.se.visual.panomg.editor.SelectView.GROW_NONE;
import static com.htc.se.visual.panomg.editor.SelectView.GROW_RIGHT_EDGE;
import static com.htc.se.visual.panomg.editor.SelectView.GROW_TOP_EDGE;
import static com.htc.se.visual.panomg.editor.SelectView.MOVE;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.htc.se.visual.panomg.gallery.ApplicationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Selections set up in image units equal to view pixels, over a 400x200 image. */
@RunWith(RobolectricTestRunner.class)
public class SelectViewTest {

	private PanEditorActivity mEditor;

	@Before
	public void openEditor() {
		// The cache entry alone lets the editor open, since no file exists at this path.
		ApplicationData.getInstance().getCache().put("/select.jpg",
				Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
		mEditor = PanEditorActivityTest.open("/select.jpg");
	}

	private SelectView select(float l, float t, float r, float b, boolean keepRatio) {
		SelectView hv = new SelectView(mEditor.mImageView);
		// Identity matrix and 0,0,400,200 bounds; keepRatio fixes the ratio the starting rectangle
		// has.
		hv.setup(new Matrix(), new Rect(0, 0, 400, 200), new RectF(l, t, r, b), keepRatio);
		return hv;
	}

	private static void assertRect(float l, float t, float r, float b, RectF actual) {
		// Compared through toString so that every float must match exactly.
		assertEquals(new RectF(l, t, r, b).toString(), actual.toString());
	}

	@Test
	public void edgesAreHitWithinTwentyPixelsAndInsideMoves() {
		SelectView hv = select(100, 50, 300, 150, false);
		// The left edge is at x=100: x=81 lies inside the 20-pixel band, but x=80 is 20 away and
		// misses.
		assertEquals(GROW_NONE | GROW_LEFT_EDGE, hv.validateEdges(81, 100));
		assertEquals(GROW_NONE, hv.validateEdges(80, 100));
		// 10 px past the lower right corner hits both the right and bottom edges.
		assertEquals(GROW_NONE | GROW_RIGHT_EDGE | GROW_BOTTOM_EDGE, hv.validateEdges(310, 160));
		assertEquals(GROW_NONE | GROW_TOP_EDGE, hv.validateEdges(200, 31));
		// Beside the band around the rectangle nothing is hit, even in line with an edge.
		assertEquals(GROW_NONE, hv.validateEdges(100, 170));
		// Well inside the rectangle, a touch moves the whole selection.
		assertEquals(MOVE, hv.validateEdges(200, 100));
	}

	@Test
	public void growStaysWithinTheImageAndAboveTheMinimumSize() {
		SelectView hv = select(100, 50, 300, 150, false);
		// Growing 150 each side gives -50 to 450, wider than the image, so it is clamped to 0 to
		// 400.
		hv.growBy(150, 0);
		assertRect(0, 50, 400, 150, hv.mCropRect);
		hv.growBy(-300, -100);
		// Shrinking past the minimum leaves 25x25 centred on the old centre (200, 100).
		assertRect(187.5f, 87.5f, 212.5f, 112.5f, hv.mCropRect);
		// Growing past a side shifts the rectangle back inside.
		hv = select(0, 0, 100, 50, false);
		// -20 to 120 sticks out on the left and is shifted right to 0 to 140, keeping the width of
		// 140.
		hv.growBy(20, 10);
		assertRect(0, 0, 140, 70, hv.mCropRect);

		// A kept 16:9 ratio follows x, then the height cap, and holds at the minimum size.
		hv = select(120, 55, 280, 145, true);
		// 160x90 is 16:9; adding 100 per side would make it 360 wide and 202.5 high, so the height
		// is capped at 200 and the width becomes 355.6.
		hv.growBy(100, 0);
		assertEquals(0, hv.mCropRect.top, 0.01f);
		assertEquals(200, hv.mCropRect.height(), 0.01f);
		assertEquals(200 * 16 / 9f, hv.mCropRect.width(), 0.01f);
		assertEquals(200, hv.mCropRect.centerX(), 0.01f);
		// The width stops at the 25 minimum and the height follows the ratio.
		hv.growBy(0, -200);
		assertEquals(25, hv.mCropRect.width(), 0.01f);
		assertEquals(25 * 9 / 16f, hv.mCropRect.height(), 0.01f);
	}

	@Test
	public void moveIsClampedToTheImageAndDragsAreScaledToImageUnits() {
		SelectView hv = select(100, 50, 300, 150, false);
		// The move is stopped at the right and top sides of the image.
		hv.moveBy(500, -500);
		assertRect(200, 0, 400, 100, hv.mCropRect);

		// Shown at half size, a 10 px drag is 20 image units.
		Matrix half = new Matrix();
		half.setScale(0.5f, 0.5f);
		hv.setup(half, new Rect(0, 0, 400, 200), hv.mCropRect, false);
		// At half scale, -10, 10 on screen becomes -20, +20 in image units.
		hv.handleMotion(MOVE, -10, 10);
		assertRect(180, 20, 380, 120, hv.mCropRect);
		// A side handle ignores motion along the other axis; the left edge grows leftward.
		hv.handleMotion(GROW_NONE | GROW_LEFT_EDGE, -10, 30);
		// The left edge drag of -10 becomes 20 units, and growth about the centre also moves the
		// right side from 380 to 400.
		assertRect(160, 20, 400, 120, hv.mCropRect);
	}
}
