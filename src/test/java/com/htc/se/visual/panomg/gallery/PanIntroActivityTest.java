/*
 * Checks the three-page intro pager: a swipe moves one page, and a swipe past the last page starts
 * the capture activity and finishes the intro.
 */
package com.htc.se.visual.panomg.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.htc.se.visual.panomg.PanOMGActivity;
import com.htc.se.visual.panomg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanIntroActivityTest {

	/** A finger swipe from right to left across the pager, as the touch screen reports it. */
	private static void swipe(ViewPager pager) {
		// From 90% across, five moves of 15% each cover 75% of the width leftward, 10 ms apart,
		// and lift at 60 ms.
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		float x = pager.getWidth() * 0.9f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			x -= pager.getWidth() * 0.15f;
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void swipingPastLastPageOpensCapture() {
		PanIntroActivity intro = Robolectric.buildActivity(PanIntroActivity.class).setup().get();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.view_pager);
		assertEquals(3, pager.getAdapter().getCount());

		swipe(pager);
		assertEquals(1, pager.getCurrentItem());
		// A swipe between pages starts no activity.
		assertNull(shadowOf(intro).getNextStartedActivity());

		// Jumps to the last page without animation, so the next swipe goes past it.
		pager.setCurrentItem(2, false);
		swipe(pager);
		Intent capture = shadowOf(intro).getNextStartedActivity();
		assertEquals(PanOMGActivity.class.getName(), capture.getComponent().getClassName());
		assertEquals(true, intro.isFinishing());
	}
}
