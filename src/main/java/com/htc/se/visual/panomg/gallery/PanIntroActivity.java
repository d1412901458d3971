/*
 * Shows a full-screen, three-page intro in a ViewPager and, once the user is on the last page and
 * keeps swiping, starts PanOMGActivity and finishes. onCreate obtains the BDILogger tracker before
 * onStart and onStop report the activity to it.
 */
package com.htc.se.visual.panomg.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.htc.se.visual.panomg.PanOMGActivity;
import com.htc.se.visual.panomg.R;
import com.htc.studio.software.BDILogger.BDILogger;
import com.htc.studio.software.BDILogger.Tracker;

public class PanIntroActivity extends Activity {
	private ViewPager pager;
	private MyPagerAdapter adapter;
	/**
	 * Must not exceed the length of introImg, which is 3, or instantiateItem reads past the array.
	 */
	private static int				NUM_VIEWS	= 3;
	Bitmap									mBitmap;
	private Tracker mTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before onStart, which calls mTracker.
		getBDILoggerInstance();
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.pan_intro_pager);
		adapter = new MyPagerAdapter(PanIntroActivity.this);
		pager = (ViewPager) findViewById(R.id.view_pager);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private boolean mReadyToLaunch;
			private int mPageSelected;
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int pageNumber) {
				mPageSelected = pageNumber;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// On page index 2 the first scroll-state change only arms mReadyToLaunch and the
				// next one launches; any change seen on another page disarms it, so landing on the
				// last page alone does not leave the intro.
				if (mPageSelected == 2) {
					if (!mReadyToLaunch) {
						mReadyToLaunch = true;
					} else {
						Intent lLauncherScreenIntent = new Intent(PanIntroActivity.this, PanOMGActivity.class);
						startActivity(lLauncherScreenIntent);
						mReadyToLaunch = false;
						PanIntroActivity.this.finish();
					}
				} else {
					mReadyToLaunch = false;
				}
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mTracker.activityStart(this);  
	}

	@Override
	protected void onStop() {
		super.onStop();
		mTracker.activityStop(this);  
	}
	private void getBDILoggerInstance(){
		BDILogger bdiLogger = BDILogger.getInstance(getApplicationContext());
		mTracker = bdiLogger.getTracker();
	}
	private class MyPagerAdapter extends PagerAdapter {
		int[]	introImg	= new int[3];

		public MyPagerAdapter(Context context) {
			super();
			introImg[0] = R.drawable.intro_01;
			introImg[1] = R.drawable.intro_02;
			introImg[2] = R.drawable.intro_03;

		}

		@Override
		public int getCount() {
			return NUM_VIEWS;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			ImageView photoImg = new ImageView(PanIntroActivity.this);
			photoImg.setImageResource(introImg[position]);
			// The description is the drawable's resource id written as text.
			photoImg.setContentDescription("" + introImg[position]);
			((ViewPager) collection).addView(photoImg, 0);
			return photoImg;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((ImageView) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((ImageView) object);
		}

	}

}
