/*
 * Shows, full screen, the image whose path arrives in the PAN_EDIT_IMG_PATH intent extra, and
 * reports start and stop to the analytics tracker. The bitmap is decoded in onCreate, recycled in
 * onStop and decoded again from the same path in onRestart.
 */
package com.htc.se.visual.panomg.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.htc.se.visual.panomg.R;
import com.htc.se.visual.panomg.editor.BitmapUtils;
import com.htc.studio.software.BDILogger.BDILogger;
import com.htc.studio.software.BDILogger.Tracker;

public class PanFullScreenActivity extends Activity {

	Bitmap mBitmap;
	private Tracker mTracker;

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap mBitmap) {
		this.mBitmap = mBitmap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first, since onStart and onStop both use mTracker.
		getBDILoggerInstance();
		// Window flags are set before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.pan_zoom_layout);
		String filePath = getIntent().getStringExtra(Constants.PAN_EDIT_IMG_PATH);

		mBitmap = BitmapUtils.makeBitmap(filePath);
        ImageView imageVw = (ImageView) findViewById(R.id.image_view);
		imageVw.setImageBitmap(mBitmap);

		setBitmap(mBitmap);
	}

	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop.
		mTracker.activityStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop recycled the bitmap, so the image is decoded again before the screen shows.
		mBitmap = BitmapUtils.makeBitmap(getIntent().getStringExtra(Constants.PAN_EDIT_IMG_PATH));
		((ImageView) findViewById(R.id.image_view)).setImageBitmap(mBitmap);
	}

	protected void onStop() {
		super.onStop();

		// Frees the bitmap's pixels once the activity stops, and onRestart decodes it again; the
		// checks skip a null or already recycled bitmap.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		this.mTracker.activityStop(this);
	}

	private void getBDILoggerInstance() {
		BDILogger logger = BDILogger.getInstance(getApplicationContext());
		mTracker = logger.getTracker();
	}

}
