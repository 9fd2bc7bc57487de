package com.welnerio.cl.yj.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.Constants;
import com.welnerio.cl.yj.TestSupport;
import com.welnerio.cl.yj.comm.network.http.HttpClientFactory;
import com.welnerio.cl.yj.comm.network.http.HttpInvoker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

/** ImageGetter.inflate against the backend stand-in: downloaded once, then read from the cache file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageGetterTest {

    /** Uploads a solid-colour PNG as the owner's avatar; returns its bytes. */
    private static byte[] uploadAvatar(String owner, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File png = File.createTempFile("avatar", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new HttpInvoker().upload("https://app.example/attachment/upload",
                Collections.<String, Object>singletonMap("ownerId", owner), png.getPath(), "upfile", null);
        return Files.readAllBytes(png.toPath());
    }

    private static ImageView inflated(String url) throws Exception {
        final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageGetter.inflate(url, view);
        TestSupport.idleMainUntil(() -> view.getDrawable() != null);
        return view;
    }

    @Test
    public void inflateDownloadsOnceThenUsesTheCacheFile() throws Exception {
        TestSupport.startBackend();
        HttpClientFactory.Cookie = null;
        String owner = "inflate" + System.nanoTime();
        String url = Constants.getAvatarUrl(owner);
        byte[] red = uploadAvatar(owner, Color.RED);

        ImageView first = inflated(url);
        File cached = new File(App.getAppCacheDir(), DES.md5(url));
        assertArrayEquals(red, Files.readAllBytes(cached.toPath()));
        assertEquals(Color.RED, ((BitmapDrawable) first.getDrawable()).getBitmap().getPixel(0, 0));

        // The server now serves another image under the URL: the cached file is shown, not fetched again.
        uploadAvatar(owner, Color.BLUE);
        ImageView second = inflated(url);
        assertEquals(Color.RED, ((BitmapDrawable) second.getDrawable()).getBitmap().getPixel(0, 0));
        assertArrayEquals(red, Files.readAllBytes(cached.toPath()));
    }
}
