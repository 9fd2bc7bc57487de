/*
 * Runs two launches of the app in one Robolectric sandbox with native graphics. Each launch
 * follows every activity's started intent for up to six screens and saves a PNG of each screen.
 * The backend process is started first and every requested permission is granted, so no screen
 * stops on a permission request. The second launch sees the files and settings left by the first,
 * and the shot counter numbers screens across both launches.
 */
package com.welnerio.cl.yj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a device would: the backend stand-in, then the manifest's launcher activity with
 * the permissions the app asks for granted, following each activity it starts. Prints a line per
 * screen and writes a PNG of each into target/screens/. Run: mvn -q test -Dtest=StartApp
 * It does the host's part only: two launches, the first on a fresh device and the second after it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Counts screens across both launches, so file names stay unique and in order.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        TestSupport.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        // GET_PERMISSIONS fills requestedPermissions from the manifest, and all of them are
        // granted in one call.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        new File("target/screens").mkdirs();
        for (int run = 1; run <= 2; run++) {
            System.out.println("== launch " + run);
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            follow(intent);
        }
    }

    private void follow(Intent intent) throws Exception {
        // At most six screens per launch keeps a routing loop from running forever; a null intent
        // ends the chain.
        for (int screens = 0; intent != null && screens < 6; screens++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            Intent next = null;
            // Each screen gets up to 3 s, idling the looper every 20 ms, to start the next
            // activity.
            long end = System.currentTimeMillis() + 3000;
            while (next == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(activity).getNextStartedActivity();
                Thread.sleep(20);
            }
            // One more idle lets work posted alongside the start finish before the screenshot.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("screen " + (++shot) + ": " + cls.getSimpleName()
                    + (intent.hasExtra("URL") ? " " + intent.getStringExtra("URL") : ""));
            screenshot(activity, shot + "-" + cls.getSimpleName());
            // Intents without a component, such as a permission request, end the chain.
            intent = next != null && next.getComponent() != null ? next : null;
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // An unmeasured decor view reports 0, so 480x800 is used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
