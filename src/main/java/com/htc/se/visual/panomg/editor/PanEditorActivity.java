/*
 * Runs a full-screen editor for one image named by the launching intent. The user can crop it
 * freely or to 16:9 or 4:3, rotate it, or mirror it, and the result is then written back to the
 * same file before the activity closes. onCreate builds the menus and starts ImageViewLoader,
 * which takes the bitmap from the shared cache or decodes it, then prepares the rotate bitmap and
 * installs a default selection. mCroppingState records the chosen mode, and the save button uses
 * it to pick one of three AsyncTask savers; every mode restarts from mLastChangedBitmap. Before
 * saving, the cache entries for the path are evicted, and button presses are reported to the
 * Google Analytics tracker and, for mode and save buttons, to the BDILogger tracker.
 */
package com.htc.se.visual.panomg.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.htc.se.visual.panomg.AnalyticsSampleApp;
import com.htc.se.visual.panomg.R;
import com.htc.se.visual.panomg.gallery.ApplicationData;
import com.htc.studio.software.BDILogger.BDILog;
import com.htc.studio.software.BDILogger.BDILogBuilder;
import com.htc.studio.software.BDILogger.BDILogger;
import com.htc.studio.software.BDILogger.Tracker;

/**
 * Single click listener for the menu bar and for every button on the edit panel; onClick tells
 * them apart by view id.
 */
public class PanEditorActivity extends Activity implements View.OnClickListener {

  /**
   * The option layout holds the inflated menu bar (cut, undo, redo, save). The main layout hosts
   * the edit panel of mode buttons, which is only attached on the first start or when cut is
   * pressed.
   */
  private LinearLayout        mEditOptionLayout;
  private LinearLayout        mEditMainLayout;
  private RelativeLayout      mEditMenuWidget;
  private RelativeLayout      mEditLayoutWidget;           

  private ImageButton         mCutBtn;                     
  private ImageButton         mUndoBtn;
  private ImageButton         mRedoBtn;
  private ImageButton         mSaveBtn;

  /**
   * Bitmap the current mode works on; startCropping and startMirroring reset it to
   * mLastChangedBitmap, and the default selection is sized from its width and height.
   */
  public Bitmap               mBitmap;
  /**
   * Bitmap shown in rotate mode: the same object as mBitmap for landscape or square images,
   * otherwise a 90-degree-turned decode of the file assigned later on the handler.
   */
  public Bitmap               mRotateBitmap;
  /**
   * Selection currently on the image view; startMirroring clears it, and the crop and mirror saves
   * both test it.
   */
  public SelectView           mCrop;
  public EditImageView        mImageView;

  /**
   * 0 until the first onStart, then 100 free crop, 101 ratio 16:9, 102 ratio 4:3, 103 rotate, 104
   * mirror; save and makeDefault both branch on it.
   */
  private int                 mCroppingState;

  boolean                     mWaitingToPick;
  /**
   * Set while onSaveCroppedImage runs so a second call returns at once.
   */
  boolean                     mSaving;

  public int                  mPosition;
  public String               mImgPath;
  public String               mLastImgPath;

  /**
   * Kept so savingInProgress and onBackPressed can ask whether a background write is running.
   */
  private CropImageSaver      mCropSaver = null;
  private ReflectImageSaver   mReflectionSaver = null;
  private RotateImageSaver    mRotateSaver = null;

  private final Handler       mHandler = new Handler();
  private static final float  DEFAULT_ROTATE_SPAN = 360F;
  private static final float  DEFAULT_ANGLE       = 0.0F;
  /**
   * Angle from the user's drag, snapped to a multiple of 90 when the touch ends.
   */
  float                       rotateDegrees;
  /**
   * 90 when the loaded bitmap is portrait, else 0; RotateImageSaver adds it to the view's angle
   * before writing.
   */
  private float               mOrientation = DEFAULT_ANGLE;

  /**
   * Newest pending rotation; it is replaced on every drag step so only the latest angle is
   * applied.
   */
  private Runnable            queuedRotationChange;
  /**
   * The bitmap the loader produced: each mode restarts from it, the crop saver receives it, and a
   * successful mirror save recycles it.
   */
  private Bitmap              mLastChangedBitmap;


  private BDILogger                 mLogger;
  private Tracker                   mTracker;

