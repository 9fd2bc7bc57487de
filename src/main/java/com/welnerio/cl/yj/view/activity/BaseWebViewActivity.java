/*
 * Hosts a WebViewEx and gives page script a bridge object named "hybrid", whose methods answer by
 * running functions on the page's webx object. Most bridge calls put their arguments in a Message
 * for mHandler, so the work runs on the main thread instead of the WebView's bridge thread.
 * Actions that need a runtime permission check it first and, if it is missing, request it;
 * onRequestPermissionsResult then resumes the same action by request code, and the fields code1
 * and phone carry arguments across that gap. Subclasses supply the page loading, location, sign-in
 * and result hooks that onCreate and the bridge call.
 */
package com.welnerio.cl.yj.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.listener.ShakeListener;
import com.welnerio.cl.yj.model.ActionItem;
import com.welnerio.cl.yj.model.DropItem;
import com.welnerio.cl.yj.model.KeyValuePair;
import com.welnerio.cl.yj.util.ActivityUtil;
import com.welnerio.cl.yj.util.NavigateUtil;
import com.welnerio.cl.yj.util.ShareUtil;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.util.ToastUtil;
import com.welnerio.cl.yj.view.dialog.ConfirmDialog;
import com.welnerio.cl.yj.view.dialog.ContextMenuPopupWindow;
import com.welnerio.cl.yj.view.dialog.DatePickerPopupWindow;
import com.welnerio.cl.yj.view.dialog.DateTimePickerPopupWindow;
import com.welnerio.cl.yj.view.dialog.DlistPickerPopupWindow;
import com.welnerio.cl.yj.view.widget.WebViewEx;
import com.welnerio.cl.yj.zbar.CaptureActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass layouts must contain views with ids re_l, loadv, mwebview and layout_title, because
 * onCreate, the popups and onDestroy look them up by those ids.
 */
public abstract class BaseWebViewActivity extends SwipeBackActivity {

    /** 以下为AndroidJS中表示来自网页请求的调用代码</br> */
    protected static final int GOBACK = 1005;
    /**
     * Each code below is the Message.what that one bridge method posts and one branch of mHandler
     * handles.
     */
    protected static final int NAVIGATE = 1006;
    protected static final int LSAVE = 1007;
    protected static final int LRM = 1008;
    protected static final int LOPEN = 1009;
    protected static final int CALL = 1010;
    protected static final int GEOLOCATE = 1011;
    /**
     * These codes are private because only this class's handler reacts to them; the protected ones
     * are also visible to subclasses.
     */
    private static final int DATE = 1017;
    private static final int DATETIME = 1018;
    private static final int DROPDOWN = 1019;
    private static final int COPY = 1020;
    private static final int PASTE = 1021;
    protected static final int UPLOAD = 1022;
    /** 以下为权限校验标识</br> */
    protected static final int PERMISSIONS_REQUEST_CAMERA = 100;
    /**
     * Each permission code selects one branch of onRequestPermissionsResult. WRITE and WRITE1 ask
     * for the same storage permission but resume the image picker and the file picker
     * respectively, and LOCATION and ADDRESS both ask for fine location but resume location(code1)
     * and geolocation() respectively.
     */
    protected static final int PERMISSIONS_REQUEST_LOCATION = 101;
    protected static final int PERMISSIONS_REQUEST_WRITE = 102;
    protected static final int PERMISSIONS_REQUEST_WRITE1 = 103;
    protected static final int PERMISSIONS_REQUEST_CALL = 104;
    protected static final int PERMISSIONS_REQUEST_ADDRESS = 105;
    /** 以下为Activity跳转请求标识</br> */
    protected static final int REQUEST_CHANAGE_IMAGE = 11;
    /**
     * Request codes for startActivityForResult; the results come back through onActivityResult to
     * the subclass hook onResult. This class itself starts the screens for IMAGE, FILE, CAMERA and
     * SCAN.
     */
    protected static final int REQUEST_CHANAGE_FILE = 12;
    protected static final int REQUEST_CHANAGE_CAMERA = 13;
    protected static final int REQUEST_CHANAGE_SCAN = 14;
    protected static final int REQUEST_CHANAGE_ADDRESS = 15;
    protected static final int REQUEST_CHANAGE_LOCATION = 16;

