/*
 * Exercises the gallery screen: the single-picture pager, the grid with its selection, sharing and
 * deleting, the guide switch, the about box and the feedback dialog. One log server serves the
 * whole class, so event checks filter by category, label and value. Before each test, the panorama
 * folder is emptied and AsyncTasks are made to run their background work inline. Each test writes
 * its JPEGs first with chosen modification times, opens the activity, then clicks through views
 * found on the activity or else on the latest dialog, idling the main looper after each step.
 */
package com.htc.se.visual.panomg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.se.visual.panomg.gallery.ApplicationData;
import com.htc.se.visual.panomg.gallery.Constants;
import com.htc.se.visual.panomg.gallery.PanFullScreenActivity;
import com.htc.se.visual.panomg.gallery.PanImgObject;
import com.htc.studio.bdi.log.Attribute;
import com.htc.studio.bdi.log.BDIPayload;
import com.htc.studio.software.BDILogger.BDILogger;
import com.htc.studio.software.BDILogger.stub.StandInLogServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PanGalActivityTest.PlatformBack.class)
public class PanGalActivityTest {

    /** Robolectric's Activity.onBackPressed only finishes; this runs the platform's (back stack first). */
    @Implements(Activity.class)
    public static class PlatformBack extends ShadowActivity {
        @RealObject Activity real;

        @Implementation
        protected void onBackPressed() {
            // @Direct makes the reflector call the framework method itself rather than this
            // shadow, so the override does not call back into itself.
            reflector(Back.class, real).onBackPressed();
        }

        @ForType(Activity.class)
        interface Back {
            @Direct
            void onBackPressed();
        }
    }

