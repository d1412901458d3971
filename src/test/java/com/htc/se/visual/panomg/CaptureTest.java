/*
 * Drives the panorama capture screen and the framework pieces under it. setUp registers a back
 * camera and fills the one Parameters object that ShadowCamera keeps for it, so every test reads
 * the values the app set there. The main test runs a full two-tile capture through taps, preview
 * frames and a sensor sample, then checks the saved JPEG, its EXIF id, the media-scan broadcast
 * and the logged events. The other tests check the guide text and gallery message, BalaiCamera's
 * preview-size and focus-mode choice, and LocationService's choice of fix.
 */
package com.htc.se.visual.panomg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.se.visual.panomg.gallery.Constants;
import com.htc.studio.bdi.log.BDIPayload;
import com.htc.studio.software.BDILogger.BDILogger;
import com.htc.studio.software.BDILogger.stub.StandInLogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import evteza.balai.framework.BalaiCamera;
import evteza.balai.framework.BalaiView;
import evteza.balai.framework.LocationService;

/**
 * The capture screen over the engine stand-in (stubs/engine). The test is the host: it adds
 * the camera, calls the view's renderer as the GL thread would, feeds preview frames and sensor
 * samples, and taps.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private Application app;
    /**
     * Started before and stopped after every test; the app's logger sends its events here.
     */
    private StandInLogServer server;
    /** ShadowCamera keeps one Parameters per camera, made at its first open; the tests fill it. */
    private Camera.Parameters cameraParameters;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInLogServer.start(0, "0.0", true, "com.htc.se.visual.panomg");
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // The camera is opened only to reach its Parameters and is released at once; the app opens
        // camera 0 itself later.
        Camera camera = Camera.open(0);
        cameraParameters = camera.getParameters();
        cameraParameters.set("focal-length", "4.2");
        cameraParameters.set("horizontal-view-angle", "60");
        cameraParameters.set("vertical-view-angle", "45");
        cameraParameters.set("auto-exposure-lock-supported", "true");
        cameraParameters.set("auto-white-balance-lock-supported", "true");
        cameraParameters.set("focus-mode-values", "auto,continuous-picture");
        camera.release();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tapsCaptureTilesIntoASavedPanoramaWithGuideAndEvents() throws Exception {
        // Events logged before this moment, by earlier tests, are dropped by the filter further
        // down.
        long started = System.currentTimeMillis();
        // A stored calibration whose z offset makes a phone held up read as lying flat.
        app.getSharedPreferences("AccelParameters", Context.MODE_PRIVATE).edit()
                .putBoolean("Calibreated", true).putFloat("par0", 1).putFloat("par1", 0)
                .putFloat("par2", 1).putFloat("par3", 0).putFloat("par4", 1).putFloat("par5", -20)
                .commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registering an accelerometer gives the activity a sensor to listen to, which
        // sendSensorEventToListeners can then reach.
        shadowOf(sensors).addSensor(accelerometer);

        PanOMGActivity activity = Robolectric.buildActivity(PanOMGActivity.class).setup().get();
        PanOMGView view = (PanOMGView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The renderer is read by reflection and called directly in the GL thread's place. After
        // the two surface calls below, the camera already has a preview size.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1000, 500);
        BalaiCamera balaiCamera = ReflectionHelpers.getField(view, "camera_");
        Camera camera = ReflectionHelpers.getField(balaiCamera, "camera_");
        assertEquals("640x480", cameraParameters.get("preview-size"));

        // On this 1000-wide surface, a tap at x = 100 starts the capture and later stops it, while
        // a tap at x = 950 opens the gallery.
        tap(view, 100);
        // A frame is drawn after each tap or batch of frames, so the renderer's new state reaches
        // the guide text.
        renderer.onDrawFrame(null);
        assertEquals(View.VISIBLE, activity.textView_.getVisibility());
        assertGuide(activity, R.string.start_capturing);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.03);
        fix.setLongitude(121.56);
        fix.setTime(System.currentTimeMillis());
        // A GPS fix is given before the first picture. Idling the main looper hands it to the
        // app's listener, and its latitude then appears in the camera's gps-latitude at capture.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // Nine bright frames (luminance 200) keep the guide on the white frame; the tenth frame,
        // at the next draw, brings the first picture.
        frames(balaiCamera, camera, 9, 200);
        renderer.onDrawFrame(null);
        assertGuide(activity, R.string.middle_ofWhite_frame);
        frames(balaiCamera, camera, 1, 200);
        renderer.onDrawFrame(null); // asks for a picture: 3A locked, GPS set, picture taken
        assertGuide(activity, R.string.capturing_pic);
        // The exposure lock stays on while tiles are taken, and is off again after the stop tap
        // below.
        assertTrue(cameraParameters.getAutoExposureLock());
        assertEquals("25.03", cameraParameters.get("gps-latitude"));
        renderer.onDrawFrame(null);
        assertGuide(activity, R.string.move_directions);

        // Upright, but flat once calibrated: the stored values reached the engine.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {9.8f, 0, 0}).setTimestamp(1).build());
        renderer.onDrawFrame(null);
        assertGuide(activity, R.string.hold_phone_up);

        // Ten darker frames (luminance 50), together with the two draws, lead to the second tile.
        // The tap that follows stops the capture and saves the panorama.
        frames(balaiCamera, camera, 10, 50);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        tap(view, 100);
        renderer.onDrawFrame(null);
        assertFalse(cameraParameters.getAutoExposureLock());

        File[] saved = new File(Environment.getExternalStorageDirectory(), "Panorama+").listFiles();
        assertEquals(1, saved.length);
        File pano = saved[0];
        assertTrue(pano.getName().matches("PANO_.*\\.jpg"));
        BufferedImage image = ImageIO.read(pano);
        // Two 640x480 tiles side by side give 1280x480. The left edge keeps the first tile's
        // luminance of 200 and the right edge the second tile's 50, each within 3 to allow for
        // JPEG loss.
        assertEquals(1280, image.getWidth());
        assertEquals(480, image.getHeight());
        assertEquals(200, image.getRaster().getSample(10, 10, 0), 3);
        assertEquals(50, image.getRaster().getSample(1270, 10, 0), 3);
        // The capture id stored in the EXIF user comment is also the label of the stop and save
        // events.
        String captureId = new ExifInterface(pano.getPath()).getAttribute(ExifInterface.TAG_USER_COMMENT);
        assertEquals(6, captureId.length());
        // The latest broadcast asks the media scanner to scan the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(pano), scan.getData());

        tap(view, 950);
        renderer.onDrawFrame(null);
        assertEquals(PanGalActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The logger outlives a test: only the events recorded during this one count.
        List<BDIPayload> events = new ArrayList<>();
        List<String> actions = new ArrayList<>();
        // Sends whatever the logger holds. The loop then polls the server for up to 15 s until ten
        // events from this test have arrived, rebuilding the filtered list on each pass.
        BDILogger.getInstance(app).dispatchLog();
        for (long end = System.currentTimeMillis() + 15000; events.size() < 10 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            events.clear();
            for (BDIPayload event : server.getEvents("photo")) {
                if (event.record.ts >= started) {
                    events.add(event);
                }
            }
        }
        for (BDIPayload event : events) {
            actions.add(event.event.action);
        }
        assertEquals(Arrays.asList("start", "start", "start", "capture", "start", "start", "capture",
                "stop", "save", "start"), actions);
        assertEquals(Double.valueOf(320), events.get(0).event.valuex); // first listed picture size
        // Indexes follow the action list: 6 is the second capture, 7 the stop and 8 the save. The
        // value 2 in each matches the two tiles taken.
        BDIPayload save = events.get(8);
        assertEquals(captureId, save.event.label);
        assertEquals(captureId, events.get(7).event.label);
        assertEquals(Double.valueOf(2), events.get(7).event.valuez);
        assertEquals(Long.valueOf(2), events.get(6).event.value);
        assertEquals(Arrays.asList(1280.0, 480.0, 2.0),
                Arrays.asList(save.event.valuex, save.event.valuey, save.event.valuez));
        assertEquals(pano.getPath(), save.data.get(0).uri);
    }

    @Test
    public void guideOffHidesTheTextAndOnlyOpenGalleryOpensTheGallery() {
        // A guide_state of true is read as guide off, so the guide text stays hidden.
        app.getSharedPreferences("guide_mode", Context.MODE_PRIVATE).edit().putBoolean("guide_state", true).commit();
        PanOMGActivity activity = Robolectric.buildActivity(PanOMGActivity.class).setup().get();
        PanOMGView view = (PanOMGView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        // Called on the UI thread, onMessage's runOnUiThread runs at once.
        view.onMessage(Constants.PAN_PRESS_BUTTON_CODE, 0, null);
        view.onMessage(Constants.PAN_CAPTURE_TILE_CODE, 1, null);
        assertEquals(View.INVISIBLE, activity.textView_.getVisibility());

        // Only the exact text "open gallery" is shown here to open the gallery; a text with
        // different case and an extra word starts nothing.
        view.onMessage(Constants.PAN_IMG_CODE, 0, "Open Gallery now");
        assertNull(shadowOf(activity).getNextStartedActivity());
        view.onMessage(Constants.PAN_IMG_CODE, 0, "open gallery");
        assertEquals(PanGalActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraTakesTheNearestPreviewSizeAndFallsBackInFocusModes() {
        // 640x480 is nearer 1280x720 (squared distance 467200) than 1920x1080 (539200).
        cameraParameters.set("preview-size-values", "1920x1080,640x480");
        cameraParameters.set("focus-mode-values", "auto,continuous-video,macro");
        // The subclass stubs the GL texture hooks and the frame callbacks, so no GL context is
        // needed; it hands back texture id 1.
        BalaiCamera camera = new BalaiCamera(new BalaiView(app), BalaiCamera.CAMERA_FACING_BACK,
                BalaiCamera.PREVIEW_FORMAT_NV21) {
            @Override
            protected int createGLTextureExternalOES(int width, int height, float fov) {
                return 1;
            }

            @Override
            protected void destroyGLTextureExternalOES(int tex_id) {
            }

            @Override
            protected void onCameraPreview(byte[] nv21, int width, int height, boolean active) {
            }

            @Override
            protected void onCameraImageTaken(byte[] jpg_buf) {
            }
        };
        // Opening on surface creation picks the preview size and the focus mode from the lists set
        // above.
        camera.onGLSurfaceCreated();
        assertEquals("640x480", cameraParameters.get("preview-size"));
        // No continuous-picture: continuous-video.
        assertEquals("continuous-video", cameraParameters.getFocusMode());
        // No infinity: auto is found instead, which is not what was asked.
        assertFalse(camera.setFocusMode(BalaiCamera.FOCUS_MODE_INFINITY));
        // Macro is listed, so it is set and true comes back.
        assertTrue(camera.setFocusMode(BalaiCamera.FOCUS_MODE_MACRO));
        assertEquals("macro", cameraParameters.getFocusMode());

        // No continuous mode at all: the next opening falls back to auto.
        camera.onDestroyGLSurface();
        camera.setFocusMode(BalaiCamera.FOCUS_MODE_CONINUOUS);
        // The list is changed only after the request. The choice is made at the next opening, from
        // whatever list is in force then.
        cameraParameters.set("focus-mode-values", "auto,macro");
        camera.onGLSurfaceCreated();
        assertEquals("auto", cameraParameters.getFocusMode());
        camera.onDestroyGLSurface();
    }

    @Test
    public void locationServiceKeepsTheUsefulFix() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled so that the service also gets network fixes.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationService service = new LocationService(app);
        service.onStart();
        long now = System.currentTimeMillis();

        // The GPS fix here is 60 s old. A network fix 55 s old is exactly 5 s newer and is
        // refused, while one 54.999 s old is 5.001 s newer and is kept.
        simulate(manager, LocationManager.GPS_PROVIDER, now - 60000);
        // GPS is active: a network fix is taken only when more than 5 s newer.
        simulate(manager, LocationManager.NETWORK_PROVIDER, now - 55000);
        assertEquals(LocationManager.GPS_PROVIDER, service.getLastKnownLocation().getProvider());
        simulate(manager, LocationManager.NETWORK_PROVIDER, now - 54999);
        assertEquals(LocationManager.NETWORK_PROVIDER, service.getLastKnownLocation().getProvider());
        // A GPS fix always replaces the kept one, but one 5 minutes old is no use.
        simulate(manager, LocationManager.GPS_PROVIDER, now - 5 * 60 * 1000);
        assertNull(service.getLastKnownLocation());
        service.onStop();
    }

    /**
     * Grows by 20 s with each simulated fix. It starts at zero in every test, because JUnit makes
     * a new instance per test.
     */
    private long elapsedNanos;

    /** A fix of the given time; fixes come 20 s apart, as the manager holds back closer ones. */
    private void simulate(LocationManager manager, String provider, long time) {
        Location location = new Location(provider);
        location.setLatitude(1);
        location.setLongitude(1);
        location.setTime(time);
        location.setElapsedRealtimeNanos(elapsedNanos += 20_000_000_000L);
        shadowOf(manager).simulateLocation(location);
        // Idling delivers the fix to the service's listener before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A touch-screen tap at (x, 100). The view queues it to its GL thread (Robolectric runs
     * GLSurfaceView's own GL thread, which runs queued events even with no surface); the latch
     * queued after it tells when it has run.
     */
    private static void tap(GLSurfaceView view, float x) throws InterruptedException {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0);
        down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        // The view must report the down event as consumed; no up event follows it.
        assertTrue(view.dispatchTouchEvent(down));
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(done::countDown);
        // Fails the test if the GL thread has not reached the latch within 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Preview frames whose luminance is all the given value, each handled by the camera's thread. */
    private static void frames(BalaiCamera balaiCamera, Camera camera, int count, int luminance) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds width*height luma bytes followed by half as many chroma bytes, so 640x480
        // gives 307200 + 153600 = 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Only the luma plane is filled; the chroma bytes stay 0.
        Arrays.fill(nv21, 0, size.width * size.height, (byte) luminance);
        HandlerThread previewThread = ReflectionHelpers.getField(balaiCamera, "previewThread_");
        for (int i = 0; i < count; i++) {
            shadowOf(camera).invokePreviewCallback(nv21);
            // The preview callback is handled on previewThread_. Idling its looper after each
            // frame ensures every frame is handled before the next one is fed.
            shadowOf(previewThread.getLooper()).idle();
        }
    }

    private static void assertGuide(PanOMGActivity activity, int text) {
        assertEquals(activity.getString(text), activity.textView_.getText().toString());
    }
}
