/*
 * Opens one Android camera that matches a requested facing and streams its preview into an
 * external OES texture, which a SurfaceTexture refreshes on the view's GL thread. When a preview
 * format is requested, it also hands NV21 frames to a worker thread. The render thread drives the
 * lifecycle: onGLSurfaceCreated opens and configures the camera, onDestroyGLSurface tears
 * everything down, and onDrawBegin/onDrawEnd hold the texture lock around drawing. Sizes must be
 * chosen before the camera opens, while focus, 3A locks and GPS data need an open camera. A shared
 * onFocusing_ counter coordinates autofocus retries, picture capture and the preview "active"
 * flag.
 */
package evteza.balai.framework;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/** Camera preview source rendered into a BalaiView
 */
public abstract class BalaiCamera
{
    /**
     * Request codes for the camera facing; onGLSurfaceCreated maps them onto the facing values in
     * Camera.CameraInfo.
     */
    public static final int CAMERA_FACING_ANY = 0x00;   //any cameras
    public static final int CAMERA_FACING_BACK = 0x01;  // 0 in android API, back side
    public static final int CAMERA_FACING_FRONT = 0x02; // 1 in android API, front side

    /**
     * Requested focus behaviours; setFocusModeParameter_ turns each one into a focus-mode string
     * that the device supports.
     */
    public static final int FOCUS_MODE_CONINUOUS = 0x00;
    public static final int FOCUS_MODE_SINGLE = 0x01;
    public static final int FOCUS_MODE_INFINITY = 0x02;
    public static final int FOCUS_MODE_MACRO = 0x03;

    /**
     * NONE skips the NV21 frame callback and its worker thread; NV21 turns both on.
     */
    public static final int PREVIEW_FORMAT_NONE = 0x00;
    public static final int PREVIEW_FORMAT_NV21 = 0x01;

    private static final String TAG_NAME = "BalaiCamera";

    /**
     * Only checks and stores the settings; the camera is not opened until onGLSurfaceCreated.
     * Focus starts as continuous.
     */
    public BalaiCamera(BalaiView theView, int camera_facing, int preview_format)
    {
        if (theView == null) //reject null view pointer
            throw new NullPointerException("BalaiCamera with null view");

        if (camera_facing != CAMERA_FACING_ANY &&
            CAMERA_FACING_BACK != camera_facing &&
            CAMERA_FACING_FRONT != camera_facing)
            throw new IllegalArgumentException("invalid camera facing specified");

        if (preview_format != PREVIEW_FORMAT_NONE &&
            PREVIEW_FORMAT_NV21 != preview_format)
            throw new IllegalArgumentException("invalid preview format");

        owner_ = theView;
        cameraFacing_ = camera_facing;
        previewFormat_ = preview_format;
        focusMode_ = FOCUS_MODE_CONINUOUS;
    }

    /**
     * Accepted only while no camera is open and both sides are positive, because the target is
     * read when the camera is opened. The nearest supported size is used, not this exact one.
     */
    public boolean setBestPreviewSize(int width, int height)
    {
        if (camera_ == null && 0 < width && 0 < height)
        {
            bestPreviewWidth_ = width;
            bestPreviewHeight_ = height;
            return true;
        }
        return false;
    }

    /**
     * Same rules as setBestPreviewSize; the value takes effect only when the camera next opens.
     */
    public boolean setBestPictureSize(int width, int height)
    {
        if (camera_ == null && 0 < width && 0 < height)
        {
            bestPictureWidth_ = width;
            bestPictureHeight_ = height;
            return true;
        }
        return false;
    }