  /**
   * Caches shared through ApplicationData and keyed by image path, so edits here change what other
   * screens read; mMirrorBmp is built once and reused.
   */
  private LruCache<String, Bitmap>  mLruCache;
  private LruCache<String, Bitmap>  mLruThumbnailCache;
  private Bitmap                    mMirrorBmp;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_pan_editor);

    // Caches are fetched before the UI is built, since the save paths evict from them by path.
    mLruCache = ApplicationData.getInstance().getCache();
    mLruThumbnailCache = ApplicationData.getInstance().getThumbnailCache();
    // Order matters: the views must exist before onCreateCropImage looks up the image view, and
    // mTracker must be set before onStart calls activityStart on it.
    initializeUIComponent();
    getBDILoggerInstance();
    onCreateCropImage();
  }

  private void getBDILoggerInstance() {
    mLogger = BDILogger.getInstance(getApplicationContext());
    mTracker = mLogger.getTracker();
  }
  
  @Override
  protected void onStart() {
	  super.onStart();
	  // Needs mTracker, which getBDILoggerInstance sets in onCreate.
	  mTracker.activityStart(this);
	  
	  // The first start opens free crop with the edit panel shown. A later start, after the user
	  // left and came back, keeps the mode and the edit in progress.
	  if (mCroppingState == 0) {
	    LinearLayout.LayoutParams params = getLayoutParams();		
	    mEditMainLayout.setVisibility(View.VISIBLE);
	    mEditMainLayout.removeAllViews();		
	    mEditMainLayout.addView(mEditLayoutWidget, params);		
	    mCutBtn.setBackgroundResource(R.drawable.cut_pressed);
	    mCutBtn.setContentDescription("cut_pressed");
	  
	    // Free crop is the starting mode; startCropping reads this state to size the default
	    // selection.
	    mCroppingState = 100;
	    setEnabledAllOptions();
	    ((ImageButton) mEditLayoutWidget.findViewById(R.id.crop_btn)).setImageResource(R.drawable.crop_pressed);
	    ((ImageButton) mEditLayoutWidget.findViewById(R.id.crop_btn)).setContentDescription("crop_pressed");
	  }
  }
  
  @Override
  protected void onStop() {
	  super.onStop();
	  mTracker.activityStop(this);
  }
  
  private void initializeUIComponent() {

    mEditOptionLayout = (LinearLayout) findViewById(R.id.editoption_layout);
    mEditOptionLayout.setOnClickListener(this);

    mEditMainLayout = (LinearLayout) findViewById(R.id.mainedit_layout);            
    // Both panels are inflated with no parent so they can be attached later with MATCH_PARENT
    // params; the edit panel is reattached each time cut is pressed.
    mEditMenuWidget = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.edit_menu_layout, null);
    mEditLayoutWidget = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.edit_layout, null);		

    LinearLayout.LayoutParams params = getLayoutParams();
    mEditOptionLayout.addView(mEditMenuWidget, params);

    mCutBtn = (ImageButton) mEditMenuWidget.findViewById(R.id.cut_btn);
    mCutBtn.setOnClickListener(this);

    mUndoBtn = (ImageButton) mEditMenuWidget.findViewById(R.id.undo_btn);
    mUndoBtn.setOnClickListener(this);
    // Undo and redo stay hidden; the crop saver still enables undo, which has no visible effect.
    mUndoBtn.setVisibility(View.GONE);
    mRedoBtn = (ImageButton) mEditMenuWidget.findViewById(R.id.redo_btn);
    mRedoBtn.setOnClickListener(this);
    mRedoBtn.setVisibility(View.GONE);
    mSaveBtn = (ImageButton) mEditMenuWidget.findViewById(R.id.save_btn);
    mSaveBtn.setOnClickListener(this);
    // Undo, redo and save start disabled until a mode enables save.
    disableEditOptionButton();

    mEditLayoutWidget.findViewById(R.id.crop_btn).setOnClickListener(this);
    mEditLayoutWidget.findViewById(R.id.ratio_16_9_btn).setOnClickListener(this);
    mEditLayoutWidget.findViewById(R.id.ratio_4_3_btn).setOnClickListener(this);
    mEditLayoutWidget.findViewById(R.id.rotate_btn).setOnClickListener(this);
    mEditLayoutWidget.findViewById(R.id.mirror_btn).setOnClickListener(this);

  }

  private void disableEditOptionButton() {
    mUndoBtn.setEnabled(false);
    mRedoBtn.setEnabled(false);
    mSaveBtn.setEnabled(false);
  }

  private LinearLayout.LayoutParams getLayoutParams() {
    return new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT);
  }

  /**
   * Does nothing unless the edit panel is on screen; it then resets the mode icons, hides the
   * panel and restores the cut icon.
   */
  public void closeOptions() {
    if (mEditMainLayout.isShown()) {
      setEnabledAllOptions();
      mEditMainLayout.setVisibility(View.GONE); 
      mCutBtn.setBackgroundResource(R.drawable.cut_normal);
      mCutBtn.setContentDescription("cut_normal");
    }
  }

  /**
   * cut normal -> pressed, other button pressed ->
   * normal
   */
  @Override
  public void onClick(View view) {

    // Each mode case sets mCroppingState, resets all mode icons, then marks its own as pressed;
    // the reset must come first or it would overwrite the pressed icon.
    switch (view.getId()) {
    case R.id.cut_btn:
      setupScreen(this, "Cut Page");
  	  setupEvent(this, "Editor Menu", "Click", "Cut Button");
      LinearLayout.LayoutParams params = getLayoutParams();
      mEditMainLayout.setVisibility(View.VISIBLE);
      mEditMainLayout.removeAllViews();
      mEditMainLayout.addView(mEditLayoutWidget, params);
      mCutBtn.setBackgroundResource(R.drawable.cut_pressed);
      mCutBtn.setContentDescription("cut_pressed");
      break;
    case R.id.crop_btn:
      setupScreen(this, "Crop Page");
      setupEvent(this, "Editor Menu", "Click", "Crop Button");
      // Free crop turns save off, while the ratio cases below turn it on.
      mSaveBtn.setEnabled(false);
      mCroppingState = 100;
      setEnabledAllOptions();
      ((ImageButton) mEditLayoutWidget.findViewById(R.id.crop_btn)).setImageResource(R.drawable.crop_pressed);
      ((ImageButton) mEditLayoutWidget.findViewById(R.id.crop_btn)).setContentDescription("crop_pressed");
      startCropping();  
      BDILog cropLog =  BDILogBuilder.createEvent("button", "click", "crop", null).build();
      mTracker.send(cropLog);
      break;
    case R.id.ratio_16_9_btn:
      setupScreen(this, "Ratio 16:9 Page");
      setupEvent(this, "Editor Menu", "Click", "Ratio 16:9 Button");
      enableSave();
      mCroppingState = 101;
      setEnabledAllOptions();
      ((ImageButton) mEditLayoutWidget.findViewById(R.id.ratio_16_9_btn)).setImageResource(R.drawable.ratio_16_9_pressed);
      ((ImageButton) mEditLayoutWidget.findViewById(R.id.ratio_16_9_btn)).setContentDescription("ratio_16_9_pressed");
      startCropping();   
      BDILog ratio16Log =  BDILogBuilder.createEvent("button", "click", "ratio16", null).build();
	  mTracker.send(ratio16Log);
      break;
    case R.id.ratio_4_3_btn:
      setupScreen(this, "Ratio 4:3 Page");
      setupEvent(this, "Editor Menu", "Click", "Ratio 4:3 Button");
      enableSave();
      mCroppingState = 102;
      setEnabledAllOptions();
      ((ImageButton) mEditLayoutWidget.findViewById(R.id.ratio_4_3_btn)).setImageResource(R.drawable.ratio_4_3_pressed);
      ((ImageButton) mEditLayoutWidget.findViewById(R.id.ratio_4_3_btn)).setContentDescription("ratio_4_3_pressed");
      startCropping();      
      BDILog ratio4Log =  BDILogBuilder.createEvent("button", "click", "ratio4", null).build();
	  mTracker.send(ratio4Log);
      break;
    case R.id.rotate_btn:
    	setupScreen(this, "Rotate Page");
        setupEvent(this, "Editor Menu", "Click", "Rotate Button");
    	mCroppingState = 103;
    	// setRotateView also sets state 103 itself and swaps in mRotateBitmap with the rotate
    	// listener attached.
    	setRotateView();
    	setEnabledAllOptions();
    	((ImageButton) mEditLayoutWidget.findViewById(R.id.rotate_btn)).setImageResource(R.drawable.rotate_pressed);
    	((ImageButton) mEditLayoutWidget.findViewById(R.id.rotate_btn)).setContentDescription("rotate_pressed");		
    	BDILog rotateLog =  BDILogBuilder.createEvent("button", "click", "rotate", null).build();
	    mTracker.send(rotateLog);
	    break;
    case R.id.mirror_btn:
      setupScreen(this, "Mirror Page");
      setupEvent(this, "Editor Menu", "Click", "Mirror Button");
      // Pressing mirror again while already mirroring does nothing, so the image is not flipped
      // back or logged twice.
      if (mCroppingState != 104) {
        mCroppingState = 104;
        setEnabledAllOptions();
        ((ImageButton) mEditLayoutWidget.findViewById(R.id.mirror_btn)).setImageResource(R.drawable.mirror_pressed);
        ((ImageButton) mEditLayoutWidget.findViewById(R.id.mirror_btn)).setContentDescription("mirror_pressed");
        startMirroring();      
        BDILog mirrorLog =  BDILogBuilder.createEvent("button", "click", "mirror", null).build();
	    mTracker.send(mirrorLog);
      }
      break;
    case R.id.save_btn:
      setupEvent(this, "Editor Menu", "Click", "Save Button");
  	  // The save button becomes unclickable here, so a second tap cannot start a second saver.
  	  displaySavePressed();
      // 104 saves the mirror, 103 the rotation, and every other state (the three crop modes) the
      // selection.
      if(mCroppingState == 104) {
    	onSaveReflectedImage();
      } else if (mCroppingState == 103) {
    	onSaveRotatedImage();  
    	  
      } else {
        onSaveCroppedImage();
      }
      BDILog saveLog =  BDILogBuilder.createEvent("photo", "save", "save", null).build();
	  mTracker.send(saveLog);
      break;
    default :
      break;
    }
  }
  
  private void displaySavePressed() {
	  mSaveBtn.setBackgroundResource(R.drawable.save_pressed);
	  mSaveBtn.setContentDescription("save_pressed");
	  mSaveBtn.setClickable(false);
  }

  private void startMirroring() {
    // Clearing mCrop lets onSaveReflectedImage pass its guard.
    mCrop = null;
    if (mImageView.mHighlightViews.size() > 0) {
      SelectView hv = mImageView.mHighlightViews.get(0);
      mImageView.remove(hv);
    }

    // Detaching the rotate listener stops drags from rotating the mirrored preview.
    mImageView.setOnRotateChangeListener(null);		
    // Restarts from the loaded original, dropping any crop or rotate preview.
    mBitmap = mLastChangedBitmap;
    mImageView.resetBitmapBaseView(mBitmap, true);
    // The mirror is built once; later mirror presses reuse the same bitmap.
    if(mMirrorBmp == null) {
    	mMirrorBmp = getMirrorImage(mBitmap);
    }

    mImageView.setImageBitmap(mMirrorBmp);
    mSaveBtn.setEnabled(true);
  }

  private void onSaveReflectedImage() {
    // Runs only when no selection is active, which startMirroring ensures.
    if (mCrop == null) {

      // The full-size entry is dropped and the evicted thumbnail recycled; the full-size slot then
      // holds the mirrored bitmap while the file is rewritten in the background.
      mLruCache.remove(mImgPath);
      Bitmap bitmap = mLruThumbnailCache.remove(mImgPath);
      if (bitmap != null) {
        bitmap.recycle();
      }
      mLruCache.put(mImgPath, mMirrorBmp);

      mReflectionSaver = new ReflectImageSaver();
      mReflectionSaver.execute();
    }
  }

  public void enableSave() {
    mSaveBtn.setEnabled(true);
  }

  /**
   * preScale(-1, 1) flips horizontally; the new bitmap has the same width and height as the input,
   * built without filtering.
   */
  private Bitmap getMirrorImage(Bitmap bitmap) {
    Matrix matrixMirror = new Matrix();
    matrixMirror.preScale(-1.0f, 1.0f);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrixMirror, false);
  }

  /**
   * Puts all five mode buttons back to their normal icons and descriptions; callers then mark the
   * chosen mode as pressed.
   */
  private void setEnabledAllOptions() {
    ((ImageButton) mEditLayoutWidget.findViewById(R.id.crop_btn)).setImageResource(R.drawable.crop_normal);
    ((ImageButton) mEditLayoutWidget.findViewById(R.id.ratio_16_9_btn)).setImageResource(R.drawable.ratio_16_9_normal);
    ((ImageButton) mEditLayoutWidget.findViewById(R.id.ratio_4_3_btn)).setImageResource(R.drawable.ratio_4_3_normal);
    ((ImageButton) mEditLayoutWidget.findViewById(R.id.rotate_btn)).setImageResource(R.drawable.rotate_normal);
    ((ImageButton) mEditLayoutWidget.findViewById(R.id.mirror_btn)).setImageResource(R.drawable.mirror_normal);

    ((ImageButton) mEditLayoutWidget.findViewById(R.id.crop_btn)).setContentDescription("crop_normal");
    ((ImageButton) mEditLayoutWidget.findViewById(R.id.ratio_16_9_btn)).setContentDescription("ratio_16_9_normal");
    ((ImageButton) mEditLayoutWidget.findViewById(R.id.ratio_4_3_btn)).setContentDescription("ratio_4_3_normal");
    ((ImageButton) mEditLayoutWidget.findViewById(R.id.rotate_btn)).setContentDescription("rotate_normal");
    ((ImageButton) mEditLayoutWidget.findViewById(R.id.mirror_btn)).setContentDescription("mirror_normal");
  }
  
  private void setRotateView() {
      mCroppingState = 103;

      // For a portrait image the view is turned back by mOrientation (90) to offset the 90 degrees
      // baked into mRotateBitmap.
      mImageView.reset();		
      mImageView.setImageBitmap(mRotateBitmap);

      mImageView.rotate(-mOrientation);				
      mSaveBtn.setEnabled(false);
      mImageView.setOnRotateChangeListener(mRotateListener);
      // The angle count restarts at 0 and any queued rotation is dropped, so an earlier session's
      // drag is not applied.
      mImageView.setRotatedAngle(0);
      mImageView.setRotateSpan(DEFAULT_ROTATE_SPAN);
      rotateDegrees = 0F;
      queuedRotationChange = null;	

      // Centering is deferred by 10 ms to a later handler message rather than done inline.
      mHandler.postDelayed(new Runnable() {

        @Override
        public void run() {
          mImageView.center(true,true);
        }
      }, 10);		
  }
  
  private EditImageView.OnRotateChangeListener   mRotateListener = new EditImageView.OnRotateChangeListener() {

	    @Override
	    public void onAngleChanged(float degree, boolean isFromUser) {

	      // Only user drags change the angle; programmatic changes are ignored.
	      if(isFromUser) {
	        rotateDegrees = degree;			
	        transformPhotoView(degree);
	      }
	    }

	    @Override
	    public void onStartTrackingTouch() {
	    }

	    @Override
	    public void onStopTrackingTouch() {
	      // On release the angle snaps to the nearest multiple of 90, and that value is applied
	      // and stored in the view.
	      roundRotateDegrees();
	      transformPhotoView(rotateDegrees);
	      mImageView.setRotatedAngle(rotateDegrees);
	    }	

	    private void transformPhotoView(final float degree) {
	      // Pulls the previous pending rotation off the view's queue, so a fast drag applies only
	      // its newest angle.
	      if(queuedRotationChange != null) {
	        mImageView.remove(queuedRotationChange);
	      }

	      queuedRotationChange = new Runnable() {	
	        @Override
	        public void run() {
	          mImageView.rotate(degree);
	        }
	      }; 
	      mImageView.queue(queuedRotationChange);
	    }
  };
  
  private void roundRotateDegrees() {
    // Snaps to the nearest quarter turn, with halves rounding up: 130 gives 130/90 = 1.44, which
    // rounds to 1, so 90; 135 gives 1.5, so 180; -50 gives -0.56, so -90; -45 gives -0.5, so 0.
    if(rotateDegrees % 90 != 0) {
      rotateDegrees = Math.round(rotateDegrees / 90) * 90;
    }
  }  

  private void onCreateCropImage() {

      // Opening the editor is reported as the cut page.
      setupScreen(this, "Cut Page");
      setupEvent(this, "Editor Menu", "Click", "Cut Button");
      mImageView = (EditImageView) findViewById(R.id.edit_pan_image);

      final Intent intent = getIntent();
      // The image path is required: LruCache.get throws on a null key, and the loader looks it up
      // first.
      mPosition = intent.getIntExtra("pan_edit_img_pos", 0);
      mImgPath = intent.getStringExtra("img_path");

      // Loading runs off the main thread; the view stays empty until onPostExecute.
      new ImageViewLoader().execute();
  }
  
  private class ImageViewLoader extends AsyncTask< Void, Void, Bitmap> {

  	@Override
  	protected Bitmap doInBackground(Void... params) {
  		final LruCache<String, Bitmap> cache = ApplicationData.getInstance().getCache();
  		// A cache hit avoids decoding; on a miss BitmapUtils.thumbBitmap builds it from the path.
  		mBitmap = cache.get(mImgPath);
  		if(mBitmap == null) {
  			mBitmap = BitmapUtils.thumbBitmap(PanEditorActivity.this, false, mImgPath);
  		} 		
  		// mBitmap and mLastChangedBitmap are written on the worker thread and read on the main
  		// thread in onPostExecute.
  		mLastChangedBitmap =  mBitmap;
  		return mBitmap;
  	}

  	@Override
  	protected void onPostExecute(Bitmap result) {
  		super.onPostExecute(result);
  		// Either a failed decode or a cached bitmap that was already recycled closes the editor.
  		if (mBitmap == null || mBitmap.isRecycled()) {
  			finish();
  		}
  		else {
  			// The rotate bitmap is prepared before the view is reset and rebased, and only then
  			// does startCropping add the selection.
  			setRotateBitmap();
  			mImageView.reset();
  			mImageView.resetBitmapBaseView(mBitmap, true);
  			startCropping();
  		}
  	}
  }
  
  private void setRotateBitmap() {
	    // A square image counts as landscape and keeps angle 0.
	    if(mBitmap.getWidth() < mBitmap.getHeight()) {
	      mOrientation = 90;		
	    } else {
	      mOrientation = DEFAULT_ANGLE;		
	    }

	    if(mOrientation != DEFAULT_ANGLE) {
	      // The full-size decode, 90-degree turn and scaling run in a later main-thread message,
	      // not in the loader.
	      mHandler.post(new Runnable() {

	        @Override
	        public void run() {
	          Matrix m = new Matrix();
	          Bitmap bmp = BitmapFactory.decodeFile(mImgPath);
	          // A file that no longer decodes (the loaded bitmap may come from the cache) closes
	          // the editor, as the loader does.
	          if (bmp == null) {
	            finish();
	            return;
	          }
	          m.postRotate(mOrientation);
	          // Filtering is on for the rotation; BitmapUtils.createScaledBitmap then scales the
	          // turned copy.
	          Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	          mRotateBitmap = BitmapUtils.createScaledBitmap(PanEditorActivity.this, rotatedBmp);
	        }
	      });
	    } else {
	      // Landscape images rotate the same bitmap that cropping uses.
	      mRotateBitmap = mBitmap;		
	    }
	  }

  private void onSaveCroppedImage() {

    // Without a selection, or with a save already running, nothing happens.
    if (mCrop == null || mSaving) {
      return;
    }

    mSaving = true;

    Rect rect = mCrop.getCropRect();
    int croppedWidth = rect.width();
    int croppedHeight = rect.height();

    // A null crop result closes the editor; mSaving then stays set, which no longer matters.
    Bitmap newBitmap = BitmapUtils.cropBitmap(this, mBitmap, mImgPath, rect.left, rect.top, croppedWidth, croppedHeight);

    if (newBitmap == null) {
      finish();
    }
    else {
      // The selection overlay is removed so the view no longer shows the crop frame.
      if (mImageView.mHighlightViews.size() > 0) {
        SelectView hv = mImageView.mHighlightViews.get(0);
        mImageView.remove(hv);

      }
      mBitmap = newBitmap;
      // mSaving covers only this main-thread part; the saver reports its own progress through
      // isExecuting.
      mSaving = false;

      mLruCache.remove(mImgPath);
      Bitmap bitmap = mLruThumbnailCache.remove(mImgPath);
      if (bitmap != null) {
        bitmap.recycle();
      }

      // The saver gets the selection rectangle and is executed with the uncropped loaded bitmap.
      mCropSaver = new CropImageSaver(rect);
      mCropSaver.execute(mLastChangedBitmap);
    }
  }
  
  private class CropImageSaver extends AsyncTask<Bitmap, Void, Void> {
	    /**
	     * Becomes true only once doInBackground starts, so savingInProgress reports false between
	     * execute and that point.
	     */
	    private boolean isExecuting = false;
	    Rect mRect;
	    
	    public CropImageSaver(Rect rect) {
	      mRect = rect;
	    }
	    
	    public boolean isSavingInProgress() {
	      return isExecuting;
	    }
	    
	    @Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Runs on the main thread before the write.
			mSaveBtn.setEnabled(false);
			mUndoBtn.setEnabled(true);
		}
	    
	    @Override
		protected Void doInBackground(Bitmap... bmps) {
	      isExecuting = true;
	      BitmapUtils.saveScaledPicture(mImgPath, bmps[0], mRect.left , mRect.top, mRect.width(), mRect.height());
	      return null;
		}
	    
	    @Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isExecuting = false;

			// The editor closes as soon as the file has been written.
			finish();
		}
	}
  
  private void onSaveRotatedImage() {
    // Both entries for the path are evicted so other screens reload the rewritten file.
    mLruCache.remove(mImgPath);
    mLruThumbnailCache.remove(mImgPath);

    mRotateSaver = new RotateImageSaver();
    mRotateSaver.execute();
  }
  
  private class RotateImageSaver extends AsyncTask<Void, Void, Void> {
	    private boolean isExecuting = false;
	    
	    public boolean isSavingInProgress() {
	      return isExecuting;
	    }
	    
		@Override
		protected Void doInBackground(Void... parmas) {
			isExecuting = true;

	      // The file is rewritten only when the view's angle plus mOrientation is nonzero; a view
	      // angle of -90 on a portrait image (mOrientation 90) sums to 0 and leaves the file as it
	      // was.
	      if (mImageView.getCurrentAngle() + mOrientation != 0) {
			BitmapUtils.saveRotatedPicture(PanEditorActivity.this, mImgPath, mImageView.getCurrentAngle() + mOrientation);	      }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			isExecuting = false;
			// The editor closes whether or not anything was written.
			PanEditorActivity.this.finish();
		}
	}
  
  private void clearLastUsedBitmap() {
    // Recycles only if the bitmap is still live; ReflectImageSaver calls this from its background
    // thread after a successful write.
    if (mLastChangedBitmap != null && (! mLastChangedBitmap.isRecycled())) {
      mLastChangedBitmap.recycle();
    }
  }
  private void startCropping() {

	  // Skipped while finishing, for example when the loader's result arrives after the editor has
	  // closed.
	  if((!isFinishing())) {
		  mImageView.setOnRotateChangeListener(null);
		  // Each crop mode starts from the loaded original, dropping any mirror or rotation
		  // preview.
		  mBitmap = mLastChangedBitmap;		
		  mImageView.setImageBitmap(mLastChangedBitmap);			
		  // Called directly rather than posted; run itself posts the selection setup to a later
		  // message.
		  mCatchCropEvents.run();

		  mHandler.postDelayed(new Runnable() {

			  @Override
			  public void run() {
				  mImageView.center(true,true);
			  }
		  }, 100);	
	  }
  }
    
  Runnable mCatchCropEvents = new Runnable() {
	    // Matrix taken from the view each time run is called and handed to the new selection.
	    Matrix mImageMatrix;
	    float mScale = 1.0F;

	    private void makeDefault() {

	      // Only one selection is kept; any earlier one is removed first.
	      clearExistingView();

	      SelectView hv = new SelectView(mImageView);
	      final int width = mBitmap.getWidth();
	      final int height = mBitmap.getHeight();
	      Rect imageRect = new Rect(0, 0, width, height);

	      int cropWidth = 0;
	      int cropHeight = 0;
	      boolean isMaintainingAspectRatio = false;  

	      // Free crop and rotate select the whole image with a free aspect; any other state leaves
	      // a zero-size selection at the centre.
	      if (mCroppingState == 100 || mCroppingState == 103) {
	        cropWidth = width;
	        cropHeight = height;
	        isMaintainingAspectRatio = false;				
	      } else if (mCroppingState == 101) {
	        // The height is truncated to a whole number of ninths before multiplying: for
	        // 4000x1000, 1000/9 = 111 and 111*16 = 1776, which fits, so 1776x1000. For 1000x4000,
	        // 7104 is too wide, so the width becomes 1000 and the height 62*9 = 558.
	        cropWidth = (int)(height / (float)9) * 16;
	        if(cropWidth > width) {
	          cropWidth = width;
	          cropHeight = (int)(width / (float)16) * 9;
	        } else {
	          cropHeight = height; 
	        }
	        isMaintainingAspectRatio = true;
	      } else if (mCroppingState == 102) {
	        // The same rule for 4:3: for 3000x1000, 1000/3 = 333 and 333*4 = 1332, giving
	        // 1332x1000.
	        cropWidth = (int)(height / (float)3) * 4;
	        if(cropWidth > width) {
	          cropWidth = width;
	          cropHeight = (int)(width / (float)4) * 3;
	        } else {
	          cropHeight = height;
	        }
	        isMaintainingAspectRatio = true;
	      } 

	      // default selection covers 90% of the chosen area, centered
	      cropWidth = cropWidth * 9 / 10;
	      cropHeight = cropHeight * 9 / 10;

	      // Centred: in the 4000x1000 16:9 case, 90% gives 1598x900, at x = 1201 and y = 50.
	      int x = (width - cropWidth) / 2;
	      int y = (height - cropHeight) / 2;

	      RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);		
	      // isMaintainingAspectRatio locks the ratio while the user resizes the selection.
	      hv.setup(mImageMatrix, imageRect, cropRect, isMaintainingAspectRatio);

	      mImageView.add(hv);
	    }

	    private void clearExistingView() {
	      if(mImageView.mHighlightViews.size() > 0) {
	        SelectView hv = mImageView.mHighlightViews.get(0);
	        mImageView.remove(hv);
	      }
	    }

	    @Override
	    public void run() {

	      mImageMatrix = mImageView.getImageMatrix();
	      mScale = 1F / mScale;

	      // Posted so the selection is built in a later message, after the current image change.
	      mHandler.post(new Runnable() {

	        @Override
	        public void run() {

	          makeDefault();

	          mImageView.invalidate();
	          // mCrop is updated only when exactly one selection exists; otherwise it keeps its
	          // previous value.
	          if (mImageView.mHighlightViews.size() == 1) {
	            mCrop = mImageView.mHighlightViews.get(0);
	            mCrop.setFocus(true);
	          }
	        }
	      });
	    }
	 };
	   
  private class ReflectImageSaver extends AsyncTask<Bitmap, Void, Boolean> {
    private boolean isExecuting = false;
    
    public boolean isSavingInProgress() {
      return isExecuting;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
       
        // The editor closes before the write starts; the background write and the failure toast
        // still run after that.
        finish();
       }

    @Override
	protected Boolean doInBackground(Bitmap... bmps) {
    	isExecuting = true;
    	// The mirrored file is produced from the path alone; mMirrorBmp is not passed to the
    	// write.
    	boolean result =  BitmapUtils.saveReflectedPicture(mImgPath);
    	if (result) {
    		// The original is recycled only after a successful write.
    		clearLastUsedBitmap();
    	}
    	return result;
    }

    @Override
	protected void onPostExecute(Boolean result) {

    	// On failure a memory error message is shown.
    	if (!result) {
    		String error = getResources().getString(R.string.memory_error_text);
    		Toast.makeText(PanEditorActivity.this, error, Toast.LENGTH_LONG).show();
    	}

    	isExecuting = false;
    }
  }
  
  @Override
  public void onBackPressed() {
    // Back is refused with a toast while a save reports progress.
    if (savingInProgress() == false) {
      super.onBackPressed();
    } else {
      String msg = this.getResources().getString(R.string.saving_text);
      Toast.makeText(PanEditorActivity.this, msg, Toast.LENGTH_SHORT).show();
    }
  }
  
  private boolean savingInProgress() {
    // Only the first non-null saver is asked, in the order crop, reflect, rotate.
    if (mCropSaver != null) {
      return mCropSaver.isSavingInProgress();
    }
    
    if (mReflectionSaver != null) {
      return mReflectionSaver.isSavingInProgress();
    }
    
    if (mRotateSaver != null) {
      return mRotateSaver.isSavingInProgress();
    }
    
    return false;
  }
  
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

 /**
   * Logging setup screen 
   * @param org_activity which activity of the screen to be set up
   * @param target_view what name of the screen to be set up
   */
  public void setupScreen(Activity org_activity, String target_view) {
	// Get tracker.
	com.google.android.gms.analytics.Tracker gat_t = ((AnalyticsSampleApp) org_activity.getApplication()).getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
	
	// Set screen name.
	gat_t.setScreenName(target_view);

	// Send a screen view.
	gat_t.send(new HitBuilders.AppViewBuilder().build());
  }    
    
  /**
  * Logging setup event to report user interactions
  * @param org_activity which activity of the event to be set up
  * @param eventCategory activity name of the screen
  * @param eventAction What the user did or did not do
  * @param eventLabel what text label to be reported
  */ 
  public void setupEvent(Activity org_activity, String eventCategory, String eventAction, String eventLabel) {
	// Get tracker.
	com.google.android.gms.analytics.Tracker t = ((AnalyticsSampleApp) org_activity.getApplication()).getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);

	// Like setupScreen, this casts the application to AnalyticsSampleApp, so it fails with a
	// ClassCastException under any other application class.
	t.send(new HitBuilders.EventBuilder()
        .setCategory(eventCategory)
        .setAction(eventAction)
        .setLabel(eventLabel)
        .build());
  }    
}
