/*
 * Drives AlbumsActivity and CameraActivity under Robolectric, with MediaProvider answering the
 * activity's image query. Before each test, the provider is filled with three JPEG files written
 * to external storage, two in DCIM/Camera and one in Pictures, and registered for the "media"
 * authority. The tests click grid cells, the album popup and the title bar buttons, idling the
 * main looper after each click, then read the result code and "images" extra the activity finishes
 * with. The camera tests follow the chain from the camera tile through the permission prompt
 * (request 103) to CameraActivity (request 99) and its capture intent, handing each result back
 * with receiveResult.
 */
package com.welnerio.cl.yj.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnerio.cl.yj.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** AlbumsActivity's grid, album popup and camera tile; CameraActivity's capture result. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsActivityTest {

    /** The media store: answers Album's query with the _data column, newest first. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The paths every query returns, in list order. The list is static because Robolectric
         * creates the provider instance from the class, so the test fills it before registering.
         */
        static final List<String> images = new ArrayList<String>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only the _data column exists, and projection, selection and sort are ignored, so the
            // activity sees the rows exactly in list order.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            for (String path : images) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private String camA, camB, picC;

    @Before
    public void mediaStore() throws Exception {
        String ext = Environment.getExternalStorageDirectory().getPath();
        camA = jpeg(new File(ext + "/DCIM/Camera/a.jpg"));
        camB = jpeg(new File(ext + "/DCIM/Camera/b.jpg"));
        picC = jpeg(new File(ext + "/Pictures/c.jpg"));
        MediaProvider.images.clear();
        // The grid shows the images in this order, camB, picC, camA, after its camera tile. picC
        // alone lies in Pictures, which gives two albums.
        MediaProvider.images.addAll(Arrays.asList(camB, picC, camA));
        // Registers MediaProvider under the "media" authority, so the activity's MediaStore query
        // reaches it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    static String jpeg(File file) throws Exception {
        // Creates the folder first, because ImageIO.write does not create missing directories. The
        // 16 by 12 image is left all black.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file.getPath();
    }

    private static void idle() {
        // Runs the tasks that clicks have posted to the main looper; the grid and the popup need
        // these before their state can be read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View cell(Activity activity, int position) {
        // getChildAt indexes the views laid out now, so position 0 is the camera tile while the
        // grid shows all its rows.
        return ((GridView) activity.findViewById(R.id.gv_album_images)).getChildAt(position);
    }

    private static void tick(Activity activity, int position) {
        cell(activity, position).findViewById(R.id.ckb_image).performClick();
        idle();
    }

    @Test
    public void pickedImageFromAnAlbumIsReturned() {
        AlbumsActivity activity = Robolectric.buildActivity(AlbumsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumsActivity.class)).setup().get();
        GridView grid = activity.findViewById(R.id.gv_album_images);
        // Position 0 holds the "photo" entry for the camera tile, and the image paths follow in
        // provider order.
        assertEquals(Arrays.asList("photo", camB, picC, camA),
                Arrays.asList(grid.getAdapter().getItem(0), grid.getAdapter().getItem(1),
                        grid.getAdapter().getItem(2), grid.getAdapter().getItem(3)));

        activity.findViewById(R.id.tv_showalbum).performClick();
        idle();
        ListView albums = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lv_albums);
        // One entry per folder, Camera and Pictures. Clicking the second limits the grid to the
        // camera tile and picC.
        assertEquals(2, albums.getAdapter().getCount());
        albums.performItemClick(albums.getChildAt(1), 1, 1);
        idle();
        assertEquals(Arrays.asList("photo", picC), Arrays.asList(grid.getAdapter().getItem(0), grid.getAdapter().getItem(1)));
        assertEquals(2, grid.getAdapter().getCount());
        // The title label takes the folder name, and the count label shows the folder's image
        // count, "1张" for the single image in Pictures.
        assertEquals("Pictures", ((TextView) activity.findViewById(R.id.tv_showalbum)).getText().toString());
        assertEquals("1张", ((TextView) activity.findViewById(R.id.tv_album_images_count)).getText().toString());

        // Ticks picC at position 1 of the Pictures album. The right title bar button then finishes
        // with picC as the only entry in "images".
        tick(activity, 1);
        activity.findViewById(R.id.tv_titlebar_right).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Collections.singletonList(picC), shadowOf(activity).getResultIntent().getStringArrayListExtra("images"));
    }

    @Test
    public void singlePickNoneToastAndBackReturnsPicks() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumsActivity.class).putExtra("flag", "1");
        AlbumsActivity activity = Robolectric.buildActivity(AlbumsActivity.class, intent).setup().get();
        // Flag "1" opens single-pick mode. Confirming with nothing ticked only shows the toast and
        // keeps the activity open.
        activity.findViewById(R.id.tv_titlebar_right).performClick();
        assertEquals(activity.getString(R.string.please_select_more_than_one), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        tick(activity, 1);
        // In single-pick mode, ticking position 3 after position 1 unticks position 1, so only
        // camA remains picked.
        tick(activity, 3);
        assertFalse(((CheckBox) cell(activity, 1).findViewById(R.id.ckb_image)).isChecked());
        // The left title bar button also finishes with RESULT_OK and the current pick; it does not
        // cancel.
        activity.findViewById(R.id.iv_titlebar_left).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Collections.singletonList(camA), shadowOf(activity).getResultIntent().getStringArrayListExtra("images"));
    }

    /** Clicks the camera tile and returns the CameraActivity started for request 99. */
    private static CameraActivity openCamera(ShadowActivity albums, Intent[] started) {
        // Takes the next activity the album screen started for a result and builds exactly that
        // intent, so CameraActivity sees the extras it was started with. The intent is kept so
        // that CameraActivity's result can be handed back under it.
        ShadowActivity.IntentForResult next = albums.getNextStartedActivityForResult();
        assertEquals(99, next.requestCode);
        assertEquals(CameraActivity.class.getName(), next.intent.getComponent().getClassName());
        started[0] = next.intent;
        return Robolectric.buildActivity(CameraActivity.class, next.intent).setup().get();
    }

    @Test
    public void cameraPhotoIsReturnedAsTheImage() throws Exception {
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        // Without the CAMERA grant, clicking the camera tile requests the permission with code 103
        // instead of opening the camera.
        cell(albums, 0).findViewById(R.id.iv_image).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(albums).getLastRequestedPermission();
        assertEquals(103, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Grants the permission in the shadow application first, then delivers the prompt result
        // as the system would.
        albums.onRequestPermissionsResult(103, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent[] started = new Intent[1];
        CameraActivity camera = openCamera(shadowOf(albums), started);
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // CameraActivity asks the capture app to write to a file under external storage. The test
        // writes a JPEG there itself, as a capture app would, before returning RESULT_OK.
        String path = ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getPath() + "/"));
        jpeg(new File(path));
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        assertNotNull(((ImageView) camera.findViewById(R.id.iv_camera)).getDrawable());

        // Confirming returns the photo path in the "path" extra. Passing that result back makes
        // AlbumsActivity finish with the path as its only image.
        camera.findViewById(R.id.tv_titlebar_right).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals(path, shadowOf(camera).getResultIntent().getStringExtra("path"));
        shadowOf(albums).receiveResult(started[0], Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        assertTrue(albums.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
        assertEquals(Collections.singletonList(path), shadowOf(albums).getResultIntent().getStringArrayListExtra("images"));
    }

    @Test
    public void cancelledCaptureKeepsThePicker() {
        // Granting before the click skips the permission prompt, so the tile opens CameraActivity
        // at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        cell(albums, 0).findViewById(R.id.iv_image).performClick();
        idle();
        Intent[] started = new Intent[1];
        CameraActivity camera = openCamera(shadowOf(albums), started);
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        // A cancelled capture finishes CameraActivity with RESULT_OK but no "path" extra.
        // AlbumsActivity stays open when it receives that result.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertFalse(shadowOf(camera).getResultIntent().hasExtra("path"));

        shadowOf(albums).receiveResult(started[0], Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        assertFalse(albums.isFinishing());
    }

    @Test
    public void singlePickUnticksTheRebuiltRow() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumsActivity.class).putExtra("flag", "1");
        AlbumsActivity activity = Robolectric.buildActivity(AlbumsActivity.class, intent).setup().get();
        // After position 1 is ticked, notifyDataSetChanged rebuilds every row, so the single-pick
        // state has to come from the activity's own data, not the old checkbox views. Ticking
        // position 3 afterwards must still untick position 1.
        tick(activity, 1);
        ((BaseAdapter) ((GridView) activity.findViewById(R.id.gv_album_images)).getAdapter()).notifyDataSetChanged();
        idle();
        tick(activity, 3);
        assertFalse(((CheckBox) cell(activity, 1).findViewById(R.id.ckb_image)).isChecked());
    }

    @Test
    public void interruptedCameraPromptKeepsThePicker() {
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        // An empty grant array, which the system delivers when the prompt is interrupted, must
        // leave the picker open.
        albums.onRequestPermissionsResult(103, new String[] {Manifest.permission.CAMERA}, new int[0]);
        assertFalse(albums.isFinishing());
    }

    @Test
    public void largePhotoIsShownScaledDown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        cell(albums, 0).findViewById(R.id.iv_image).performClick();
        idle();
        CameraActivity camera = openCamera(shadowOf(albums), new Intent[1]);
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // A 4000 by 3000 photo has to be shown through a bitmap narrower than its original width.
        ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        ImageView shown = camera.findViewById(R.id.iv_camera);
        assertTrue(((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() < 4000);
    }
}