    /**
     * With a camera open, the parameters are changed and committed only if the device grants
     * exactly the requested mode. With no camera, the mode is only stored for the next open and
     * the call still returns false.
     */
    public boolean setFocusMode(int focus_mode)
    {
        if (focus_mode == FOCUS_MODE_CONINUOUS ||
            FOCUS_MODE_SINGLE == focus_mode ||
            FOCUS_MODE_INFINITY == focus_mode ||
            FOCUS_MODE_MACRO == focus_mode)
        {
            if (camera_ != null)
            {
                Camera.Parameters parameters = camera_.getParameters();

                // Example: MACRO is asked for on a device that only supports "auto". The helper
                // falls back and returns SINGLE, the check below fails, nothing is committed and
                // false is returned.
                final int mode = setFocusModeParameter_(focus_mode, parameters);
                if (focus_mode == mode)
                {
                    try
                    {
                        camera_.setParameters(parameters);
                        focusMode_ = focus_mode;
                        // The committed mode ends an earlier AF lock. A skipped or failed commit
                        // leaves the camera, and the lock, as they were.
                        isAFlocked_ = false;
                        return true;
                    }
                    catch (RuntimeException e)
                    {
                        Log.e(TAG_NAME, "setFocusMode execption:" + e.toString());
                    }
                }
            }
            else
            {
                focusMode_ = focus_mode;
            }
        }
        return false;
    }

