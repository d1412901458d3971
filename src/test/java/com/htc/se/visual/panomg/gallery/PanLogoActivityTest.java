/*
 * Checks where the splash screen leads once Constants.SPLASH_SCREEN_DURATION has passed: the intro
 * on a first run or when a last app version of 0 is stored, otherwise capture. Back pressed during
 * the splash launches nothing and finishes the activity, and a pause and resume still give only
 * one launch. Stored state carries over between activities within one test, which is why the
 * second launch in a test can go elsewhere.
 */
package com.htc.se.visual.panomg.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.htc.se.visual.panomg.PanOMGActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PanLogoActivityTest {

	/**
	 * The launch is delayed, so the looper is moved on by the full splash duration after setup and
	 * the optional Back.
	 */
	private PanLogoActivity launchAndWait(boolean pressBack) {
		ActivityController<PanLogoActivity> controller = Robolectric.buildActivity(PanLogoActivity.class).setup();
		if (pressBack) {
			controller.get().onBackPressed();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.SPLASH_SCREEN_DURATION));
		return controller.get();
	}

	@Test
	public void launchOpensIntroOnFirstRunThenCapture() {
		PanLogoActivity first = launchAndWait(false);
		Intent intro = shadowOf(first).getNextStartedActivity();
		assertEquals(PanIntroActivity.class.getName(), intro.getComponent().getClassName());
		assertEquals(true, first.isFinishing());

		// The first launch left its record, so a second launch in the same test goes to capture.
		PanLogoActivity second = launchAndWait(false);
		Intent capture = shadowOf(second).getNextStartedActivity();
		assertEquals(PanOMGActivity.class.getName(), capture.getComponent().getClassName());
	}

	@Test
	public void upgradeOpensIntroAndBackCancelsLaunch() {
		PanLogoActivity logo = Robolectric.buildActivity(PanLogoActivity.class).get();
		// Written before setup so the launch reads it; with 0 stored, the intro opens.
		logo.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt(Constants.LAST_APP_VERSION, 0).commit();
		Intent intro = shadowOf(launchAndWait(false)).getNextStartedActivity();
		assertEquals(PanIntroActivity.class.getName(), intro.getComponent().getClassName());

		// Back during the splash cancels the pending launch, and the activity still finishes.
		PanLogoActivity cancelled = launchAndWait(true);
		assertNull(shadowOf(cancelled).getNextStartedActivity());
		assertEquals(true, cancelled.isFinishing());
	}

	@Test
	public void pauseAndResumeDuringTheSplashLaunchOnce() {
		ActivityController<PanLogoActivity> controller = Robolectric.buildActivity(PanLogoActivity.class).setup();
		// Pausing and resuming before the delay ends must not schedule a second launch.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.SPLASH_SCREEN_DURATION));
		Intent intro = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(PanIntroActivity.class.getName(), intro.getComponent().getClassName());
		// A second started intent would show up here.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}
}
