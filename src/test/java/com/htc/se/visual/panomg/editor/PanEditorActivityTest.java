/*
 * Drives the panorama editor end to end under Robolectric and then reads back the file it saved.
 * Helpers write a four-colour quadrant JPEG into the gallery folder, open the editor with the
 * gallery's edit intent, advance the main looper and feed it synthetic touch drags. Every test
 * except the one reading from the cache needs a file in Constants.panDir, so each uses its own
 * file name. AsyncTask work runs inside execute(), so after a save only the main looper still has
 * to run; that is why several tests call idle() before checking isFinishing. The tests read the
 * editor's mCrop and mImageView fields directly.
 */
package com.htc.se.visual.panomg.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.htc.se.visual.panomg.R;
import com.htc.se.visual.panomg.gallery.ApplicationData;
import com.htc.se.visual.panomg.gallery.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PanEditorActivityTest {

	/**
	 * Quadrant colours; assertPixel allows 40 per channel, which absorbs the JPEG loss on these
	 * flat areas.
	 */
	private static final int RED = Color.RED, BLUE = Color.BLUE, GREEN = Color.GREEN, WHITE = Color.WHITE;

	/**
	 * Must take effect before any activity is built, so every editor task created in a test uses
	 * the inline executor.
	 */
	@Before
	public void runTasksInPlace() {
		// doInBackground runs inside execute(); onPostExecute waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** An 800x400 JPEG in the gallery folder: red, blue / green, white quadrants. */
	static String makeImage(String name) throws Exception {
		// The tests assume the default 800x400, which the editor shows at 400x200, half size.
		return makeImage(name, 800, 400);
	}

	static String makeImage(String name, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// A point on the middle line falls in the lower or right quadrant: on 800x400,
				// pixel (400, 0) is blue and (0, 200) is green.
				b.setPixel(x, y, y < h / 2 ? (x < w / 2 ? RED : BLUE) : (x < w / 2 ? GREEN : WHITE));
			}
		}
		// Without the folder, FileOutputStream would fail to create the file.
		Constants.panDir.mkdirs();
		File f = new File(Constants.panDir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// At quality 95 the colours still blur near the quadrant borders, so the tests sample
			// pixels a few pixels in from the corners.
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return f.getPath();
	}

	/** Opens the editor with the intent the gallery's edit button builds. */
	static PanEditorActivity open(String path) {
		return start(path).get();
	}

	static ActivityController<PanEditorActivity> start(String path) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanEditorActivity.class);
		intent.putExtra("pan_edit_img_pos", 0);
		intent.putExtra("img_path", path);
		// setup() takes the activity through create, start, resume and visible before the looper
		// is advanced.
		ActivityController<PanEditorActivity> c = Robolectric.buildActivity(PanEditorActivity.class, intent).setup();
		// The editor centres the image 100 ms after showing it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return c;
	}

	/**
	 * Runs only the messages already due; it does not move the clock, unlike the 100 ms advance in
	 * start.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(PanEditorActivity a, int id) {
		a.findViewById(id).performClick();
		// Lets work the click posted, including a task's onPostExecute, run before the caller
		// checks the result.
		idle();
	}

	/**
	 * One MOVE carries the whole offset, so the view sees the drag as a single step of (dx, dy);
	 * the three events are 10 ms apart.
	 */
	static void drag(View v, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		idle();
	}

	/**
	 * Compares red, green and blue separately and ignores alpha; the message gives the pixel in
	 * hex and its position.
	 */
	static void assertPixel(int expected, Bitmap b, int x, int y) {
		int p = b.getPixel(x, y);
		String msg = Integer.toHexString(p) + " at " + x + "," + y;
		assertEquals(msg, Color.red(expected), Color.red(p), 40);
		assertEquals(msg, Color.green(expected), Color.green(p), 40);
		assertEquals(msg, Color.blue(expected), Color.blue(p), 40);
	}

	@Test
	public void cropSavesTheSelectedRegionOfTheFullSizeFile() throws Exception {
		String path = makeImage("crop.jpg");
		PanEditorActivity a = open(path);
		View save = a.findViewById(R.id.save_btn);
		assertFalse(save.isEnabled());
		// The shown picture is 400x200, half the file; free crop starts at 90% of it.
		assertEquals(new Rect(20, 10, 380, 190), a.mCrop.getCropRect());

		// The selection (set up before the first layout) is drawn where the image matrix shows
		// its rectangle.
		Rect s = a.mCrop.mScreenRect;
		// mapRect writes into its argument, so the crop rectangle is copied first.
		RectF shown = new RectF(a.mCrop.mCropRect);
		a.mImageView.getImageMatrix().mapRect(shown);
		Rect shownRound = new Rect();
		shown.round(shownRound);
		assertEquals(shownRound, s);

		// Drag the body against the left edge, then lift the bottom edge.
		drag(a.mImageView, s.centerX(), s.centerY(), -s.width(), 0);
		// The first drag went a full width left, past the image, and was stopped at left 0, so the
		// screen rectangle is read again.
		s = a.mCrop.mScreenRect;
		// An edge drag resizes about the centre (see SelectViewTest), so lifting the bottom by a
		// quarter also moves the top down.
		drag(a.mImageView, s.centerX(), s.bottom, 0, -s.height() / 4f);
		Rect r = a.mCrop.getCropRect();
		assertEquals(0, r.left);
		assertEquals(360, r.width());
		assertTrue(r.top > 10 && r.bottom < 190);
		assertTrue(save.isEnabled());

		// No idle here: the save has been written but onPostExecute has not yet run on the looper.
		save.performClick();
		// The saver has written but not reported back yet: Back is refused.
		a.onBackPressed();
		assertEquals(a.getString(R.string.saving_text), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		idle();
		// Only once the looper delivers the result does the editor finish.
		assertTrue(a.isFinishing());

		Bitmap out = BitmapFactory.decodeFile(path);
		// The crop is in shown units, half the file, so a 360-wide crop saves 720 pixels.
		assertEquals(2 * r.width(), out.getWidth());
		assertEquals(2 * r.height(), out.getHeight());
		// Each corner of the output should keep its quadrant colour, sampled 5 px in from the
		// corner.
		int w = out.getWidth() - 5, h = out.getHeight() - 5;
		assertPixel(RED, out, 5, 5);
		assertPixel(BLUE, out, w, 5);
		assertPixel(GREEN, out, 5, h);
		assertPixel(WHITE, out, w, h);
	}

	@Test
	public void rotateSnapsToAQuarterTurnAndSavesTheRotatedFile() throws Exception {
		String path = makeImage("rotate.jpg");
		PanEditorActivity a = open(path);
		click(a, R.id.rotate_btn);
		View save = a.findViewById(R.id.save_btn);
		assertFalse(save.isEnabled());
		// Rotate mode shows no crop selection.
		assertEquals(0, a.mImageView.mHighlightViews.size());

		EditImageView v = a.mImageView;
		// The width spans 360 degrees, so a drag over 80/360 of it turns 80 degrees and snaps on
		// release to 90.
		drag(v, 10, v.getHeight() / 2, v.getWidth() * 80 / 360f, 0);
		assertEquals(90f, v.getCurrentAngle(), 0f);
		assertTrue(save.isEnabled());
		save.performClick();
		idle();
		assertTrue(a.isFinishing());

		// Robolectric's default (legacy) graphics give a matrix-drawn bitmap its mapped size but
		// not its pixels, so the quarter turn is checked by the swapped size.
		Bitmap out = BitmapFactory.decodeFile(path);
		// A quarter turn swaps the 800x400 file to 400x800.
		assertEquals(400, out.getWidth());
		assertEquals(800, out.getHeight());
	}

	@Test
	public void mirrorSavesTheMirroredFile() throws Exception {
		String path = makeImage("mirror.jpg");
		ActivityController<PanEditorActivity> c = start(path);
		PanEditorActivity a = c.get();
		click(a, R.id.mirror_btn);
		// The user leaves the app and comes back before saving.
		c.pause().stop().restart().start().resume();
		assertEquals(0, a.mImageView.mHighlightViews.size());
		View save = a.findViewById(R.id.save_btn);
		assertTrue(save.isEnabled());
		save.performClick();
		// Unlike the crop save, the editor is already finishing before the looper runs.
		assertTrue(a.isFinishing());
		idle();

		// The JPEG was rewritten as a PNG of the same size (pixels: see the rotate test).
		byte[] head = new byte[4];
		try (FileInputStream in = new FileInputStream(path)) {
			in.read(head);
		}
		// Bytes 1 to 3 of the PNG signature spell "PNG"; the file keeps its .jpg name.
		assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
		Bitmap out = BitmapFactory.decodeFile(path);
		assertEquals(800, out.getWidth());
		assertEquals(400, out.getHeight());
	}

	@Test
	public void releaseSnapsToTheNearestQuarterTurnWithHalvesRoundedUp() throws Exception {
		PanEditorActivity a = open(makeImage("snap.jpg"));
		click(a, R.id.rotate_btn);
		EditImageView v = a.mImageView;
		// A drag over 3/8 of the width turns 135 degrees (span 360).
		float d = v.getWidth() * 3 / 8f;
		// Each drag starts from the angle the last one snapped to: 0+135 rounds up to 180, then
		// 180-135=45 rounds to 90, 90-135=-45 rounds to 0, and 0-135=-135 rounds to -90.
		float[] expected = {180, 90, 0, -90}; // 135, then 45, -45 and -135
		for (int i = 0; i < expected.length; i++) {
			drag(v, v.getWidth() / 2f, 10, i == 0 ? d : -d, 0);
			assertEquals(expected[i], v.getCurrentAngle(), 0f);
		}
	}

	@Test
	public void ratioButtonsStartTheirDefaultSelections() {
		// The editor takes the gallery's cached bitmap when there is one.
		String path = new File(Constants.panDir, "ratio.jpg").getPath();
		// The cache is keyed by path; no file exists, so the editor works only from this 1500x1000
		// bitmap.
		ApplicationData.getInstance().getCache().put(path,
				Bitmap.createBitmap(1500, 1000, Bitmap.Config.ARGB_8888));
		PanEditorActivity a = open(path);
		// Free crop takes 90% of each side, centred: 5% of 1500 is 75 and 5% of 1000 is 50.
		assertEquals(new Rect(75, 50, 1425, 950), a.mCrop.getCropRect());

		// 16:9 is wider than the image: 1500 x (93 * 9), then 90% of that.
		click(a, R.id.ratio_16_9_btn);
		// 1500/16 is 93 in integer division, times 9 gives 837; 90% gives 1350x753, centred in
		// 1000 from 123 to 876.
		assertEquals(new Rect(75, 123, 1425, 876), a.mCrop.getCropRect());
		assertTrue(a.findViewById(R.id.save_btn).isEnabled());

		// 4:3 fits the height: (333 * 4) x 1000, then 90%.
		click(a, R.id.ratio_4_3_btn);
		// 1000/3 is 333, times 4 gives 1332; 90% gives about 1199x900, centred in 1500 from 151 to
		// 1349.
		assertEquals(new Rect(151, 50, 1349, 950), a.mCrop.getCropRect());
		// Choosing a second ratio leaves a single selection.
		assertEquals(1, a.mImageView.mHighlightViews.size());
	}

	/** Robolectric's native graphics, as on a device: a crop of the whole image is the source. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cropOfTheWholeImageSavesTheWholeFile() throws Exception {
		String path = makeImage("whole.jpg");
		PanEditorActivity a = open(path);
		Rect s = a.mCrop.mScreenRect;
		// Dragging the left edge a full width out stops at the image side; since growth is about
		// the centre, the right side reaches the image too.
		drag(a.mImageView, s.left, s.centerY(), -s.width(), 0);
		s = a.mCrop.mScreenRect;
		drag(a.mImageView, s.centerX(), s.top, 0, -s.height());
		// The whole shown image, 400x200.
		assertEquals(new Rect(0, 0, 400, 200), a.mCrop.getCropRect());

		click(a, R.id.save_btn);
		assertTrue(a.isFinishing());
		Bitmap out = BitmapFactory.decodeFile(path);
		// A full-image crop saves the full 800x400 file, and native graphics let its pixels be
		// checked too.
		assertEquals(800, out.getWidth());
		assertEquals(400, out.getHeight());
		assertPixel(RED, out, 5, 5);
		assertPixel(WHITE, out, 795, 395);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aFileThatCannotBeDecodedClosesTheEditor() throws Exception {
		Constants.panDir.mkdirs();
		File f = new File(Constants.panDir, "corrupt.jpg");
		// Text that BitmapFactory cannot decode.
		Files.write(f.toPath(), "not a picture".getBytes("US-ASCII"));
		// The editor gives up while it is being set up.
		assertTrue(open(f.getPath()).isFinishing());

		// So does a cached portrait whose file no longer decodes.
		ApplicationData.getInstance().getCache().put(f.getPath(),
				Bitmap.createBitmap(300, 900, Bitmap.Config.ARGB_8888));
		// A cached bitmap does not keep the editor open when the file itself does not decode.
		assertTrue(open(f.getPath()).isFinishing());
	}

	@Test
	public void aPortraitTurnsOnlyByTheUsersAngle() throws Exception {
		String path = makeImage("portrait.jpg", 300, 900);
		// The exact bytes are kept so the next save can be checked for changing nothing.
		byte[] before = Files.readAllBytes(new File(path).toPath());
		// A drag that snaps back to 0 leaves the file as it was.
		assertTrue(rotateAndSave(path, 10).isFinishing());
		// A 10-degree drag snaps back to 0, so the file is not rewritten at all.
		assertArrayEquals(before, Files.readAllBytes(new File(path).toPath()));

		// A quarter-turn drag writes a quarter turn.
		rotateAndSave(path, 90);
		Bitmap out = BitmapFactory.decodeFile(path);
		// A 300x900 portrait turned a quarter becomes 900x300.
		assertEquals(900, out.getWidth());
		assertEquals(300, out.getHeight());
	}

	/** Opens the editor, drags the rotation by the given degrees (span 360) and saves. */
	private static PanEditorActivity rotateAndSave(String path, float degrees) {
		PanEditorActivity a = open(path);
		click(a, R.id.rotate_btn);
		EditImageView v = a.mImageView;
		// Same span as the other rotate tests: the whole width stands for 360 degrees.
		drag(v, 10, 10, v.getWidth() * degrees / 360f, 0);
		// click idles the looper, so the save has finished when this returns.
		click(a, R.id.save_btn);
		return a;
	}
}
