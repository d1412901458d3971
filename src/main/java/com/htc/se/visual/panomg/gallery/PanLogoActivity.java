/*
 * Splash screen that opens either the intro or the main screen and then finishes itself. The
 * launch waits for a delayed message that is sent from onResume and removed in onPause, and
 * pressing back sets mDontLaunch so that the message only finishes the activity. The BDILogger
 * tracker is fetched again in every onStart before it is used.
 */
package com.htc.se.visual.panomg.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager.LayoutParams;

import com.htc.se.visual.panomg.PanOMGActivity;
import com.htc.se.visual.panomg.R;
import com.htc.studio.software.BDILogger.BDILogger;
import com.htc.studio.software.BDILogger.Tracker;

@SuppressLint("HandlerLeak")
public class PanLogoActivity extends Activity {

	private Tracker mTracker;
	/**
	 * Set by the back key and read when the delayed message arrives.
	 */
	private boolean mDontLaunch = false;
	/**
	 * Runs 2 seconds after each onResume, unless the screen pauses first. Shows the intro when the installed versionCode is higher
	 * than the stored one (-1 on first run), otherwise the main screen, then stores the current
	 * version.
	 */
	Handler mLauncherHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!mDontLaunch) {
				SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					int lastVersionCode = settings.getInt("last_app_version", -1);
					int currentVersionCode = pInfo.versionCode;
					// On first run the stored value is -1, so any versionCode of 0 or more shows
					// the intro; going from 5 to 6 shows it again, while staying at 6 does not.
					if (currentVersionCode > lastVersionCode) {
						Intent lLauncherScreenIntent = new Intent(PanLogoActivity.this, PanIntroActivity.class);
						startActivity(lLauncherScreenIntent);
					} else {
						Intent lLauncherScreenIntent = new Intent(PanLogoActivity.this, PanOMGActivity.class);
						startActivity(lLauncherScreenIntent);
					}
					// Stored in every launch case, so the intro shows only once per new version;
					// commit writes synchronously.
					settings.edit().putInt("last_app_version", currentVersionCode).commit();
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
			// Runs in every case, including after back or a failed package lookup, so the splash
			// never stays open once the message fires.
			PanLogoActivity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.pan_logo);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Message lMsg = mLauncherHandler.obtainMessage();
		mLauncherHandler.sendMessageDelayed(lMsg, Constants.SPLASH_SCREEN_DURATION);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The next onResume sends the delayed message again, so only one launch happens.
		mLauncherHandler.removeCallbacksAndMessages(null);
	}

	private void getBDILoggerInstance() {
		BDILogger bdiLogger = BDILogger.getInstance(getApplicationContext());
		mTracker = bdiLogger.getTracker();
	}

	@Override
	protected void onStart() {
		super.onStart();
		getBDILoggerInstance();
		mTracker.activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mTracker.activityStop(this);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back does not close the splash at once; it stays until the
		// delayed message finishes it without launching anything.
		mDontLaunch = true;
	}
}
