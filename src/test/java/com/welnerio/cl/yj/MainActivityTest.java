/*
 * Drives MainActivity under Robolectric after reaching it the way a user does. The splash unpacks
 * the bundle, and then the guide's end button, with a stored cookie, starts MainActivity. The
 * tests check the four tabs built from the bundled config (text colour, icon, and the pager page
 * kept in step with the tab), the back-key exit, and the background package update. The update is
 * observed by deleting one file from each cached package and waiting for extraction to restore
 * both and for the stored version to reach the server's values. setUp first starts the backend
 * process and unbinds settings left over from earlier tests.
 */
package com.welnerio.cl.yj;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.welnerio.cl.yj.comm.network.http.HttpClientFactory;
import com.welnerio.cl.yj.comm.network.http.HttpInvoker;
import com.welnerio.cl.yj.task.DownloadersTask;
import com.welnerio.cl.yj.util.CookieUtils;
import com.welnerio.cl.yj.util.SettingHelper;
import com.welnerio.cl.yj.view.activity.SwitchimgActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** The main screen: tabs from the bundled config, back to exit, the package update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.RealTabHost.class, MainActivityTest.RealTabSpec.class})
public class MainActivityTest {
    /** Lets the real TabHost run: Robolectric's ShadowTabHost keeps the tab views out of the TabWidget. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Paired with RealTabHost: an empty @Implements class takes the place of Robolectric's own
    // TabSpec shadow, so the real TabSpec code builds the indicator views the tests look up.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // The only runtime permission these tests grant or deny; both the splash and MainActivity's
    // update wait on it.
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    // Tab labels in config order; assertCurrent compares each tab's text with the entry at the
    // same index.
    private static final String[] NAMES = {"首页", "消息", "发现", "我的"};
    // Icon file prefixes by tab index; assertCurrent appends _active.png or _normal.png to pick
    // the file under the unpacked html cache.
    private static final String[] ICONS = {"home", "message", "discover", "mine"};
    // Set fresh in setUp so each test works against its own Application instance.
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The update and the download test fetch from the backend process; startBackend returns at
        // once if one is already alive.
        TestSupport.startBackend();
        // Unbinds SettingHelper's cached preferences from the previous test's Application before
        // any setting is read or written.
        TestSupport.resetSettings();
        // Clears the static cookie left by earlier tests; mainIntent sets its own through
        // SettingHelper and CookieUtils.
        HttpClientFactory.Cookie = "";
        app = RuntimeEnvironment.getApplication();
    }

    /** The way in from the start: first run (bundle unpacked, guide), its end button with a signed-in cookie. */
    private Intent mainIntent() throws Exception {
        // Granted before the splash starts, so it unpacks straight away; StartTest shows it asks
        // with code 99 otherwise.
        shadowOf(app).grantPermissions(STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent[] guide = new Intent[1];
        // The one-slot array carries the intent out of the lambda; the main looper is idled until
        // the splash, after unpacking, starts the guide.
        TestSupport.idleMainUntil(() -> (guide[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // The cookie is stored only after the splash has routed, so the splash still takes the
        // first-run path while the guide's end button sees a signed-in user.
        SettingHelper.set(app, "cookie", "sid=42");
        CookieUtils.UpdateCookie(app);
        SwitchimgActivity switcher = Robolectric.buildActivity(SwitchimgActivity.class, guide[0]).setup().get();
        // With a cookie the end button opens MainActivity; StartTest shows the same button opening
        // the login page without one.
        switcher.findViewById(R.id.tv_end).performClick();
        Intent intent = shadowOf(switcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Returned unstarted, so a test can change files or settings before MainActivity is
        // created from it.
        return intent;
    }

    // setup() runs create, start and resume, so the update that tests later await begins from this
    // call.
    private static MainActivity main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    // Only the top-left pixel of the decoded file and of the shown bitmap is compared; the file
    // name serves as the failure message.
    private static void assertIcon(String file, ImageView view) {
        Bitmap expected = BitmapFactory.decodeFile(App.getAppHtmlCacheDir() + "/static/images/android/" + file);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(file, expected.getPixel(0, 0), shown.getPixel(0, 0));
    }

    /** Tab i is the current one: blue text and active icon there, grey text and normal icons elsewhere. */
    private void assertCurrent(MainActivity main, int current) {
        TabWidget widget = ((TabHost) main.findViewById(R.id.tab_host)).getTabWidget();
        // Four tabs must exist, one per NAMES entry.
        assertEquals(NAMES.length, widget.getTabCount());
        for (int i = 0; i < NAMES.length; i++) {
            View tab = widget.getChildTabViewAt(i);
            TextView text = tab.findViewById(R.id.tab_text_view);
            assertEquals(NAMES[i], text.getText().toString());
            // Example: with current = 2 the third tab must use R.color.tab_textcolor and
            // discover_active.png, while the others use R.color.black1 and their _normal.png
            // icons.
            int color = i == current ? R.color.tab_textcolor : R.color.black1;
            assertEquals(main.getResources().getColor(color), text.getCurrentTextColor());
            assertIcon(ICONS[i] + (i == current ? "_active.png" : "_normal.png"), tab.findViewById(R.id.tab_image_view));
        }
        // The pager page must equal the selected tab index, which is how tabs and pager are
        // checked to stay in step.
        assertEquals(current, ((ViewPager) main.findViewById(R.id.vp_content)).getCurrentItem());
    }

    @Test
    public void tabsFromTheBundledConfigAndThePackageUpdate() throws Exception {
        Intent intent = mainIntent();
        // Files are removed after the intent is ready but before MainActivity exists, so they can
        // only reappear through the update it starts.
        File[] removed = removePackageFiles();
        MainActivity main = main(intent);

        assertCurrent(main, 0);
        // The first page's fragment must already have a view, so getItem(0) has to yield the
        // instance the pager shows; the WebView is web_layout's first child.
        Fragment page = ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.vp_content)).getAdapter()).getItem(0);
        WebView web = (WebView) ((ViewGroup) page.getView().findViewById(R.id.web_layout)).getChildAt(0);
        assertEquals("https://app.example/home", shadowOf(web).getLastLoadedUrl());
        // The cookie stored in mainIntent must have reached the WebView cookie store for the site
        // root.
        assertTrue(CookieManager.getInstance().getCookie("https://app.example/").contains("sid=42"));

        // The view checks above run against the bundled config; the update is awaited only
        // afterwards.
        awaitUpdate(removed);
    }

    @Test
    public void tappingATabOrSwipingThePagerSwitchesBoth() throws Exception {
        MainActivity main = main(mainIntent());
        TabWidget widget = ((TabHost) main.findViewById(R.id.tab_host)).getTabWidget();
        // Clicking the third tab's view must move the pager as well.
        widget.getChildTabViewAt(2).performClick();
        assertCurrent(main, 2);
        ((ViewPager) main.findViewById(R.id.vp_content)).setCurrentItem(1);
        // The pager was moved directly, so the tab highlight must follow it to the second tab.
        assertCurrent(main, 1);
    }

    @Test
    public void backTwiceWithinThreeSecondsExits() throws Exception {
        MainActivity main = main(mainIntent());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press only warns with the R.string.again toast and opens the three-second
        // window.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.again), ShadowToast.getTextOfLatestToast());
        // 3.3 s is past the window, so the next press counts as a new first press.
        Thread.sleep(3300);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());
        // Two toasts: the second press warned again instead of exiting.
        assertEquals(2, ShadowToast.shownToastCount());
        // The third press comes right after the second, inside the window, so the activity
        // finishes.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void withNoStoredVersionBothPackagesAreFetched() throws Exception {
        Intent intent = mainIntent();
        // With no stored version every package counts as new, so both files must come back and the
        // version end at the server's values.
        SettingHelper.remove(app, "app_version");
        File[] removed = removePackageFiles();
        main(intent);
        awaitUpdate(removed);
    }

    @Test
    public void withoutStoragePermissionTheUpdateAsksFirst() throws Exception {
        Intent intent = mainIntent();
        // Denied after mainIntent, so the splash has already unpacked and only MainActivity's
        // update meets the missing permission.
        shadowOf(app).denyPermissions(STORAGE);
        File[] removed = removePackageFiles();
        MainActivity main = main(intent);
        // The request may be made after creation, so the looper is idled until one is recorded.
        TestSupport.idleMainUntil(() -> shadowOf(main).getLastRequestedPermission() != null);
        // MainActivity asks with code 99, and nothing is extracted while the request is pending.
        assertEquals(99, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(removed[0].exists());

        // Granting in the shadow first makes permission checks agree with the result passed to
        // onRequestPermissionsResult.
        shadowOf(app).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(99, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        awaitUpdate(removed);
    }

    /** Deletes a file of each package, so only the update's extraction brings them back. */
    private static File[] removePackageFiles() {
        // index.json belongs to the html package and guide3.png to the splash package: one file
        // per package.
        File[] files = {new File(App.getAppHtmlCacheDir(), "index.json"), new File(App.getAppSplashCacheDir(), "guide3.png")};
        // Both deletes must succeed, which needs the bundle already unpacked; && stops at the
        // first failure.
        assertTrue(files[0].delete() && files[1].delete());
        return files;
    }

    /** Both packages extracted, app_version holding the server's versions and the guide switched on. */
    private void awaitUpdate(File[] removed) throws InterruptedException {
        // Polls all conditions together: both files back, a version loaded with config 13, and the
        // switch set to true; any still missing after 10 s fails the test.
        TestSupport.idleMainUntil(() -> removed[0].isFile() && removed[1].isFile() && Global.getAppVersion() != null
                && "13".equals(Global.getAppVersion().getConfig()) && SettingHelper.get(app, "switch", false));
        // The splash version is checked after the wait: 9 from the server against 8 in the bundle.
        assertEquals("9", Global.getAppVersion().getSplash());
    }

    /** The update's download task given only a URL: the reply names no file, so the URL's path does. */
    @Test
    public void downloadGivenOnlyAUrl() throws Exception {
        // nanoTime makes the owner id unique, so a file uploaded by an earlier run cannot answer
        // this download.
        String owner = "notes" + System.nanoTime();
        File notes = new File(App.getAppCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "line one\nline two\n".getBytes(UTF_8));
        // The small text file is sent as the upfile part, with ownerId as a form field.
        new HttpInvoker().upload("https://app.example/attachment/upload",
                Collections.<String, Object>singletonMap("ownerId", owner), notes.getPath(), "upfile", null);
        // Example: owner notes123 is expected at the download dir plus avatar/notes123.
        File saved = new File(App.getDownLoadDir(), "avatar/" + owner);
        // avatar/ is created beforehand; the test does not rely on the task to make it.
        saved.getParentFile().mkdirs();
        // One-slot array written by the listener; a failure is stored as text so the assertEquals
        // below shows it.
        final String[] done = {null};
        new DownloadersTask(new DownloadersTask.OnDownloadListener() {
            public void OnCompleted(String path) {
                done[0] = path;
            }

            public void OnFailed(Throwable throwable) {
                done[0] = "failed: " + throwable;
            }

            public void OnProgress(long progress, long total) {
            }
        }).execute(Constants.getAvatarUrl(owner));
        // Idles the main looper until either callback has filled the slot.
        TestSupport.idleMainUntil(() -> done[0] != null);
        assertEquals(saved.getPath(), done[0]);
        // The gzip-encoded text is saved as sent.
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aNewSplashAloneIsRecordedOnceExtracted() throws Exception {
        Intent intent = mainIntent();
        // Stored config 13 already matches the server, so only the splash package (8 against the
        // server's 9) differs.
        SettingHelper.set(app, "app_version", "{\"config\":\"13\",\"splash\":\"8\"}");
        main(intent);
        // The switch turning on marks the end of the update here; the splash version is read once
        // afterwards.
        TestSupport.idleMainUntil(() -> SettingHelper.get(app, "switch", false));
        assertEquals("9", Global.getAppVersion().getSplash());
    }
}
