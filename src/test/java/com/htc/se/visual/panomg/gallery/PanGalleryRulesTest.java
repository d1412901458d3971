/*
 * Checks the gallery's folder rules through PanGalActivity with helpers shared from
 * PanGalActivityTest: which files the loader lists and in what order, when a reload reaches the
 * pager, how the empty-album message and the buttons follow the list, and how deletion changes it.
 * The server starts once per class through that test's static hooks, and each test reuses its
 * per-test setUp through a new instance. The list each test checks is read back with paths().
 */
package com.htc.se.visual.panomg.gallery;

import static com.htc.se.visual.panomg.PanGalActivityTest.click;
import static com.htc.se.visual.panomg.PanGalActivityTest.idle;
import static com.htc.se.visual.panomg.PanGalActivityTest.jpeg;
import static com.htc.se.visual.panomg.PanGalActivityTest.open;
import static com.htc.se.visual.panomg.PanGalActivityTest.paths;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.htc.se.visual.panomg.PanGalActivity;
import com.htc.se.visual.panomg.PanGalActivityTest;
import com.htc.se.visual.panomg.R;
import com.htc.studio.software.BDILogger.BDILogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PanGalleryRulesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PanGalActivityTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PanGalActivityTest.stopServer();
    }

    @Before
    public void setUp() {
        new PanGalActivityTest().setUp();
    }

    @Test
    public void loaderListsOnlyLowercaseJpgNewestFirstThenByName() throws Exception {
        // Files given equal second arguments (a and b at 5) are listed by name.
        File newest = jpeg("c.jpg", 9);
        File b = jpeg("b.jpg", 5);
        File a = jpeg("a.jpg", 5);
        File oldest = jpeg("f.jpg", 1);
        // Only lowercase .jpg files count: d.JPG, e.png and notes.txt are expected to stay out of
        // the list.
        jpeg("d.JPG", 10);
        jpeg("e.png", 11);
        new File(Constants.panDir, "notes.txt").createNewFile();
        open();
        assertEquals(Arrays.asList(newest.getPath(), a.getPath(), b.getPath(), oldest.getPath()), paths());
    }

    private static boolean emptyShown(PanGalActivity a) {
        // Also asserts that the edit, share and delete buttons agree with the message:
        // unclickable, with a description ending "_disabled", exactly when the empty message is
        // shown.
        boolean shown = a.findViewById(R.id.empyt_album).getVisibility() == View.VISIBLE;
        for (int id : new int[] {R.id.edit_btn, R.id.share_btn, R.id.delete_btn}) {
            assertEquals(!shown, a.findViewById(id).isClickable());
            assertEquals(shown, a.findViewById(id).getContentDescription().toString().endsWith("_disabled"));
        }
        return shown;
    }

    private static void reload(PanGalActivity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.gallery_view);
        // Loads into the pager's own adapter with a new grid adapter, and idles so the result is
        // delivered.
        new PanGalleryLoader((PanGalleryAdapter) pager.getAdapter(), new PanGridAdapter(a), a).execute();
        idle();
    }

    @Test
    public void aReloadChangesTheListOnlyWhenItReportsBack() throws Exception {
        File shown = jpeg("a.jpg", 1);
        PanGalActivity a = open();
        File newest = jpeg("b.jpg", 2);
        List<Runnable> background = new ArrayList<>();
        // Background runnables are queued here instead of running inside execute().
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        reload(a);
        // The folder is read while the pager still shows the old list.
        background.forEach(Runnable::run);
        // The folder has been read, but without a looper idle onPostExecute has not run, so the
        // list is unchanged.
        assertEquals(Arrays.asList(shown.getPath()), paths());
        assertFalse(emptyShown(a));
        // Delivering the result replaces the list and the pager's count.
        idle();
        assertEquals(Arrays.asList(newest.getPath(), shown.getPath()), paths());
        assertEquals(2, ((ViewPager) a.findViewById(R.id.gallery_view)).getAdapter().getCount());
    }

    @Test
    public void emptyMessageFollowsTheListBothWays() throws Exception {
        PanGalActivity a = open();
        assertTrue(emptyShown(a));
        jpeg("a.jpg", 1);
        reload(a);
        assertFalse(emptyShown(a));
        jpeg("b.jpg", 2);
        reload(a);
        assertFalse(emptyShown(a));
        click(a, R.id.delete_btn);
        click(a, R.id.deletebtn_yes);
        // Deleting one of two images leaves one, so the message stays hidden until the second is
        // deleted.
        assertFalse(emptyShown(a));
        click(a, R.id.delete_btn);
        click(a, R.id.deletebtn_yes);
        assertTrue(emptyShown(a));
        jpeg("c.jpg", 3);
        reload(a);
        assertFalse(emptyShown(a));
    }

    @Test
    public void deleteTaskRemovesListEntriesIgnoringCase() throws Exception {
        File a = jpeg("a.jpg", 3);
        File b = jpeg("b.jpg", 2);
        File c = jpeg("c.jpg", 1);
        PanGalActivity activity = open();
        PanGridAdapter grid = new PanGridAdapter(activity);
        // The path added in upper case and the real path of c make up the deletion list.
        grid.selectAllItems(true);
        ArrayList<String> selected = grid.getSelectedImageList();
        selected.add(new File(Constants.panDir, "A.JPG").getPath());
        selected.add(c.getPath());
        new PanDeleteImageTask(selected, grid, activity, BDILogger.getInstance(activity).getTracker()).execute();
        idle();
        // a.jpg's entry goes though the listed name differs in case, c goes from the list and the
        // disk, and b, never added, stays.
        assertEquals(Arrays.asList(b.getPath()), paths());
        assertFalse(c.exists());
        assertTrue(b.exists());
        // The task empties the list it was given and clears the grid's selection flag.
        assertTrue(selected.isEmpty());
        assertFalse(grid.getSelectedFlag());
    }
}
