/*
 * Runs the panorama capture screen: it locks the screen to landscape, lays a bottom-centred guide
 * text over the native panorama view, and reads a camera picture size once at creation. Messages
 * that the view gets from the native library are moved onto the UI thread and routed through
 * captureEvents. When guide mode is on, captureEvents updates the guide text, and it always sends
 * "photo" start, capture and stop events through the tracker. Each start-type message replaces
 * mCaptureId with a fresh random id, and that id is later written into the saved image's EXIF and
 * into the save event. mTracker is set in onStart, so message handling and onStop rely on onStart
 * having run first.
 */
package com.htc.se.visual.panomg;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextPaint;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.se.visual.panomg.gallery.ApplicationData;
import com.htc.se.visual.panomg.gallery.Constants;
import com.htc.studio.software.BDILogger.BDILog;
import com.htc.studio.software.BDILogger.BDILogBuilder;
import com.htc.studio.software.BDILogger.BDILogger;
import com.htc.studio.software.BDILogger.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import evteza.balai.framework.BalaiActivity;
import evteza.balai.framework.BalaiView;

/**PanOMGActivity is the panorama capture screen of the application
 */
public class PanOMGActivity extends BalaiActivity {

    static {
        // Both native libraries load when the class is first initialised, so they are in place
        // before the view built in createView calls any of its native methods.
        System.loadLibrary("panostitcher");
        System.loadLibrary("panomg");
    }


    /**
     * Width and height of the first entry in the camera's supported picture-size list, attached to
     * every start event.
     */
    private double mCameraResolutionHeight;
    private double mCameraResolutionWidth;
    /**
     * Tile count from the latest capture-tile message; only the save event reads it.
     */
    private int mTotalNoTiles;
    /**
     * Random id of the current capture. Every start-type message replaces it, and the capture,
     * stop and save events and the EXIF tag all reuse it.
     */
    private String mCaptureId;
    private Tracker mTracker;
	/**
	 * Preferences file "guide_mode"; its "guide_state" flag is stored inverted relative to
	 * Constants.GUIDE_STATUS.
	 */
	private SharedPreferences mGuidePref;
    /**
     * Guide overlay created hidden; captureEvents shows it and swaps its text as capture
     * progresses.
     */
    TextView textView_;

    /**
     * Overridden method onCreate
     * Sets landscape orientation, reads the guide mode and adds the guide text view
    */    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		LinearLayout main=new LinearLayout(this);
		
		mGuidePref = getSharedPreferences("guide_mode", MODE_PRIVATE);
    	// A stored guide_state of true turns the guide off. A missing key reads as false, so guide
    	// mode is on by default. GUIDE_STATUS is static, so every reader of Constants sees this
    	// value.
    	if(mGuidePref.getBoolean("guide_state", false)){
    		Constants.GUIDE_STATUS = false;
    	}else{
    		Constants.GUIDE_STATUS = true;
    	}
 	
     //plugin the guide view
     textView_=new TextView(this);
     textView_.setVisibility(View.INVISIBLE);
     textView_.setText("I am a toaster!");
     textView_.setTextColor(Color.WHITE);
     textView_.setTextSize(20);
     textView_.setBackgroundColor(Color.argb(0x80, 0, 0, 0));
     
     // The font is always loaded from assets, but it is only applied outside TW, CN and HK; those
     // regions get fake bold on the default paint instead.
     Typeface face=Typeface.createFromAsset(getAssets(), "fonts/kozuka_gothic_pro_h.otf");
     
     /**
      * Taiwan, China and Hong Kong regions will not use the font kozuka_gothic_pro_h,
      * use bold font for these regions
      */
     if (Locale.getDefault().getCountry().equals("TW") || Locale.getDefault().getCountry().equals("CN") || Locale.getDefault().getCountry().equals("HK")) {
         TextPaint tp_textView_= textView_.getPaint();
         tp_textView_.setFakeBoldText(true);
		}else {
			 textView_.setTypeface(face);
		}
   
