/*
 * Covers the start path from SplashActivity. With storage permission it unpacks the bundled
 * package into the html and splash caches and loads the tab config, the guide images and the
 * bundled versions. It then routes to the guide, MainActivity or the login page according to the
 * switch setting and the cookie's age. Other tests cover the permission request and its rationale
 * dialog, the toast when the splash config is missing, UnzipFromAssets' overwrite flag, refusal of
 * zip entries resolving outside the target, and the cookie expiry by days. setUp clears settings,
 * the static cookie and the parsed config, since each test reads them.
 */
package com.welnerio.cl.yj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.welnerio.cl.yj.comm.network.http.HttpClientFactory;
import com.welnerio.cl.yj.model.AppVersion;
import com.welnerio.cl.yj.task.ZipExtractorTask;
import com.welnerio.cl.yj.util.CookieUtils;
import com.welnerio.cl.yj.util.SettingHelper;
import com.welnerio.cl.yj.util.UnzipFromAssets;
import com.welnerio.cl.yj.view.activity.SwitchimgActivity;
import com.welnerio.cl.yj.view.activity.WebViewActivity;
import com.welnerio.cl.yj.view.dialog.ConfirmDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The start job: SplashActivity, the guide, the bundled package and the routing. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Requested by the splash; granting it up front skips the request path.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * One day in milliseconds; the cookie ages below are whole days before now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSettings();
        HttpClientFactory.Cookie = "";
        // Drops the config parsed by an earlier test, so each test sees only what its own splash
        // loaded.
        Global.setObjectParent(null);
        app = RuntimeEnvironment.getApplication();
    }

    private SplashActivity splash() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (SplashActivity) Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    /**
     * Waits up to 10 s for an intent that has a component and returns it; intents are taken from
     * the shadow's queue as they are read.
     */
    private static Intent next(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // skips the permission request, which the shadow also records as a started intent
        TestSupport.idleMainUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        return next[0];
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void firstRunUnpacksTheBundleThenGuidesToTheLoginPage() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Nothing is parsed before the splash runs, so a version appearing afterwards must come
        // from the bundle.
        assertNull(Global.getAppVersion());

        Intent guide = next(splash());
        assertEquals(SwitchimgActivity.class.getName(), screen(guide));
        assertEquals("0", guide.getStringExtra("flag"));
        // One file from each package shows both were unpacked: a tab icon under the html cache and
        // the last guide image under the splash cache.
        assertTrue(new File(App.getAppHtmlCacheDir(), "static/images/android/mine_active.png").isFile());
        assertTrue(new File(App.getAppSplashCacheDir(), "guide3.png").isFile());
        assertEquals(4, Global.getObjectParent().getTabs().size());
        assertEquals("/home", Global.getObjectParent().getTabs().get(0).getUrl());
        // Three guide images in order, matching the three pages the pager shows below.
        assertEquals(Arrays.asList("guide1.png", "guide2.png", "guide3.png"), Global.getObjectParent().getSplash());
        AppVersion version = Global.getAppVersion();
        // The bundled versions are config 12 and splash 8; MainActivityTest's update raises them
        // to 13 and 9.
        assertEquals("12", version.getConfig());
        assertEquals("8", version.getSplash());

        SwitchimgActivity switcher = Robolectric.buildActivity(SwitchimgActivity.class, guide).setup().get();
        assertEquals(3, ((ViewPager) switcher.findViewById(R.id.vp_switch)).getAdapter().getCount());
        // The switch is false after first run; the later-run tests show a run then skips the guide
        // unless the switch is on.
        assertFalse(SettingHelper.get(app, "switch", true));
        switcher.findViewById(R.id.tv_end).performClick();
        Intent login = shadowOf(switcher).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), screen(login));
        // Without a stored cookie the end button opens the login page, titled with R.string.load.
        assertEquals("https://app.example//login", login.getStringExtra("URL"));
        assertEquals(app.getString(R.string.load), login.getStringExtra("Title"));
    }

    @Test
    public void laterRunReadsTheFilesInPlaceAndShowsTheGuideWhenSwitchIsOn() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // A first launch unpacks the files; the later launch must read them in place, or the
        // one-tab index.json written next would be replaced by the bundled four tabs.
        next(splash());
        Files.write(new File(App.getAppHtmlCacheDir(), "index.json").toPath(),
                "{\"tabs\":[{\"name\":\"甲\",\"url\":\"/a\",\"normal\":\"a.png\",\"active\":\"b.png\"}]}"
                        .getBytes(StandardCharsets.UTF_8));
        SettingHelper.set(app, "switch", true);

        Intent guide = next(splash());
        assertEquals(SwitchimgActivity.class.getName(), screen(guide));
        // One tab from the file just written, not the four bundled ones.
        assertEquals(1, Global.getObjectParent().getTabs().size());
        assertEquals("甲", Global.getObjectParent().getTabs().get(0).getName());
    }

    @Test
    public void laterRunGoesToMainWithAFreshCookieElseToTheLoginPage() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        next(splash());
        // Switch off, so routing depends on the cookie alone.
        SettingHelper.set(app, "switch", false);

        SettingHelper.set(app, "cookie", "sid=1");
        // Six days old is within seven, so the splash opens MainActivity and loads the cookie into
        // HttpClientFactory.Cookie.
        SettingHelper.set(app, "cookie_time", System.currentTimeMillis() - 6 * DAY);
        assertEquals(MainActivity.class.getName(), screen(next(splash())));
        assertEquals("sid=1", HttpClientFactory.Cookie);

        // Eight days old is past the limit, so the splash routes to login, removes the stored
        // cookie and clears the static one.
        SettingHelper.set(app, "cookie_time", System.currentTimeMillis() - 8 * DAY);
        Intent login = next(splash());
        assertEquals(WebViewActivity.class.getName(), screen(login));
        assertEquals("https://app.example//login", login.getStringExtra("URL"));
        assertNull(SettingHelper.getString(app, "cookie"));
        assertEquals("", HttpClientFactory.Cookie);

        // With no stored cookie left, UpdateCookie does not sign the user in, and the splash still
        // opens the login page.
        CookieUtils.UpdateCookie(app);
        assertEquals(WebViewActivity.class.getName(), screen(next(splash())));
    }

    @Test
    public void missingIndexJsonToastsAndTheSplashStays() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        next(splash());
        // Only index.json in the splash cache is removed; the html package is untouched.
        assertTrue(new File(App.getAppSplashCacheDir(), "index.json").delete());

        SplashActivity splash = splash();
        assertEquals("启动失败，请关闭应用重试！", ShadowToast.getTextOfLatestToast());
        // Waiting 1.5 s and idling gives any delayed routing a chance to run; none may start, and
        // the splash stays open.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedThenGrantedOrExplained() throws Exception {
        String[] storage = {STORAGE};
        // Without the permission the splash asks with code 99 and unpacks nothing.
        SplashActivity splash = splash();
        assertEquals(99, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertFalse(new File(App.getAppHtmlCacheDir(), "index.json").exists());
        shadowOf(app).grantPermissions(STORAGE);
        // After the grant, unpacking and routing go on exactly as on first run.
        splash.onRequestPermissionsResult(99, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(SwitchimgActivity.class.getName(), screen(next(splash)));
        assertTrue(new File(App.getAppHtmlCacheDir(), "index.json").exists());
        assertEquals("12", Global.getAppVersion().getConfig());

        // Second round: denied with the rationale flag set, the splash asks with code 98 instead.
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        splash = splash();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(98, asked.requestCode);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // A denial for code 98 shows the ConfirmDialog rationale.
        splash.onRequestPermissionsResult(98, storage, denied);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale instanceof ConfirmDialog && rationale.isShowing());
        // OK dismisses the dialog and asks again, giving a new request object with the same code
        // 98.
        rationale.findViewById(R.id.btn_ok).performClick();
        assertNotSame(asked, shadowOf(splash).getLastRequestedPermission());
        assertEquals(98, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertFalse(rationale.isShowing());

        // Denied again, Cancel finishes the splash.
        splash.onRequestPermissionsResult(98, storage, denied);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void unzipFromAssetsOverwritesOnlyWhenAsked() throws Exception {
        // Both unZip calls extract the yj.zip asset here; config/index.json is one of its files.
        File out = new File(App.getAppCacheDir(), "unzip");
        File index = new File(out, "config/index.json");
        UnzipFromAssets.unZip(app, "yj.zip", out.getPath(), false);
        // The local edit survives a second unZip with overwrite false, and is replaced by the
        // bundled file, which holds "tabs", once overwrite is true.
        Files.write(index.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        UnzipFromAssets.unZip(app, "yj.zip", out.getPath(), false);
        assertEquals("old", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        UnzipFromAssets.unZip(app, "yj.zip", out.getPath(), true);
        assertTrue(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8).contains("\"tabs\""));
    }

    @Test
    public void zipEntriesEscapingTheTargetAreRefused() throws Exception {
        File dir = new File(App.getAppCacheDir());
        File evil = new File(dir, "evil.zip");
        Files.write(evil.toPath(), zip("../escaped.txt", "x".getBytes(StandardCharsets.UTF_8)));
        File out = new File(dir, "out");
        // The single entry ../escaped.txt resolves to dir/escaped.txt, beside out rather than
        // inside it, and neither extractor may create it.
        File escaped = new File(dir, "escaped.txt");

        // the same archive as an asset, for UnzipFromAssets
        File apk = new File(dir, "evil.apk");
        // evil.zip is wrapped as assets/evil.zip inside an apk-style zip so ApkAssets can load it
        // as an asset source.
        Files.write(apk.toPath(), zip("assets/evil.zip", Files.readAllBytes(evil.toPath())));
        final AssetManager assets = new AssetManager.Builder()
                .addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        // Only getAssets is overridden, so UnzipFromAssets reads evil.zip through this context
        // while everything else comes from the application.
        Context context = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        // UnzipFromAssets must throw IOException; returning normally fails the test.
        try {
            UnzipFromAssets.unZip(context, "evil.zip", out.getPath(), true);
            fail("escaping entry extracted");
        } catch (IOException expected) {
        }
        assertFalse(escaped.exists());

        final Throwable[] failed = new Throwable[1];
        // ZipExtractorTask reports through its listener instead of throwing; a completion is
        // stored as an AssertionError so the instanceof check below fails.
        new ZipExtractorTask(evil.getPath(), out.getPath(), app, true, new ZipExtractorTask.OnZipExtractorListener() {
            public void OnCompleted() {
                failed[0] = new AssertionError("completed");
            }
            public void OnFailed(Throwable throwable) {
                failed[0] = throwable;
            }
            public void OnProgress(long progress, long total) {
            }
        }).execute();
        TestSupport.idleMainUntil(() -> failed[0] != null);
        assertTrue(failed[0] instanceof IOException);
        assertFalse(escaped.exists());
    }

    @Test
    public void cookieExpiresOnlyWhenUnrecordedOrOlderThanTheDays() {
        // A cookie with no recorded cookie_time counts as expired.
        assertTrue(CookieUtils.ExpireCookie(app, 7));
        // One minute short of seven days is still fresh; one minute past is expired.
        SettingHelper.set(app, "cookie_time", System.currentTimeMillis() - 7 * DAY + 60_000);
        assertFalse(CookieUtils.ExpireCookie(app, 7));
        SettingHelper.set(app, "cookie_time", System.currentTimeMillis() - 7 * DAY - 60_000);
        assertTrue(CookieUtils.ExpireCookie(app, 7));
    }

    /**
     * Builds an in-memory zip with a single entry whose name is written as given, so it may
     * contain ../.
     */
    private static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