    protected WebViewEx mWebView;
    /**
     * At most one shake listener runs at a time: shake() stops the previous one before creating a
     * new one, and onDestroy stops whatever is left.
     */
    protected ShakeListener mShakeListener;
    /**
     * Set by the page through resume(), then consumed by the next onResume, which fires
     * webx.resume_callback once and clears it.
     */
    protected boolean resume = false;// 恢复界面
    /**
     * 定义系统变量
     */
    protected Activity context;
    private RelativeLayout load;
    /**
     * Parent of the web view; onDestroy removes the web view from it before destroying it.
     */
    private RelativeLayout re_l;

    protected String strurl = "";
    protected WebViewClient webViewClient = null;
    protected WebChromeClient webChromeClient = null;

    /**
     * Cookie and url are only ever assigned together, through setCookie.
     */
    protected String Cookie = null;
    protected String url = null;// 服务路径

    /**
     * Number picked in the calls() popup. It is kept here so that, if CALL_PHONE has to be
     * requested first, the permission result can still dial it; it is cleared after that dial.
     */
    protected String phone = "";
    /**
     * Argument of the last locate() call, kept so that location(code1) can run once the location
     * permission is granted.
     */
    private String code1 = "";
    /**
     * True after onPause switched the web view to a software layer; the first scroll afterwards
     * switches it back to a hardware layer and clears the flag.
     */
    private boolean ishareware = false;
    /**
     * Treats any download as a link to open: the URL is handed to the system as an ACTION_VIEW
     * intent, so another app handles the actual download.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned first because the subclass hooks called below may rely on context.
        this.context = this;
        App.getInstance().addActivity(this);
        re_l = findViewById(R.id.re_l);
        load = findViewById(R.id.loadv);
        mWebView = findViewById(R.id.mwebview);
        // The name "hybrid" is the global that page script calls, e.g. hybrid.scan(). It is added
        // before loadurl() because an added interface only becomes visible to pages loaded after
        // it.
        mWebView.addJavascriptInterface(new JsInterface(), "hybrid");
        mWebView.setWlistener(new WebViewEx.OnWebListener() {

            @Override
            public void webstart() {
            }

            @Override
            public void webfinish() {
            }
        });
        // The subclass hooks run in this order, so loadurl() can rely on views and listeners set
        // up by the three before it.
        findviews();
        binddata();
        setlisteners();
        loadurl();
        mWebView.setOnScrollChangeListener(new WebViewEx.OnScrollChangeListener() {
            @Override
            public void onPageTop(int l, int t, int oldl, int oldt) {

            }

            @Override
            public void onPageEnd(int l, int t, int oldl, int oldt) {

            }

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Undoes the switch made in onPause. KITKAT is API 19, the same bound onPause
                // uses, so the flag is only ever set and cleared on the same versions.
                if(ishareware&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){
                    mWebView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
                    ishareware = false;
                }
            }
        });
        // super.onCreate runs only after all the setup above.
        super.onCreate(savedInstanceState);
    }

    protected abstract void findviews();

    protected abstract void binddata();

    protected abstract void setlisteners();

    protected abstract void loadurl();

    public class JsInterface {

        @JavascriptInterface
        public void scan() {

            // The scan result returns through onActivityResult to onResult with
            // REQUEST_CHANAGE_SCAN.
            Intent intent = new Intent();
            intent.setClass(BaseWebViewActivity.this, CaptureActivity.class);
            startActivityForResult(intent, REQUEST_CHANAGE_SCAN);

        }

        @JavascriptInterface
        public void locate(String code) {
            // Saved before the permission check so that the grant branch of
            // onRequestPermissionsResult can pass the same code to location().
            code1 = code;
            if (ContextCompat.checkSelfPermission(BaseWebViewActivity.this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(BaseWebViewActivity.this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_LOCATION);

            } else {
                location(code);
            }

        }

        @JavascriptInterface
        public void camera() {

            // Without the camera permission this only requests it; the grant branch of
            // onRequestPermissionsResult then opens CameraActivity the same way the else branch
            // does.
            if (ContextCompat.checkSelfPermission(BaseWebViewActivity.this,
                    android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(BaseWebViewActivity.this,
                        new String[]{android.Manifest.permission.CAMERA},
                        PERMISSIONS_REQUEST_CAMERA);

            } else {
                Intent intent2 = new Intent();
                intent2.setClass(BaseWebViewActivity.this, CameraActivity.class);
                startActivityForResult(intent2, REQUEST_CHANAGE_CAMERA);
            }

        }

        @JavascriptInterface
        public void shake() {

            // Any running listener is stopped so that two listeners never fire for one shake.
            if (mShakeListener != null)
                mShakeListener.stop();
            mShakeListener = new ShakeListener(BaseWebViewActivity.this);
            mShakeListener
                    .setOnShakeListener(new ShakeListener.OnShakeListener() {
                        // Fires webx.shake_callback once and then stops listening, so the page
                        // must call shake() again to detect the next shake.
                        public void onShake() {
                            mWebView.loadUrl("javascript:webx.shake_callback()");
                            if (mShakeListener != null)
                                mShakeListener.stop();

                        }
                    });

            if (mShakeListener != null)
                mShakeListener.start();

        }

        @JavascriptInterface
        public void imgup() {
            // Storage permission is requested with PERMISSIONS_REQUEST_WRITE, whose grant branch
            // calls initimage(), the same call as the else branch.
            if (ContextCompat.checkSelfPermission(BaseWebViewActivity.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat
                        .requestPermissions(
                                BaseWebViewActivity.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSIONS_REQUEST_WRITE);
            } else {
                initimage();
            }

        }

        @JavascriptInterface
        public void fileup() {

            // Same check as imgup, but with PERMISSIONS_REQUEST_WRITE1, whose grant branch resumes
            // with initfile() instead.
            if (ContextCompat.checkSelfPermission(BaseWebViewActivity.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat
                        .requestPermissions(
                                BaseWebViewActivity.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSIONS_REQUEST_WRITE1);

            } else {
                initfile();
            }

        }

        @JavascriptInterface
        public void open(String url) {

            setopen(url);

        }

        @JavascriptInterface
        public void upload(String url, String[] files) {
            // The handler sends back one string, the url, a colon, then the file names joined by
            // commas; for example, url "u" with files ["a","b"] gives
            // webx.upload_callback('u:a,b').
            Message msg = new Message();
            msg.getData().putString("url", url);
            msg.getData().putStringArray("files", files);
            msg.what = BaseWebViewActivity.UPLOAD;
            mHandler.sendMessage(msg);

        }

        @JavascriptInterface
        public void resume() {

            // Only raises the flag; the callback fires on the next onResume.
            resume = true;
        }

        @JavascriptInterface
        public void goback() {
            // Goes through the handler because the web view's history may only be changed on the
            // main thread.
            Message msg = new Message();
            msg.what = BaseWebViewActivity.GOBACK;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void signout() {

            // sign_out, sign_in, exit_to and setopen are called directly on the bridge thread, so
            // subclass versions that touch views must switch to the main thread themselves.
            sign_out();
        }

        @JavascriptInterface
        public void signin() {

            sign_in();
        }

        @JavascriptInterface
        public void exit() {

            exit_to();
        }

        @JavascriptInterface
        public void navigate(String latlngnavi, String name) {
            // latlng and name are passed unchanged to NavigateUtil.navigate, together with the
            // layout_title view.
            Message msg = new Message();
            msg.getData().putString("latlng", latlngnavi);
            msg.getData().putString("name", name);
            msg.what = BaseWebViewActivity.NAVIGATE;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void share(String urlshare, String title, String content) {
            ShareUtil.share(BaseWebViewActivity.this, title, content, urlshare);
        }

        @JavascriptInterface
        public void call(String phoneno) {
            // phoneno may hold several numbers separated by ';'; calls() offers each non-empty one
            // in a popup.
            Message msg = new Message();
            msg.getData().putString("phoneno", phoneno);
            msg.what = BaseWebViewActivity.CALL;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void msgbox(String msg) {
            ToastUtil.showLongToast(msg);
        }

        @JavascriptInterface
        public void lsave(String name, String value) {
            Message msg = new Message();
            msg.getData().putString("name", name);
            msg.getData().putString("value", value);
            msg.what = BaseWebViewActivity.LSAVE;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void lrm(String name) {// 删除指定名称(key)缓存在本地的字符串
            Message msg = new Message();
            msg.getData().putString("name", name);
            msg.what = BaseWebViewActivity.LRM;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void lopen(String name) {// 获取指定名称(key)对应的本地缓存在本地的数据，以字符串返回。
            Message msg = new Message();
            msg.getData().putString("name", name);
            msg.what = BaseWebViewActivity.LOPEN;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void geolocate() {// 获取位置
            Message msg = new Message();
            msg.what = BaseWebViewActivity.GEOLOCATE;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void preview(String fname) {//预览文件
        }

        @JavascriptInterface
        public void copy(String txt) {//复制到剪贴板
            Message msg = new Message();
            // Puts txt on the clipboard as plain text with the label "text", then shows a short
            // toast.
            msg.getData().putString("text",txt);
            msg.what = BaseWebViewActivity.COPY;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void paste() {//从剪贴板粘贴
            // The handler sends the first clipboard item back through webx.paste_callback, or
            // shows a toast when the clipboard is empty.
            Message msg = new Message();
            msg.what = BaseWebViewActivity.PASTE;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void datepicker(String date) {
            // date is the initial value shown in the picker; the chosen date comes back through
            // webx.datepicker_callback.
            Message msg = new Message();
            msg.getData().putString("date", date);
            msg.what = BaseWebViewActivity.DATE;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void datetimepicker(String datetime) {
            Message msg = new Message();
            msg.getData().putString("datetime", datetime);
            msg.what = BaseWebViewActivity.DATETIME;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void dropdown(String item,String current,String name){
            Message msg = new Message();
            msg.getData().putString("items", item);
            msg.getData().putString("current", current);
            msg.getData().putString("name", name);
            msg.what = BaseWebViewActivity.DROPDOWN;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Opens AlbumsActivity; the picked images come back to onResult with REQUEST_CHANAGE_IMAGE.
     * Callers reach this only after the storage permission is held.
     */
    public void initimage() {
        Intent intent = new Intent();
        intent.setClass(BaseWebViewActivity.this, AlbumsActivity.class);
        startActivityForResult(intent, REQUEST_CHANAGE_IMAGE);
    }

