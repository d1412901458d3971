/*
 * Connects a back-facing NV21 camera, a motion sensor and a location service to the native
 * panorama engine. Texture, preview and picture callbacks from the camera go to static native
 * methods. Each rendered frame calls runFrame between onDrawBegin and onDrawEnd, then acts on the
 * returned int array: it triggers autofocus, locks 3A and takes a picture, or unlocks 3A. onResume
 * starts the sensors and pushes accelerometer calibration from preferences, and onPause stops the
 * sensors before the base pause. Subclasses must implement onMessage and may extend
 * onSaveImageComplete.
 */
package com.htc.se.visual.panomg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import evteza.balai.framework.BalaiCamera;
import evteza.balai.framework.BalaiView;
import evteza.balai.framework.LocationService;
import evteza.balai.framework.MotionSensor;

/**
 * PanOMGView is used for updating library frame and handling all the call backs
 *
 */
public abstract class PanOMGView extends BalaiView {
    
	public PanOMGView(Context context) {
		super(context, null);
		// Renderer callbacks use camera_, which is assigned later in this constructor.
		super.setRenderer(new PanOMGView.Renderer());
		
		motionSensor_ = new MotionSensor(context, true, true, false, false ); 
		locationService_ = new LocationService(context);
	
		camera_ = new BalaiCamera(this, BalaiCamera.CAMERA_FACING_BACK, BalaiCamera.PREVIEW_FORMAT_NV21) {
			
            @Override
            protected int createGLTextureExternalOES(int width, int height, float fov) {
                // The native side creates the external texture with the preview size and field of
                // view it is given.
                return createVideoCameraTexture(width, height, fov);               
            }

            @Override
            protected void destroyGLTextureExternalOES(int externalOESTexture) {
                destroyVideoCameraTexture();
            }
			
            @Override
            protected void onCameraPreview(byte[] nv21,
            		int width, int height, boolean onPreviewCall) {
                // Every preview frame goes to native code, together with whether it came from the
                // preview callback.
                PanOMGView.onCameraPreviewFrame(nv21, width, height, onPreviewCall);
            }

            @Override
            protected void onCameraImageTaken(byte[] imagedata) {
                // The taken picture's JPEG bytes are only handed to native code for EXIF parsing;
                // nothing is written to a file here.
                PanOMGView.parseEXIF(imagedata);
            }
        };
        
        // Asks for the preview and picture sizes closest to 1280x720.
        camera_.setBestPreviewSize(1280, 720 );  //720P
        camera_.setBestPictureSize(1280, 720 );  //720P
	}


