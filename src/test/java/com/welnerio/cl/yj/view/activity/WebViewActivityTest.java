/*
 * Exercises the "hybrid" bridge of WebViewActivity under Robolectric by calling its methods
 * directly, as page script would. It checks what the activity produces: URLs loaded into the
 * WebView, started activities, popups, dialogs, toasts, preferences and static fields. setUp
 * resets static state that tests change, then start() builds an activity with SplashActivity's
 * extras. start() may run again within a test, and each controller is recorded so tearDown can
 * destroy them all. The helpers idle the main looper before reading, because bridge work is posted
 * to the main thread. Permission-gated screens go through screen() and askedThenGranted(), which
 * replay the platform's permission answer before the started screen and callback are checked.
 */
package com.welnerio.cl.yj.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.FrameLayout;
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
import com.welnerio.cl.yj.util.SettingHelper;
import com.welnerio.cl.yj.view.dialog.ConfirmDialog;
import com.welnerio.cl.yj.view.dialog.ContextMenuPopupWindow;
import com.welnerio.cl.yj.view.dialog.DatePickerPopupWindow;
import com.welnerio.cl.yj.view.dialog.DateTimePickerPopupWindow;
import com.welnerio.cl.yj.view.dialog.DlistPickerPopupWindow;
import com.welnerio.cl.yj.zbar.CaptureActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The `hybrid` bridge of WebViewActivity, called as a page would, started as SplashActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Three items with ids a1, b2 and c3. The dropdown tests show that list position 2 reports
     * "c3", a current value of "2" selects "b2", and "0" selects nothing.
     */
    private static final String ITEMS = "{\"data\":[{\"id\":\"a1\",\"name\":\"甲\"},{\"id\":\"b2\",\"name\":\"乙\"},{\"id\":\"c3\",\"name\":\"丙\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One test builds several activities through repeated start() calls, so each controller is
     * kept here for tearDown.
     */
    private final ArrayList<ActivityController<WebViewActivity>> controllers = new ArrayList<>();
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;
    private WebViewActivity.JsInterface hybrid;

    @Before
    public void setUp() {
        // Several tests change these statics (cookies, signout, device-token registration), so
        // they are reset before each test.
        HttpClientFactory.Cookie = ""; // as SplashActivity leaves it on the way to the login page
        Global.deviceToken = "";
        // SettingHelper's cached editor and preferences are cleared so that nothing cached by an
        // earlier test is reused.
        ReflectionHelpers.setStaticField(SettingHelper.class, "editor", null);
        ReflectionHelpers.setStaticField(SettingHelper.class, "sharedPreferences", null);
        start();
    }

    @After
    public void tearDown() {
        // Destroys every activity built, including those from repeated start() calls, not just the
        // latest one.
        for (ActivityController<WebViewActivity> c : controllers) {
            c.pause().stop().destroy(); // leaves EventBus
        }
    }

    /** Starts a WebViewActivity with SplashActivity's extras and takes its WebView and bridge. */
    private void start() {
        Intent intent = new Intent(app, WebViewActivity.class);
        intent.putExtra("Title", app.getString(R.string.load));
        // The double slash is kept on purpose: the first test asserts that this exact URL is what
        // the WebView loads.
        intent.putExtra("URL", "https://app.example//login");
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        controllers.add(controller);
        activity = controller.get();
        // The WebView is taken as the first child of web_layout rather than found by an id.
        webView = (WebView) ((FrameLayout) activity.findViewById(R.id.web_layout)).getChildAt(0);
        hybrid = (WebViewActivity.JsInterface) shadowOf(webView).getJavascriptInterface("hybrid");
    }

    private String last() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Consumes the next started intent, so consecutive calls return consecutive starts.
     */
    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reads the newest popup window the application has shown, after posted work has run.
     */
    private PopupWindow popup() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getLatestPopupWindow();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static void click(PopupWindow popup, int id) {
        popup.getContentView().findViewById(id).performClick();
    }

    /**
     * The list click passes a null view and uses the position as both the position and the id.
     */
    private static void pick(PopupWindow popup, int listId, int position) {
        ((ListView) popup.getContentView().findViewById(listId)).performItemClick(null, position, position);
    }

    private static void assertOpens(Intent intent, Class<?> cls, String url) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("URL"));
    }

    @Test
    public void openStartsNextContainerWithJoinedUrl() {
        assertEquals("https://app.example//login", last());

        hybrid.open("/mine");

        Intent intent = next();
        assertOpens(intent, WebViewActivity.class, "https://portal.example/mine");
        assertEquals("加载中", intent.getStringExtra("Title"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void openAndFinishandopenJoinUrlsToPortal() {
        // Absolute URLs pass through unchanged, and relative paths with or without a leading slash
        // are joined to the portal. finishandopen behaves the same way but also finishes this
        // screen.
        hybrid.open("https://app.example/a");
        assertOpens(next(), WebViewActivity.class, "https://app.example/a");
        hybrid.open("news");
        assertOpens(next(), WebViewActivity.class, "https://portal.example/news");
        assertFalse(activity.isFinishing());

        hybrid.finishandopen("http://maps.example/x");
        assertOpens(next(), WebViewActivity.class, "http://maps.example/x");
        assertTrue(activity.isFinishing());
        hybrid.finishandopen("/y");
        assertOpens(next(), WebViewActivity.class, "https://portal.example/y");
        hybrid.finishandopen("z");
        assertOpens(next(), WebViewActivity.class, "https://portal.example/z");
    }

    @Test
    public void gobackBackKeyAndTitleBackGoBackInHistoryOrClose() {
        // The bridge call, the back key and the title-bar back button must behave the same way.
        // Each route gets a fresh activity from start(), because the previous one is already
        // finishing.
        Runnable[] backs = {
                () -> hybrid.goback(),
                () -> activity.onBackPressed(),
                () -> activity.findViewById(R.id.iv_titlebar_left).performClick()};
        for (Runnable back : backs) {
            start();
            // With two history entries, the first back goes back one page. The second finds no
            // earlier page, so the goBack count stays at 1 and the activity finishes instead.
            shadowOf(webView).pushEntryToHistory("https://app.example//login");
            shadowOf(webView).pushEntryToHistory("https://portal.example/b");

            back.run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, shadowOf(webView).getGoBackInvocations());
            assertFalse(activity.isFinishing());

            back.run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, shadowOf(webView).getGoBackInvocations());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void resumeMakesNextOnResumeCallTheCallback() {
        // Without an earlier hybrid.resume(), resuming loads nothing new.
        controller.resume();
        assertEquals("https://app.example//login", last());

        hybrid.resume();
        controller.resume();
        assertEquals("javascript:onResume()", last());
    }

    @Test
    public void cookiesKeepsSessionAndRestartsAtMain() {
        // The saved cookie_time must fall between the times taken before and after the call.
        long before = System.currentTimeMillis();
        // The session is stored both in the static cookie field and in default preferences, then
        // MainActivity is started with the joined URL and this screen finishes.
        hybrid.cookies("SESSION=abc", "/home");

        assertEquals("SESSION=abc", HttpClientFactory.Cookie);
        assertEquals("SESSION=abc", prefs().getString("cookie", null));
        long time = prefs().getLong("cookie_time", 0);
        assertTrue(time >= before && time <= System.currentTimeMillis());
        assertOpens(next(), MainActivity.class, "https://portal.example/home");
        assertTrue(activity.isFinishing());

        // A path without a leading slash is joined the same way.
        hybrid.cookies("SESSION=abc", "home");
        assertOpens(next(), MainActivity.class, "https://portal.example/home");
    }

    @Test
    public void cookiesWithDeviceTokenRegistersItWithPushEndpoint() throws Exception {
        // With a device token set, cookies() also sends a request to the push endpoint of the
        // backend that TestSupport starts.
        TestSupport.startBackend();
        Global.deviceToken = "token-bridge1";
        PrintStream console = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Standard output is wrapped so each println line still reaches the console and is also
        // captured. The request log can then be awaited, and the original stream is restored in
        // finally.
        System.setOut(new PrintStream(seen, true, "UTF-8") {
            @Override
            public void println(String line) {
                console.println(line);
                super.println(line);
            }
        });
        try {
            hybrid.cookies("SESSION=abc", "https://app.example/home");
            assertOpens(next(), MainActivity.class, "https://app.example/home");
            // the stand-in logs each request it answers
            TestSupport.idleMainUntil(() -> seen.toString().contains("GET portal.example/uaaa/push"));
        } finally {
            System.setOut(console);
        }
    }

    @Test
    public void signoutShowsLoginPageAndSigninOpensSignIn() {
        // The cookie is placed in both preferences and the static field so the test shows signout
        // removing both. The login URL it opens keeps the double slash.
        prefs().edit().putString("cookie", "SESSION=abc").commit();
        HttpClientFactory.Cookie = "SESSION=abc";

        hybrid.signout();
        assertNull(HttpClientFactory.Cookie);
        assertFalse(prefs().contains("cookie"));
        assertOpens(next(), WebViewActivity.class, "https://portal.example//login");
        assertTrue(activity.isFinishing());

        hybrid.signin();
        assertEquals(SignInActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void exitAsksAndOkEnds() {
        // Exit only asks at first. The activity stays open until OK is clicked in the
        // ConfirmDialog showing the sure_exit text.
        hybrid.exit();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        assertEquals(app.getString(R.string.sure_exit), ((TextView) dialog.findViewById(R.id.tv_confirm_message)).getText().toString());
        assertFalse(activity.isFinishing());

        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localStorageRoundTripAndNamesOutsideItRefused() throws Exception {
        TestSupport.assertLocalStorage(webView, hybrid::lsave, hybrid::lopen, hybrid::lrm);
    }

    @Test
    public void datePickersReportTheDateInTheirFormats() {
        // Pressing OK without changing anything reports the initial value in the same form it was
        // given: a date, then a date with hours and minutes.
        hybrid.datepicker("2024-03-05");
        PopupWindow date = popup();
        assertTrue(date instanceof DatePickerPopupWindow && date.isShowing());
        click(date, R.id.tv_ok);
        assertEquals("javascript:webx.datepicker_callback('2024-03-05')", last());

        hybrid.datetimepicker("2024-03-05 09:07");
        PopupWindow datetime = popup();
        assertTrue(datetime instanceof DateTimePickerPopupWindow && datetime.isShowing());
        click(datetime, R.id.tv_ok);
        assertEquals("javascript:webx.datetimepicker_callback('2024-03-05 09:07')", last());
    }

    @Test
    public void dropdownReportsPickedIdAndToastsOnEmptyOrBadItems() {
        // Picking position 2 reports the item's id, not its name, and closes the list.
        hybrid.dropdown(ITEMS, "0", "城市");
        PopupWindow list = popup();
        assertTrue(list instanceof DlistPickerPopupWindow && list.isShowing());
        pick(list, R.id.listView, 2);
        assertEquals("javascript:webx.dropdown_callback('c3')", last());
        assertFalse(list.isShowing());

        // Both an empty data array and a data value that is not an array end in the error toast.
        for (String items : new String[] {"{\"data\":[]}", "{\"data\":\"x\"}"}) {
            ShadowToast.reset();
            hybrid.dropdown(items, "0", "城市");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void dropdownOkReportsTheCurrentItemOnlyWhenThereIsOne() {
        // null, "null", "" and "0" all mean there is no current item. OK then closes the list
        // without loading anything, which is why the URL before and after must match.
        for (String current : new String[] {null, "null", "", "0"}) {
            hybrid.dropdown(ITEMS, current, "城市");
            PopupWindow list = popup();
            String before = last();
            click(list, R.id.tv_ok);
            assertEquals(before, last());
            assertFalse(list.isShowing());
        }
        hybrid.dropdown(ITEMS, "2", "城市");
        click(popup(), R.id.tv_ok);
        assertEquals("javascript:webx.dropdown_callback('b2')", last());
    }

    @Test
    public void copyPasteThroughClipboard() {
        // With an empty clipboard, paste only shows the parse_not toast.
        hybrid.paste();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.parse_not), ShadowToast.getTextOfLatestToast());

        hybrid.copy("it's");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        hybrid.paste();
        assertEquals("javascript:webx.paste_callback('it\\'s')", last());
    }

    @Test
    public void callListsNumbersAndDialsTheChosenOne() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // CALL_PHONE is granted so picking a number starts ACTION_CALL directly. The ';'-separated
        // input gives two menu items, and position 1 dials the second number.
        hybrid.call("10086;10010");
        PopupWindow menu = popup();
        assertTrue(menu instanceof ContextMenuPopupWindow && menu.isShowing());
        assertEquals(2, ((ContextMenuPopupWindow) menu).size());

        pick(menu, R.id.lv_menuitems, 1);
        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10010", call.getDataString());
    }

    @Test
    public void navigateWithNoMapAppToasts() {
        // The test environment has no map application installed, so navigation ends in the failure
        // toast.
        hybrid.navigate("39.9,116.4", "天安门");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("打开导航失败，请先安装百度地图或高德地图", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanAnswersWithTheScannedText() {
        hybrid.scan();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The request code is checked because the result handler tells the answering screen apart
        // by it.
        assertEquals(14, scan.requestCode);

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "it's"));
        assertEquals("javascript:webx.scan_callback('it\\'s')", last());
    }

    @Test
    public void screensAskPermissionFirstThenStartAndAnswerTheirCallbacks() {
        // Every screen uses one code for the permission request and another for the screen: for
        // example, camera asks with 100 and starts CameraActivity with 13.
        ArrayList<String> images = new ArrayList<>(Arrays.asList("a.jpg", "b.jpg"));
        ArrayList<String> files = new ArrayList<>(Arrays.asList("f.txt"));
        screen(() -> hybrid.camera(), Manifest.permission.CAMERA, 100, CameraActivity.class, 13,
                new Intent().putExtra("path", "/p.jpg"), "camera_callback('/p.jpg')");
        screen(() -> hybrid.imgup(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 102, AlbumsActivity.class, 11,
                new Intent().putStringArrayListExtra("images", images), "imgup_callback('[a.jpg, b.jpg]')");
        screen(() -> hybrid.fileup(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 103, SDCardExplorerActivity.class, 12,
                new Intent().putStringArrayListExtra("files", files), "fileup_callback('[f.txt]')");
        Intent citys = screen(() -> hybrid.locate("130100"), Manifest.permission.ACCESS_FINE_LOCATION, 101, CitysActivity.class, 16,
                new Intent().putExtra("location", "石家庄市"), "locate_callback('石家庄市')");
        // locate passes its argument on to CitysActivity as the "code" extra.
        assertEquals("130100", citys.getStringExtra("code"));
        screen(() -> hybrid.geolocate(), Manifest.permission.ACCESS_FINE_LOCATION, 105, LocationActivity.class, 15,
                new Intent().putExtra("location", "39.9,116.4"), "geolocate_callback('39.9,116.4')");
    }

    /** Calls the bridge, checks the permission asked, grants it, checks the screen and feeds its result back. */
    private Intent screen(Runnable call, String permission, int permissionCode, Class<?> cls, int requestCode,
                          Intent result, String callback) {
        // The permission is denied first, so the bridge must ask for it instead of starting the
        // screen at once.
        shadowOf(app).denyPermissions(permission);
        call.run();
        askedThenGranted(permission, permissionCode);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("javascript:webx." + callback, last());
        return started.intent;
    }

    /** Checks that only the permission was asked for (the screen not yet started), then grants it. */
    private void askedThenGranted(String permission, int code) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {permission}, asked.requestedPermissions);
        assertEquals(code, asked.requestCode);
        // Activity.requestPermissions is itself a start-for-result with the REQUEST_PERMISSIONS
        // action. Taking that start out leaves the queue empty, which proves the screen has not
        // started yet.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // granted, answered the way the platform answers a permission request
        shadowOf(app).grantPermissions(permission);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED});
        // The "@android:requestPermissions:" target sends the names and grant results to
        // onRequestPermissionsResult with the same request code, which then lets the bridge start
        // its screen.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, answer);
    }

    @Test
    public void locationOffOffersTheSettings() {
        // The permission is granted but both providers are off, so both location calls offer the
        // location settings in a ConfirmDialog instead of starting a screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        hybrid.geolocate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        // Dismissed so that the next latest dialog has to be a new one shown by locate.
        ShadowDialog.getLatestDialog().dismiss();

        hybrid.locate("130100");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        assertEquals(app.getString(R.string.location_service), ((TextView) dialog.findViewById(R.id.tv_confirm_message)).getText().toString());
        // While the dialog is showing, no screen has been started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());
    }

    @Test
    public void clearCacheRemovesAppVersionAndAnswers() {
        // An app_version is stored first so its removal can be seen. clearCache also clears the
        // WebView cache and answers the page.
        prefs().edit().putString("app_version", "3").commit();
        hybrid.clearCache();
        assertEquals("javascript:webx.clearCache_callback('清除成功')", last());
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertFalse(prefs().contains("app_version"));
    }

    @Test
    public void uploadAnswersUrlAndItsFiles() {
        hybrid.upload("https://app.example/up", new String[] {"a.jpg"});
        assertEquals("javascript:webx.upload_callback('https://app.example/up:a.jpg')", last());
        hybrid.upload("https://app.example/up", new String[] {"a.jpg", "b.jpg"});
        assertEquals("javascript:webx.upload_callback('https://app.example/up:a.jpg,b.jpg')", last());
    }

    @Test
    public void umengMessageReachesTheOpenPage() {
        // The posted event reaches this live activity and calls the global umeng_callback rather
        // than a webx one, escaping the message the same way as other callbacks.
        EventBus.getDefault().post(new UmengCenter("msg-1"));
        assertEquals("javascript:umeng_callback('msg-1')", last());
        EventBus.getDefault().post(new UmengCenter("it's"));
        assertEquals("javascript:umeng_callback('it\\'s')", last());
    }

    @Test
    public void avatarPostsTheCropToTheUploadUrlAndAnswersItsId() throws Exception {
        // avatar asks for storage with code 107 and then opens AvatarEditorActivity with 17. The
        // returned crop is uploaded, and the page gets a numeric id back.
        TestSupport.startBackend();
        hybrid.avatar("https://app.example/attachment/upload", "u-bridge1");
        askedThenGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, 107);
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AvatarEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(17, editor.requestCode);

        // The file written to the cache directory serves as the editor's crop output.
        File crop = new File(app.getCacheDir(), "crop.jpg");
        byte[] bytes = "crop-bytes".getBytes(StandardCharsets.UTF_8);
        Files.write(crop.toPath(), bytes);
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().putExtra("crop_image", crop.getPath()));
        // The upload finishes asynchronously, so the main looper is idled until the callback
        // appears.
        TestSupport.idleMainUntil(() -> last().startsWith("javascript:webx.avatar_callback("));
        assertTrue(last(), last().matches("javascript:webx\\.avatar_callback\\('\\d+'\\)"));

        // Reading the user's avatar URL back and comparing bytes shows the crop file itself was
        // uploaded.
        try (InputStream in = new URL(Constants.getAvatarUrl("u-bridge1")).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void shakeShareAndMsgboxReachTheDevice() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        hybrid.shake();
        // A still phone, then a jerk of about 20 m/s² 200 ms later: one callback, then it stops listening.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f})
                .setTimestamp(1_000_000_000L).build());
        // The first reading only sets a baseline, so no callback is loaded yet.
        assertFalse("javascript:webx.shake_callback()".equals(last()));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {20, 0, 9.8f})
                .setTimestamp(1_200_000_000L).build());
        assertEquals("javascript:webx.shake_callback()", last());
        // After the shake callback, no sensor listener is left registered.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        hybrid.share("标题", "描述", "https://app.example/i.png");
        // share wraps an ACTION_SEND intent in a chooser and puts the title in EXTRA_TEXT.
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("标题", send.getStringExtra(Intent.EXTRA_TEXT));

        hybrid.msgbox("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
    }
}
