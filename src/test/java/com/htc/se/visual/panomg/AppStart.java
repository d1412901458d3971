/*
 * Runs the app the way a device would start it. bringToFront builds each activity through its
 * whole start-up and prints its name and text, and collectText walks the view tree to gather that
 * text. The loop in start follows each activity the front one starts, until no further activity is
 * started.
 */
package com.htc.se.visual.panomg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.studio.software.BDILogger.stub.StandInLogServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, run by the README's start command: Robolectric is the Android host. It starts
 * the stand-in log and policy server with the logger pointed at it, launches the manifest's
 * MAIN/LAUNCHER activity, lets the splash's two seconds pass, and prints each activity that comes
 * to the front with its visible text.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandInLogServer server = StandInLogServer.start(0, "1", true, app.getPackageName());
		try {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(app.getPackageName());
			ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
			// An explicit class name is needed, because bringToFront loads the activity class from
			// the intent's component.
			main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
			Activity front = bringToFront(main);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Intent next;
			// Each pass takes the intent the current front activity started and builds that
			// activity. It then drains the main looper so the activity's posted work runs before
			// the next check.
			while ((next = shadowOf(front).getNextStartedActivity()) != null) {
				front = bringToFront(next);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity bringToFront(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup drives create, start, resume and visible, so the decor view is attached and shown
		// before its text is read.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		StringBuilder text = new StringBuilder();
		collectText(activity.getWindow().getDecorView(), text);
		System.out.println("[front] " + type.getName() + text);
		return activity;
	}

	private static void collectText(View view, StringBuilder text) {
		// A hidden view adds nothing, and neither does any view in its subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append("\n  ").append(((TextView) view).getText());
		} else if (view.getContentDescription() != null) {
			text.append("\n  [").append(view.getContentDescription()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
