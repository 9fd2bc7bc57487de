/*
 * Exercises SDCardExplorerActivity and FilesAdapter under Robolectric on real files created in a
 * fresh folder under /mnt/sdcard/, the root the activity lists. Each test builds its tree with
 * touch, reads the list rows and breadcrumb after idling the main looper, and removeFolder deletes
 * the whole tree afterwards. The first test walks into folders, picks files and checks the
 * returned paths. The second checks how the adapter treats a folder whose listing fails.
 */
package com.welnerio.cl.yj.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.adapter.FilesAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** SDCardExplorerActivity over the code's root /mnt/sdcard/, in a folder of this test's own. */
@RunWith(RobolectricTestRunner.class)
public class SDCardExplorerActivityTest {
    /**
     * The nanoTime suffix gives each test its own folder name, so files left by another run never
     * show up in its listing.
     */
    private final File top = new File("/mnt/sdcard/pickers-" + System.nanoTime());

    @After
    public void removeFolder() {
        delete(top);
    }

    /**
     * Depth-first: children are deleted before their folder, because File.delete() fails on a
     * non-empty directory; listFiles() returns null for a plain file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static File touch(File file) throws Exception {
        // mkdirs creates missing parents such as docs/ first; createNewFile fails without them.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /** The visible list row showing name, after the pending layout. */
    private static View row(Activity activity, String name) {
        // Clicks post their list updates, so the looper is idled first. Only rows laid out as
        // children are searched, so the row must be on screen.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_docname)).getText().toString())) {
                return row;
            }
        }
        // Throwing instead of returning null makes a missing row fail with its name.
        throw new AssertionError("no row " + name);
    }

    private static List<String> crumbs(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout breadcrumb = activity.findViewById(R.id.li_breadcrumb);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < breadcrumb.getChildCount(); i++) {
            names.add(((TextView) breadcrumb.getChildAt(i)).getText().toString());
        }
        return names;
    }

    @Test
    public void folderWalkAndPickedFilesReturned() throws Exception {
        File given = touch(new File(top, "given.txt"));
        File a = touch(new File(top, "docs/a.txt"));
        File b = touch(new File(top, "docs/b.txt"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SDCardExplorerActivity.class)
                .putStringArrayListExtra("paths", new ArrayList<String>(Arrays.asList(given.getPath())));
        Activity activity = Robolectric.buildActivity(SDCardExplorerActivity.class, intent).setup().get();
        // At the root the breadcrumb holds only "SDCard".
        assertEquals(Arrays.asList("SDCard"), crumbs(activity));

        row(activity, top.getName()).performClick();
        // The preselected file shows as checked once its folder is opened.
        assertTrue(((CheckBox) row(activity, "given.txt").findViewById(R.id.ckb_select)).isChecked());
        row(activity, "docs").performClick();
        assertEquals(Arrays.asList("SDCard", top.getName(), "docs"), crumbs(activity));
        // Selecting by a row click and by a checkbox click must both work: a and b are both
        // expected in the result.
        row(activity, "a.txt").performClick();
        row(activity, "b.txt").findViewById(R.id.ckb_select).performClick();
        assertTrue(((CheckBox) row(activity, "b.txt").findViewById(R.id.ckb_select)).isChecked());

        ((LinearLayout) activity.findViewById(R.id.li_breadcrumb)).getChildAt(1).performClick();
        // Clicking the crumb at index 1, the test folder, went back up and dropped the crumbs
        // after it.
        assertEquals(Arrays.asList("SDCard", top.getName()), crumbs(activity));
        // row throws if docs is missing, so this checks that the folder's contents are listed
        // again.
        row(activity, "docs");

        activity.findViewById(R.id.iv_titlebar_right_first).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Compared as sets, because the order of the returned paths is not fixed.
        assertEquals(new HashSet<String>(Arrays.asList(given.getPath(), a.getPath(), b.getPath())),
                new HashSet<String>(shadowOf(activity).getResultIntent().getStringArrayListExtra("files")));
    }

    @Test
    public void unreadableFolderCountsEmptyAndIsNotEntered() {
        // A folder that cannot be listed: isDirectory is true, but list and listFiles return null.
        File locked = new File(top, "locked") {
            @Override public boolean isDirectory() { return true; }
            @Override public String[] list() { return null; }
            @Override public File[] listFiles() { return null; }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<File> files = new ArrayList<File>(Arrays.asList(locked));
        // The adapter is used directly, on a plain Activity.
        View row = new FilesAdapter(activity, files, null).getView(0, null, new FrameLayout(activity));
        // A null listing counts as size "0" instead of failing.
        assertEquals("0", ((TextView) row.findViewById(R.id.tv_docsize)).getText().toString());
        row.performClick();
        // The click does not enter the folder: the adapter's list still holds the same single
        // file.
        assertEquals(Arrays.asList(locked), files);
    }
}