    /**
     * Builds the path as storage root plus origin and broadcasts a media scan, so the file shows
     * up in the media store. A null origin only logs an error.
     */
    public void onSaveImageComplete(String origin){
        if(origin!=null){
            Uri fileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + origin));
            getContext().sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
        }else{
            Log.e( TAG_NAME, "empty file name!");
        }
    }
    
    /**
     * The resume call for Activity class
     */
    @Override
    public void onResume()
    {
    	super.onResume();
    	if(motionSensor_!=null) motionSensor_.onStart();
    	if(locationService_!=null) locationService_.onStart();
    	
    	SharedPreferences mSp ;
        mSp = getContext().getSharedPreferences("AccelParameters",Context.MODE_PRIVATE);
        // The key is spelled "Calibreated" and has to match exactly what the calibration writer
        // stores.
        boolean if_calibrated = mSp.getBoolean("Calibreated",false);
        if(if_calibrated == true){
            float[] par = new float[6];
            for(int i=0 ; i<6 ; i++){
            // The saved values interleave scale and offset per axis: par0, par2 and par4 are X, Y
            // and Z scales, and par1, par3 and par5 are the offsets. For example, par0=1.02 and
            // par1=0.1 give scaleX 1.02 and offsetX 0.1. Missing keys read as -1000.
            par[i] =  mSp.getFloat("par"+i,-1000);
            }
            setAccelerometerCalibrationData( par[0],par[2],par[4],
            						   par[1],par[3],par[5]);
        }
        else {
        	// Without calibration, an identity transform is sent: scale 1 and offset 0 on every
        	// axis.
        	setAccelerometerCalibrationData( 1,1,1, 0,0,0);
        }            

    }
    
    /**
     * The paused call for Activity class. 
     */
    @Override
    public void onPause()
    {
    	// The sensors stop before the base pause runs, which is the reverse of the order in
    	// onResume.
    	if(motionSensor_!=null) motionSensor_.onStop();
    	if(locationService_!=null) locationService_.onStop();	
    	super.onPause();
 
    }
       
    
    private class Renderer extends BalaiView.Renderer {
        private Renderer() {
            super();
        }
        /**
         * Overide the surface created call back for Renderer object.
         */        
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) 
        {
            super.onSurfaceCreated(gl, config);
            camera_.onGLSurfaceCreated();
            // The native engine is always told that both exposure and white-balance locks are
            // supported.
            setCameraCaps(true, true);
        }
        
        /**
         * Overide the onDestroySurface call back for Renderer object.
         */ 
		@Override
		public void onDestroySurface(){
            // The camera releases its GL resources before the base class tears down the surface.
            camera_.onDestroyGLSurface();
			super.onDestroySurface();
		}

        /**
         * Overide the onDrawFrame call back for Renderer object.
         */ 		
		@Override
		public void onDrawFrame(GL10 gl) {
			camera_.onDrawBegin();
            int message[] = runFrame();
            camera_.onDrawEnd();
            // message[0] selects the action; for the lock case, message[1] to message[3] carry its
            // flags.
            switch(message[0]) {
            case message_trigger_AF:   
                camera_.triggerAutoFocus();
                break;
            case  message_set_start_pano :
                Log.i(TAG_NAME, "message_set_start_pano");
                break; 
            case message_set_lock3a:
                if (camera_ != null) {
                    // A nonzero message[3] triggers autofocus before locking. message[1] and
                    // message[2] become the second and third lock3A arguments.
                    if (message[3] != 0) {
                        camera_.triggerAutoFocus();
                    }
                    camera_.lock3A(false, message[1] != 0, message[2] != 0);
                    if(locationService_!=null){
                    	try{
                    		// GPS data is added on a best-effort basis; a failure is only logged,
                    		// and the picture is still taken.
                    		camera_.setGPSMetaData(locationService_.getLastKnownLocation());
                    	}catch(Exception e){
                    		Log.e(TAG_NAME, "fail to get GPS data :" + e.getMessage());
                    	}
                    	
                    }
                    camera_.takePicture();    
                }
                break;
            case message_set_end_pano:
                if (camera_ != null) {
                    // Ending the panorama releases every 3A lock.
                    camera_.lock3A(false, false, false);
                }
                break;
            default:
                // 0 means no message for this frame
                if (message[0] != 0) {
                    Log.e(TAG_NAME, "unhandled message - " + message[0]);
                }
                break;
            }
		}
    }

	
	
      
    public abstract void onMessage(int message_type, int param, String extra);
   
    private static native void setCameraCaps(boolean has_auto_exposure_lock_support, boolean has_auto_white_balance_lock_support);
    private native int[] runFrame();
    
    private static native void onCameraPreviewFrame( byte [] cameraData, int width, int height, boolean on_preview);
    
    private static native int createVideoCameraTexture(int width, int height, float fov);
    private static native void destroyVideoCameraTexture();
    
    private static native void parseEXIF(byte [] jpegImageData);

	private static native void setAccelerometerCalibrationData(float scaleX, float scaleY, float scaleZ, float offsetX, float offsetY,float offsetZ);
    
    private static final String TAG_NAME = "PanOMGView";
    private BalaiCamera camera_;
    private MotionSensor motionSensor_;
    private LocationService locationService_;
    
    /**
     * Command codes compared against runFrame()[0]; they have to match the values the native
     * engine returns.
     */
    private static final int message_trigger_AF			  			     =	 696883218;
    private static final int message_set_start_pano                      =    1211453734;
    private static final int message_set_end_pano                        =    1211453735;
    private static final int message_set_lock3a                          =    -1995292360;

}
