package com.htc.se.visual.panomg.gallery;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Rebuilds the shared image list from Constants.panDir. The folder is read in the background; the
 * list is replaced on the UI thread, just before both adapters are refreshed there.
 */
public class PanGalleryLoader extends AsyncTask<Void, Void, Void> {

	ArrayList<String> mFiles = new ArrayList<String>();
	private PanGalleryAdapter mPanGalleryAdapter;
	private PanGridAdapter mPanGridAdapter;
	private static final String TAG = "LoadImageTask";
	private PanImgObject mPanImgObj;

	// Constructor
	public PanGalleryLoader(PanGalleryAdapter mAdapter,PanGridAdapter mGridAdapter, Context mContext) { 
		this.mPanGalleryAdapter = mAdapter;
		this.mPanGridAdapter = mGridAdapter;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mFiles.clear();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The adapters read the shared list on the UI thread, so it changes only here.
		ApplicationData.getInstance().clearImgList();
		for (String file : mFiles) {
			mPanImgObj = new PanImgObject();
			mPanImgObj.mFilePath = file;
			ApplicationData.getInstance().addPanImg(mPanImgObj);
		}
		mPanGalleryAdapter.notifyDataSetChanged();
		mPanGridAdapter.notifyDataSetChanged();

	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.d(TAG, "doing in background");

		mFiles = sortFile();	
		return null;
	}	

	/* Sort files based on latest */
	private ArrayList<String> sortFile() {
		String ext = ".jpg";
		File[] mFileArray = Constants.panDir.listFiles();
		List<File> list = new ArrayList<File>();
		if(mFileArray != null){
			list.addAll(Arrays.asList(mFileArray));
			// Name order first: Collections.sort is stable, so files with equal modification times
			// keep name order after the time sort.
			Collections.sort(list, new SortFileName());
			// Sort whole list by last modified time, newest first
			Collections.sort(list, new SortFolder());
		}
		ArrayList<String> ImgFileList = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			String file = list.get(i).getPath();
			// Only paths ending in lowercase ".jpg" are listed. A null listFiles result yields an
			// empty list.
			if (list.get(i).getPath().endsWith(ext)) {
				ImgFileList.add(file);
			}
		}
		return ImgFileList;
	}

	/* Inner classes */
	public class SortFolder implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			return f1.lastModified() > f2.lastModified() ? -1 : f1.lastModified() < f2.lastModified() ? 1 : 0;
		}
	}

	public class SortFileName implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			return f1.getName().compareTo(f2.getName());
		}
	}
}
