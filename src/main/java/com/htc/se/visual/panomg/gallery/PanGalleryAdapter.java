/*
 * Feeds a ViewPager with one page per entry of the shared ApplicationData image list, each page
 * showing that image plus two marker views. instantiateItem looks the file path up in the shared
 * LRU cache and, on a miss or a recycled bitmap, decodes it on the calling thread with
 * BitmapUtils.thumbBitmap and caches the result. The page layout depends on the bitmap's aspect
 * ratio, and a tap opens PanFullScreenActivity for the path at that position. getCount also tells
 * the hosting PanGalActivity to show or hide its empty message, so the context passed in must be
 * that activity.
 */
package com.htc.se.visual.panomg.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.se.visual.panomg.PanGalActivity;
import com.htc.se.visual.panomg.R;
import com.htc.se.visual.panomg.editor.BitmapUtils;

import java.util.ArrayList;

public class PanGalleryAdapter extends PagerAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<PanImgObject> mPanImgObj;

	/**
	 * Keyed by file path and obtained from ApplicationData.getCache(), which is a different cache
	 * from the thumbnail cache the grid uses.
	 */
	private LruCache<String, Bitmap> mLruCache;
	/**
	 * Screen width in pixels at construction, used to center the marker positions horizontally.
	 */
	private int mWidth;
	/**
	 * Size seen by the previous getCount call; it starts at 0 so the first non-empty count removes
	 * the empty message.
	 */
	private int mLastUpdatedSize = 0;

	public PanGalleryAdapter(Context context) {
		this.mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPanImgObj = ApplicationData.getInstance().getPanImgList();
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		mWidth = metrics.widthPixels;
		mLruCache = ApplicationData.getInstance().getCache();
	}

	@Override
	public int getCount() {
		// Sizes 0, 3, 3 on successive calls give showEmptyMsg, then removeEmptyMsg, then no call,
		// so the message is only removed when the list goes from empty to non-empty.
		if(mPanImgObj.size() == 0)
			((PanGalActivity) mContext).showEmptyMsg();
		else if(mLastUpdatedSize == 0)
			((PanGalActivity) mContext).removeEmptyMsg();
		mLastUpdatedSize = mPanImgObj.size();
		return mLastUpdatedSize;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key returned by instantiateItem is the page view itself, so identity comparison is
		// enough.
		return view == ((View) object);
	}

	/**
	 * POSITION_NONE makes the pager drop and re-create every page on notifyDataSetChanged, so the
	 * pages follow the list after it is rebuilt.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(View collection, final int position) {
		Log.d("PanGalAdapter", "instantiateItem: " + position);
		final View convertView = mInflater.inflate(R.layout.gallery_item, null);

		final ImageView foto = (ImageView) convertView.findViewById(R.id.single_pan_image);
		final ImageView leftView = (ImageView) convertView.findViewById(R.id.leftview);
		final ImageView rightView = (ImageView) convertView.findViewById(R.id.rightview);
		// Read again so the position indexes the list ApplicationData holds now, not only the
		// reference taken in the constructor.
		mPanImgObj = ApplicationData.getInstance().getPanImgList();
		String path = mPanImgObj.get(position).mFilePath;
		final Bitmap cachedBitmap = mLruCache.get(path);

		Log.d("PanGalleryAdapter", "<<<< result " + cachedBitmap + " path " + path);
		Bitmap result;

		// A recycled cached bitmap counts as a miss; a null decode result is not cached, so the
		// next page creation tries to decode again.
		if((cachedBitmap == null) || (cachedBitmap.isRecycled())){
			result = BitmapUtils.thumbBitmap(mContext, false, path);
			if(result != null){
				mLruCache.put(path, result);
			}
		}
		else
			result = cachedBitmap;

		foto.setImageBitmap(result);
		foto.setBackgroundResource(R.drawable.gallery_img_border);
		foto.setContentDescription("gallery_img_border");

		// These stay 0 when there is no usable bitmap, which selects the MATCH_PARENT fallback
		// below and puts both markers at mWidth / 2.
		int tempWidth = 0;
		int tempHeight = 0;
		if (result != null && !result.isRecycled()) {
			tempWidth = result.getWidth();
			tempHeight = result.getHeight();
			Log.d("PanGalAdapter", "instantiateItem: Width " + tempWidth);
			Log.d("PanGalAdapter", "instantiateItem: height " + tempHeight);
		}

		// Example: mWidth 1080 and a bitmap 800 wide give origin_x 140, left_x 140 + 160 = 300 and
		// right_x 140 + 640 = 780; multiplying before dividing keeps integer precision. A bitmap
		// wider than the screen makes origin_x negative.
		int origin_x = ((mWidth - tempWidth) / 2);
		int left_x = origin_x + (tempWidth * 20 /100);
		int right_x = origin_x + (tempWidth * 80 /100);
		int origin_y = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_pin_top_margin);

		if (tempWidth != 0 && tempHeight != 0) {
			// Wider than 2.5:1 fills the width and wraps the height, e.g. 1000x300 (750 < 1000);
			// 600x300 instead fills the height and wraps the width. All branches use FIT_XY and
			// the same four margins.
			if (tempWidth > (int)(2.5f * tempHeight)) {
				RelativeLayout.LayoutParams paramsPhoto = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				paramsPhoto.addRule(RelativeLayout.CENTER_HORIZONTAL);
				foto.setScaleType(ImageView.ScaleType.FIT_XY);
				int top_margin = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_item_topMargin);
				int bottom_margin = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_item_bottomMargin);
				int left_margin = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_item_leftMargin);
				int right_margin = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_item_rightMargin);
				paramsPhoto.setMargins(left_margin, top_margin, right_margin, bottom_margin);
				foto.setLayoutParams(paramsPhoto);
			} else {
				RelativeLayout.LayoutParams paramsPhoto = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				paramsPhoto.addRule(RelativeLayout.CENTER_HORIZONTAL);
				foto.setScaleType(ImageView.ScaleType.FIT_XY);
				int top_margin = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_item_topMargin);
				int bottom_margin = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_item_bottomMargin);
				int left_margin = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_item_leftMargin);
				int right_margin = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_item_rightMargin);
				paramsPhoto.setMargins(left_margin, top_margin, right_margin, bottom_margin);
				foto.setLayoutParams(paramsPhoto);
			}
		} else {
			RelativeLayout.LayoutParams paramsPhoto = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			paramsPhoto.addRule(RelativeLayout.CENTER_HORIZONTAL);
			foto.setScaleType(ImageView.ScaleType.FIT_XY);
			int top_margin = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_item_topMargin);
			int bottom_margin = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_item_bottomMargin);
			int left_margin = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_item_leftMargin);
			int right_margin = mContext.getResources().getDimensionPixelSize(R.dimen.gallery_item_rightMargin);
			paramsPhoto.setMargins(left_margin, top_margin, right_margin, bottom_margin);
			foto.setLayoutParams(paramsPhoto);
		}
		// No alignment rules are added, so each marker is placed by its left and top margins from
		// the parent's top-left corner; origin_y comes from gallery_pin_top_margin.
		RelativeLayout.LayoutParams paramLeft = new RelativeLayout.LayoutParams
				(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramLeft.setMargins(left_x, origin_y, 0, 0);
		leftView.setLayoutParams(paramLeft);
		RelativeLayout.LayoutParams paramsRight = new RelativeLayout.LayoutParams
				(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsRight.setMargins(right_x, origin_y, 0, 0);
		rightView.setLayoutParams(paramsRight);

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PanFullScreenActivity.class);
				// The path is looked up at tap time, so it is whatever the shared list holds at
				// this index when the tap happens.
				String path = ApplicationData.getInstance().getPanImgList().get(position).mFilePath;
				intent.putExtra("pan_edit_img_path", path);
				mContext.startActivity(intent);
			}
		});
		((ViewPager) collection).addView(convertView);
		// The page must be added to the pager before it is returned; the returned view is what
		// isViewFromObject compares against.
		return convertView;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}
}
