/*
 * Tests ImageGetter.inflate and DownloadTask against the backend started by
 * TestSupport.startBackend, with files put there through HttpInvoker.upload. inflate has to write
 * the fetched bytes to a cache file named DES.md5 of the URL in the app cache directory, and
 * decode the shown bitmap from that file. It has to reuse that file even after the server starts
 * serving different bytes under the same URL. DownloadTask is run with an empty or absent save
 * path and has to name the file from the URL under the download directory. Both checks idle the
 * main looper until the asynchronous result arrives.
 */
package com.welnerio.cl.yj.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.Constants;
import com.welnerio.cl.yj.TestSupport;
import com.welnerio.cl.yj.comm.network.http.HttpClientFactory;
import com.welnerio.cl.yj.comm.network.http.HttpInvoker;
import com.welnerio.cl.yj.task.DownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

/** ImageGetter.inflate against the backend stand-in: downloaded once, then read from the cache file. */
@RunWith(RobolectricTestRunner.class)
public class ImageGetterTest {

    /** Uploads a solid-colour PNG as the owner's avatar; returns its bytes. */
    private static byte[] uploadAvatar(String owner, Color color) throws Exception {
        // A 64 by 48 image filled with one colour and written as PNG, so the red and blue uploads
        // differ in their bytes.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        File png = File.createTempFile("avatar", ".png");
        ImageIO.write(image, "png", png);
        new HttpInvoker().upload("https://app.example/attachment/upload",
                Collections.<String, Object>singletonMap("ownerId", owner), png.getPath(), "upfile", null);
        // Returns the PNG bytes as written to disk; the cache file has to match them byte for
        // byte.
        return Files.readAllBytes(png.toPath());
    }

    private static ImageView inflated(String url) throws Exception {
        final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageGetter.inflate(url, view);
        // inflate loads asynchronously, so idling until the view has a drawable waits for the
        // decode to finish.
        TestSupport.idleMainUntil(() -> view.getDrawable() != null);
        return view;
    }

    /** The file the shown bitmap was decoded from. */
    private static String shown(ImageView view) {
        // The Robolectric shadow keeps the file path a bitmap was decoded from, which lets the
        // test check that the shown image came from the cache file.
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath();
    }

    @Test
    public void inflateDownloadsOnceThenUsesTheCacheFile() throws Exception {
        TestSupport.startBackend();
        // Clears the static cookie an earlier test may have left on HttpClientFactory, so these
        // requests start without a session.
        HttpClientFactory.Cookie = null;
        // nanoTime makes the owner unique for each run, so no earlier file is already cached under
        // the same URL.
        String owner = "inflate" + System.nanoTime();
        String url = Constants.getAvatarUrl(owner);
        byte[] red = uploadAvatar(owner, Color.RED);

        ImageView first = inflated(url);
        File cached = new File(App.getAppCacheDir(), DES.md5(url));
        assertArrayEquals(red, Files.readAllBytes(cached.toPath()));
        assertEquals(cached.getPath(), shown(first));

        // The server now serves another image under the URL: the cached file is shown, not fetched again.
        uploadAvatar(owner, Color.BLUE);
        // The server now has blue bytes under the same URL. The second inflate must still show the
        // cache file, and that file must keep the red bytes, which shows nothing was fetched
        // again.
        ImageView second = inflated(url);
        assertEquals(cached.getPath(), shown(second));
        assertArrayEquals(red, Files.readAllBytes(cached.toPath()));
    }

    /** Runs a DownloadTask; its saved path, or the failure. */
    private static String download(String... params) throws Exception {
        // Holds either the saved path or "failed: " followed by the error. It stays null until a
        // callback runs, which is the condition polled below.
        final String[] done = {null};
        new DownloadTask(new DownloadTask.OnDownloadListener() {
            public void OnCompleted(String path) {
                done[0] = path;
            }

            public void OnProgress(long progress, long total) {
            }

            public void OnFailed(Throwable error) {
                done[0] = "failed: " + error;
            }
        }).execute(params);
        TestSupport.idleMainUntil(() -> done[0] != null);
        return done[0];
    }

    @Test
    public void downloadWithoutSavePathNamesTheFileFromTheUrl() throws Exception {
        TestSupport.startBackend();
        String owner = "notes" + System.nanoTime();
        File notes = new File(App.getAppCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "line one\nline two\n".getBytes(UTF_8));
        new HttpInvoker().upload("https://app.example/attachment/upload",
                Collections.<String, Object>singletonMap("ownerId", owner), notes.getPath(), "upfile", null);
        File dir = new File(App.getDownLoadDir());

        // An empty save path; the text comes gzip-encoded with no Content-Disposition.
        File saved = new File(dir, "avatar/" + owner);
        // The second parameter is the empty save path. The file lands at avatar/<owner> under the
        // download directory, and the method returns that path.
        assertEquals(saved.getPath(), download(Constants.getAvatarUrl(owner), ""));
        // Matching bytes show the gzip encoding was undone. The next call passes only the URL and
        // expects the file at download/app/config under the download directory.
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(saved.toPath()));
        // The package names its file without quotes.
        assertEquals(new File(dir, "download/app/config").getPath(), download("https://updates.example/download/app/config"));
    }
}