    public void initfile() {

        // Opens SDCardExplorerActivity; the result arrives in onResult with REQUEST_CHANAGE_FILE.
        Intent intent = new Intent();
        intent.setClass(BaseWebViewActivity.this, SDCardExplorerActivity.class);
        startActivityForResult(intent, REQUEST_CHANAGE_FILE);

    }

    public void calls(final String phones) {
        // Trailing empty strings are dropped by split, so the array is empty, and the toast shows,
        // only when phones is made of separators alone, e.g. ";;". Empty entries in the middle, as
        // in "123;;456", are skipped by the check inside the loop.
        String[] phonearray = phones.split(";");
        if (phonearray.length > 0) {
            ContextMenuPopupWindow contextMenuPopupWindow = new ContextMenuPopupWindow(
                    context);
            ActionItem item;
            for (String phone : phonearray) {
                if (StringUtil.isNotNullOrEmpty(phone)) {
                    item = new ActionItem(context, phone);
                    item.setTag(phone);
                    contextMenuPopupWindow.addAction(item);
                }

            }
            // The popup is anchored to the layout_title view, which the subclass layout must
            // provide.
            contextMenuPopupWindow.show(findViewById(R.id.layout_title));
            contextMenuPopupWindow
                    .setItemOnClickListener(new ContextMenuPopupWindow.OnItemOnClickListener() {
                        @Override
                        public void onItemClick(ActionItem item, int position, String message) {
                            // Stored in the field rather than a local because, if the permission
                            // has to be requested, onRequestPermissionsResult dials this number
                            // later.
                            phone = (String) item.getTag();
                            if (StringUtil.isNotNullOrEmpty(phone)) {
                                if (ContextCompat.checkSelfPermission(
                                        BaseWebViewActivity.this,
                                        android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(
                                            BaseWebViewActivity.this,
                                            new String[]{android.Manifest.permission.CALL_PHONE},
                                            PERMISSIONS_REQUEST_CALL);
                                } else {
                                    // ACTION_CALL places the call directly instead of opening the
                                    // dialer, which is why CALL_PHONE is checked just above.
                                    Intent phoints = new Intent(
                                            Intent.ACTION_CALL, Uri
                                            .parse("tel:" + phone));
                                    startActivity(phoints);
                                }

                            }

                        }
                    });

        } else {
            ToastUtil.showShortToast("没有可拨打的电话!");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with mWebView.onPause in onPause.
        mWebView.onResume();
        // Fires the page's resume callback at most once per resume() request from the page.
        if (resume) {
            mWebView.loadUrl("javascript:webx.resume_callback()");
            resume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // The hardware layer is restored on the first scroll after returning, in the scroll
            // listener set up in onCreate.
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            ishareware = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shake listener so that no callback reaches a destroyed web view.
        if (mShakeListener != null)
            mShakeListener.stop();
        // The web view is detached from its parent before destroy(), which expects a view that is
        // no longer attached.
        re_l.removeView(mWebView);
        mWebView.destroy();
    }

    /**
     * Only stores the client; nothing in this class reads it.
     */
    public void setWebViewClient(WebViewClient webViewClient) {
        this.webViewClient = webViewClient;
    }

    /**
     * 处理弹出框
     */
    public void setWebChromeClient(WebChromeClient webChromeClient) {
        this.webChromeClient = webChromeClient;
    }

    /**
     * Only records the pair; nothing in this class reads it.
     */
    public void setCookie(String url, String Cookie) {
        this.url = url;
        this.Cookie = Cookie;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The subclass hook sees the result before the superclass does.
        onResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected abstract void onResult(int requestCode, int resultCode, Intent data);

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            // grantResults can be empty when the request was interrupted, so the length is checked
            // before reading index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 权限请求成功
                Intent intent2 = new Intent();
                intent2.setClass(BaseWebViewActivity.this, CameraActivity.class);
                startActivityForResult(intent2, REQUEST_CHANAGE_CAMERA);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // This branch calls the Activity's own API 23 methods rather than
                    // ActivityCompat, which works only because it is already inside the version
                    // check.
                    if (shouldShowRequestPermissionRationale(
                            Manifest.permission.CAMERA)) {// 没有权限。但允许再次请求
                        final ConfirmDialog confirmDialog1 = new ConfirmDialog(
                                this,
                                getString(R.string.take_photo_need_camera_permissions));
                        confirmDialog1
                                .setBtnOkLinstener(new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermissions(
                                                    new String[]{Manifest.permission.CAMERA},
                                                    PERMISSIONS_REQUEST_CAMERA);
                                        }
                                        confirmDialog1.dismiss();
                                    }
                                });
                        confirmDialog1.show();
                    } else {// 权限被永久拒绝，不再请求权限
                        ToastUtil
                                .showLongToast(getString(R.string.take_photo_need_camera_permissions));
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_LOCATION) {// 定位权限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 权限请求成功
                // Uses the code that locate() saved before requesting the permission.
                location(code1);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat
                            .shouldShowRequestPermissionRationale(
                                    this,
                                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {// 没有权限。但允许再次请求
                        final ConfirmDialog confirmDialog1 = new ConfirmDialog(
                                this,
                                getString(R.string.location_permissions));
                        confirmDialog1
                                .setBtnOkLinstener(new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        ActivityCompat
                                                .requestPermissions(
                                                        BaseWebViewActivity.this,
                                                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                                        PERMISSIONS_REQUEST_LOCATION);
                                        confirmDialog1.dismiss();
                                    }
                                });
                        confirmDialog1.show();
                    } else {// 权限被永久拒绝，不再请求权限
                        ToastUtil
                                .showLongToast(getString(R.string.location_permissions_1));
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_WRITE) {// 图片上传
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 权限请求成功
                // Granted storage for an image upload resumes the album picker.
                initimage();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat
                            .shouldShowRequestPermissionRationale(
                                    this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {// 没有权限。但允许再次请求
                        final ConfirmDialog confirmDialog1 = new ConfirmDialog(
                                this,
                                getString(R.string.store_permissions));
                        confirmDialog1
                                .setBtnOkLinstener(new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        ActivityCompat
                                                .requestPermissions(
                                                        BaseWebViewActivity.this,
                                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        PERMISSIONS_REQUEST_WRITE);
                                        confirmDialog1.dismiss();
                                    }
                                });
                        confirmDialog1.show();
                    } else {// 权限被永久拒绝，不再请求权限
                        ToastUtil
                                .showLongToast(getString(R.string.store_permissions_1));
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_WRITE1) {// 文件上传
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 权限请求成功
                // Same permission as the image branch, but this code resumes the file picker.
                initfile();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat
                            .shouldShowRequestPermissionRationale(
                                    this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {// 没有权限。但允许再次请求
                        final ConfirmDialog confirmDialog1 = new ConfirmDialog(
                                this,
                                getString(R.string.store_permissions));
                        confirmDialog1
                                .setBtnOkLinstener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        ActivityCompat
                                                .requestPermissions(
                                                        BaseWebViewActivity.this,
                                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        PERMISSIONS_REQUEST_WRITE1);
                                        confirmDialog1.dismiss();
                                    }
                                });
                        confirmDialog1.show();
                    } else {// 权限被永久拒绝，不再请求权限
                        ToastUtil
                                .showLongToast(getString(R.string.store_permissions_1));
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_CALL) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // phone is cleared after each dial from here, so a grant with no new selection
                // from the popup shows a toast instead of calling again.
                if (StringUtil.isNotNullOrEmpty(phone)) {

                    Intent phoints = new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + phone));
                    startActivity(phoints);
                    phone = "";
                } else {
                    ToastUtil.showShortToast("拨打电话无效，请重试");
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat
                            .shouldShowRequestPermissionRationale(
                                    this,
                                    android.Manifest.permission.CALL_PHONE)) {// 没有权限。但允许再次请求
                        final ConfirmDialog confirmDialog1 = new ConfirmDialog(
                                this, getString(R.string.call_permissions));
                        confirmDialog1
                                .setBtnOkLinstener(new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        ActivityCompat
                                                .requestPermissions(
                                                        BaseWebViewActivity.this,
                                                        new String[]{android.Manifest.permission.CALL_PHONE},
                                                        PERMISSIONS_REQUEST_CALL);
                                        confirmDialog1.dismiss();
                                    }
                                });
                        confirmDialog1.show();
                    } else {// 权限被永久拒绝，不再请求权限
                        ToastUtil
                                .showLongToast(getString(R.string.call_permissions_1));
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_ADDRESS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The ADDRESS code comes only from the GEOLOCATE handler branch, so a grant here
                // resumes geolocation().
                geolocation();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat
                            .shouldShowRequestPermissionRationale(
                                    this,
                                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {// 没有权限。但允许再次请求
                        final ConfirmDialog confirmDialog1 = new ConfirmDialog(
                                this,
                                getString(R.string.location_permissions));
                        confirmDialog1
                                .setBtnOkLinstener(new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        ActivityCompat
                                                .requestPermissions(
                                                        BaseWebViewActivity.this,
                                                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                                        PERMISSIONS_REQUEST_ADDRESS);
                                        confirmDialog1.dismiss();
                                    }
                                });
                        confirmDialog1.show();
                    } else {// 权限被永久拒绝，不再请求权限
                        ToastUtil
                                .showLongToast(getString(R.string.location_permissions_1));
                    }
                }
            }
        }
        // Passed on to the superclass after the branches run, whichever code matched.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the web history and closes the screen only when no history is
        // left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            ActivityUtil.finish(this);
        }
    }

    /**
     * Created during field initialisation, on the main thread, so it is bound to the main looper,
     * and every message a bridge method posts is handled on the UI thread.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == BaseWebViewActivity.GOBACK) {
                // Same behaviour as the hardware back button in onBackPressed.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    ActivityUtil.finish(BaseWebViewActivity.this);
                }

            } else if (msg.what == BaseWebViewActivity.NAVIGATE) {
                String latlng = msg.getData().getString("latlng");
                String name = msg.getData().getString("name");
                NavigateUtil.navigate(BaseWebViewActivity.this,
                        findViewById(R.id.layout_title), latlng, name);

            } else if (msg.what == BaseWebViewActivity.LSAVE) {
                String name = msg.getData().getString("name");
                String content = msg.getData().getString("value");
                try {
                    // The storage directory is created if missing, because FileOutputStream does
                    // not create parent directories.
                    String dir = App.getAppStorageDir();
                    File dicts = new File(dir);
                    if (!dicts.exists()) {
                        dicts.mkdirs();
                    }
                    // A name that would leave the storage directory makes storageFile throw; the
                    // catch below turns that into the failure callback. A null value throws on
                    // getBytes and is reported the same way.
                    File file = storageFile(name);
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        // Uses the platform default charset, the same one the reader in
                        // getFileFromSD uses, so the saved text reads back unchanged.
                        output.write(content.getBytes());
                    }

                    mWebView.loadUrl("javascript:webx.lsave_callback('保存成功')");
                } catch (Exception e) {
                    mWebView.loadUrl("javascript:webx.lsave_callback('保存失败')");

                }

            } else if (msg.what == BaseWebViewActivity.LRM) {
                String name = msg.getData().getString("name");
                boolean result;
                try {
                    // Goes through the overridden deleteFile, which takes a full path; a missing
                    // file and a rejected name both end as false and the failure message.
                    result = deleteFile(storageFile(name).getPath());
                } catch (IOException e) {
                    result = false;
                }
                if (result) {
                    mWebView.loadUrl("javascript:webx.lrm_callback('删除成功')");

                } else {
                    mWebView.loadUrl("javascript:webx.lrm_callback('删除失败，可能内容已不存在！')");

                }

            } else if (msg.what == BaseWebViewActivity.LOPEN) {
                String name = msg.getData().getString("name");
                String txts;
                try {
                    // getFileFromSD returns an empty string for a missing file, so the page cannot
                    // tell a missing entry from an empty one.
                    txts = getFileFromSD(storageFile(name).getPath());
                } catch (IOException e) {
                    txts = "";
                }
                // Escaped because the text is placed inside a single-quoted JavaScript literal;
                // stored text it's becomes it\'s.
                mWebView.loadUrl("javascript:webx.lopen_callback('" + escapeJs(txts)
                        + "')");

            } else if (msg.what == BaseWebViewActivity.CALL) {
                String phoneno = msg.getData().getString("phoneno");
                calls(phoneno);

            } else if (msg.what == BaseWebViewActivity.GEOLOCATE) {
                // Checks the permission here in the handler rather than in the bridge method; the
                // grant later continues in the ADDRESS branch of onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(BaseWebViewActivity.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat
                            .requestPermissions(
                                    BaseWebViewActivity.this,
                                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                    PERMISSIONS_REQUEST_ADDRESS);

                } else {
                    geolocation();
                }
            } else if(msg.what == BaseWebViewActivity.DATE){
                String date = msg.getData().getString("date");
                // The chosen date string is placed in the callback exactly as the picker returns
                // it.
                DatePickerPopupWindow.build(BaseWebViewActivity.this, date, new DatePickerPopupWindow.OnDateEndListener() {
                    @Override
                    public void onDateEnd(String date) {
                        mWebView.loadUrl("javascript:webx.datepicker_callback('" + date+"')");
                    }
                }).show(BaseWebViewActivity.this.findViewById(R.id.layout_title));
            } else if(msg.what == BaseWebViewActivity.DATETIME){
                String date = msg.getData().getString("datetime");
                DateTimePickerPopupWindow.build(BaseWebViewActivity.this, date, new DateTimePickerPopupWindow.OnDateTimeEndListener() {
                    @Override
                    public void onDateTimeEnd(String datetime) {
                        mWebView.loadUrl("javascript:webx.datetimepicker_callback('" + datetime +"')");
                    }
                }).show(BaseWebViewActivity.this.findViewById(R.id.layout_title));
            } else if (msg.what == DROPDOWN){
                String items = msg.getData().getString("items");
                String current = msg.getData().getString("current");
                String name = msg.getData().getString("name");
                try {
                    // Malformed JSON or a non-numeric current is only logged, so the page gets
                    // neither a callback nor a toast.
                    JSONObject obj = new JSONObject(items);
                    List<DropItem> mItems = new DropItem().list(obj);
                    if(null != mItems && mItems.size() > 0) {
                        int select = 0;
                        // For example, current "2" preselects index 2, while "" or the text "null"
                        // keeps 0.
                        if(StringUtil.isNotNullOrEmpty(current) && !"null".equals(current)){
                            select = Integer.parseInt(current);
                        }
                        DlistPickerPopupWindow.getListWindow(BaseWebViewActivity.this, mItems, select, name, new DlistPickerPopupWindow.OnClickListener<KeyValuePair>() {

                            @Override
                            public void onItemClick(KeyValuePair model) {
                                // The page receives the value of the picked KeyValuePair.
                                mWebView.loadUrl("javascript:webx.dropdown_callback('"+model.getValue()+"')");
                            }
                        }).show(BaseWebViewActivity.this.findViewById(R.id.layout_title));
                    } else {
                        ToastUtil.showLongToast(BaseWebViewActivity.this.getString(R.string.error));
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == COPY){
                String txt = msg.getData().getString("text");
                ClipboardManager mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText("text", txt);
                // Replaces whatever the clipboard held before.
                mClipboardManager.setPrimaryClip(mClipData);
                ToastUtil.showShortToast("复制成功");
            } else if(msg.what == PASTE){
                ClipboardManager mClipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData mClipData = mClipboardManager.getPrimaryClip();
                if (mClipData != null && mClipData.getItemCount() > 0) {
                    // coerceToText turns non-text clip items, such as a URI, into text, and
                    // escapeJs keeps quotes and line breaks from ending the literal early.
                    mWebView.loadUrl("javascript:webx.paste_callback('"+escapeJs(mClipData.getItemAt(0).coerceToText(BaseWebViewActivity.this))+"')");
                } else {
                    ToastUtil.showShortToast(BaseWebViewActivity.this.getString(R.string.parse_not));
                }
            } else if (msg.what == BaseWebViewActivity.UPLOAD){
                String url = msg.getData().getString("url");
                String[] files = msg.getData().getStringArray("files");
                String json = "";
                // With a null file array no callback is sent at all.
                if(files != null){
                    json = url+":"+TextUtils.join(",", files);
                    mWebView.loadUrl("javascript:webx.upload_callback('" + escapeJs(json) + "')");
                }
            }
            // Returning false lets the Handler go on to its own handleMessage, which this
            // anonymous Handler does not override.
            return false;
        }
    });

    /**
     * Called from locate() when the permission is already held, and from the LOCATION grant branch
     * with the saved code1.
     */
    protected abstract void location(String code);

    /**
     * Reached from the GEOLOCATE handler branch or the ADDRESS grant branch, always after the fine
     * location permission is held.
     */
    protected abstract void geolocation();

    protected abstract void sign_in();

    protected abstract void sign_out();

    protected abstract void exit_to();

    /**
     * Receives the argument of the page's open() call unchanged, on the bridge thread.
     */
    protected abstract void setopen(String url);

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links, and the file must
     * then lie under the base path plus a separator. With base /data/s, the name "../x" resolves
     * to /data/x.txt, which fails the prefix "/data/s/" and throws. The separator keeps a sibling
     * such as /data/s2 from matching /data/s. A name such as "a/b" passes and points into a
     * subdirectory.
     */
    private File storageFile(String name) throws IOException {
        File base = new File(App.getAppStorageDir()).getCanonicalFile();
        File file = new File(base, name + ".txt").getCanonicalFile();
        String prefix = base.getPath().endsWith(File.separator)
                ? base.getPath() : base.getPath() + File.separator;
        if (!file.getPath().startsWith(prefix)) {
            throw new IOException("Invalid name: " + name);
        }
        return file;
    }

    /**
     * Reads the whole file as text in 1024-char chunks. Any exception is only logged, so the
     * result is whatever was read so far, and an empty string when the file cannot be opened.
     */
    private String getFileFromSD(String path) {
        String result = "";
        try (FileInputStream f = new FileInputStream(path);
             BufferedReader bis = new BufferedReader(new InputStreamReader(f))) {
            char[] buf = new char[1024];
            int n;
            while ((n = bis.read(buf)) != -1) {
                result += new String(buf, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // 转义后放入js单引号字符串
    private static String escapeJs(Object value) {
        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not doubled again; a'b\c becomes a\'b\\c. String.valueOf turns a null value into the
        // text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    //删除文件
    @Override
    public boolean deleteFile(String pathUrl) {
        // Replaces Context.deleteFile, which takes a name inside the app's private files, with a
        // version that takes a full path. Directories and missing paths give false without
        // deleting anything; otherwise the result of File.delete is returned.
        File filePic = new File(pathUrl);
        if (filePic.isFile() && filePic.exists()) {
            return filePic.delete();
        }
        return false;
    }
}
