/*
 * Hosts a web page in a WebViewEx and gives it native device features through a JavaScript bridge
 * registered under the name hybrid. Page script calls a JsInterface method. Most of these pack
 * their arguments into a Message for mHandler, so the work runs on the thread that created the
 * activity. The others check a runtime permission and then either start a child activity or leave
 * onRequestPermissionsResult to resume the step once the user answers. Child activity results come
 * back through onActivityResult to onResult, which hands them to the page by loading javascript:
 * URLs that call functions on the page's webx object. Fields such as phone, code1, attachmentUrl
 * and userId carry a call's arguments across the permission prompt or child activity to the step
 * that finishes it.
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
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.Global;
import com.welnerio.cl.yj.MainActivity;
import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.comm.network.http.HttpClientFactory;
import com.welnerio.cl.yj.comm.network.http.MessageJsonHttpResponseHandler;
import com.welnerio.cl.yj.evenbus.UmengCenter;
import com.welnerio.cl.yj.listener.ShakeListener;
import com.welnerio.cl.yj.log.AppLogger;
import com.welnerio.cl.yj.model.ActionItem;
import com.welnerio.cl.yj.model.DropItem;
import com.welnerio.cl.yj.model.KeyValuePair;
import com.welnerio.cl.yj.util.ActivityUtil;
import com.welnerio.cl.yj.util.CookieUtils;
import com.welnerio.cl.yj.util.NavigateUtil;
import com.welnerio.cl.yj.util.SettingHelper;
import com.welnerio.cl.yj.util.ShareUtil;
import com.welnerio.cl.yj.util.StatusBarUtil;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.util.ToastUtil;
import com.welnerio.cl.yj.view.dialog.ConfirmDialog;
import com.welnerio.cl.yj.view.dialog.ContextMenuPopupWindow;
import com.welnerio.cl.yj.view.dialog.DatePickerPopupWindow;
import com.welnerio.cl.yj.view.dialog.DateTimePickerPopupWindow;
import com.welnerio.cl.yj.view.dialog.DlistPickerPopupWindow;
import com.welnerio.cl.yj.view.widget.WebViewEx;
import com.welnerio.cl.yj.zbar.CaptureActivity;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends SwipeBackActivity {

    /**
     * Request codes for startActivityForResult. onResult switches on them, and each code maps to
     * exactly one webx callback, so two features must never share a value.
     */
    protected static final int REQUEST_CHANAGE_IMAGE = 11;// 上传图片
    protected static final int REQUEST_CHANAGE_FILE = 12;// 上传文件
    protected static final int REQUEST_CHANAGE_CAMERA = 13;// 拍照
    protected static final int REQUEST_CHANAGE_SCAN = 14;// 扫描
    protected static final int REQUEST_CHANAGE_ADDRESS = 15;// 地图地址
    protected static final int REQUEST_CHANAGE_LOCATION = 16;// 定位
    protected static final int REQUEST_CHANAGE_AVATAR = 17;// 头像

    /**
     * Permission request codes. onRequestPermissionsResult uses them to resume the action that
     * asked. WRITE and WRITE1 both ask for WRITE_EXTERNAL_STORAGE, but they need separate codes so
     * that a grant reopens the album picker for one and the file explorer for the other.
     */
    protected static final int PERMISSIONS_REQUEST_CAMERA = 100;
    protected static final int PERMISSIONS_REQUEST_LOCATION = 101;
    protected static final int PERMISSIONS_REQUEST_WRITE = 102;
    protected static final int PERMISSIONS_REQUEST_WRITE1 = 103;

    /**
     * CALL, ADDRESS and AVATAR follow the same rule: the code alone decides what runs after the
     * grant, because the permission name is the same for several of them.
     */
    protected static final int PERMISSIONS_REQUEST_CALL = 104; // 打电话
    protected static final int PERMISSIONS_REQUEST_ADDRESS = 105;// 定位地址信息
    protected static final int PERMISSIONS_REQUEST_AVATAR = 107;// 头像

    /**
     * Values for Message.what, dispatched by the if-chain in mHandler. They must stay distinct
     * from each other and from the private values 1017 to 1023 declared below, because the first
     * matching branch wins.
     */
    protected static final int GOBACK = 1005;// 返回
    protected static final int NAVIGATE = 1006;// 导航
    protected static final int LSAVE = 1007;// 本地保存
    protected static final int LRM = 1008;// 本地删除
    protected static final int LOPEN = 1009;// 本地读取
    protected static final int CALL = 1010;// 拨打电话
    protected static final int GEOLOCATE = 1011;// 定位坐标

    /**
     * Set to this in onCreate. Dialogs and the phone popup are built with it.
     */
    protected Activity context;
    protected WebViewEx mWebView;
    private FrameLayout mLayout;
    private RelativeLayout load;
    private ImageView img_back;
    private TextView txt_title;
    /**
     * Set by onPause and by the bridge's resume(). onResume checks it, calls the page's global
     * onResume() once, and clears it. Because onPause always sets it, every return from the
     * background triggers that call.
     */
    protected boolean resume = false;// 恢复标志
    /**
     * The URL that loadurl opens. binddata fills it from the launching intent and falls back to
     * the portal root or its login path.
     */
    protected String strurl = "";//url

    protected WebViewClient webViewClient = null;
    protected WebChromeClient webChromeClient = null;

    /**
     * The number the user picked in the calls popup. It is kept here so that a CALL_PHONE grant
     * arriving later can still dial it. The permission path clears it after dialing.
     */
    protected String phone = "";// 要打的电话号码
    protected String url = null;// 地址

    protected String Cookie = null;// cookie标志

    protected ShakeListener mShakeListener = null; // 摇晃
    /**
     * Holds the argument of the last locate call, so that location(code1) can use it after the
     * location permission is granted.
     */
    private String code1 = "";//定位坐标

    /**
     * sdk 支付标识
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * 日期
     */
    private static final int DATE = 1017;
    /**
     * 时间
     */
    private static final int DATETIME = 1018;
    /**
     * 下拉
     */
    private static final int DROPDOWN = 1019;

    /**
     * 复制
     */
    private static final int COPY = 1020;

    /**
     * 粘贴
     */
    private static final int PASTE = 1021;

    /**
     * 清除缓存
     */
    private static final int CLEAR = 1023;
    /**
     * 文件上传
     */
    protected static final int UPLOAD = 1022;
    /**
     * True while onPause has moved the WebView to a software layer. The first scroll after that
     * switches back to a hardware layer and clears this flag.
     */
    private boolean ishareware = false;//是否硬件加速
    /**
     * attachmentUrl and userId are written by avatar() before the editor opens. onResult reads
     * them when the cropped image returns, as the upload target and the ownerId form field.
     */
    private String attachmentUrl = "";
    private String userId = "";

    public class JsInterface {
        /**
         * 扫描
         */
        @JavascriptInterface
        public void scan() {
            // The scanned text returns through onResult under REQUEST_CHANAGE_SCAN. It is escaped
            // before it goes to scan_callback.
            Intent intent = new Intent(WebViewActivity.this, CaptureActivity.class);
            startActivityForResult(intent, REQUEST_CHANAGE_SCAN);
        }

        /**
         * 定位当前位置
         */
        @JavascriptInterface
        public void locate(String code) {
            // Stored before the permission check because, when a prompt is needed, this call
            // returns at once and only onRequestPermissionsResult can continue with
            // location(code1).
            code1 = code;
            if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
            } else {
                location(code);
            }
        }

        /**
         * 拍照
         */
        @JavascriptInterface
        public void camera() {
            Log.e("相机", "相机");

            // The grant branch of onRequestPermissionsResult for PERMISSIONS_REQUEST_CAMERA starts
            // the same CameraActivity as the else branch, so both paths end in the camera_callback
            // of onResult.
            if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
            } else {
                Intent intent = new Intent(WebViewActivity.this, CameraActivity.class);
                startActivityForResult(intent, REQUEST_CHANAGE_CAMERA);
            }
        }

        @JavascriptInterface
        public void preview(String url) {

        }

        /**
         * 摇晃刷新
         */
        @JavascriptInterface
        public void shake() {
            // Any earlier listener is stopped first, so repeated calls never leave two sensors
            // running.
            if (mShakeListener != null) {
                mShakeListener.stop();
            }
            mShakeListener = new ShakeListener(WebViewActivity.this);
            // Each shake fires shake_callback once and stops listening. The page must call shake()
            // again to wait for the next shake.
            mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
                @Override
                public void onShake() {
                    mWebView.loadUrl("javascript:webx.shake_callback()");
                    if (mShakeListener != null) {
                        mShakeListener.stop();
                    }
                }
            });
            if (mShakeListener != null) {
                mShakeListener.start();
            }
        }

        /**
         * 上传图片
         */
        @JavascriptInterface
        public void imgup() {
            // When storage is already granted, the album opens at once. Otherwise the grant for
            // PERMISSIONS_REQUEST_WRITE opens it later, and the chosen paths reach imgup_callback.
            if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE);
            } else {
                initimage();
            }
        }

        /**
         * 上传文件
         */
        @JavascriptInterface
        public void fileup() {
            // Uses PERMISSIONS_REQUEST_WRITE1 so that a later grant opens the file explorer rather
            // than the album.
            if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE1);
            } else {
                initfile();
            }
        }

        /**
         * 打开页面
         *
         * @param url
         */
        @JavascriptInterface
        public void open(String url) {
            // setopen turns relative paths into portal URLs and opens them in a new
            // WebViewActivity stacked above this one.
            setopen(url);
        }

        /**
         * 结束并打开页面
         */
        @JavascriptInterface
        public void finishandopen(String url) {
            // Like open, but this activity finishes after starting the new one, so Back skips the
            // current page.
            setfinishandopen(url);
        }

        /**
         * cookie 处理
         */
        @JavascriptInterface
        public void cookies(String cookie, String targetUrl) {
            // Stores the session cookie, registers push if a device token exists, then restarts
            // the app at MainActivity with targetUrl.
            setcookies(cookie, targetUrl);
        }

        /**
         * 上传多个文件
         *
         * @param url
         * @param files
         */
        @JavascriptInterface
        public void upload(String url, String[] files) {
            // The UPLOAD branch of mHandler only echoes these values back to upload_callback as
            // url:file1,file2. No transfer happens in this class.
            Message msg = new Message();
            msg.getData().putString("url", url);
            msg.getData().putStringArray("files", files);
            msg.what = UPLOAD;
            mHandler.sendMessage(msg);
        }

        /**
         * 页面回调恢复标志
         */
        @JavascriptInterface
        public void resume() {
            // Requests a call to the page's onResume() on the next onResume of the activity.
            resume = true;
        }

        /**
         * 返回
         */
        @JavascriptInterface
        public void goback() {
            // Routed through mHandler because WebView history methods must run on the UI thread,
            // not on the bridge thread.
            Message msg = new Message();
            msg.what = GOBACK;
            mHandler.sendMessage(msg);

        }

        /**
         * 退出登录
         */
        @JavascriptInterface
        public void signout() {
            // Clears the stored cookie, closes the app's activities and reopens the login page.
            sign_out();
        }

        /**
         * 返回到登录页面
         */
        @JavascriptInterface
        public void signin() {
            // Closes the app's activities through App and starts SignInActivity.
            sign_in();
        }

        /**
         * 退出
         */
        @JavascriptInterface
        public void exit() {
            // Shows a confirmation dialog. Only its OK button calls App.exit and finishes.
            exit_to();
        }

        /**
         * 提供地图导航，甲方标记地址并指定导航目的地址
         *
         * @param latlng 坐标经度纬度
         * @param address 地址名称
         */
        @JavascriptInterface
        public void navigate(String latlng, String address) {
            // The handler passes both values, with the hidden title bar as the popup anchor, to
            // NavigateUtil.navigate.
            Message msg = new Message();
            msg.getData().putString("latlng", latlng);
            msg.getData().putString("name", address);

            msg.what = NAVIGATE;
            mHandler.sendMessage(msg);
        }

        /**
         * 分享
         *
         * @param title 标题
         * @param desc 描述
         * @param imgUrl  图标Url
         */
        @JavascriptInterface
        public void share(String title, String desc, String imgUrl) {
            ShareUtil.share(WebViewActivity.this, desc, desc, title);
        }

        /**
         * call(phoneno)
         * 调用手机电话本拨打勃，如果要字段中带“;”号的动态选择电话本
         *
         * @param phoneno
         */
        @JavascriptInterface
        public void call(String phoneno) {
            // phoneno may hold several numbers separated by ';'. calls() splits them into a popup
            // so the user can pick one.
            Message msg = new Message();
            msg.getData().putString("phoneno", phoneno);
            msg.what = CALL;
            mHandler.sendMessage(msg);
        }

        /**
         * 消息提示框
         *
         * @param message 消息内容
         */
        @JavascriptInterface
        public void msgbox(String message) {
            // Shows the text directly as a long toast. Nothing is returned to the page.
            ToastUtil.showLongToast(message);
        }

        /**
         * 手机本地存储
         */
        @JavascriptInterface
        public void lsave(String name, String value) {
            // The LSAVE branch writes value to <name>.txt in App.getAppStorageDir() and reports
            // success or failure through lsave_callback.
            Message msg = new Message();
            msg.getData().putString("name", name);
            msg.getData().putString("value", value);
            msg.what = LSAVE;
            mHandler.sendMessage(msg);

        }

        /**
         * 手机本地移除
         */
        @JavascriptInterface
        public void lrm(String name) {
            // Deletes <name>.txt from the storage directory. lrm_callback receives a success or a
            // failure message.
            Message msg = new Message();
            msg.getData().putString("name", name);
            msg.what = LRM;
            mHandler.sendMessage(msg);
        }

        /**
         * 本地加载根据名称读取本地文件，并依次以回调函数的参数返回值返回
         */
        @JavascriptInterface
        public void lopen(String name) {
            // The LOPEN branch reads <name>.txt and passes its escaped contents to lopen_callback.
            // A missing file yields an empty string.
            Message msg = new Message();
            msg.getData().putString("name", name);
            msg.what = LOPEN;
            mHandler.sendMessage(msg);
        }

        /**
         * 定位坐标
         */
        @JavascriptInterface
        public void geolocate() {
            // The permission check happens in the handler under PERMISSIONS_REQUEST_ADDRESS. The
            // grant leads to geolocation(), then to LocationActivity and geolocate_callback.
            Message msg = new Message();
            msg.what = GEOLOCATE;
            mHandler.sendMessage(msg);

        }

        /**
         * 拷贝操作
         *
         * @param text 拷贝内容
         */
        @JavascriptInterface
        public void copy(String text) {
            // The text goes to the system clipboard as plain text, and a toast confirms it. The
            // page gets no callback.
            Message msg = new Message();
            msg.getData().putString("text", text);
            msg.what = COPY;
            mHandler.sendMessage(msg);

        }

        /**
         * 粘贴操作
         */
        @JavascriptInterface
        public void paste() {
            // The first clipboard item comes back escaped through paste_callback. An empty
            // clipboard shows a toast instead.
            Message msg = new Message();
            msg.what = PASTE;
            mHandler.sendMessage(msg);
        }

        /**
         * 调取系统的日期选择器，成功选择后返回选择的日期，按照“年-月-日” 的格式返回
         *
         * @param date 日期（yyyy-mm-dd）
         */
        @JavascriptInterface
        public void datepicker(String date) {
            // date is the initial value for the picker. The picked date is passed to
            // datepicker_callback.
            Message msg = new Message();
            msg.getData().putString("date", date);
            msg.what = DATE;
            mHandler.sendMessage(msg);
        }

        /**
         * 调取系统的日期时间选择器，成功选择后返回选择的日期时间，按照 “年-月-日 时:分”的格式返回
         *
         * @param datetime 日期时间(yyyy-mm-dd hh:mm)
         */
        @JavascriptInterface
        public void datetimepicker(String datetime) {
            // Same flow as datepicker, with the date-time popup and datetimepicker_callback.
            Message msg = new Message();
            msg.getData().putString("datetime", datetime);
            msg.what = DATETIME;
            mHandler.sendMessage(msg);
        }

        /**
         * 调出下拉选项窗口，选中后返回选项的id 值
         */
        @JavascriptInterface
        public void dropdown(String items, String current, String name) {
            // items is JSON object text that DropItem.list turns into options. current is a
            // numeric id, or empty or "null" for none. The chosen item's value goes to
            // dropdown_callback.
            Message msg = new Message();
            msg.getData().putString("items", items);
            msg.getData().putString("current", current);
            msg.getData().putString("name", name);
            msg.what = DROPDOWN;
            mHandler.sendMessage(msg);
        }

        /**
         * 头像获取
         */
        @JavascriptInterface
        public void avatar(String attachmentUrl,String userId) {
            // WebViewActivity.this is needed here because the parameters shadow the outer fields
            // of the same names.
            WebViewActivity.this.attachmentUrl = attachmentUrl;
            WebViewActivity.this.userId = userId;
            if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_AVATAR);
            } else {
                initavater();
            }
        }


        @JavascriptInterface
        public void clearCache() {
            // The handler clears the WebView cache, removes the stored app_version setting and
            // reports through clearCache_callback.
            Message msg = new Message();
            msg.what = CLEAR;
            mHandler.sendMessage(msg);
        }


    }

    /**
     * Downloads are not fetched in the app. The URL is handed to whatever activity handles
     * ACTION_VIEW for it.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /****
     * 初始化
     *
     * @param savedInstanceState
     *
     * @see Activity#onCreate(Bundle)
     */
    @SuppressLint("AddJavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The bridge is added before loadurl so the first page can already use
        // hybrid. findviews must run before binddata and setlisteners, because those use txt_title
        // and img_back.
        super.onCreate(savedInstanceState);

        // The translucent status bar and dark icons that follow depend on this layout already
        // being set.
        setContentView(R.layout.activity_web_view);

        // 设置沉浸式状态栏
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        // 设置状态栏使用深色文字图标风格
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            // 如果不支持设置深色风格, 设置一个半透明的状态栏颜色
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        }

        context = this;

        // Registered with App, whose finish() and exit() are called by sign_out, sign_in, exit_to
        // and setcookies.
        App.getInstance().addActivity(this);

        mLayout = findViewById(R.id.web_layout);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        // The WebView is created in code with the application context, so it is not part of the
        // layout XML. onDestroy therefore removes it from its parent before calling destroy().
        mWebView = new WebViewEx(getApplicationContext());
        mWebView.setLayoutParams(l);
        mLayout.addView(mWebView);

        load = findViewById(R.id.loadv);

        // JavaScript reaches every JsInterface method through this name, for example
        // hybrid.scan().
        mWebView.addJavascriptInterface(new JsInterface(), "hybrid");
        mWebView.setWlistener(new WebViewEx.OnWebListener() {
            @Override
            public void webstart() {
            }

            @Override
            public void webfinish() {
            }
        });
        findviews();
        binddata();
        setlisteners();
        loadurl();

        // Together with onPause this forms a pair: the pause switches to a software layer and sets
        // ishareware, and the first scroll afterwards restores the hardware layer on KitKat and
        // later.
        mWebView.setOnScrollChangeListener(new WebViewEx.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                if (ishareware) { //硬件加速被关闭，重新开启
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);// 硬件加速
                        ishareware = false;
                    }
                }
            }

            @Override
            public void onPageTop(int l, int t, int oldl, int oldt) {
            }

            @Override
            public void onPageEnd(int l, int t, int oldl, int oldt) {

            }
        });
    }

    /**
     * 查找控件
     */
    protected void findviews() {
        // Registered here and unregistered in onDestroy, so onMessageEvent only receives events
        // while the activity exists.
        EventBus.getDefault().register(this);//注册EventBus

        // The title bar is hidden, but its view is still used as the anchor for the phone,
        // navigation, date and dropdown popups.
        findViewById(R.id.layout_title).setVisibility(View.GONE);

        txt_title = findViewById(R.id.tv_title);
        img_back = findViewById(R.id.iv_titlebar_left);
        img_back.setVisibility(View.VISIBLE);
    }

    /**
     * 绑定数据
     */
    protected void binddata() {
        // With extras but an empty URL, the portal root is used. With no extras at all, the portal
        // login path is used.
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            String url = b.getString("URL");
            strurl = url;
            if (StringUtil.isNullOrEmpty(strurl)) {
                strurl = "https://portal.example/";
            }
        } else {
            strurl = "https://portal.example/" + "login";
        }
        // The title is set only when the extra exists. Otherwise the layout's default text stays.
        if (b != null && b.getString("Title") != null) {
            txt_title.setText(b.getString("Title"));
        }

    }

    /**
     * 设置事件
     */
    protected void setlisteners() {
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back walks the page history first and only closes the activity when no history
                // is left. onBackPressed and the GOBACK message do the same.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    ActivityUtil.finish(WebViewActivity.this);
                }

            }
        });
        // Returning true consumes the long press, so the WebView's own long-press handling, such
        // as text selection, does not start.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            // 长按事件监听
            @Override
            public boolean onLongClick(View v) {
                return true; // 返回true
            }
        });
    }

    /**
     * 加载地址
     */
    protected void loadurl() {
        //   夸域名设置cookie：
        CookieManager.getInstance().setCookie("https://portal.example/", HttpClientFactory.Cookie);
        // The line above copies HttpClientFactory.Cookie into the WebView cookie store for the
        // portal, so this first load already carries the HTTP client's session.
        mWebView.loadUrl(strurl);

    }

    /**
     * Location
     *
     * @param code 当前的位置
     */
    public void location(String code) {
        // The city picker opens only when the network or GPS provider is enabled. code is
        // forwarded only when it is non-empty. Its result reaches locate_callback through
        // onResult.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);// 网络
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); // gps

        if (network || gps) {
            Intent intent = new Intent(this, CitysActivity.class);
            if (StringUtil.isNotNullOrEmpty(code)) {
                intent.putExtra("code", code);

            }
            startActivityForResult(intent, REQUEST_CHANAGE_LOCATION);
        } else {
            // 用系统提供的工具打开定位设置
            final ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.location_service));
            confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // startActivity is guarded because a device may have no activity for
                    // ACTION_LOCATION_SOURCE_SETTINGS. The dialog is dismissed whether or not the
                    // screen opened.
                    try {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    } catch (Exception e) {
                        ToastUtil.showShortToast(getString(R.string.location_error1));
                    }
                    confirmDialog.dismiss();

                }
            });
            confirmDialog.show();
        }

    }

    /**
     * 退出登录
     */
    protected void sign_out() {
        // Both the stored and the in-memory cookie are cleared before the activities close, so the
        // new login page starts with no session in the HTTP client.
        SettingHelper.remove(this, "cookie");
        HttpClientFactory.Cookie = null;
        App.getInstance().finish();
        ActivityUtil.start(this, WebViewActivity.class, new KeyValuePair("Title", getString(R.string.load)), new KeyValuePair("URL", "https://portal.example//login"));
    }

    /**
     * 登录
     */
    protected void sign_in() {
        // App.finish runs before the new activity starts, so SignInActivity is left on its own.
        App.getInstance().finish();
        ActivityUtil.start(this, SignInActivity.class);
    }

    /**
     * 退出
     */
    protected void exit_to() {
        // The dialog only dismisses on OK after the app exits and this activity finishes with the
        // slide-up animation. Other dismissals leave everything open.
        String sure_exit = App.string(R.string.sure_exit);
        final ConfirmDialog confirmDialog = new ConfirmDialog(context, sure_exit);
        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.getInstance().exit();
                finish();
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                confirmDialog.dismiss();

            }
        });
        confirmDialog.show();
    }

    /**
     * 定位具体坐标
     */
    protected void geolocation() {
        // Same provider check as location(), but it opens LocationActivity under
        // REQUEST_CHANAGE_ADDRESS, so the result goes to geolocate_callback.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (network || gps) {
            Intent intent = new Intent(this, LocationActivity.class);
            startActivityForResult(intent, REQUEST_CHANAGE_ADDRESS);
        } else {
            // 用系统提供的工具打开定位设置
            final ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.location_service));
            confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    } catch (Exception e) {
                        ToastUtil.showShortToast(getString(R.string.location_error1));
                    }
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.show();
        }
    }

    /**
     * Activiy回调
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    protected void onResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. When the user cancels a picker, the page never receives a
        // callback.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHANAGE_IMAGE:// 上传图片Activity回调
                    // ArrayList.toString produces text like [/a.jpg, /b.jpg], and that bracketed
                    // text is what imgup_callback receives. A missing extra arrives as the text
                    // null.
                    ArrayList<String> images = data.getStringArrayListExtra("images");

                    mWebView.loadUrl("javascript:webx.imgup_callback('" + images + "')");
                    break;
                case REQUEST_CHANAGE_FILE:// 上传文件Activity回调
                    ArrayList<String> files = data.getStringArrayListExtra("files");
                    mWebView.loadUrl("javascript:webx.fileup_callback('" + files + "')");
                    break;
                case REQUEST_CHANAGE_CAMERA: // 相机Activity回调
                    String path = data.getStringExtra("path");
                    mWebView.loadUrl("javascript:webx.camera_callback('" + path + "')");
                    break;
                case REQUEST_CHANAGE_SCAN: // 扫描回调
                    String result = data.getStringExtra("result");
                    // Only this result, the paste text, the event data, lopen contents and upload
                    // text go through escapeJs.
                    mWebView.loadUrl("javascript:webx.scan_callback('" + escapeJs(result) + "')");
                    break;
                case REQUEST_CHANAGE_ADDRESS:// 定位具体坐标
                    String location = data.getStringExtra("location");
                    mWebView.loadUrl("javascript:webx.geolocate_callback('" + location + "')");
                    break;
                case REQUEST_CHANAGE_LOCATION:// 定位当前位置
                    String location1 = data.getStringExtra("location");
                    mWebView.loadUrl("javascript:webx.locate_callback('" + location1 + "')");
                    break;
                case REQUEST_CHANAGE_AVATAR:// 头像上传回调
                    // The cropped image path is sent to the attachmentUrl saved by avatar(), as a
                    // multipart form with the file under upfile and userId under ownerId.
                    final String image = data.getStringExtra("crop_image"); // 得到图片的全路径
                    try {

                        File file = new File(image);
                        RequestParams params = new RequestParams();
                        params.put("upfile", file);
                        params.put("ownerId", userId);

                        HttpClientFactory.uploader().post(attachmentUrl, params, new MessageJsonHttpResponseHandler() {

                            @Override
                            public void succeed(JSONObject data) {
                                ToastUtil.showShortToast("上传成功");

                                try {
                                    // The response is expected to look like {"data":[{"id":...}]}.
                                    // A missing key or an empty array throws JSONException, which
                                    // is only printed. The success toast has already shown, but
                                    // avatar_callback is not called.
                                    JSONArray jsonArray = data.getJSONArray("data");
                                    JSONObject object = jsonArray.getJSONObject(0);
                                    String id = object.getString("id");
                                    mWebView.loadUrl("javascript:webx.avatar_callback('" + id + "')");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void fail(String message) {
                                ToastUtil.showShortToast("上传失败");
                            }
                        });
                    } catch (Exception e) {
                        // RequestParams.put with a File throws FileNotFoundException when the path
                        // does not exist. That case is logged, and no upload or callback happens.
                        AppLogger.e(e);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    // 接收
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UmengCenter center) {
        // Runs on the main thread because of ThreadMode.MAIN, so loadUrl is allowed here. The
        // event data is escaped and passed to a global page function, not to webx.
        if (center != null) {
            mWebView.loadUrl("javascript:umeng_callback('" + escapeJs(center.getData()) + "')");
        }
    }

    /**
     * 设置打开地址
     */
    protected void setopen(String url) {
        // Absolute http or https URLs are used unchanged. A path with a leading slash is appended
        // to the portal base, and any other value gets a slash first. Both /news/1 and news/1 end
        // as base/news/1. A null url throws NullPointerException.
        String link = null;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            link = url;
        } else if (url.startsWith("/")) {
            link = "https://portal.example" + url;
        } else {
            link = "https://portal.example/" + url;
        }
        ActivityUtil.start(this, WebViewActivity.class, new KeyValuePair("Title", getString(R.string.load)), new KeyValuePair("URL", link));
    }

    /**
     * 设置打开地址并结束
     */
    protected void setfinishandopen(String url) {
        // Same normalisation as setopen. This activity is finished only after the new one has
        // started.
        String link = null;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            link = url;
        } else if (url.startsWith("/")) {
            link = "https://portal.example" + url;
        } else {
            link = "https://portal.example/" + url;
        }
        ActivityUtil.start(this, WebViewActivity.class, new KeyValuePair("Title", getString(R.string.load)), new KeyValuePair("URL", link));
        ActivityUtil.finish(this);
    }

    /**
     * 设置cookie
     */
    public void setcookies(String cookie, String targetUrl) {
        // The cookie is kept both in memory for HttpClientFactory and in settings under "cookie",
        // which sign_out removes.
        HttpClientFactory.Cookie = cookie;
        // 保存到本地。下次再次使用
        SettingHelper.set(this, "cookie", cookie);
        AppLogger.d("deviceToken：-------->  " + Global.deviceToken);

        // Push registration is sent only when a device token exists. Its response is ignored
        // either way.
        if (StringUtil.isNotNullOrEmpty(Global.deviceToken)) {
            // 设置推送地址
            RequestParams params = new RequestParams();
            params.put("deviceToken", Global.deviceToken);
            HttpClientFactory.create().get("https://portal.example/uaaa/push", params, new MessageJsonHttpResponseHandler() {

                @Override
                public void succeed(JSONObject data) {

                }

                @Override
                public void fail(String message) {

                }
            });
        }

        // Same relative-to-portal rule as setopen, applied before targetUrl is sent to
        // MainActivity.
        if (!targetUrl.startsWith("http://") && !targetUrl.startsWith("https://")) {
            if (targetUrl.startsWith("/")) {
                targetUrl = "https://portal.example" + targetUrl;
            } else {
                targetUrl = "https://portal.example/" + targetUrl;
            }
        }

        // Every activity App tracks is closed first, then the cookie is synced through
        // CookieUtils, then MainActivity starts with the target URL.
        App.getInstance().finish();
        CookieUtils.UpdateCookie(this);
        ActivityUtil.start(this, MainActivity.class, new KeyValuePair("Title", getString(R.string.load)), new KeyValuePair("URL", targetUrl));
    }

    /**
     * 上传图片
     */
    public void initimage() {
        // Called by imgup and after a PERMISSIONS_REQUEST_WRITE grant. The paths return under
        // REQUEST_CHANAGE_IMAGE.
        Intent intent = new Intent(this, AlbumsActivity.class);// 相册图片展示
        startActivityForResult(intent, REQUEST_CHANAGE_IMAGE);
    }

    /**
     * 上传文件
     */
    public void initfile() {
        // Called by fileup and after a PERMISSIONS_REQUEST_WRITE1 grant. The paths return under
        // REQUEST_CHANAGE_FILE.
        Intent intent = new Intent(this, SDCardExplorerActivity.class);
        startActivityForResult(intent, REQUEST_CHANAGE_FILE);
    }

    /**
     * 上传头像
     */
    public void initavater() {
        // Opens the avatar editor. Its crop_image result starts the upload in onResult.
        Intent intent = new Intent(this, AvatarEditorActivity.class);
        startActivityForResult(intent, REQUEST_CHANAGE_AVATAR);
    }

    /**
     * 拨打电话
     */
    public void calls(String numbers) {
        // split drops trailing empty strings, so "123;456;" gives two entries, while ";" gives
        // none and shows the toast. An empty string still gives one empty entry, which is skipped,
        // so the popup opens with no items. A null argument throws NullPointerException.
        String[] phonenos = numbers.split(";");
        if (phonenos.length > 0) {
            ContextMenuPopupWindow llPopupWindow = new ContextMenuPopupWindow(context);
            for (String phone : phonenos) {
                if (StringUtil.isNotNullOrEmpty(phone)) {
                    ActionItem actionItem = new ActionItem(context, phone);
                    actionItem.setTag(phone);
                    llPopupWindow.addAction(actionItem);
                }
            }
            llPopupWindow.show(findViewById(R.id.layout_title));
            llPopupWindow.setItemOnClickListener(new ContextMenuPopupWindow.OnItemOnClickListener() {

                @Override
                public void onItemClick(ActionItem item, int position, String title) {
                    // The tag is copied into the phone field so that, if a permission prompt is
                    // needed, the grant branch can still dial this number.
                    phone = (String) item.getTag();
                    if (StringUtil.isNotNullOrEmpty(phone)) {
                        if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_CALL);
                        } else {
                            // ACTION_CALL starts the call at once, with no dialer screen, which is
                            // why CALL_PHONE is checked first.
                            Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phone));
                            startActivity(intent);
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
        // The WebView is resumed as well, because onPause paused its timers and script.
        super.onResume();
        mWebView.onResume();
        // The page hook runs only when the flag is set, and the flag is cleared so it fires once
        // per resume.
        if (resume) {
            mWebView.loadUrl("javascript:onResume()");
            this.resume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
        // Setting the flag on every pause means any return to the activity calls the page's
        // onResume(), not only after a bridge resume().
        this.resume = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // Switched to a software layer while paused. The scroll listener set in onCreate
            // restores hardware acceleration on the next scroll.
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);//关闭硬件加速
            ishareware = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops EventBus events from reaching a WebView about to be destroyed.
        // The shake sensor is stopped too, and the WebView is detached from its parent before
        // destroy().
        EventBus.getDefault().unregister(this);//反注册EventBus
        if (mShakeListener != null) {
            mShakeListener.stop();
        }
        super.onDestroy();
        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        mWebView.destroy();

    }

    // 设置WebViewClient
    public void setWebViewClient(WebViewClient webViewClient) {
        // Only stores the client in the field. Nothing in this class reads it.
        this.webViewClient = webViewClient;
    }

    // 设置WebChromeClient
    public void setWebChromeClient(WebChromeClient webChromeClient) {
        this.webChromeClient = webChromeClient;
    }

    // 设置地址与cookie
    public void setCookie(String url, String Cookie) {
        this.url = url;
        this.Cookie = Cookie;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onResult runs before super, so the page callbacks are issued whatever the superclass
        // does with the result.
        onResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each branch resumes the action tied to its request code when granted. When denied on
        // Android M or later, it shows a rationale dialog whose OK asks again with the same code,
        // or a toast if the system says no rationale is needed. An empty grantResults, from an
        // interrupted request, counts as a denial.
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            // 相机权限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已经被授予，在这里进行能力特定的操作
                Intent intent = new Intent(WebViewActivity.this, CameraActivity.class);
                // Starts the same CameraActivity as camera() does when the permission is already
                // held.
                startActivityForResult(intent, REQUEST_CHANAGE_CAMERA);
            } else {
                // 权限被拒绝。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.take_photo_need_camera_permissions));
                        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{android.Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
                                }
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    } else {
                        ToastUtil.showLongToast(getString(R.string.take_photo_need_camera_permissions));
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
            // 定位权限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已经被授予，在这里进行能力特定的操作。
                location(code1);
            } else {
                // 权限被拒绝。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Uses the code1 saved by locate on grant. A denial re-requests under the same
                    // code, so a later grant still reaches location(code1).
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.location_permissions));
                        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    } else {
                        ToastUtil.showLongToast(getString(R.string.location_permissions_1));
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_WRITE) {
            // 相册
            // 权限已经被授予，在这里进行能力特定的操作。
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initimage();

            } else {
                // 权限被拒绝。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The album, file and avatar branches share the same storage text. They differ
                    // only in the request code they re-ask with, which decides which picker opens.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        final ConfirmDialog d = new ConfirmDialog(this, getString(R.string.store_permissions));
                        d.setBtnOkLinstener(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE);
                                d.dismiss();
                            }
                        });

                        d.show();
                    } else {
                        ToastUtil.showLongToast(getString(R.string.store_permissions_1));
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_WRITE1) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已经被授予，在这里进行能力特定的操作。
                initfile();

            } else {
                // 权限被拒绝。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        final ConfirmDialog d = new ConfirmDialog(this, getString(R.string.store_permissions));
                        d.setBtnOkLinstener(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE1);
                                d.dismiss();
                            }
                        });

                        d.show();
                    } else {
                        ToastUtil.showLongToast(getString(R.string.store_permissions_1));
                    }
                }
            }
        } else if (requestCode == PERMISSIONS_REQUEST_CALL) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已经被授予，在这里进行能力特定的操作。
                if (StringUtil.isNotNullOrEmpty(phone)) {
                    // phone is cleared after dialing, so a later CALL_PHONE grant with no fresh
                    // pick shows the retry toast instead of dialing again.
                    Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phone));
                    startActivity(intent);
                    // 清除
                    phone = "";
                } else {
                    ToastUtil.showShortToast("拨打电话无效，请重试");
                }
            } else {
                // 权限被拒绝。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.call_permissions));
                        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_CALL);
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    } else {
                        ToastUtil.showLongToast(getString(R.string.call_permissions_1));
                    }
                }
            }

        } else if (requestCode == PERMISSIONS_REQUEST_ADDRESS) {
            // 定位权限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已经被授予，在这里进行能力特定的操作。
                geolocation();
            } else {
                // 权限被拒绝。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Re-asks under PERMISSIONS_REQUEST_ADDRESS rather than LOCATION, so a grant
                    // leads to geolocation(), not location().
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.location_permissions));
                        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ADDRESS);
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    } else {
                        ToastUtil.showLongToast(getString(R.string.location_permissions_1));
                    }
                }
            }

        } else if (requestCode == PERMISSIONS_REQUEST_AVATAR) {
            // 相册读取权限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已经被授予，在这里进行能力特定的操作。
                initavater();
            } else {
                // 权限被拒绝。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        final ConfirmDialog d = new ConfirmDialog(this, getString(R.string.store_permissions));
                        d.setBtnOkLinstener(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_AVATAR);
                                d.dismiss();
                            }
                        });
                        d.show();
                    } else {
                        ToastUtil.showLongToast(getString(R.string.store_permissions_1));
                    }
                }
            }
        }
        // Forwarded after the local handling, so fragments and the superclass still get the
        // result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 返回键
     */
    @Override
    public void onBackPressed() {
        // Same history-first rule as the title bar back button and the GOBACK message.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            ActivityUtil.finish(this);
        }
    }

    /**
     * mHandler 用于逻辑分离
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        /**
         * 逻辑分发处理
         */
        @Override
        public boolean handleMessage(Message msg) {
            // The Handler is built during field initialisation without a Looper argument, so it is
            // bound to the thread that creates the activity, the main thread. Bridge calls posted
            // to it run there, one at a time, in the order sent.
            if (msg.what == GOBACK) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    ActivityUtil.finish(WebViewActivity.this);
                }

                // 清除缓存
            } else if (msg.what == CLEAR) {
                // webview的缓存清理：

                mWebView.clearCache(true);

                // Removing app_version resets the stored version to its default at the next
                // launch. A failure here is only logged, and the success callback below still
                // runs.
                try {
                    // 更新下次启动，版本还原为默认
                    SettingHelper.remove(WebViewActivity.this, "app_version");
                } catch (Exception e) {
                    AppLogger.e(e.getMessage());
                }
                // Sends a fixed message string to clearCache_callback.
                mWebView.loadUrl("javascript:webx.clearCache_callback('\u6e05\u9664\u6210\u529f')");
                // 导航
            } else if (msg.what == NAVIGATE) {
                String latlng = msg.getData().getString("latlng");
                String name = msg.getData().getString("name");
                NavigateUtil.navigate(WebViewActivity.this, findViewById(R.id.layout_title), latlng, name);
                // 本地保存
            } else if (msg.what == LSAVE) {
                // The name becomes the file name: "notes" maps to <storageDir>/notes.txt. The
                // directory is created on first use. A name such as "../x" resolves outside it, so
                // isInStorageDir fails, the IOException is thrown, and the failure callback runs.
                String name = msg.getData().getString("name");
                String value = msg.getData().getString("value");
                try {
                    String filename = name + ".txt";
                    String dir = App.getAppStorageDir();
                    File file = new File(dir);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    String path = dir + "/" + filename;
                    if (!isInStorageDir(dir, path)) {
                        throw new IOException(filename);
                    }
                    File file1 = new File(path);
                    // FileOutputStream truncates any existing file, so each save replaces the
                    // earlier value. try-with-resources closes the stream even when write throws.
                    // A null value throws NullPointerException at getBytes, which ends in the
                    // failure callback.
                    try (FileOutputStream fout = new FileOutputStream(file1)) {
                        byte[] bytes = value.getBytes();
                        fout.write(bytes);
                    }
                    mWebView.loadUrl("javascript:webx.lsave_callback('\u4fdd\u5b58\u6210\u529f')");
                } catch (Exception e) {
                    mWebView.loadUrl("javascript:webx.lsave_callback('\u4fdd\u5b58\u5931\u8d25')");
                }
                // 本地删除
            } else if (msg.what == LRM) {
                // The file is deleted only when its path stays inside the storage directory and it
                // is a regular file. A missing file and a path outside both give the same failure
                // message.
                String name = msg.getData().getString("name");
                String filename = App.getAppStorageDir() + "/" + name + ".txt";
                if (isInStorageDir(App.getAppStorageDir(), filename) && deleteFile(filename)) {
                    mWebView.loadUrl("javascript:webx.lrm_callback('\u5220\u9664\u6210\u529f')");
                } else {
                    mWebView.loadUrl("javascript:webx.lrm_callback('\u5220\u9664\u5931\u8d25\uff0c\u53ef\u80fd\u5185\u5bb9\u5df2\u4e0d\u5b58\u5728\uff01')");
                }
                // 本地读取
            } else if (msg.what == LOPEN) {
                // A path outside the directory gives an empty string, and so does a missing or
                // unreadable file in getFileFromSD. The page therefore cannot tell a missing entry
                // from an empty saved value.
                String name = msg.getData().getString("name");
                String filename = App.getAppStorageDir() + "/" + name + ".txt";
                String res = isInStorageDir(App.getAppStorageDir(), filename) ? getFileFromSD(filename) : "";
                mWebView.loadUrl("javascript:webx.lopen_callback('" + escapeJs(res) + "')");
                // 拨打电话
            } else if (msg.what == CALL) {
                String phoneno = msg.getData().getString("phoneno");
                calls(phoneno);
                // 定位
            } else if (msg.what == GEOLOCATE) {
                // Checked here on the UI thread. A denial goes through the
                // PERMISSIONS_REQUEST_ADDRESS branch.
                if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ADDRESS);
                } else {
                    geolocation();
                }

                // 日期
            } else if (msg.what == DATE) {
                // The picker is anchored to the hidden title bar view. Only a completed pick calls
                // datepicker_callback.
                String date = msg.getData().getString("date");
                DatePickerPopupWindow.build(WebViewActivity.this, date, new DatePickerPopupWindow.OnDateEndListener() {

                    @Override
                    public void onDateEnd(String date) {
                        mWebView.loadUrl("javascript:webx.datepicker_callback('" + date + "')");

                    }
                }).show(findViewById(R.id.layout_title));
                // 时间
            } else if (msg.what == DATETIME) {
                String datetime = msg.getData().getString("datetime");
                DateTimePickerPopupWindow.build(WebViewActivity.this, datetime, new DateTimePickerPopupWindow.OnDateTimeEndListener() {

                    @Override
                    public void onDateTimeEnd(String datetime) {
                        mWebView.loadUrl("javascript:webx.datetimepicker_callback('" + datetime + "')");
                    }
                }).show(findViewById(R.id.layout_title));

                // 下拉
            } else if (msg.what == DROPDOWN) {
                String items = msg.getData().getString("items");
                String current = msg.getData().getString("current");
                String name = msg.getData().getString("name");

                try {
                    // items must be a JSON object. An empty or "null" current selects index value
                    // 0, and a non-numeric current throws NumberFormatException. That exception,
                    // or a JSON parse error, is only printed, so no popup appears and the page
                    // gets nothing.
                    JSONObject object = new JSONObject(items);
                    List<DropItem> tmp = new DropItem().list(object);
                    if (tmp != null && tmp.size() > 0) {
                        int old = 0;
                        // 当项目存在
                        if (StringUtil.isNotNullOrEmpty(current) && (!"null".equals(current))) {
                            old = Integer.parseInt(current);
                        }
                        DlistPickerPopupWindow.getListWindow(WebViewActivity.this, tmp, old, name, new DlistPickerPopupWindow.OnClickListener<KeyValuePair>() {


                            @Override
                            public void onItemClick(KeyValuePair item) {
                                mWebView.loadUrl("javascript:webx.dropdown_callback('" + item.getValue() + "')");
                            }
                        }).show(findViewById(R.id.layout_title));
                    } else {
                        // An empty option list shows an error toast, and the page gets no
                        // callback.
                        ToastUtil.showLongToast(getString(R.string.error));
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }

                // 复制
            } else if (msg.what == COPY) {
                String text = msg.getData().getString("text");

                // The clip is labelled "text". Any previous clipboard content is replaced.
                ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData data = ClipData.newPlainText("text", text);
                clip.setPrimaryClip(data);
                ToastUtil.showShortToast("复制成功");

                // 粘贴
            } else if (msg.what == PASTE) {
                // coerceToText turns URI or intent items into text as well, so the page always
                // receives a string.
                ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData data = clip.getPrimaryClip();
                if (data != null && data.getItemCount() > 0) {
                    ClipData.Item item = data.getItemAt(0);
                    mWebView.loadUrl("javascript:webx.paste_callback('" + escapeJs(item.coerceToText(WebViewActivity.this).toString()) + "')");

                } else {
                    ToastUtil.showShortToast(getString(R.string.parse_not));
                }


                // 文件上传返回
            } else if (msg.what == UPLOAD) {
                // For url "u" and files ["a","b"], the page receives "u:a,b". When files is null,
                // no callback is made.
                String url = msg.getData().getString("url");
                String[] files = msg.getData().getStringArray("files");
                if (files != null) {
                    mWebView.loadUrl("javascript:webx.upload_callback('" + escapeJs(url + ":" + TextUtils.join(",", files)) + "')");
                }
            }

            // Returning false lets the Handler's own handleMessage run after this callback as
            // well.
            return false;
        }
    });

    /**
     * 转义后放入js单引号字符串
     */
    private static String escapeJs(String text) {
        // A null input returns null, which string concatenation turns into the text null inside
        // the quotes.
        if (text == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes and newlines are not
        // doubled again. Examples: it's becomes it\'s, and a\b becomes a\\b.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 判断文件是否位于存储目录内
     */
    private static boolean isInStorageDir(String dir, String path) {
        try {
            // Canonical paths resolve "." and ".." and symbolic links before comparing. The
            // trailing separator stops a sibling like <dir>2/x from matching <dir>. Any
            // IOException from resolving counts as outside.
            String base = new File(dir + "/").getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 读取文件内容
     */
    private String getFileFromSD(String path) {
        // Reads in 1024-character chunks using the platform default charset. On any exception, the
        // text read so far is returned, which is an empty string when opening fails.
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

    /**
     * 删除文件
     */
    @Override
    public boolean deleteFile(String path) {
        // This overrides Context.deleteFile, which normally takes a name inside the app's private
        // files directory. Here it takes a full path, and it returns false for directories and
        // missing files.
        boolean isok = false;
        File file = new File(path);
        if (file.isFile() && file.exists()) {
            isok = file.delete();
        }
        return isok;
    }


    /**
     * 拼接地址标志
     */
    public String injectIsParams(String url) {
        // A null URL, or one that already has sbHeight=, is returned unchanged, so applying this
        // twice adds the parameter only once.
        if (url == null || url.contains("sbHeight=")) {
            return url;

        }

        // An existing query string gets the parameter appended with &. Otherwise it starts one
        // with ?. For example, page?x=1 becomes page?x=1&sbHeight= followed by App.sbHeight.
        if (url.contains("?")) {
            url += ("&sbHeight=" + App.sbHeight);
        } else {
            url += ("?sbHeight=" + App.sbHeight);
        }
        return url;
    }

}
