package com.welnerio.cl.yj.view.fragment;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.Constants;
import com.welnerio.cl.yj.Global;
import com.welnerio.cl.yj.MainActivity;
import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.TestSupport;
import com.welnerio.cl.yj.comm.network.http.HttpClientFactory;
import com.welnerio.cl.yj.evenbus.UmengCenter;
import com.welnerio.cl.yj.model.AppVersion;
import com.welnerio.cl.yj.model.ObjectParent;
import com.welnerio.cl.yj.util.CookieUtils;
import com.welnerio.cl.yj.util.SettingHelper;
import com.welnerio.cl.yj.view.activity.AlbumsActivity;
import com.welnerio.cl.yj.view.activity.AvatarEditorActivity;
import com.welnerio.cl.yj.view.activity.CameraActivity;
import com.welnerio.cl.yj.view.activity.CitysActivity;
import com.welnerio.cl.yj.view.activity.LocationActivity;
import com.welnerio.cl.yj.view.activity.SDCardExplorerActivity;
import com.welnerio.cl.yj.view.activity.WebViewActivity;
import com.welnerio.cl.yj.view.dialog.ConfirmDialog;
import com.welnerio.cl.yj.zbar.CaptureActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/** WebFragment: each main tab of MainActivity and its `hybrid` bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView web;
    private WebFragment.JsInterface hybrid;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        ObjectParent parent = new ObjectParent();
        parent.inflate(new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/yj/config/index.json")), UTF_8)));
        Global.objectParent = parent;
        Global.setItripPath(App.getAppHtmlDir());
        Global.setConfigPath(App.getAppHtmlCacheDir());
        Global.setSplashPath(App.getAppSplashCacheDir());
        Global.deviceToken = "";
        // the installed packages are the stand-in's: MainActivity's update check then downloads nothing
        Properties served = new Properties();
        try (InputStream in = new FileInputStream("stubs/backend/versions.properties")) {
            served.load(in);
        }
        AppVersion version = new AppVersion();
        version.setConfig(served.getProperty("config"));
        version.setSplash(served.getProperty("splash"));
        Global.setAppVersion(version);
        HttpClientFactory.Cookie = "SESSION=s1; theme=dark";

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        web = homeWeb(main);
        hybrid = (WebFragment.JsInterface) shadowOf(web).getJavascriptInterface("hybrid");
    }

    private static WebView homeWeb(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if ("/home".equals(f.getArguments().getString("url"))) {
                return (WebView) ((ViewGroup) f.getView().findViewById(R.id.web_layout)).getChildAt(0);
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy(); // unregisters the tabs from EventBus
    }

    private String loaded() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    private PopupWindow popup() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void tabLoadsItsPageWithCookieAndCookiesRestartsAtWebViewActivity() {
        assertEquals("https://app.example/home", loaded());
        assertTrue(CookieManager.getInstance().getCookie("https://app.example/home").contains("SESSION=s1"));

        SettingHelper.remove(main, "cookie_time");
        hybrid.cookies("SESSION=s2", "welcome");
        assertEquals("SESSION=s2", HttpClientFactory.Cookie);
        assertEquals("SESSION=s2", SettingHelper.getString(main, "cookie"));
        assertFalse(CookieUtils.ExpireCookie(main, 1));
        assertTrue(main.isFinishing());
        Intent intent = next();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://app.example/welcome", intent.getStringExtra("URL"));
    }

    @Test
    public void tabLoadsItsPageWhenNoOneIsSignedIn() {
        HttpClientFactory.Cookie = null;
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.example/home", shadowOf(homeWeb(second.get())).getLastLoadedUrl());
        second.pause().stop().destroy();
    }

    @Test
    public void localStorageKeepsNameTxtInStorageDirAndRefusesNamesLeavingIt() throws Exception {
        TestSupport.assertLocalStorage(web, hybrid::lsave, hybrid::lopen, hybrid::lrm);
    }

    @Test
    public void signoutClearsCookieAndShowsLoginPage() {
        SettingHelper.set(main, "cookie", "SESSION=s1");
        hybrid.signout();
        assertNull(HttpClientFactory.Cookie);
        assertNull(SettingHelper.getString(main, "cookie"));
        assertTrue(main.isFinishing());
        Intent intent = next();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://app.example//login", intent.getStringExtra("URL"));
    }

    @Test
    public void pickersAnswerTheirCallbacks() {
        hybrid.datepicker("2024-03-05");
        popup().getContentView().findViewById(R.id.tv_ok).performClick();
        assertEquals("javascript:webx.datepicker_callback('2024-03-05')", loaded());
        hybrid.datetimepicker("2024-03-05 08:30");
        popup().getContentView().findViewById(R.id.tv_ok).performClick();
        assertEquals("javascript:webx.datetimepicker_callback('2024-03-05 08:30')", loaded());

        String items = "{\"data\":[{\"id\":\"7\",\"name\":\"甲\"},{\"id\":\"9\",\"name\":\"乙\"}]}";
        hybrid.dropdown(items, "0", "类型"); // no current item: OK reports nothing and closes
        PopupWindow list = popup();
        list.getContentView().findViewById(R.id.tv_ok).performClick();
        assertFalse(list.isShowing());
        assertEquals("javascript:webx.datetimepicker_callback('2024-03-05 08:30')", loaded());
        hybrid.dropdown(items, "0", "类型");
        ListView rows = popup().getContentView().findViewById(R.id.listView);
        rows.performItemClick(null, 1, 1);
        assertEquals("javascript:webx.dropdown_callback('9')", loaded());

        hybrid.dropdown("{\"data\":[]}", "0", "类型");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    /** The bridge call starts the screen; its result comes back to the page as the callback. */
    private void screenAnswers(Runnable call, Class<?> screen, Intent result, String callback) {
        call.run();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(callback, loaded());
    }

    private void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = main.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void screensForAResultAnswerThePage() {
        grantAll();
        screenAnswers(() -> hybrid.scan(), CaptureActivity.class,
                new Intent().putExtra("result", "QR-1"), "javascript:webx.scan_callback('QR-1')");
        screenAnswers(() -> hybrid.camera(), CameraActivity.class,
                new Intent().putExtra("path", "/sdcard/a.jpg"), "javascript:webx.camera_callback('/sdcard/a.jpg')");
        screenAnswers(() -> hybrid.imgup(), AlbumsActivity.class,
                new Intent().putStringArrayListExtra("images", new ArrayList<>(Arrays.asList("a.jpg", "b.jpg"))),
                "javascript:webx.imgup_callback('[a.jpg, b.jpg]')");
        screenAnswers(() -> hybrid.fileup(), SDCardExplorerActivity.class,
                new Intent().putStringArrayListExtra("files", new ArrayList<>(Arrays.asList("c.pdf"))),
                "javascript:webx.fileup_callback('[c.pdf]')");
        screenAnswers(() -> hybrid.locate("130100"), CitysActivity.class,
                new Intent().putExtra("location", "石家庄市"), "javascript:webx.locate_callback('石家庄市')");
        screenAnswers(() -> hybrid.geolocate(), LocationActivity.class,
                new Intent().putExtra("location", "北京市东城区"), "javascript:webx.geolocate_callback('北京市东城区')");
    }

    @Test
    public void scannedAndPastedTextReachThePageWithItsApostrophe() {
        screenAnswers(() -> hybrid.scan(), CaptureActivity.class,
                new Intent().putExtra("result", "it's"), "javascript:webx.scan_callback('it\\'s')");
        main.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("text", "it's"));
        hybrid.paste();
        assertEquals("javascript:webx.paste_callback('it\\'s')", loaded());
    }

    /** The page's calls arrive on the bridge's own thread. */
    private String dialogFromBridgeThread(Runnable call) throws InterruptedException {
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.tv_confirm_message)).getText().toString();
    }

    @Test
    public void exitAndLocateWithLocationOffShowTheirDialogs() throws Exception {
        assertEquals(main.getString(R.string.sure_exit), dialogFromBridgeThread(() -> hybrid.exit()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = main.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(main.getString(R.string.location_service), dialogFromBridgeThread(() -> hybrid.locate("130100")));
    }

    @Test
    public void uploadOfOneFileAnswersThatFile() {
        hybrid.upload("https://app.example/up", new String[] {"a.jpg"});
        assertEquals("javascript:webx.upload_callback('https://app.example/up:a.jpg')", loaded());
    }

    @Test
    public void shareSendsTheLinkUnderTheSubhead() {
        hybrid.share("标题", "副标题", "https://app.example/news/1");
        Intent chooser = next();
        assertEquals("标题", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("副标题", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://app.example/news/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void grantingTheTabsPermissionAskGoesOnToTheScreen() {
        hybrid.camera();
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(ask.requestedPermissions));
        shadowOf(main).getNextStartedActivityForResult(); // the system's permission screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("no screen after the grant", started);
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void avatarPostsTheCroppedFileAndAnswersWithItsId() throws Exception {
        grantAll();
        File crop = new File(App.getAppCacheDir(), "crop.png");
        Files.write(crop.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        hybrid.avatar("https://app.example/attachment/upload", "u-web");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AvatarEditorActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("crop_image", crop.getPath()));
        TestSupport.idleMainUntil(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:webx.avatar_callback"));
        assertTrue(shadowOf(web).getLastLoadedUrl().matches("javascript:webx\\.avatar_callback\\('\\d+'\\)"));
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        try (InputStream in = new URL(Constants.getAvatarUrl("u-web")).openStream()) {
            assertTrue(Arrays.equals(Files.readAllBytes(crop.toPath()), in.readAllBytes()));
        }
    }

    @Test
    public void pushMessageReachesTheOpenTab() {
        EventBus.getDefault().post(new UmengCenter("{\"type\":\"it's\"}"));
        assertEquals("javascript:umengCallback('{\"type\":\"it\\'s\"}')", loaded());
    }
}