     // addContentView below adds this container on top of the existing content, so the guide text
     // floats over the panorama view from createView.
     RelativeLayout lContainerLayout= new RelativeLayout(this);
     lContainerLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT , RelativeLayout.LayoutParams.WRAP_CONTENT ));

         RelativeLayout.LayoutParams lButtonParams = new RelativeLayout.LayoutParams(
                 RelativeLayout.LayoutParams.WRAP_CONTENT,
                 RelativeLayout.LayoutParams.WRAP_CONTENT);

         // These two rules pin the guide text to the bottom centre of the container.
         lButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
         lButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
         textView_.setLayoutParams(lButtonParams);
         lContainerLayout.addView(textView_);
     
     addContentView(lContainerLayout,new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT));
      Point point = new Point();
      WindowManager wm = getWindowManager();
      Display display = wm.getDefaultDisplay();
      display.getSize(point);
         
         // Opens camera 0 synchronously while onCreate is still running.
         getCaptureResolution();
         
                 
     }

    
	@Override
    protected void onStart(){
        super.onStart();
        // The tracker is fetched again on every start from the logger singleton.
        getBDILoggerInstance();
        mTracker.activityStart(this);
    }
	

     @Override
    protected void onStop(){
    	super.onStop();
    	// Depends on mTracker having been set by onStart.
    	mTracker.activityStop(this);
    } 
	
    
    /**Initializing the mCameraResolutionWidth and mCameraResolutionHeight at the beginning
     */
    private void getCaptureResolution(){

        // The camera is held only long enough to read its parameters and is released right after.
        Camera camera_ = Camera.open(0);
        Camera.Parameters params = camera_.getParameters();
        List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();
        // Takes whichever size the camera lists first; the list order comes from the camera, not
        // from this code.
        Camera.Size maxPictureSize = supportedPictureSizes.get(0);
        camera_.release();
        mCameraResolutionWidth = maxPictureSize.width;
        mCameraResolutionHeight = maxPictureSize.height;

     }

    @Override
    protected BalaiView createView() {
    	
		// Anonymous subclass that supplies the abstract onMessage and extends onSaveImageComplete.
		return  new PanOMGView(this) {
			
			/**
			 *  overridden method on class PanOMGView which get Message from library
			 */
			@Override
			public void onMessage(final int code, final int param, final String extra) {
                // captureEvents changes views, and views may only be touched on the UI thread, so
                // the message is posted there.
                runOnUiThread(new Runnable() {
					@Override
					public void run() {
						captureEvents(code,param,extra);	
					}
				});
			}

			/**overridden method of PanOMGView
			 *for encoding EXIF data on complete capture
			 *and Sending BDI event when Save completed
			 */
			@Override
			public void onSaveImageComplete(String origin) {
				// The base method sends the media-scan broadcast first. An IOException from the
				// EXIF write is only printed, so the save event is still sent.
				super.onSaveImageComplete(origin);
				try {
					setExifInfo(origin);
				} catch (IOException e) {
					e.printStackTrace();
				}
				sendLogOnSave(origin);        
			}
		};
	}

    /**All messages thrown from the library are handled in this method.
     * This method controls the Guide messages displayed to user during capture
     * and sends BDI events whenever a capture starts, captures a tile or stops.
     * 
     * @param code The code of message
     * @param param
     * @param extra
     */
    private void captureEvents(int code, int param, String extra){
              
        // Every branch except stop and capture-tile treats its message as a new capture: it issues
        // a fresh id and sends a start event carrying the camera resolution.
        if(code == Constants.PAN_PRESS_BUTTON_CODE){
        
        	if(!Constants.GUIDE_STATUS) {
        		textView_.setVisibility(View.INVISIBLE);
        	} else {
        		textView_.setVisibility(View.VISIBLE);
        		textView_.setText(R.string.start_capturing);
        	}
        	//Capture started Generate Unique capture id
        	mCaptureId = generateCaptureId();        	
        	//BDI event to send start capture log
        	BDILog startCaptureLog = BDILogBuilder.createEvent("photo", "start", mCaptureId, mCameraResolutionWidth, mCameraResolutionHeight, null).build();
        	mTracker.send(startCaptureLog);
        	
        
        }else if(code == Constants.PAN_MOVE_CODE){  
        	if(!Constants.GUIDE_STATUS) {
        		textView_.setVisibility(View.INVISIBLE);
        	} else {
        		textView_.setVisibility(View.VISIBLE);
        		textView_.setText(R.string.hold_phone_up);
        	}
        	
        	//Capture started Generate Unique capture id
        	mCaptureId = generateCaptureId();        	
        	//BDI event to send start capture log
        	BDILog startCaptureLog = BDILogBuilder.createEvent("photo", "start", mCaptureId, mCameraResolutionWidth, mCameraResolutionHeight, null).build();
        	mTracker.send(startCaptureLog);
        	
        	
        }else if((code == Constants.PAN_STOP_CAPTURE_CODE)){
        	
        	// The stop event reuses the current id and sends param as a double in the last slot,
        	// with no resolution values.
        	BDILog stopCaptureLog = BDILogBuilder.createEvent("photo", "stop", mCaptureId, null, null, (double)param).build();
        	mTracker.send(stopCaptureLog);
        } else if((code == Constants.PAN_IMG_CODE)){
        	// The gallery opens only when extra equals "Open Gallery", ignoring case. A new id and
        	// start event follow, so the next capture is not tied to the previous one.
        	if(("Open Gallery").equalsIgnoreCase(extra)){
            startActivity(new Intent(PanOMGActivity.this,PanGalActivity.class));
            mCaptureId = generateCaptureId();
            
            BDILog startCaptureLog = BDILogBuilder.createEvent("photo", "start", mCaptureId, mCameraResolutionWidth, mCameraResolutionHeight, null).build();
            mTracker.send(startCaptureLog);}
        
             
        }else if((code==Constants.PAN_CAPTURE_TILE_CODE)){
        	if(!Constants.GUIDE_STATUS) {
        		textView_.setVisibility(View.INVISIBLE);
        	} else {
        		textView_.setVisibility(View.VISIBLE);
        		textView_.setText(R.string.move_directions);
        	}
        	// param is the tile count. It is both logged here and kept for the save event.
        	BDILog captureTileLog = BDILogBuilder.createEvent("photo", "capture", mCaptureId, (long)param).build();
        	mTotalNoTiles = param;
        	
        	mTracker.send(captureTileLog);
        	        	
        }else if((code==Constants.PAN_START_CAPTURE_CODE)){
        	if(!Constants.GUIDE_STATUS) {
        		textView_.setVisibility(View.INVISIBLE);
        	} else {
        		textView_.setVisibility(View.VISIBLE);
        		textView_.setText(R.string.middle_ofWhite_frame);
        	}
        	//Capture started Generate Unique capture id
        	mCaptureId = generateCaptureId();        	
        	//BDI event to send start capture log
        	BDILog startCaptureLog = BDILogBuilder.createEvent("photo", "start", mCaptureId, mCameraResolutionWidth, mCameraResolutionHeight, null).build();
        	mTracker.send(startCaptureLog);
        	
        }else if((code==Constants.PAN_CAPTURING_CODE)){ 
            if(!Constants.GUIDE_STATUS) {
            		textView_.setVisibility(View.INVISIBLE);
            	} else {
            		textView_.setVisibility(View.VISIBLE);
            		textView_.setText(R.string.capturing_pic);
            	}
        	//Capture started Generate Unique capture id
        	mCaptureId = generateCaptureId();        	
        	//BDI event to send start capture log
        	BDILog startCaptureLog = BDILogBuilder.createEvent("photo", "start", mCaptureId, mCameraResolutionWidth, mCameraResolutionHeight, null).build();
        	mTracker.send(startCaptureLog);
        	
        }else if((code==Constants.PAN_FOCUS_DELAY_CODE)){ 
        	if(!Constants.GUIDE_STATUS) {
               	textView_.setVisibility(View.INVISIBLE);
            } else {
               	textView_.setVisibility(View.VISIBLE);
            	textView_.setText(R.string.tilt_phone);
            }
        	// Focus delay also starts a new capture id, like the other start-type messages.
        	mCaptureId = generateCaptureId();

        	BDILog startCaptureLog = BDILogBuilder.createEvent("photo", "start", mCaptureId, mCameraResolutionWidth, mCameraResolutionHeight, null).build();
        	mTracker.send(startCaptureLog);
        	
        }
               
    }
        
    /**To init Logger object
     * */
    private void getBDILoggerInstance(){
    	// The logger singleton is keyed to the application context, so it outlives this activity
    	// instance.
    	BDILogger logger = BDILogger.getInstance(getApplicationContext());
        mTracker = logger.getTracker();    	
    }
    
    /**Save BDI event to send save log
     */
    private void sendLogOnSave(String origin){
    	// Decodes the whole saved panorama only to read its pixel size, then recycles the bitmap
    	// at once.
    	BitmapFactory.Options lEncodingOptions = new BitmapFactory.Options();
        lEncodingOptions.inDither = false;
        lEncodingOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        
        // origin is appended straight to the storage root, so it has to begin with a separator.
        // For example, "/DCIM/p.jpg" gives <root>/DCIM/p.jpg.
        Uri panFileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + origin));
        Bitmap panBitmap = BitmapFactory.decodeFile(panFileUri.getPath());
        int panCaptureResWidth = panBitmap.getWidth();
        int panCaptureResHeight = panBitmap.getHeight();
        panBitmap.recycle();
        // The save event holds the image width, height and last tile count, plus the file path.
        BDILog photoInfoLog = BDILogBuilder.createEvent("photo", "save", mCaptureId, (double)panCaptureResWidth, 
        										(double)panCaptureResHeight, (double)mTotalNoTiles)
        										.addData(panFileUri.getPath(), null, null, null, null).build();

    	mTracker.send(photoInfoLog);
    }
    
    /**Encoding EXIF data
     */
    private void setExifInfo(String origin) throws IOException{
        // Uses the same path as sendLogOnSave. saveAttributes rewrites the file in place with the
        // current mCaptureId.
        Uri fileLocation = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + origin));
        ExifInterface exif = new ExifInterface(fileLocation.getPath());
        exif.setAttribute(Constants.EXIF_TAG_CAPTURE_ID, mCaptureId);
        exif.saveAttributes();
    }
    
    /**To generate unique capture ID
     */
    public String generateCaptureId()
    {
    	    // The alphabet has 46 characters, with the ten digits appearing twice. nextInt(45)
    	    // yields indices 0 to 44, so each character is drawn from the first 45 entries, and
    	    // digits come up about twice as often as letters.
    	    char[] sNumbersAndLetters = "0123456789abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    	    final int length = Constants.CAP_ID_LENGTH;
            char[] randBuffer = new char[length];
            // A new Random is built on each call. Each of the CAP_ID_LENGTH characters is drawn on
            // its own.
            Random        sRandGen          = new Random();
            for (int i=0; i<randBuffer.length; i++) {
            randBuffer[i] = sNumbersAndLetters[sRandGen.nextInt(sNumbersAndLetters.length-1)];
            }
            return new String(randBuffer);
   }
    
    /**Overridden method to remove the cached Bitmaps.
     */
    @Override
    public void onBackPressed()
    {
        // Both bitmap caches are cleared after the base back handling, whenever back is pressed
        // here.
        super.onBackPressed();
        ApplicationData.getInstance().getCache().evictAll();
        ApplicationData.getInstance().getThumbnailCache().evictAll();
        }

}