    /**
     * Shared by all tests of the class, so events from earlier tests stay on it.
     */
    private static StandInLogServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The logger the gallery starts talks to the stand-in server on loopback.
        server = StandInLogServer.start(0, "0.0", true, "com.htc.se.visual.panomg");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // doInBackground runs inside execute(); onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The folder is created for the first run and then emptied, so each test sees only the
        // files it writes; without the folder, listFiles would return null.
        Constants.panDir.mkdirs();
        for (File f : Constants.panDir.listFiles()) {
            f.delete();
        }
    }

    /** A small real JPEG in the panorama folder, last modified at the given second. */
    public static File jpeg(String name, long second) throws Exception {
        File f = new File(Constants.panDir, name);
        // A 60x20 bitmap compressed at quality 90 gives a real JPEG that the gallery can decode.
        Bitmap b = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Times are set so that list order is under the test's control: second 2 gives
        // 1_600_000_002_000 ms, which is later than second 1.
        f.setLastModified(1_600_000_000_000L + second * 1000);
        return f;
    }

    public static PanGalActivity open() {
        PanGalActivity a = Robolectric.buildActivity(PanGalActivity.class).setup().get();
        // Drains the main looper so work posted during start-up has run before the test looks.
        idle();
        return a;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(PanGalActivity a, int id) {
        View v = a.findViewById(id);
        if (v == null) {
            // An id missing from the activity is looked up in the most recently shown dialog.
            v = ShadowDialog.getLatestDialog().findViewById(id);
        }
        v.performClick();
        idle();
    }

    /** Dispatches the stored events and waits (15 s at most) for those of this category and label (and value). */
    public static List<BDIPayload> sent(String category, String label, Long value) throws Exception {
        BDILogger.getInstance().dispatchLog();
        List<BDIPayload> found = new ArrayList<>();
        // Polls every 20 ms until at least one match is found or 15 s pass, so an empty list means
        // nothing came in time. A null label matches only events without a label, while a null
        // value matches any value.
        for (long end = System.currentTimeMillis() + 15000; found.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            for (BDIPayload p : server.getEvents(category)) {
                if (Objects.equals(label, p.event.label) && (value == null || value.equals(p.event.value))) {
                    found.add(p);
                }
            }
        }
        return found;
    }

    public static List<String> paths() {
        List<String> paths = new ArrayList<>();
        // Read from the ApplicationData singleton, in the order in which the gallery keeps its
        // pictures.
        for (PanImgObject o : ApplicationData.getInstance().getPanImgList()) {
            paths.add(o.mFilePath);
        }
        return paths;
    }

    @Test
    public void singleViewListsNewestFirstOpensFullScreenAndCameraCloses() throws Exception {
        // Seconds 1, 3 and 2 give the order b, c, a, newest first.
        File old = jpeg("a.jpg", 1);
        File newest = jpeg("b.jpg", 3);
        jpeg("c.jpg", 2);
        PanGalActivity a = open();
        ViewPager pager = (ViewPager) a.findViewById(R.id.gallery_view);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(newest.getPath(), paths().get(0));
        assertEquals(old.getPath(), paths().get(2));
        assertEquals(View.GONE, a.findViewById(R.id.empyt_album).getVisibility());
        assertTrue(a.findViewById(R.id.edit_btn).isClickable());

        // Clicking the shown page starts the full-screen activity with that picture's path.
        pager.getChildAt(0).performClick();
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(PanFullScreenActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(newest.getPath(), full.getStringExtra(Constants.PAN_EDIT_IMG_PATH));
        // Leaving the full-screen view and coming back shows the picture again.
        ActivityController<PanFullScreenActivity> fc = Robolectric.buildActivity(PanFullScreenActivity.class, full).setup();
        // Stopping and restarting the full-screen activity must leave its bitmap usable rather
        // than recycled.
        fc.pause().stop().restart().start().resume();
        ImageView image = (ImageView) fc.get().findViewById(R.id.image_view);
        assertFalse(((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());

        // The camera button closes the gallery by finishing it.
        click(a, R.id.camera_btn);
        assertTrue(a.isFinishing());
    }

    private static GridView grid(PanGalActivity a) {
        GridView g = (GridView) a.findViewById(R.id.gridview);
        // An exact 1080x1920 measure and layout makes the grid create its item views, which
        // getChildAt needs.
        g.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        g.layout(0, 0, 1080, 1920);
        return g;
    }

    private static void tap(GridView g, int pos) {
        // The position is passed as the item id as well.
        g.performItemClick(g.getChildAt(pos), pos, pos);
        idle();
    }

    @Test
    public void gridSelectsSharesDeletesAndBackLeaves() throws Exception {
        // Newest first, the grid shows f0, f1 and f2 at positions 0, 1 and 2.
        File f0 = jpeg("a.jpg", 3);
        File f1 = jpeg("b.jpg", 2);
        File f2 = jpeg("c.jpg", 1);
        PanGalActivity a = open();
        click(a, R.id.gallery_btn);
        GridView g = grid(a);
        assertEquals(3, g.getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.edit_btn).getVisibility());

        g.getChildAt(0).performLongClick();
        idle();
        assertEquals(View.VISIBLE, g.getChildAt(0).findViewById(R.id.tick_mark).getVisibility());
        assertFalse(a.findViewById(R.id.share_btn).isClickable());
        assertTrue(a.findViewById(R.id.camera_btn).isClickable());
        // The two taps on item 0 leave nothing selected, as the disabled delete button shows. The
        // next taps on 0 and 1 select f0 and f1, which enables share and disables camera.
        tap(g, 0);
        tap(g, 0);
        assertFalse(a.findViewById(R.id.delete_btn).isClickable());
        tap(g, 0);
        tap(g, 1);
        assertTrue(a.findViewById(R.id.share_btn).isClickable());
        assertFalse(a.findViewById(R.id.camera_btn).isClickable());
        click(a, R.id.share_btn);
        click(a, R.id.share_picture);
        // Two selected pictures are sent at once with ACTION_SEND_MULTIPLE, with the streams in
        // grid order.
        Intent multi = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multi.getAction());
        assertEquals("image/jpeg", multi.getType());
        List<Uri> streams = multi.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(f0), streams.get(0));
        assertEquals(Uri.fromFile(f1), streams.get(1));

        // The grid is laid out again before each round so that its item views can be reached.
        g = grid(a);
        g.getChildAt(2).performLongClick();
        tap(g, 2);
        click(a, R.id.share_btn);
        click(a, R.id.share_picture);
        // A single picture from the grid is wrapped in a chooser, with its share intent in
        // EXTRA_INTENT.
        Intent one = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", one.getType());
        assertEquals(Uri.fromFile(f2), one.getParcelableExtra(Intent.EXTRA_STREAM));

        g = grid(a);
        g.getChildAt(0).performLongClick();
        // Items 0 and 2 end up selected, so f0 and f2 are deleted and f1 stays; one delete_confirm
        // event carries the value 2, the number deleted.
        tap(g, 0);
        tap(g, 2);
        click(a, R.id.delete_btn);
        click(a, R.id.deletebtn_yes);
        assertFalse(f0.exists());
        assertTrue(f1.exists());
        assertFalse(f2.exists());
        assertEquals(1, grid(a).getChildCount());
        assertEquals(1, sent("preview_button", "delete_confirm", 2L).size());

        g = grid(a);
        g.getChildAt(0).performLongClick();
        // The first back only clears the selection and keeps the grid on the back stack. The
        // second back pops the grid and shows the single view again without finishing.
        a.onBackPressed();
        idle();
        assertEquals(View.GONE, grid(a).getChildAt(0).findViewById(R.id.tick_mark).getVisibility());
        assertEquals(1, a.getFragmentManager().getBackStackEntryCount());
        a.onBackPressed();
        idle();
        assertEquals(0, a.getFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.gallery_btn).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void backFromGridAfterRecreationDeletesInSingleView() throws Exception {
        File f = jpeg("a.jpg", 1);
        // The grid is open when the activity is recreated; back must still return to the single
        // view, where delete works.
        ActivityController<PanGalActivity> c = Robolectric.buildActivity(PanGalActivity.class).setup();
        idle();
        click(c.get(), R.id.gallery_btn);
        c.recreate();
        idle();
        PanGalActivity a = c.get();
        a.onBackPressed();
        idle();
        click(a, R.id.delete_btn);
        click(a, R.id.deletebtn_yes);
        assertFalse(f.exists());
    }

    @Test
    public void deleteInSingleViewNoKeepsYesRemovesFileSideFilesAndPage() throws Exception {
        jpeg("a.jpg", 1);
        File shown = jpeg("b.jpg", 2);
        // Files sharing the picture's base name, b.pp and b.log, must be deleted along with it.
        File pp = new File(Constants.panDir, "b.pp");
        File log = new File(Constants.panDir, "b.log");
        pp.createNewFile();
        log.createNewFile();
        PanGalActivity a = open();
        ViewPager pager = (ViewPager) a.findViewById(R.id.gallery_view);

        // The shown page is b.jpg, the newest picture. No keeps everything, while Yes removes the
        // picture, its two side files and its page.
        click(a, R.id.delete_btn);
        click(a, R.id.deletebtn_no);
        assertTrue(shown.exists() && pp.exists() && log.exists());
        assertEquals(2, pager.getAdapter().getCount());

        click(a, R.id.delete_btn);
        click(a, R.id.deletebtn_yes);
        assertFalse(shown.exists() || pp.exists() || log.exists());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(1, paths().size());
        assertTrue(paths().get(0).endsWith("a.jpg"));
    }

    @Test
    public void sharePictureAndRecommendStartChoosers() throws Exception {
        jpeg("a.jpg", 1);
        File shown = jpeg("b.jpg", 2);
        PanGalActivity a = open();

        // A single-view share of the picture comes as a chooser around ACTION_SEND, carrying the
        // shown file's stream.
        click(a, R.id.share_btn);
        click(a, R.id.share_picture);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.fromFile(shown), share.getParcelableExtra(Intent.EXTRA_STREAM));

        click(a, R.id.share_btn);
        // Recommend shares the recommend_text string as plain text, with no stream.
        click(a, R.id.recommend_text);
        share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(a.getString(R.string.recommend_text), share.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Recommend in the grid, with two pictures selected, sends the text alone too.
        click(a, R.id.gallery_btn);
        GridView g = grid(a);
        g.getChildAt(0).performLongClick();
        tap(g, 0);
        tap(g, 1);
        click(a, R.id.share_btn);
        click(a, R.id.recommend_text);
        // From the grid, the recommend intent is read directly rather than from a chooser's
        // EXTRA_INTENT. It carries no stream list, even with two pictures selected.
        share = shadowOf(a).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertEquals(a.getString(R.string.recommend_text), share.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void guideSwitchFlipsPreferenceColoursAndCaptureGuide() throws Exception {
        PanGalActivity a = open();
        SharedPreferences prefs = a.getSharedPreferences("guide_mode", Context.MODE_PRIVATE);
        int onColor = a.getResources().getColor(R.color.guideon_color);
        int offColor = a.getResources().getColor(R.color.guideoff_color);

        click(a, R.id.more_btn);
        TextView on = (TextView) a.findViewById(R.id.guide_on_txt);
        assertEquals(onColor, on.getCurrentTextColor());
        // guide_btn turns the guide off: guide_state becomes true, the colours swap and
        // GUIDE_STATUS becomes false.
        click(a, R.id.guide_btn);
        assertTrue(prefs.getBoolean("guide_state", false));
        assertEquals(offColor, on.getCurrentTextColor());
        assertEquals(onColor, ((TextView) a.findViewById(R.id.guide_off_txt)).getCurrentTextColor());
        assertFalse(Constants.GUIDE_STATUS);

        Constants.GUIDE_STATUS = true;
        // Creating the capture activity resets GUIDE_STATUS from the stored guide_state,
        // overriding the true value set just before.
        Robolectric.buildActivity(PanOMGActivity.class).create();
        assertFalse(Constants.GUIDE_STATUS);

        // Clicking guide_off_txt sets guide_state back to false, restores the on colour and makes
        // GUIDE_STATUS true again.
        click(a, R.id.guide_off_txt);
        assertFalse(prefs.getBoolean("guide_state", true));
        assertEquals(onColor, on.getCurrentTextColor());
        assertTrue(Constants.GUIDE_STATUS);
    }

    @Test
    public void aboutShowsVersion() throws Exception {
        PanGalActivity a = open();
        click(a, R.id.more_btn);
        click(a, R.id.about_layout);
        TextView version = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.about_version);
        // The version line is the about_version string joined to the version by " : ".
        assertEquals(a.getString(R.string.about_version) + " : 1.2", version.getText().toString());
    }

    private static boolean filled(Dialog d, int id) {
        // A star's state is read from its content description, which is "star_filled" when the
        // star is filled.
        return "star_filled".equals(d.findViewById(id).getContentDescription());
    }

    @Test
    public void feedbackChecksVoteAndEmailClearsStarsAndSendsEvent() throws Exception {
        PanGalActivity a = open();
        click(a, R.id.more_btn);
        click(a, R.id.feedback_btn);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText email = (EditText) d.findViewById(R.id.feedbackemail);

        // Confirming with no stars set shows the invalid-vote toast. A malformed email then shows
        // the invalid-mail toast and keeps the dialog open.
        click(a, R.id.feedbackbtn_yes);
        assertEquals(a.getString(R.string.feedback_invalid_vote), ShadowToast.getTextOfLatestToast());
        email.setText("not-an-email");
        click(a, R.id.feedbackbtn_yes);
        assertEquals(a.getString(R.string.feedback_invalid_mail), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        email.setText("");

        // Clicking star 3 fills it but not star 4; clicking the same star again clears the row,
        // star 1 included.
        click(a, R.id.capturestar3);
        assertTrue(filled(d, R.id.capturestar3) && !filled(d, R.id.capturestar4));
        click(a, R.id.capturestar3);
        assertFalse(filled(d, R.id.capturestar1));
        click(a, R.id.capturestar4);
        click(a, R.id.qualitystar2);
        // Capture and quality ratings alone are not enough: the dialog stays open until a
        // recommend rating is given too.
        click(a, R.id.feedbackbtn_yes);
        assertTrue(d.isShowing());
        click(a, R.id.recommstar5);
        ((EditText) d.findViewById(R.id.feedbackcomment)).setText("nice");
        email.setText("me@example.com");
        // With all three ratings, a comment and a well-formed email, the dialog closes and a
        // feedback event is sent.
        click(a, R.id.feedbackbtn_yes);
        assertFalse(d.isShowing());

        BDIPayload sent = sent("feedback", null, null).get(0);
        Map<String, String> attrs = new HashMap<>();
        for (Attribute attr : sent.attr) {
            attrs.put(attr.label, attr.extra);
        }
        assertEquals("4", attrs.get("capture_rating"));
        assertEquals("2", attrs.get("quality_rating"));
        assertEquals("5", attrs.get("recommend_rating"));
        assertEquals("nice", attrs.get("feedback_comments"));
        assertEquals("me@example.com", attrs.get("user_email"));
    }
}
