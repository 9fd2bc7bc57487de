/*
 * Drives WebActivity and Web2Activity under Robolectric through the JavaScript interface
 * registered as "hybrid", and checks what each bridge call loads into the WebView or starts. setUp
 * sets the session cookie before building the activity, so the first page load can carry it, and
 * then takes the WebView and bridge from the built activity. Every result is read through
 * loaded(), which drains the main looper first because the bridge posts its answers there. Tests
 * set the static state they depend on themselves, such as HttpClientFactory.Cookie, the Global
 * user fields and the settings.
 */
package com.welnerio.cl.yj.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.welnerio.cl.yj.Global;
import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.TestSupport;
import com.welnerio.cl.yj.comm.network.http.HttpClientFactory;
import com.welnerio.cl.yj.model.User;
import com.welnerio.cl.yj.util.SettingHelper;
import com.welnerio.cl.yj.view.dialog.ConfirmDialog;
import com.welnerio.cl.yj.view.dialog.DlistPickerPopupWindow;
import com.welnerio.cl.yj.zbar.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

/** WebActivity / Web2Activity on BaseWebViewActivity (opened after a password sign-in) and their `hybrid` bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * Kept so lifecycle steps can be driven later, as the Web2 hand-off and onResume tests do.
     */
    private ActivityController<WebActivity> controller;
    private WebActivity activity;
    private WebView web;
    private BaseWebViewActivity.JsInterface hybrid;

    @Before
    public void setUp() {
        // Must be assigned before setup(), because the first test reads it back from CookieManager
        // for the portal URL right after creation.
        HttpClientFactory.Cookie = "SESSION=p1";
        // as SignInActivity starts it
        controller = Robolectric.buildActivity(WebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.mwebview);
        // The bridge comes from the shadow by its registered name, so tests call the same object
        // the page would, but on the test thread.
        hybrid = (BaseWebViewActivity.JsInterface) shadowOf(web).getJavascriptInterface("hybrid");
    }

    /**
     * Idling first runs whatever the bridge posted, so the URL returned reflects the call just
     * made and not the initial page.
     */
    private String loaded() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * getNextStartedActivity consumes the intent, so a second call sees the following start; the
     * intent is returned so the next screen can be built from it.
     */
    private Intent opened(Activity from, Class<?> screen, String url) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("URL"));
        return intent;
    }

    @Test
    public void loadsPortalWithCookieAndOpensAlternateBetweenWebAndWeb2() {
        // Relative paths are joined to the portal base with a single slash, whether or not they
        // start with one: "news/1" and "/mine" both show this.
        assertEquals("https://app.portal.example/index", loaded());
        assertTrue(CookieManager.getInstance().getCookie("https://app.portal.example/index").contains("SESSION=p1"));

        // WebActivity opens Web2Activity and Web2Activity opens WebActivity, so the two screens
        // alternate.
        hybrid.open("news/1");
        Intent intent = opened(activity, Web2Activity.class, "https://app.portal.example/news/1");
        Web2Activity second = Robolectric.buildActivity(Web2Activity.class, intent).setup().get();
        WebView web2 = second.findViewById(R.id.mwebview);
        assertEquals("https://app.portal.example/news/1", shadowOf(web2).getLastLoadedUrl());
        ((BaseWebViewActivity.JsInterface) shadowOf(web2).getJavascriptInterface("hybrid")).open("/mine");
        opened(second, WebActivity.class, "https://app.portal.example/mine");
    }

    @Test
    public void bridgeKeepsAnsweringInWebActivityAfterWeb2Closes() {
        hybrid.open("news/1");
        // The lifecycle order follows a real switch: the first screen pauses, the second comes up,
        // the first stops, the second is destroyed, and the first comes back. The bridge of the
        // first screen must still answer in its own WebView after that.
        ActivityController<Web2Activity> second = Robolectric.buildActivity(Web2Activity.class,
                shadowOf(activity).getNextStartedActivity());
        controller.pause();
        second.setup();
        controller.stop();
        second.pause().stop().destroy();
        controller.restart().start().resume();

        // The answer is the URL, a colon, and the file names joined by commas: "a.jpg" and "b.jpg"
        // give "up:a.jpg,b.jpg".
        hybrid.upload("https://app.portal.example/up", new String[] {"a.jpg"});
        assertEquals("javascript:webx.upload_callback('https://app.portal.example/up:a.jpg')", loaded());
        hybrid.upload("https://app.portal.example/up", new String[] {"a.jpg", "b.jpg"});
        assertEquals("javascript:webx.upload_callback('https://app.portal.example/up:a.jpg,b.jpg')", loaded());
    }

    @Test
    public void pastedAndStoredTextReachThePageEscaped() {
        // The apostrophe gets a backslash so the value stays inside the single-quoted JavaScript
        // literal: "it's" becomes 'it\'s'.
        hybrid.copy("it's");
        hybrid.paste();
        assertEquals("javascript:webx.paste_callback('it\\'s')", loaded());
        hybrid.lsave("memo", "O'Neil");
        hybrid.lopen("memo");
        assertEquals("javascript:webx.lopen_callback('O\\'Neil')", loaded());
    }

    @Test
    public void localStorageKeepsNameTxtInStorageDirAndRefusesNamesLeavingIt() throws Exception {
        // The three storage calls are passed as method references to the shared check in
        // TestSupport.
        TestSupport.assertLocalStorage(web, hybrid::lsave, hybrid::lopen, hybrid::lrm);
    }

    @Test
    public void signoutClearsUserCurrentUserAndCookie() throws Exception {
        // Each field is filled in first so that every assertion shows a value that was cleared,
        // not one that was never set.
        Global.setUser(new User().from("{\"id\":\"u1\",\"mobile\":\"13800000000\"}"));
        Global.UserState = 1;
        SettingHelper.set(activity, "current_user", "{\"id\":\"u1\"}");
        hybrid.signout();
        assertNull(Global.CurrentUser);
        assertEquals(0, Global.UserState);
        assertNull(SettingHelper.getString(activity, "current_user"));
        assertNull(HttpClientFactory.Cookie);
    }

    @Test
    public void resumeMakesOnlyTheNextOnResumeCallBack() {
        // A resume without an earlier hybrid.resume() leaves the page at index. After the bridge
        // call, the next resume loads the callback.
        controller.pause().resume();
        assertEquals("https://app.portal.example/index", loaded());
        hybrid.resume();
        controller.pause().resume();
        assertEquals("javascript:webx.resume_callback()", loaded());
    }

    /** The bridge call starts the screen; its result comes back quoted for the page's string literal. */
    private void screenAnswers(Runnable call, Class<?> screen, Intent result, String callback) {
        call.run();
        shadowOf(Looper.getMainLooper()).idle();
        // receiveResult passes the result back to the activity with the started intent's request
        // code, so the bridge's result handler runs.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(callback, loaded());
    }

    @Test
    public void screenResultsReachThePageEscaped() {
        // Permissions are granted and GPS is enabled up front, so no permission request or
        // settings prompt comes between each call and its screen start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The escaping is traced here: the backslash is doubled, the newline becomes \n and the
        // apostrophe gets a backslash, giving 'it\'s a\\b\nc'.
        screenAnswers(() -> hybrid.scan(), CaptureActivity.class,
                new Intent().putExtra("result", "it's a\\b\nc"), "javascript:webx.scan_callback('it\\'s a\\\\b\\nc')");
        screenAnswers(() -> hybrid.camera(), CameraActivity.class,
                new Intent().putExtra("path", "/sdcard/O'Neil.jpg"), "javascript:webx.camera_callback('/sdcard/O\\'Neil.jpg')");
        // Lists are reported in their toString form, so two names give "[a\'1.jpg, b.jpg]" with
        // the apostrophe still escaped.
        screenAnswers(() -> hybrid.imgup(), AlbumsActivity.class,
                new Intent().putStringArrayListExtra("images", new ArrayList<>(Arrays.asList("a'1.jpg", "b.jpg"))),
                "javascript:webx.imgup_callback('[a\\'1.jpg, b.jpg]')");
        screenAnswers(() -> hybrid.fileup(), SDCardExplorerActivity.class,
                new Intent().putStringArrayListExtra("files", new ArrayList<>(Arrays.asList("it's.pdf"))),
                "javascript:webx.fileup_callback('[it\\'s.pdf]')");
        screenAnswers(() -> hybrid.locate("130100"), CitysActivity.class,
                new Intent().putExtra("location", "石家庄'市"), "javascript:webx.locate_callback('石家庄\\'市')");
        screenAnswers(() -> hybrid.geolocate(), LocationActivity.class,
                new Intent().putExtra("location", "北京'东城"), "javascript:webx.geolocate_callback('北京\\'东城')");
    }

    @Test
    public void confirmDialogRunsOnlyItsOwnListenerAndItClosesIt() {
        // An array is used so the lambda can write to it.
        boolean[] called = {false};
        ConfirmDialog first = new ConfirmDialog(activity, "a");
        first.setBtnCancelLinstener((dialog, which) -> { called[0] = true; dialog.dismiss(); });
        first.show();
        ConfirmDialog second = new ConfirmDialog(activity, "b");
        // The second dialog has no cancel listener of its own. Clicking its cancel button must
        // close it without running the listener set on the first dialog.
        second.show();
        second.findViewById(R.id.btn_cancel).performClick();
        assertFalse(called[0] || second.isShowing());
        // Only this click runs the listener, and the listener's own dismiss() is what closes the
        // first dialog.
        first.findViewById(R.id.btn_cancel).performClick();
        assertTrue(called[0] && !first.isShowing());
    }

    @Test
    public void dlistShowsItemsSetLater() {
        // The picker is built with ["a"], but the list must show the items passed to setItems
        // afterwards.
        DlistPickerPopupWindow<String> picker = new DlistPickerPopupWindow<String>(activity, -1, -2, "t",
                Arrays.asList("a"), new DlistPickerPopupWindow.Transformer<String>() {
                    public String getId(String s) { return s; }
                    public String getName(String s) { return s; }
                });
        picker.setItems(new ArrayList<String>(Arrays.asList("b", "c")));
        ListView list = picker.getContentView().findViewById(R.id.listView);
        assertEquals(Arrays.asList("b", "c"), Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
    }
}
