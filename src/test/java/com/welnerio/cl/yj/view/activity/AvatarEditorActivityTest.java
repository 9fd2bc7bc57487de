/*
 * Checks AvatarEditorActivity under Robolectric's native graphics mode, where decoded bitmaps
 * carry real pixels the test can sample. One test crops a two-colour source image and reads back
 * the saved square file. The other covers a file that cannot be decoded, and a start with no
 * "path" extra, which opens AlbumsActivity in single-pick mode instead.
 */
package com.welnerio.cl.yj.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** AvatarEditorActivity: the square crop of ImageClipLayout saved and returned. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarEditorActivityTest {

    private static Intent editor(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AvatarEditorActivity.class);
        // For null, leaves the "path" extra out entirely, which is the case that sends the editor
        // to the album picker.
        return path == null ? intent : intent.putExtra("path", path);
    }

    @Test
    public void cropIsSavedAndReturned() throws Exception {
        // 200x100: left half red, right half blue; the frame covers the middle square of it.
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 100, 100);
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(100, 0, 100, 100);
        File source = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        ImageIO.write(image, "jpg", source);

        Activity activity = Robolectric.buildActivity(AvatarEditorActivity.class, editor(source.getPath())).setup().get();
        // The right title bar button saves the crop and finishes. The result carries the crop's
        // path under "crop_image", expected to be avatar_temp.jpg in the image cache directory.
        activity.findViewById(R.id.tv_titlebar_right).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String crop = shadowOf(activity).getResultIntent().getStringExtra("crop_image");
        assertEquals(App.getImageCacheDir() + "/avatar_temp.jpg", crop);

        Bitmap bitmap = BitmapFactory.decodeFile(crop);
        // The saved crop has to be square and wider than 100 pixels.
        assertTrue(bitmap.getWidth() > 100);
        assertEquals(bitmap.getWidth(), bitmap.getHeight());
        // Samples ten pixels in from each side at mid-height. The thresholds of 200 and 60 allow
        // for JPEG colour loss while still telling red from blue, so the crop has to span the
        // boundary at x 100 of the source.
        int left = bitmap.getPixel(10, bitmap.getHeight() / 2);
        int right = bitmap.getPixel(bitmap.getWidth() - 10, bitmap.getHeight() / 2);
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 60);
    }

    @Test
    public void undecodableFileClosesAndNoPathOpensTheAlbum() throws Exception {
        File text = new File(Environment.getExternalStorageDirectory(), "notes.jpg");
        Files.write(text.toPath(), "not an image".getBytes("UTF-8"));
        Activity broken = Robolectric.buildActivity(AvatarEditorActivity.class, editor(text.getPath())).setup().get();
        // Bytes that are not an image make the editor finish at once with RESULT_CANCELED.
        assertTrue(broken.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(broken).getResultCode());

        Activity empty = Robolectric.buildActivity(AvatarEditorActivity.class, editor(null)).setup().get();
        ShadowActivity.IntentForResult album = shadowOf(empty).getNextStartedActivityForResult();
        // Without a path, the editor starts AlbumsActivity for request 100 with flag "1", the
        // single-pick mode.
        assertEquals(100, album.requestCode);
        assertEquals(AlbumsActivity.class.getName(), album.intent.getComponent().getClassName());
        assertEquals("1", album.intent.getStringExtra("flag"));
    }
}
