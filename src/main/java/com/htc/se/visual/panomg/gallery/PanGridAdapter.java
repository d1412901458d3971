/*
 * Backs a grid of thumbnails over the same shared image list and handles selection for sharing and
 * deleting. getView shows a thumbnail from ApplicationData's thumbnail cache or starts a
 * BitmapWorkerTask that decodes one in the background, stores it in the cache and sets it on the
 * view if that view still exists. A long press toggles selection mode; in that mode, taps toggle a
 * path in mViewSelectedlist and a position in mSparseBooleanArray and update the activity's share
 * and delete options, otherwise a tap records the position and asks the activity to launch the
 * gallery. The context must be a PanGalActivity, since several methods cast it.
 */
package com.htc.se.visual.panomg.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.htc.se.visual.panomg.PanGalActivity;
import com.htc.se.visual.panomg.R;
import com.htc.se.visual.panomg.editor.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PanGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	private Context mContext;
	private boolean mSelectionFlag;
	private LayoutInflater mInflater;
	/**
	 * Maps position to selected state for the tick icon in getView; mViewSelectedlist holds the
	 * matching file paths.
	 */
	private SparseBooleanArray mSparseBooleanArray;
	public ArrayList<String> mViewSelectedlist;
	private ArrayList<PanImgObject> mPanImgObj;
	private int width;
	private int height;
	private LruCache<String, Bitmap> mLruCache;
	private int mPosition = 0;
	private int mLastUpdatedSize = 0;
	private int gridHeight;
	private int gridWidth;

	public PanGridAdapter(Context c) {
		mContext = c;
		mSparseBooleanArray = new SparseBooleanArray();
		mViewSelectedlist = new ArrayList<String>();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPanImgObj = ApplicationData.getInstance().getPanImgList();
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		mLruCache = ApplicationData.getInstance().getThumbnailCache();

		// Thumbnail target size: on a 1080x1920 screen gridWidth is 432 and gridHeight 640;
		// gridHeight also sets each item's image height.
		gridHeight = height/3 ;
		gridWidth = (int) ((width/5.0f) * 2);
	}

	@Override
	public int getCount() {
		// Refreshes the list reference on every count so getView and onItemClick index the current
		// shared list.
		mPanImgObj = ApplicationData.getInstance().getPanImgList();
		if(mPanImgObj.size() == 0)
			((PanGalActivity) mContext).showEmptyMsg();
		else if(mLastUpdatedSize == 0)
			((PanGalActivity) mContext).removeEmptyMsg();
		mLastUpdatedSize = mPanImgObj.size();
		return mLastUpdatedSize;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void selectAllItems(boolean value) {
		this.mSelectionFlag = value;
	}

	private class ViewHolder {
		ImageView panIcon;
		ImageView image_tick;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//image path
		String path;
		// A new item view and holder are built on every call.
		View vi = mInflater.inflate(R.layout.grid_item, null);
		ViewHolder holder = new ViewHolder();
		holder.panIcon = (ImageView) vi.findViewById(R.id.pan_item_img);
		holder.panIcon.getLayoutParams().height = gridHeight;
		holder.image_tick = (ImageView) vi.findViewById(R.id.tick_mark);
		vi.setTag(holder);
		holder.panIcon.setTag(position);      


		if (mSelectionFlag == true) {
			holder.image_tick.setVisibility(View.VISIBLE);
		} else {
			holder.image_tick.setVisibility(View.GONE);
		}

		// Skips the image when the position is past the end of the list.
		if(mPanImgObj.size()!=position && position<mPanImgObj.size()){
			path = mPanImgObj.get(position).mFilePath;
			Bitmap bitmap = mLruCache.get(path);

			// On a miss the view first gets a null bitmap, which clears it, and the task fills it
			// in later; the weak reference lets the view be collected while decoding runs.
			if((bitmap == null) || (bitmap.isRecycled())) {
				BitmapWorkerTask task = new BitmapWorkerTask(holder.panIcon, path);
				task.execute();
			}

			holder.panIcon.setImageBitmap(bitmap);

			holder.panIcon.setBackgroundResource(R.drawable.gallery_img_border);
			holder.panIcon.setContentDescription("gallery_img_border");
		}

		// set tick icon based on selection
		if(mSparseBooleanArray.size()!=0) {
			// get returns false for positions never put, so only positions stored as true change
			// the tick background.
			if (mSparseBooleanArray.get(position) == true) {
				holder.image_tick.setBackgroundResource(R.drawable.tick_icon_enable);
				holder.image_tick.setContentDescription("tick_icon_enable");
			}
		}
		return vi;
	}

	//BitmapWorkerTask for Multithreading. Make decoding background

	class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private String path;

		public BitmapWorkerTask(ImageView imageView, String path) {
			this.path = path;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			Bitmap result = BitmapUtils.getThumbnail(path, gridWidth, gridHeight);
			if(result != null){
				// Caching here, on the background thread, lets the next getView for this path skip
				// decoding.
				mLruCache.put(path, result);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (imageViewReference != null && result != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(result);
				}
			}
		}
	}

	public ArrayList<String> getSelectedImageList() {
		return this.mViewSelectedlist;
	}

	public void updateImageList() {
		// Clears both selection records and leaves selection mode, then hides the activity's menu
		// items.
		mSparseBooleanArray.clear();
		mViewSelectedlist.clear();
		selectAllItems(false);
		((PanGalActivity) mContext).hideAllMenuItems();
	}

	public boolean getSelectedFlag() {
		return mSelectionFlag;
	}

	/* Handles a tap on a grid item */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int clickedPos, long id) {
		if (mSelectionFlag == true) {
			// Selection is toggled by path equality; if the selection is empty after the toggle,
			// the options stay shown but disabled.
			String selPath = mPanImgObj.get(clickedPos).mFilePath;
			boolean selectedOrNot;
			if (mViewSelectedlist.contains(selPath)) {
				mViewSelectedlist.remove(selPath);
				selectedOrNot = false;
			} else {
				mViewSelectedlist.add(selPath);
				selectedOrNot = true;
			}
			if (mViewSelectedlist.size() == 0) {
				((PanGalActivity) mContext).showShareDeleteOptions();
				((PanGalActivity) mContext).disableShareDeleteOptions();
			} else {
				((PanGalActivity) mContext).showShareDeleteOptions();
				((PanGalActivity) mContext).enableShareDeleteOptions();
			}
			mSparseBooleanArray.put(clickedPos, selectedOrNot);

			// Redraws the grid so getView shows the new tick state.
			notifyDataSetChanged();

		} else {
			setClickedItemPos(clickedPos);
			((PanGalActivity) mContext).launchGallery();
		}
	}

	public void setClickedItemPos(int clickedPos) {
		mPosition = clickedPos;
	}

	public int getClickedItemPos() {
		return mPosition;
	}
	/* Handles a long press on a grid item: toggles selection mode */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int clickedPos, long id) {
		// Entering selection mode shows the options disabled since nothing is selected yet; a
		// second long press clears everything through updateImageList.
		if (mSelectionFlag == false) {
			selectAllItems(true);
			((PanGalActivity) mContext).showShareDeleteOptions();
			((PanGalActivity) mContext).disableShareDeleteOptions();
		} else {
			updateImageList();
		}
		notifyDataSetChanged();
		// Returning true consumes the long press, so no click is delivered for it.
		return true;
	}

	public void refreshAdapter() {
		updateImageList();
		notifyDataSetChanged();
	}

}
