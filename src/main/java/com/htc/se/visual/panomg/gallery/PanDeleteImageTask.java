/*
 * Deletes the selected image files off the UI thread. For each path whose file was deleted or
 * already missing, the matching entry leaves the image list shared through ApplicationData, a
 * media scan broadcast is sent, and publishProgress makes the grid adapter refresh on the UI
 * thread. When done, it logs a delete-confirm event with the selection count and the last
 * directory seen, then clears the caller's selection list.
 */
package com.htc.se.visual.panomg.gallery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.htc.se.visual.panomg.PanGalActivity;
import com.htc.studio.software.BDILogger.BDILog;
import com.htc.studio.software.BDILogger.BDILogBuilder;
import com.htc.studio.software.BDILogger.Tracker;

import java.io.File;
import java.util.ArrayList;

public class PanDeleteImageTask extends AsyncTask<Void, Void, Void> {

    // Class variables
    private static final String TAG = "LoadImageTask";
    private ArrayList<String> mSelectedList;
    private File mFile;
    private PanGridAdapter mPanGridViewAdapter;
    private Context mContext;
    private ArrayList<PanImgObject> mPanImgObj;
    private Tracker mTracker;
    private BDILog deleteConfirmLog;
    /**
     * Written in the background loop and read in onPostExecute: the parent directory of the last
     * path processed, or null if none was.
     */
    String directory;

    public PanDeleteImageTask(ArrayList<String> selectedList,
            PanGridAdapter PanGridViewAdapter, PanGalActivity activity, Tracker tracker) {
        this.mContext = activity;
        // The list object from ApplicationData itself, so removals here are seen by every holder
        // of it.
        this.mPanImgObj = ApplicationData.getInstance().getPanImgList();
        this.mSelectedList = selectedList;
        this.mPanGridViewAdapter = PanGridViewAdapter;
        this.mTracker = tracker;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String filePath;
        Log.i(TAG, "Do in Background Grid Image Deleting");

        try {
            for (int i = 0; i < mSelectedList.size(); i++) {
                filePath = mSelectedList.get(i);
                // Takes everything before the last slash; a path without a slash makes substring
                // throw, and the catch below then ends the whole loop.
                directory = filePath.substring(0, filePath.lastIndexOf("/"));
                mFile = new File(filePath);

                // A file that stays on disk also stays in the list.
                if (mFile.exists() && !mFile.delete()) {
                    continue;
                }
                // Remove file from ArrayList
                removePanImgObj(filePath);
                // Refresh the grid after each deletion
                publishProgress();

            }
        } catch (Exception Ex) {

            // Any exception stops the remaining deletions, but onPostExecute still runs and clears
            // the selection.
            Log.e(TAG, "Error occurred while deleting =" + Ex);

        }
        return null;
    }

    /**
     * Removes the first entry whose path matches ignoring case. The break right after remove
     * leaves the for-each before its iterator advances, which would otherwise throw
     * ConcurrentModificationException. The scan URI comes from mFile, set by the loop to this same
     * path.
     */
    private void removePanImgObj(String filePath) {

        for (PanImgObject panImgObj : this.mPanImgObj) {
            if (panImgObj.mFilePath.equalsIgnoreCase((filePath))) {
                mPanImgObj.remove(panImgObj);

                // Notify the media scanner that the file was removed
                Intent mediaScanIntent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(mFile);
                mediaScanIntent.setData(contentUri);
                mContext.sendBroadcast(mediaScanIntent);
                break;
            }
        }
    }

    /**
     * Runs on the UI thread once per publishProgress call.
     */
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        mPanGridViewAdapter.notifyDataSetChanged();
    }

    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Logs the count of selected files; an empty selection logs 0 with a null directory.
        deleteConfirmLog = BDILogBuilder
                .createEvent(Constants.CATEGORY_PREVIEW_BTN, Constants.ACTION_CLICK, Constants.EVENT_DELETE_CONFRM,
                        (long) mSelectedList.size()).addData(directory, null, null, null, null).build();
        mTracker.send(deleteConfirmLog);

        mPanGridViewAdapter.notifyDataSetChanged();

        mPanGridViewAdapter.updateImageList();

        // Clear selection list
        mSelectedList.clear();
    }
}