    /**
     * AF lock applies only in continuous mode. AE and AWB are set only when the device reported
     * support for them at open time. Returns true whenever a camera is open, even if the commit
     * throws.
     */
    public boolean lock3A(boolean af, boolean ae, boolean awb)
    {
        if (camera_ != null)
        {
            Camera.Parameters parameters = null;

            // Parameters are fetched only when the lock state really changes, so repeated calls
            // with the same af value leave focus alone.
            if (focusMode_ == FOCUS_MODE_CONINUOUS && isAFlocked_ != af)
            {
                parameters = camera_.getParameters();
                if (af) //lock AF
                {
                    // Switching continuous AF to plain "auto" stops the focus from moving, which
                    // serves as the AF lock.
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                else //unlock AF
                {
                    // Unlocking reapplies the continuous mode. isAFlocked_ is still cleared below
                    // even when this fallback picks a different mode.
                    final int mode = setFocusModeParameter_(focusMode_, parameters);
                    if (mode != focusMode_) {
                        Log.e(TAG_NAME, "failed to unlock AF!!!");
                    }
                }
                isAFlocked_ = af;
            }

            if (supportAElock_)
            {
                if (parameters == null)
                    parameters = camera_.getParameters();
                parameters.setAutoExposureLock(ae);
            }

            if (supportAWBlock_)
            {
                if (parameters == null)
                    parameters = camera_.getParameters();
                parameters.setAutoWhiteBalanceLock(awb);
            }

            try
            {
                camera_.setParameters(parameters);
            }
            catch (RuntimeException e)
            {
                Log.e(TAG_NAME, "lock3A execption:" + e.toString());
            }
            return true;
        }
        return false;
    }

    /** Manually trigger the auto focusing process
     *
     * @return true, if success
     */
    public boolean triggerAutoFocus()
    {
        // Starts only from the idle state (0). Off (-1), an attempt already running (>0), or
        // infinity focus all refuse.
        if (camera_ != null && FOCUS_MODE_INFINITY != focusMode_ && onFocusing_ == 0)
        {
            try
            {
                onFocusing_ = 1; //start auto-focusing now
                camera_.autoFocus(autoFocusCallback_);
                return true;
            }
            catch (RuntimeException e)
            {
                Log.e(TAG_NAME, "triggerAutoFocus execption:" + e.toString());
            }
        }
        return false;
    }

    /** Take a picture now
     *
     * @return true:success
     */
    public boolean takePicture()
    {
        if (camera_ != null)
        {
            // The earlier state is kept so it can be put back if the capture call throws.
            final int focusing = onFocusing_;
            try
            {
                // -1 makes triggerAutoFocus refuse and makes failed-focus callbacks stop retrying.
                // jpegCallback_ brings it back to 0 after the picture arrives.
                onFocusing_ = -1; //no auto focusing while taking the picture
                camera_.takePicture(null, null, jpegCallback_);
                return true;
            }
            catch (RuntimeException e)
            {
                // No picture comes, so jpegCallback_ will not reset the state: it is put back.
                onFocusing_ = focusing;
                Log.e(TAG_NAME, "takePicture execption:" + e.toString());
            }
        }
        return false;
    }

    /**
     * Writes GPS EXIF fields into the camera parameters for later pictures. It needs an open
     * camera and a non-null location, and a location of exactly 0,0 is rejected.
     */
    public boolean setGPSMetaData(Location location)
    {
        if (camera_ != null && location != null) {
            //lat/lon = 0 is treated as invalid location
            final double longitude = location.getLongitude();
            final double latitude = location.getLatitude();
            if (longitude == 0.0 && latitude == 0.0)
                return false; //skip invalid location;

            Camera.Parameters params = camera_.getParameters();
            // Old GPS fields are cleared first, so a missing altitude or time does not carry over
            // from an earlier fix.
            params.removeGpsData();
            params.setGpsLatitude(latitude);
            params.setGpsLongitude(longitude);

            String provider = location.getProvider();
            if (provider != null && !provider.isEmpty())
                params.setGpsProcessingMethod(provider.toUpperCase());

            //set altitude to 0.0 if there is no altitude info
            if (location.hasAltitude())
                params.setGpsAltitude(location.getAltitude());
            else
                params.setGpsAltitude(0.0);

            // A timestamp of 0 means no time is known, so no timestamp is written. Example: 1500
            // ms becomes 1 s, because integer division drops the rest.
            long timestamp = location.getTime(); //milliseconds
            if (timestamp != 0)
                params.setGpsTimestamp(timestamp / 1000L); //convert to seconds

            try
            {
                camera_.setParameters(params);
                return true;
            }
            catch (RuntimeException e)
            {
                Log.e(TAG_NAME, "setGPSMetaData execption:" + e.toString());
            }
        }
        return false;
    }

    // ==== helper methods below handle low-level essentials ====

    protected abstract int createGLTextureExternalOES(int width, int height, float fov);
    protected abstract void destroyGLTextureExternalOES(int tex_id);
    protected abstract void onCameraPreview(byte[] nv21, int width, int height, boolean active);
    protected abstract void onCameraImageTaken(byte[] jpg_buf);
    /**
     * Default hook that only logs. An infinite far distance stands for focus at infinity.
     */
    protected void onFocusDistanceChanged(float near,float optimal,float far) {
        if (far < Float.POSITIVE_INFINITY)
            Log.v(TAG_NAME, "focus distance : near="+near+" optimal="+optimal+" far="+far);
        else
            Log.v(TAG_NAME, "focus distance : infinity");
    }

    /** GLSurfaceView RenderThread ONLY
     */
    public void onGLSurfaceCreated()
    {
        //stop and release preview resources if previously open
        if (camera_ != null)
        {
            // Autofocus is cancelled only while an attempt is running, so its callback cannot come
            // in for a camera that is about to be released.
            if (onFocusing_ > 0)
            {
                camera_.cancelAutoFocus();
                onFocusing_ = -1;
            }
            camera_.stopPreview();
            camera_.release();
            camera_ = null;
        }
        // Created again without onDestroyGLSurface (the GL context was lost on pause): the old
        // frame thread and SurfaceTexture go too. Their GL texture went with the old context.
        if (previewThread_ != null)
        {
            previewThread_.quit();
            previewThread_ = null;
        }
        if (surfaceTexture_ != null)
        {
            surfaceTexture_.release();
            surfaceTexture_ = null;
        }
        // Stays off until startPreview at the end succeeds. If a step throws on the way, focus and
        // capture remain refused.
        onFocusing_ = -1;

        // Cameras are tried in index order and the first one that matches and opens wins. A camera
        // that fails to open is logged, and the loop moves on to the next index.
        final int max_cameras = Camera.getNumberOfCameras();

        //try to open a matched camera
        for (int i = 0; null == camera_ && i < max_cameras; ++i)
        {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);

            switch (cameraInfo.facing)
            {
            case Camera.CameraInfo.CAMERA_FACING_BACK:
                if (cameraFacing_ == CAMERA_FACING_ANY || CAMERA_FACING_BACK == cameraFacing_)
                {
                    try
                    {
                        camera_ = Camera.open(i);
                    }
                    catch (RuntimeException e)
                    {
                        Log.e(TAG_NAME, e.getLocalizedMessage());
                    }
                }
                break;

            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                if (cameraFacing_ == CAMERA_FACING_ANY || CAMERA_FACING_FRONT == cameraFacing_)
                {
                    try
                    {
                        camera_ = Camera.open(i);
                    }
                    catch (RuntimeException e)
                    {
                        Log.e(TAG_NAME, e.getLocalizedMessage());
                    }
                }
                break;
            }
        }

        // There is no fallback to a different facing. Without a matching camera, the render thread
        // throws.
        if (null == camera_)
            throw new RuntimeException("failed to open camera, app must quit!!!");

        Camera.Parameters parameters = camera_.getParameters();

        //query 3A lock support
        supportAElock_ = parameters.isAutoExposureLockSupported();
        if (!supportAElock_)
            Log.w(TAG_NAME, "AE lock not support!");

        supportAWBlock_ = parameters.isAutoWhiteBalanceLockSupported();
        if (!supportAWBlock_)
            Log.w(TAG_NAME, "AWB lock not support!");

        //query preview resolution
        List<Camera.Size> size_list = parameters.getSupportedPreviewSizes();
        // Assumes the device lists at least one preview size. With exactly one size, that size is
        // used as it is.
        Camera.Size best_size = size_list.get(0);
        int i, min_delta;
        final int size_count = size_list.size();
        if (size_count > 1)
        {
            // The nearest size by squared distance is chosen. Example with a 1280x720 target:
            // 1920x1080 scores 640²+360²=539200, 1280x960 scores 240²=57600, and 1280x720 scores 0
            // and wins. On a tie, the earlier entry stays because the test is a strict <.
            int delta_x = best_size.width - bestPreviewWidth_;
            int delta_y = best_size.height - bestPreviewHeight_;
            min_delta = delta_x * delta_x + delta_y * delta_y;
            for (i = 1; i < size_count; ++i)
            {
                Camera.Size size = size_list.get(i);
                delta_x = size.width - bestPreviewWidth_;
                delta_y = size.height - bestPreviewHeight_;
                delta_x = delta_x * delta_x + delta_y * delta_y;
                if (delta_x < min_delta)
                {
                    min_delta = delta_x;
                    best_size = size;
                }
            }
        }

        previewWidth_ = best_size.width;
        previewHeight_ = best_size.height;
        parameters.setPreviewSize(previewWidth_, previewHeight_);

        //query picture resolution
        size_list = parameters.getSupportedPictureSizes();
        final int pic_size_count = size_list.size();
        // With one or no picture size, the device default is kept. Otherwise the same nearest-size
        // rule as for the preview is used.
        if (pic_size_count > 1)
        {
            best_size = size_list.get(0);
            int delta_x = best_size.width - bestPictureWidth_;
            int delta_y = best_size.height - bestPictureHeight_;
            min_delta = delta_x * delta_x + delta_y * delta_y;

            for (i = 1; i < pic_size_count; ++i)
            {
                Camera.Size size = size_list.get(i);
                delta_x = size.width - bestPictureWidth_;
                delta_y = size.height - bestPictureHeight_;
                delta_x = delta_x * delta_x + delta_y * delta_y;
                if (delta_x < min_delta)
                {
                    min_delta = delta_x;
                    best_size = size;
                }
            }

            parameters.setPictureSize(best_size.width, best_size.height);
            Log.v(TAG_NAME, "select picture size = "+best_size.width+"x"+best_size.height);
        }

        try
        {

            // The view angles read below can depend on the preview size, so the size is committed
            // before they are read.
            camera_.setParameters(parameters); //commit temporary parameters for reading out camera FOV
        }
        catch (RuntimeException e)
        {
            Log.e(TAG_NAME, "onGLSurfaceCreated camera set temp parameters execption:" + e.toString());
        }

        // Read again so that the focal length and FOV reflect the committed configuration.
        parameters = camera_.getParameters();
        Log.v(TAG_NAME, "effect focal length(EFL) = "+parameters.getFocalLength()+" mm");
        final float fov_x = parameters.getHorizontalViewAngle();
        final float fov_y = parameters.getVerticalViewAngle();

        Log.i(TAG_NAME, "preview size = "+previewWidth_+"x"+previewHeight_+
            "(best size = "+bestPreviewWidth_+"x"+bestPreviewHeight_+")");
        Log.i(TAG_NAME, "fov horizontal/vertial = "+fov_x+"/"+fov_y);

        // The mode actually granted replaces the requested one and may be SINGLE or -1. Any old AF
        // lock is cleared because this is a fresh camera.
        focusMode_ = setFocusModeParameter_(focusMode_, parameters);
        isAFlocked_ = false;

        // NV21 is set even when no frame callback is installed, since it is also the format the
        // preview buffer below is sized for.
        parameters.setPreviewFormat(ImageFormat.NV21);

        try
        {
            camera_.setParameters(parameters); //commit all parameters queried and configured
        }
        catch (RuntimeException e)
        {
            Log.e(TAG_NAME, "onGLSurfaceCreated camera set final parameters execption:" + e.toString());
        }

        // Frames come in with the camera's callback and are processed on a separate looper thread,
        // so onCameraPreview does not hold up the thread that delivered the frame.
        if (previewFormat_ != PREVIEW_FORMAT_NONE)
        {
            previewThread_ = new HandlerThread("CameraPreviewThread");
            previewThread_.start();
            previewThreadHandler_ = new Handler(previewThread_.getLooper());
            camera_.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(final byte[] data, final Camera camera) {
                    // Frames from a camera that has since been released are dropped, and so is
                    // their buffer.
                    if (camera == camera_)
                    {
                        // Only one buffer is queued. Until this runnable gives it back, the camera
                        // has nowhere to write, so later frames are skipped rather than queued.
                        previewThreadHandler_.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                // active is true whenever onFocusing_ is not idle: during a focus
                                // attempt, and also while off (-1), for example during a picture.
                                onCameraPreview(data, previewWidth_, previewHeight_, onFocusing_ != 0);
                                // The buffer goes back to the camera only after onCameraPreview
                                // returns, so data can be read until then. Once the camera is
                                // released (the render thread may do so at any time), the buffer
                                // is kept.
                                if (camera == camera_) {
                                    try
                                    {
                                        //return buffer to camera
                                        camera.addCallbackBuffer(data);
                                    }
                                    catch (RuntimeException e)
                                    {
                                        Log.e(TAG_NAME, "addCallbackBuffer execption:" + e.toString());
                                    }
                                }
                            }
                        });
                    }
                }
            });
            // NV21 takes 12 bits per pixel: the full-size Y plane plus interleaved VU at a quarter
            // size each. Example: 1280x720 gives 1280*720*3/2 = 1382400 bytes.
            previewBuffer_ = new byte[previewWidth_ * previewHeight_ * 3 / 2]; //12b/px
            camera_.addCallbackBuffer(previewBuffer_); //hand over buffer to camera
        }

        // The lock is held while the texture and SurfaceTexture are swapped in, so a queued frame
        // update never sees them half built.
        surfaceTextureLock_.lock();
        //create texture & surface to capture camera preview in OpenGLES 2.0 context
        glTextreOES_ = createGLTextureExternalOES(previewWidth_, previewHeight_, fov_x);
        surfaceTexture_ = new SurfaceTexture(glTextreOES_);
        surfaceTexture_.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                // updateTexImage has to run on the GL thread that owns the texture, so the
                // listener only queues the work on the view's GL event queue.
                owner_.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        surfaceTextureLock_.lock();
                        // The check is made under the lock because onDestroyGLSurface may already
                        // have released the SurfaceTexture or the camera by the time the event
                        // runs.
                        if (surfaceTexture_ != null && camera_ != null) {
                            //update texImage to capture next frame
                            surfaceTexture_.updateTexImage();
                        }
                        surfaceTextureLock_.unlock();
                    }
                });
            }
        });

        try
        {
            // If this fails, the error is only printed. The preview still starts below, but no
            // frames reach the texture.
            camera_.setPreviewTexture(surfaceTexture_);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        surfaceTextureLock_.unlock();

        //ready now, fire camera immediately
        camera_.startPreview();
        // Only now may autofocus be triggered and pictures start from the idle state.
        onFocusing_ = 0; //ready now
    }

    /** GLSurfaceView RenderThread ONLY
     */
    public void onDestroyGLSurface()
    {
        if (camera_ != null)
        {
            Log.v(TAG_NAME, "onDestroyGLSurface() releasing camera...");
            if (previewFormat_ != PREVIEW_FORMAT_NONE) {
                // The frame callback is removed before stopPreview, so no new frames are posted to
                // the worker thread that is about to quit.
                camera_.setPreviewCallbackWithBuffer(null);
            }
            if (onFocusing_ > 0)
            {
                camera_.cancelAutoFocus();
                onFocusing_ = -1;
            }
            camera_.stopPreview();
            camera_.release();
            camera_ = null;
        }
        // Set even when no camera was open, so triggerAutoFocus keeps refusing until the next
        // onGLSurfaceCreated.
        onFocusing_ = -1; //off
        previewBuffer_ = null;
        if (previewThread_ != null)
        {
            previewThread_.quit();
            previewThread_ = null;
        }
        previewThreadHandler_ = null;

        // Taken here so that queued frame updates and drawing between onDrawBegin and onDrawEnd
        // cannot overlap the release of the texture.
        surfaceTextureLock_.lock();
        if (surfaceTexture_ != null)
        {
            surfaceTexture_.setOnFrameAvailableListener(null);
            surfaceTexture_.release();
            surfaceTexture_ = null;
        }

        // The subclass hook is called even when no texture was created, in which case it receives
        // 0.
        destroyGLTextureExternalOES(glTextreOES_);
        glTextreOES_ = 0;
        surfaceTextureLock_.unlock();
    }

    /** GLSurfaceView RenderThread ONLY
     */
    public void onDrawBegin()
    {
        // Must be paired with onDrawEnd on the same thread, because the ReentrantLock is owned by
        // the thread that locks it.
        surfaceTextureLock_.lock();
    }

    /** GLSurfaceView RenderThread ONLY
     */
    public void onDrawEnd()
    {
        // Releases the lock taken in onDrawBegin. Calling it without that lock throws
        // IllegalMonitorStateException.
        surfaceTextureLock_.unlock();
    }

    /**
     * Writes a supported focus-mode string into parameters without committing it, and returns the
     * constant actually chosen. That is the request when supported, otherwise SINGLE through
     * "auto", or -1 when neither is available or parameters is null. A SINGLE request has no case
     * below and goes straight to the "auto" search.
     */
    private int setFocusModeParameter_(int req_focus_mode, Camera.Parameters parameters)
    {
        if (parameters != null)
        {
            final List<String> modes = parameters.getSupportedFocusModes();

            switch (req_focus_mode)
            {
            // "continuous-picture" is taken as soon as it is seen. "continuous-video" is only
            // remembered, so it is used only when the whole list has no "continuous-picture".
            case FOCUS_MODE_CONINUOUS:
                //search for the best AF mode
                String mode_continuous = ""; //continuous-video mode
                for (String m : modes)
                {
                    if (m.equals("continuous-picture")) //best AF
                    {
                        parameters.setFocusMode(m);
                        return FOCUS_MODE_CONINUOUS;
                    } //select immediately
                    else if (m.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                        mode_continuous = m;
                }
                // An empty string means no continuous-video mode was found.
                if (!mode_continuous.isEmpty())
                {
                    parameters.setFocusMode(mode_continuous);
                    return FOCUS_MODE_CONINUOUS;
                }
                Log.w(TAG_NAME, "continuous-servo AF is not support!");
                break;

            case FOCUS_MODE_MACRO:
                for (String m : modes)
                {
                    if (m.equals(Camera.Parameters.FOCUS_MODE_MACRO))
                    {
                        parameters.setFocusMode(m);
                        return FOCUS_MODE_MACRO;
                    }
                }
                Log.w(TAG_NAME, "Macro (close-up) focus mode is not support");
                break;

            case FOCUS_MODE_INFINITY:
                for (String m : modes)
                {
                    if (m.equals(Camera.Parameters.FOCUS_MODE_INFINITY))
                    {
                        parameters.setFocusMode(m);
                        return FOCUS_MODE_INFINITY;
                    }
                }
                Log.w(TAG_NAME, "Infinity focus mode is not support!");
                break;
            }

            //Select single touch-focus mode as final backup!
            for (String m : modes)
            {
                if (m.equals(Camera.Parameters.FOCUS_MODE_AUTO))
                {
                    parameters.setFocusMode(m);
                    return FOCUS_MODE_SINGLE;
                }
            }

            Log.e(TAG_NAME, "Focus mode isn't properly set!!!");
        }
        // -1 never matches a FOCUS_MODE constant, so setFocusMode treats it as a failure.
        return -1;
    }

    private final BalaiView owner_;

    private final int cameraFacing_;
    private int previewWidth_;
    private int previewHeight_;
    private final int previewFormat_;

    /**
     * Targets for the nearest-size search in onGLSurfaceCreated; they can be changed only through
     * the setters before the camera opens.
     */
    private int bestPreviewWidth_ = 1280; //720P by default
    private int bestPreviewHeight_ = 720;

    private int bestPictureWidth_ = 1280; //720P by default
    private int bestPictureHeight_ = 720;

    /**
     * Holds a FOCUS_MODE constant, or -1 after onGLSurfaceCreated if the device grants no usable
     * mode.
     */
    private int focusMode_;
    // true, focus distance is reported in focus callback and need refreshing
    private boolean refreshFocusDistance_;
    // true, auto focus is locked
    private boolean isAFlocked_;
    // != 0, camera is reporting focusing by sending onAutoFocus() callback
    private volatile int onFocusing_;

    /**
     * Written by the render thread and compared by identity in the camera callbacks, so that
     * callbacks from a released camera are ignored.
     */
    private Camera camera_; //set non-null when and only when GLSurface is being created
    private byte[] previewBuffer_;
    private HandlerThread previewThread_; //for offline processing thread
    private Handler previewThreadHandler_; //for offline processing thread

    /**
     * Guarded by surfaceTextureLock_ wherever frame updates or teardown read or write it.
     */
    private SurfaceTexture surfaceTexture_; //non-null when and only when camera is previewing
    private int glTextreOES_; //texture ID, set when preview is created for further deletion
    private final ReentrantLock surfaceTextureLock_ = new ReentrantLock();

    /**
     * Read from the device at each open; lock3A only touches the locks that are supported.
     */
    private boolean supportAElock_;
    private boolean supportAWBlock_;

    /**
     * onFocusing_ is -1 when off, 0 when idle and n for the n-th attempt. A failure restarts
     * focusing while the count stays at most 3, so the third failure (count 4) gives up at 0.
     * Failures arriving after cancellation or takePicture set -1 are not retried, and successes
     * then leave it at -1.
     */
    private Camera.AutoFocusCallback autoFocusCallback_ = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera)
        {
            // Example of the count: a first failure makes it 2 and retries, the second makes it 3
            // and retries, and the third makes it 4, which exceeds 3 and sets it back to idle.
            if (camera == camera_) //ignore camera discarded.
            {
                if (success) //focus success, clear focusing state
                {
                    if (refreshFocusDistance_) //need to refresh focus distance?
                    {
                        Camera.Parameters parameters = camera.getParameters();
                        float[] distance = new float[3]; //[0],[1],[2] for [near, optimal, far]
                        parameters.getFocusDistances(distance);
                        onFocusDistanceChanged(distance[0], distance[1], distance[2]);

                        refreshFocusDistance_ = false;
                    }

                    // A picture (-1) or a cancellation keeps its own state.
                    if (onFocusing_ > 0)
                        onFocusing_ = 0; //mute
                }
                else //failed to focus? retry
                {
                    if (onFocusing_ > 0) //avoid race condition with AF cancellation
                    {
                        Log.w(TAG_NAME, "on auto focus... "+onFocusing_+" fails!");
                        if (++onFocusing_ <= 3) //give up after 3 failed attempts
                        {
                            try
                            {
                                // A failed restart is logged, and onFocusing_ stays above 0.
                                // triggerAutoFocus then refuses until a later callback, a picture
                                // or a reopen resets it.
                                camera_.autoFocus(autoFocusCallback_);
                            }
                            catch (RuntimeException e)
                            {
                                Log.e(TAG_NAME, "auto focus callback execption:" + e.toString());
                            }
                        }
                        else //give up and go OFF
                        {
                            Log.w(TAG_NAME, "cancelled auto focus after "+onFocusing_+" fails!");

                            onFocusing_ = 0; //go OFF
                            refreshFocusDistance_ = false;
                        }
                    }
                }
            }
        }
    };

    /**
     * Runs after takePicture. Android stops the preview to take a picture, so it is started again
     * here before focusing is enabled.
     */
    private Camera.PictureCallback jpegCallback_ = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera)
        {
            if (camera == camera_)
            {
                // The JPEG bytes go straight to the subclass hook on the callback's thread.
                onCameraImageTaken(data);

                //resume preview
                camera_.startPreview();
                onFocusing_ = 0; //enable auto focusing
            }
        }
    };
}
