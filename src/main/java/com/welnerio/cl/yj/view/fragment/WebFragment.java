/*
 * Hosts a web page in a WebViewEx and gives it a JavaScript bridge named "hybrid" for native
 * features: camera, code scanning, image and file picking, location, phone calls, clipboard, date
 * and list pickers, local text storage, cookies and opening or closing pages. Bridge methods are
 * called off the main thread, so most of them only post a Message to mHandler, which does the work
 * on the looper the fragment was built on. Results go back to the page by loading
 * "javascript:webx.*_callback(...)" URLs from mHandler, from onResult after
 * startActivityForResult, or from picker listeners. When a permission is missing, the pending
 * argument is kept in a field (code1, phone) so that onRequestPermissionsResult can resume the
 * action once it is granted. The view tree is built once and reused, and the lifecycle callbacks
 * pause, resume and finally destroy the WebView and unregister from EventBus.
 */
package com.welnerio.cl.yj.view.fragment;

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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.comm.network.http.HttpClientFactory;
import com.welnerio.cl.yj.comm.network.http.MessageJsonHttpResponseHandler;
import com.welnerio.cl.yj.evenbus.UmengCenter;
import com.welnerio.cl.yj.listener.ShakeListener;
import com.welnerio.cl.yj.log.AppLogger;
import com.welnerio.cl.yj.model.ActionItem;
import com.welnerio.cl.yj.model.DropItem;
import com.welnerio.cl.yj.model.KeyValuePair;
import com.welnerio.cl.yj.model.PagerDesc;
import com.welnerio.cl.yj.util.ActivityUtil;
import com.welnerio.cl.yj.util.CookieUtils;
import com.welnerio.cl.yj.util.NavigateUtil;
import com.welnerio.cl.yj.util.SettingHelper;
import com.welnerio.cl.yj.util.ShareUtil;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.util.ToastUtil;
import com.welnerio.cl.yj.view.activity.AlbumsActivity;
import com.welnerio.cl.yj.view.activity.AvatarEditorActivity;
import com.welnerio.cl.yj.view.activity.CameraActivity;
import com.welnerio.cl.yj.view.activity.CitysActivity;
import com.welnerio.cl.yj.view.activity.LocationActivity;
import com.welnerio.cl.yj.view.activity.SDCardExplorerActivity;
import com.welnerio.cl.yj.view.activity.SignInActivity;
import com.welnerio.cl.yj.view.activity.WebViewActivity;
import com.welnerio.cl.yj.view.dialog.ConfirmDialog;
import com.welnerio.cl.yj.view.dialog.ContextMenuPopupWindow;
import com.welnerio.cl.yj.view.dialog.DatePickerPopupWindow;
import com.welnerio.cl.yj.view.dialog.DateTimePickerPopupWindow;
import com.welnerio.cl.yj.view.dialog.DlistPickerPopupWindow;
import com.welnerio.cl.yj.view.widget.WebViewEx;
import com.welnerio.cl.yj.zbar.CaptureActivity;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebFragment extends Fragment
{

    protected static final String ARG_PARAM1 = "param1";
    protected static final String APP_CACAHE_DIRNAME = "/webcache";

    private static final int SDK_PAY_FLAG = 1;

    /**
     * Request codes for startActivityForResult. onResult switches on these values to pick which
     * webx callback receives the returned extra.
     */
    protected static final int REQUEST_CHANAGE_CAMERA = 13; // 选择自定义照相返回
    protected static final int REQUEST_CHANAGE_SCAN = 14; // 选择二维码返回
    protected static final int REQUEST_CHANAGE_LOCATION = 16; // 选择位置返回
    protected static final int REQUEST_CHANAGE_ADDRESS = 15; // 选择地址返回
    protected static final int REQUEST_CHANAGE_IMAGE = 11; // 选择图片返回
    protected static final int REQUEST_CHANAGE_FILE = 12; // 选择文件返回
    protected static final int REQUEST_CHANAGE_AVATAR = 17; // 选择头像

    /**
     * Permission request codes. onRequestPermissionsResult matches on them to resume the action
     * that asked. Image upload and file upload use separate codes (WRITE and WRITE1) for the same
     * storage permission, so a grant reopens the right picker.
     */
    protected static final int PERMISSIONS_REQUEST_CAMERA = 100;// 拍照
    protected static final int PERMISSIONS_REQUEST_LOCATION = 101;// 地理位置
    protected static final int PERMISSIONS_REQUEST_AVATAR = 107;// 更换头像
    protected static final int PERMISSIONS_REQUEST_WRITE = 102;// 上传文件或图片
    protected static final int PERMISSIONS_REQUEST_WRITE1 = 103;// 上传文件或图片
    private static final int WXPAY = 1010;//调取支付回调统一
    protected static final int PERMISSIONS_REQUEST_CALL = 104; // 打电话
    protected static final int PERMISSIONS_REQUEST_ADDRESS = 105; // 详细地址
    /**
     * Values for Message.what. JsInterface posts them and mHandler's if-else chain dispatches on
     * them.
     */
    protected final static int JUMP_TO_MAIN = 1000;
    protected final static int IMAGE = 1001; // 上传图片
    // 操作
    protected final static int GOBACK = 1005; // 返回
    protected final static int NAVIGATE = 1006; // 导航
    protected final static int LSAVE = 1007; // 本地保存
    protected final static int LRM = 1008; // 本地删除
    protected final static int LOPEN = 1009; // 本地获取
    protected final static int CALL = 1010; // 拨打电话
    protected final static int GEOLOCATE = 1011; // 获取位置
    protected final static int SLIDEOVER = 1012; // 滑动到头部
    private static final int DATE = 1017; // 日期选择器
    private static final int DATETIME = 1018; // 日期时间选择器
    private static final int DROPDOWN = 1019; // 下拉字典列表
    private static final int COPY = 1020; // 复制
    private static final int PASTE = 1021; // 粘贴
    protected final static int UPLOAD = 1022; // 上传
    private static final int CLEAR = 1023; // 清除缓存
    private static final int PAY = 1031; // 支付
    private static final int EXIT = 1032; // 退出程序
    private static final int LOCATE = 1033; // 选择城市

    /**
     * Path taken from the fragment arguments. loadurl prepends the fixed site base to it before
     * loading, so the argument is expected to be relative, such as "/home".
     */
    protected String strurl = ""; // 路径
    protected WebViewClient webViewClient = null;
    protected WebChromeClient webChromeClient = null;
    /**
     * Phone number chosen in the calls() menu. It is kept here because, when CALL_PHONE is not yet
     * granted, onRequestPermissionsResult dials it later and then clears it.
     */
    protected String phone = "";
    protected String url = null;
    protected String Cookie = null;

    /**
     * City code passed to hybrid.locate(). It is kept so that the location permission grant can
     * call location(code1) with the same value.
     */
    private String code1 = "";// web 定位回调
    // 关于标题栏
    private TextView txt_title;
    private ImageView img_back;
    /**
     * Set true in onPause when the WebView is moved to a software layer. The first scroll after
     * that restores the hardware layer and resets the flag, so the switch happens only once per
     * pause.
     */
    private boolean ishareware = false;
    private PagerDesc mPagerDesc;
    protected boolean flag = false;
    private boolean click = false;
    protected int layout_resource_id;

    public WebFragment()
    {
    }

    /**
     * Lint warns about fragments with non-default constructors because the framework recreates
     * fragments through the no-arg one. The annotation silences that warning, and the no-arg
     * constructor above is still there for recreation.
     */
    @SuppressLint("ValidFragment")
    public WebFragment(int layout_resource_id)
    {
        this.layout_resource_id = R.layout.fragment_web;
    }

    /**
     * @param url URL路径
     * @return 实例
     */
    public static WebFragment newInstance(String url)
    {
        WebFragment fragment = new WebFragment(R.layout.fragment_web);
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Root view cached across onCreateView calls, so the WebView and its loaded page survive when
     * the fragment's view is torn down and created again.
     */
    protected View layout;

    @SuppressLint("AddJavascriptInterface")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The WebView is built only the first time. Later calls reuse the cached layout instead of
        // reloading the page.
        if (layout == null)
        {
            // context and activity both point to the host activity. Dialogs, permission requests
            // and the bridge depend on them, so they must be set before anything else here runs.
            context = getActivity();
            activity = getActivity();
            // Inflated with a null parent. The framework attaches the returned view to the
            // container itself.
            layout = activity.getLayoutInflater().inflate(R.layout.fragment_web,
                    null);
            mLayout = layout.findViewById(R.id.web_layout);
            load = layout.findViewById(R.id.loadv);

            LinearLayout.LayoutParams aLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            // The WebView is created in code and added to the web_layout FrameLayout, filling it
            // through MATCH_PARENT in both directions.
            mWebView = new WebViewEx(getContext());
            mWebView.setLayoutParams(aLayoutParams);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setVerticalScrollBarEnabled(false);
            mLayout.addView(mWebView);

            // Exposes JsInterface to page scripts as window.hybrid. Only methods marked
            // @JavascriptInterface can be called from the page, for example hybrid.scan().
            mWebView.addJavascriptInterface(new JsInterface(), "hybrid");
            mWebView.setWlistener(new WebViewEx.OnWebListener()
            {
                @Override
                public void webstart()
                {
                }

                @Override
                public void webfinish()
                {
                }
            });
            // The order matters. findviews binds img_back before setlisteners attaches a click
            // handler to it, and binddata fills strurl before loadurl prefixes the site base and
            // loads it.
            findviews();
            binddata();
            setlisteners();
            loadurl();
            // 滚动时切换回硬件加速
            mWebView.setOnScrollChangeListener(new WebViewEx.OnScrollChangeListener()
            {

                @Override
                public void onPageTop(int l, int t, int oldl, int oldt)
                {

                }

                @Override
                public void onScrollChanged(int l, int t, int oldl, int oldt)
                {
                    // Undoes the software layer set in onPause. Because the flag is cleared, later
                    // scroll events skip this block until the next pause.
                    if (ishareware && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        ishareware = false;
                    }
                }

                @Override
                public void onPageEnd(int l, int t, int oldl, int oldt)
                {

                }
            });
        }
        else
        {
            // A reused layout can still be attached to the container from the previous view
            // creation. Detaching it first avoids the IllegalStateException Android throws when a
            // view that already has a parent is added again.
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null)
            {
                parent.removeView(layout);
            }
        }
        return layout;
    }

    /**
     * 隐藏标题栏
     */
    protected void findviews()
    {
        EventBus.getDefault().register(this);
        layout.findViewById(R.id.layout_title).setVisibility(View.GONE);
        txt_title = layout.findViewById(R.id.tv_title);
        img_back = layout.findViewById(R.id.iv_titlebar_left);
        img_back.setVisibility(View.VISIBLE);
    }

    protected void binddata()
    {
        // strurl is null when the fragment was created without arguments.
        strurl = getArguments() != null ? getArguments().getString("url") : null;
    }

    protected void setlisteners()
    {
        // Same back behaviour as the GOBACK message: step back in the WebView's history while
        // possible, otherwise finish the host activity.
        img_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mWebView.canGoBack())
                {
                    mWebView.goBack();
                }
                else
                {
                    ActivityUtil.finish(context);
                }
            }
        });
        // Returning true consumes the long press, which suppresses the WebView's default
        // long-press handling such as text selection.
        mWebView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                return true;
            }
        });
    }

    /**
     * 加载页面
     */
    protected void loadurl()
    {
        // A cookie string such as "a=1; b=2" is split into "a=1" and " b=2", and each part is set
        // on its own for the site base. A null cookie gives an empty array, so nothing is set.
        String[] cookies = HttpClientFactory.Cookie == null ? new String[0] : HttpClientFactory.Cookie.split(";");
        for (String aCookie : cookies)
        {
            CookieManager.getInstance().setCookie("https://app.example/",
                    aCookie);
        }
        // Turns the relative path into a full URL on the fixed site base. strurl holds the full
        // URL from here on.
        strurl = "https://app.example" + strurl;
        mWebView.loadUrl(strurl);
    }

    protected WebViewEx mWebView;
    private RelativeLayout load;

    /**
     * Hands any download the WebView starts to the system as an ACTION_VIEW intent for the URL, so
     * another app such as a browser handles the file.
     */
    private class MyWebViewDownLoadListener implements DownloadListener
    {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength)
        {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * Reads a whole file from app-private storage through openFileInput, in 1024-byte chunks, and
     * passes the text to webx.template_callback. An empty key, a missing file or a read error
     * calls the callback with no argument instead.
     */
    private void read(String key)
    {
        if (StringUtil.isNotNullOrEmpty(key))
        {
            try
            {
                FileInputStream fis = getActivity().openFileInput(key);
                byte[] buffer = new byte[1024];
                int len = 0;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while ((len = fis.read(buffer)) != -1)
                {
                    bos.write(buffer, 0, len);
                }
                fis.close();
                bos.close();
                // Bytes are decoded with the platform default charset.
                String result = new String(bos.toByteArray());
                mWebView.loadUrl("javascript:webx.template_callback('" + result
                        + "')");
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                mWebView.loadUrl("javascript:webx.template_callback()");
            }
            catch (IOException e)
            {
                e.printStackTrace();
                mWebView.loadUrl("javascript:webx.template_callback()");
            }
        }
        else
        {
            mWebView.loadUrl("javascript:webx.template_callback()");
        }
    }

    /**
     * Opens the city picker for a result. Before that it checks that at least one location
     * provider is on, and if not it offers to open the system location settings. The chosen city
     * returns through onResult as webx.locate_callback.
     */
    public void location(String code)
    {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // 判断GPS模块是否开启，如果没有则开启
        if (!locationManager
                .isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
                && !locationManager
                .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER))
        {
            final ConfirmDialog confirmDialog = new ConfirmDialog(context,
                    getString(R.string.location_service));
            confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        // 转到手机设置界面，用户设置GPS
                        startActivity(new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                    catch (Exception e)
                    {
                        ToastUtil.showShortToast(getString(R.string.location_error1));
                    }
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.show();
        }
        else
        {
            Intent mi = new Intent(context, CitysActivity.class);
            // The code extra is added only when it is non-empty, so CitysActivity can tell "no
            // current city" from a real code.
            if (StringUtil.isNotNullOrEmpty(code))
            {
                mi.putExtra("code", code);
            }
            startActivityForResult(mi, REQUEST_CHANAGE_LOCATION);
        }
    }

    /**
     * 退出登录
     */
    protected void sign_out()
    {
        SettingHelper.remove(context, "cookie");// 清除Cookie
        HttpClientFactory.Cookie = null;
        App.getInstance().finish();

        ActivityUtil.start(context, WebViewActivity.class, new KeyValuePair(
                "Title", getString(R.string.load)), new KeyValuePair(
                "URL", "https://app.example//login"));
    }

    /**
     * 登录
     */
    protected void sign_in()
    {
        App.getInstance().finish();
        ActivityUtil.start(context, SignInActivity.class);
    }

    /**
     * 退出程序
     */
    protected void exit_to()
    {
        String msg = App.string(R.string.sure_exit);
        final ConfirmDialog confirmDialog = new ConfirmDialog(context, msg);
        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                App.getInstance().exit();
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * 界面返回
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    protected void onResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_CHANAGE_ADDRESS:
                    String address = data.getStringExtra("location");
                    mWebView.loadUrl("javascript:webx.geolocate_callback('" + address
                            + "')");
                    break;
                case REQUEST_CHANAGE_LOCATION:
                    String location = data.getStringExtra("location");
                    mWebView.loadUrl("javascript:webx.locate_callback('" + location
                            + "')");
                    break;
                case REQUEST_CHANAGE_CAMERA:
                    String path = data.getStringExtra("path");
                    mWebView.loadUrl("javascript:webx.camera_callback('" + path
                            + "')");
                    break;
                case REQUEST_CHANAGE_SCAN:
                    String result = data.getStringExtra("result");
                    // Scanned text can hold quotes, backslashes or line breaks, so it is escaped
                    // before it goes into the single-quoted JavaScript string.
                    mWebView.loadUrl("javascript:webx.scan_callback('" + escapeJs(result)
                            + "')");
                    break;
                case REQUEST_CHANAGE_IMAGE:
                    // The list goes into the script through ArrayList.toString, so two images
                    // arrive in the page as text of the form "[p1, p2]", not as a JavaScript
                    // array.
                    ArrayList<String> images = data
                            .getStringArrayListExtra("images");
                    mWebView.loadUrl("javascript:webx.imgup_callback('" + images
                            + "')");
                    break;
                case REQUEST_CHANAGE_FILE:
                    ArrayList<String> files = data.getStringArrayListExtra("files");
                    mWebView.loadUrl("javascript:webx.fileup_callback('" + files
                            + "')");
                    break;
                // Uploads the cropped avatar file as "upfile" with ownerId to attachmentUrl. Both
                // values were stored by hybrid.avatar() before the editor opened. On success the
                // first entry of the "data" array supplies the id passed to webx.avatar_callback.
                case REQUEST_CHANAGE_AVATAR:
                    final String crop_image = data.getStringExtra("crop_image");
                    try
                    {
                        RequestParams params = new RequestParams();
                        params.put("upfile", new File(crop_image));
                        params.put("ownerId", userId);

                        HttpClientFactory.uploader().post(attachmentUrl,
                                params, new MessageJsonHttpResponseHandler()
                                {

                                    @Override
                                    public void succeed(JSONObject json)
                                    {
                                        ToastUtil.showShortToast("上传成功");
                                        try
                                        {
                                            JSONArray files = json
                                                    .getJSONArray("data");
                                            JSONObject file = files
                                                    .getJSONObject(0);
                                            String id = file.getString("id");
                                            mWebView.loadUrl("javascript:webx.avatar_callback('"
                                                    + id + "')");
                                        }
                                        catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void fail(String message)
                                    {
                                        ToastUtil.showShortToast("上传失败");
                                    }

                                });
                    }
                    catch (Exception e)
                    {
                        AppLogger.e(e);
                    }
                    break;
            }
        }
    }

    /**
     * 打开界面
     *
     * @param url
     */
    protected void setopen(String url)
    {
        if (!(url.startsWith("http://") || url.startsWith("https://")))
        {
            if (url.startsWith("/"))
            {
                url = "https://app.example" + url;
            }
            else
            {
                url = "https://app.example/" + url;
            }
        }

        ActivityUtil.start(context, WebViewActivity.class, new KeyValuePair(
                "Title", getString(R.string.load)), new KeyValuePair(
                "URL", url));
    }

    /**
     * 关闭并打开
     *
     * @param url
     */
    protected void setfinishandopen(String url)
    {
        if (!(url.startsWith("http://") || url.startsWith("https://")))
        {
            if (url.startsWith("/"))
            {
                url = "https://app.example" + url;
            }
            else
            {
                url = "https://app.example/" + url;
            }
        }
        ActivityUtil.start(context, WebViewActivity.class, new KeyValuePair(
                "Title", getString(R.string.load)), new KeyValuePair(
                "URL", url));
        ActivityUtil.finish(context);
    }

    /**
     * 写入cookies
     *
     * @param ck
     * @param url
     */
    public void setcookies(String ck, String url)
    {
        HttpClientFactory.Cookie = ck;
        SettingHelper.set(context, "cookie", ck);
        AppLogger.d("deviceToken：-------->  " + Global.deviceToken);
        if (StringUtil.isNotNullOrEmpty(Global.deviceToken))
        {
            RequestParams params = new RequestParams();
            params.put("deviceToken", Global.deviceToken);
            // The push registration response is ignored either way. Success or failure does not
            // affect the rest of the sign-in flow.
            HttpClientFactory.create().get("https://app.example/uaaa/push", params, new MessageJsonHttpResponseHandler()
            {
                @Override
                public void succeed(JSONObject json)
                {
                }

                @Override
                public void fail(String message)
                {
                }
            });
        }
        if (!(url.startsWith("http://") || url.startsWith("https://")))
        {
            if (url.startsWith("/"))
            {
                url = "https://app.example" + url;
            }
            else
            {
                url = "https://app.example/" + url;
            }
        }
        App.getInstance().finish();
        // Runs after the cookie is stored, so the new WebViewActivity starts with the updated
        // session.
        CookieUtils.UpdateCookie(context);// 更新Cookie
        ActivityUtil.start(context, WebViewActivity.class, new KeyValuePair(
                "Title", getString(R.string.load)), new KeyValuePair(
                "URL", url));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // onResult runs before the superclass hook. Subclasses can override onResult to add their
        // own request codes.
        onResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 选择图片
     */
    public void initimage()
    {
        Intent mi = new Intent(context, AlbumsActivity.class);
        startActivityForResult(mi, REQUEST_CHANAGE_IMAGE);
    }

    /**
     * 选择文件
     */
    public void initfile()
    {
        Intent mi = new Intent(context, SDCardExplorerActivity.class);
        startActivityForResult(mi, REQUEST_CHANAGE_FILE);
    }

    /**
     * Opens the avatar editor. attachmentUrl and userId must already be set, because onResult
     * reads them when the cropped image comes back.
     */
    public void initavater()
    {
        Intent mi = new Intent(context, AvatarEditorActivity.class);
        startActivityForResult(mi, REQUEST_CHANAGE_AVATAR);
    }

    /**
     * Shows the numbers from a ';'-separated list as a popup menu anchored at the title bar, then
     * dials the chosen one with ACTION_CALL. That places the call directly and needs CALL_PHONE.
     */
    public void calls(String phoneno)
    {
        // String.split drops trailing empty strings, so only input made entirely of ';' gives
        // length 0 and reaches the toast. "" gives one empty element, which the loop below skips.
        String[] phones = phoneno.split(";");
        if (phones.length > 0)
        {
            ContextMenuPopupWindow menu = new ContextMenuPopupWindow(context);
            for (String phone : phones)
            {
                if (StringUtil.isNotNullOrEmpty(phone))
                {
                    ActionItem item = new ActionItem(context, phone);
                    item.setTag(phone);
                    menu.addAction(item);
                }
            }
            menu.show(layout.findViewById(R.id.layout_title));
            menu.setItemOnClickListener(new ContextMenuPopupWindow.OnItemOnClickListener()
            {
                @Override
                public void onItemClick(ActionItem item, int position,
                                        String actionName)
                {
                    // Stored in the field, not a local, so the permission callback can still dial
                    // this number after the user grants CALL_PHONE.
                    phone = (String) item.getTag();
                    if (StringUtil.isNotNullOrEmpty(phone))
                    {
                        if (ContextCompat.checkSelfPermission(context,
                                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                        {
                            ActivityCompat.requestPermissions(context,
                                    new String[]{Manifest.permission.CALL_PHONE},
                                    PERMISSIONS_REQUEST_CALL);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "android.intent.action.CALL", Uri.parse("tel:"
                                    + phone));
                            startActivity(intent);
                        }
                    }
                }
            });
        }
        else
        {
            ToastUtil.showShortToast("没有可拨打的电话!");
        }
    }

    /**
     * Set together by hybrid.avatar() and read by onResult for REQUEST_CHANAGE_AVATAR. The upload
     * target and owner live here between starting the editor and getting its result.
     */
    private String attachmentUrl = "";
    private String userId = "";

    /**
     * Bridge object exposed to the page as window.hybrid. WebView calls these methods on its own
     * background thread, which is why most of them only post a Message to mHandler instead of
     * touching views.
     */
    public class JsInterface
    {
        @JavascriptInterface
        public void scan()
        {
            Intent intent = new Intent(context, CaptureActivity.class);
            startActivityForResult(intent, REQUEST_CHANAGE_SCAN);
        }

        /**
         * Stores the code before checking the permission, so a later grant continues with the same
         * code. With permission already held, the LOCATE message passes the code to location() on
         * the handler's thread.
         */
        @JavascriptInterface
        public void locate(String code)
        {
            code1 = code;
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_LOCATION);
            }
            else
            {
                Message msg = new Message();
                msg.getData().putString("code", code);
                msg.what = LOCATE;
                mHandler.sendMessage(msg);
            }
        }

        /**
         * Opens the custom camera screen directly when CAMERA is granted. Otherwise the grant
         * branch of onRequestPermissionsResult opens it.
         */
        @JavascriptInterface
        public void camera()
        {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.CAMERA},
                        PERMISSIONS_REQUEST_CAMERA);
            }
            else
            {
                Intent camera = new Intent(context, CameraActivity.class);
                startActivityForResult(camera, REQUEST_CHANAGE_CAMERA);
            }
        }

        /**
         * Arms a one-shot shake detector. Any previous listener is stopped first, so only one is
         * ever active, and the listener stops itself after calling webx.shake_callback once.
         */
        @JavascriptInterface
        public void shake()
        {
            if (mShakeListener != null)
            {
                mShakeListener.stop();
            }
            mShakeListener = new ShakeListener(context);
            mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener()
            {
                @Override
                public void onShake()
                {
                    mWebView.loadUrl("javascript:webx.shake_callback()");
                    if (mShakeListener != null)
                    {
                        mShakeListener.stop();
                    }
                }
            });
            if (mShakeListener != null)
            {
                mShakeListener.start();
            }
        }

        /**
         * Storage permission gates the album picker. The WRITE request code makes a later grant
         * call initimage.
         */
        @JavascriptInterface
        public void imgup()
        {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_WRITE);
            }
            else
            {
                initimage();
            }
        }

        /**
         * Same gate as imgup, but it uses the WRITE1 code so that a grant opens the file explorer
         * instead of the album.
         */
        @JavascriptInterface
        public void fileup()
        {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_WRITE1);
            }
            else
            {
                initfile();
            }
        }

        /**
         * Delegates to setopen, which starts a new activity and so does not need the view thread.
         */
        @JavascriptInterface
        public void open(String url)
        {
            setopen(url);
        }

        @JavascriptInterface
        public void finishandopen(String url)
        {
            setfinishandopen(url);
        }

        @JavascriptInterface
        public void cookies(String ck, String url)
        {
            setcookies(ck, url);
        }

        @JavascriptInterface
        public void preview(String url)
        {
        }

        /**
         * Posts the path and file list to mHandler. The UPLOAD branch there joins them and echoes
         * them to webx.upload_callback.
         */
        @JavascriptInterface
        public void upload(String path, String[] files)
        {
            Message msg = new Message();
            msg.getData().putString("url", path);
            msg.getData().putStringArray("files", files);
            msg.what = UPLOAD;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void pay(String index, String url) {
            Message msg = new Message();
            msg.getData().putString("id", index);
            msg.getData().putString("type", url);
            msg.what = PAY;
            mHandler.sendMessage(msg);
        }

        /**
         * Asks for webx-independent onResume() to be called in the page the next time the fragment
         * resumes.
         */
        @JavascriptInterface
        public void resume()
        {
            resume = true;
        }

        /**
         * Posted through the handler because canGoBack and goBack must run on the WebView's own
         * thread.
         */
        @JavascriptInterface
        public void goback()
        {
            Message msg = new Message();
            msg.what = GOBACK;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void signout()
        {
            sign_out();
        }

        @JavascriptInterface
        public void signin()
        {
            sign_in();
        }

        @JavascriptInterface
        public void exit()
        {
            Message msg = new Message();
            msg.what = EXIT;
            mHandler.sendMessage(msg);
        }

        /**
         * Passes the "latlng" and "name" strings to NavigateUtil.navigate on the handler's thread,
         * with the title bar as the anchor.
         */
        @JavascriptInterface
        public void navigate(String latlng, String name) {
            Message msg = new Message();
            msg.getData().putString("latlng", latlng);
            msg.getData().putString("name", name);
            msg.what = NAVIGATE;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void share(String title, String subhead, String url)
        {
            ShareUtil.share(context, title, subhead, url);
        }

        @JavascriptInterface
        public void call(String phoneno)
        {
            Message msg = new Message();
            msg.getData().putString("phoneno", phoneno);
            msg.what = CALL;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void msgbox(String message)
        {
            ToastUtil.showLongToast(message);
        }

        /**
         * The key becomes a file name in the app storage directory and the value its content. The
         * handler reports the result through webx.lsave_callback.
         */
        @JavascriptInterface
        public void lsave(String key, String value) {
            Message msg = new Message();
            msg.getData().putString("name", key);
            msg.getData().putString("value", value);
            msg.what = LSAVE;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void lrm(String key)
        {
            Message msg = new Message();
            msg.getData().putString("name", key);
            msg.what = LRM;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void lopen(String key)
        {
            Message msg = new Message();
            msg.getData().putString("name", key);
            msg.what = LOPEN;
            mHandler.sendMessage(msg);
        }

        /**
         * Posted so the handler can check the location permission and start LocationActivity. The
         * chosen address returns as webx.geolocate_callback.
         */
        @JavascriptInterface
        public void geolocate()
        {
            Message msg = new Message();
            msg.what = GEOLOCATE;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void copy(String text)
        {
            Message msg = new Message();
            msg.getData().putString("text", text);
            msg.what = COPY;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void paste()
        {
            Message msg = new Message();
            msg.what = PASTE;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void datepicker(String date)
        {
            Message msg = new Message();
            msg.getData().putString("date", date);
            msg.what = DATE;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void datetimepicker(String datetime)
        {
            Message msg = new Message();
            msg.getData().putString("datetime", datetime);
            msg.what = DATETIME;
            mHandler.sendMessage(msg);
        }

        /**
         * items must be a JSON object that DropItem.list can turn into entries, and current is the
         * preselected index as a decimal string. The chosen entry's value goes back through
         * webx.dropdown_callback.
         */
        @JavascriptInterface
        public void dropdown(String items, String current, String name)
        {
            Message msg = new Message();
            msg.getData().putString("items", items);
            msg.getData().putString("current", current);
            msg.getData().putString("name", name);
            msg.what = DROPDOWN;
            mHandler.sendMessage(msg);
        }

        /**
         * The upload target and owner are stored only when storage permission is already held.
         * Then the avatar editor opens, and onResult uploads the cropped image.
         */
        @JavascriptInterface
        public void avatar(String url, String userId)
        {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_AVATAR);
            }
            else
            {
                attachmentUrl = url;
                WebFragment.this.userId = userId;
                initavater();
            }
        }

        @JavascriptInterface
        public void clearCache()
        {
            Message msg = new Message();
            msg.what = CLEAR;
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Built when the fragment is constructed, so it runs on that thread's looper. It receives the
     * bridge's messages and does the UI work. Returning false lets Handler.handleMessage run as
     * well after this callback.
     */
    public Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (msg.what == GOBACK)
            {
                if (mWebView.canGoBack())
                {
                    mWebView.goBack();
                }
                else
                {
                    ActivityUtil.finish(context);
                }
            }
            else if (msg.what == EXIT)
            {
                exit_to();
            }
            else if (msg.what == LOCATE)
            {
                location(msg.getData().getString("code"));
            }
            else if (msg.what == CLEAR)
            {
                // true also deletes the WebView's disk cache, not only the memory cache. Removing
                // "app_version" from settings is wrapped so a failure there is only logged and the
                // success callback still runs.
                mWebView.clearCache(true);
                try
                {
                    SettingHelper.remove(context, "app_version");
                }
                catch (Exception ex)
                {
                    AppLogger.e(ex.getMessage());
                }
                mWebView.loadUrl("javascript:webx.clearCache_callback('清除成功')");
            }
            else if (msg.what == NAVIGATE)
            {
                String latlng = msg.getData().getString("latlng");
                String name = msg.getData().getString("name");
                NavigateUtil.navigate(context, layout.findViewById(R.id.layout_title),
                        latlng, name);
            }
            else if (msg.what == LSAVE)
            {
                String name = msg.getData().getString("name");
                String values = msg.getData().getString("value");
                try {
                    // A key such as "draft" is saved as "draft.txt" in the app storage directory,
                    // and any existing file with that name is overwritten.
                    String key = name + ".txt";
                    String savePath = App.getAppStorageDir();
                    File file = new File(savePath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    String path = savePath + "/" + key;
                    // Rejects keys whose resolved path leaves the storage directory, such as
                    // "../x". The thrown IOException lands in the catch below and becomes the
                    // failure callback.
                    if (!isInStorageDir(path)) {
                        throw new IOException(path);
                    }
                    File file2 = new File(path);
                    // 创建一个用于文件输出的节点流
                    FileOutputStream fos = new FileOutputStream(file2);
                    // 写文件
                    fos.write(values.getBytes());
                    // 关闭输出流
                    fos.close();
                    mWebView.loadUrl("javascript:webx.lsave_callback('保存成功')");
                } catch (Exception e) {

                    mWebView.loadUrl("javascript:webx.lsave_callback('保存失败')");
                }
            }
            else if (msg.what == LRM)
            {
                String key = msg.getData().getString("name");
                // Builds the same path as LSAVE. One failure message covers a path outside the
                // storage directory, a missing file and a failed delete.
                String filepath = App.getAppStorageDir() + "/" + key + ".txt";
                if (isInStorageDir(filepath) && deleteFile(filepath))
                {
                    mWebView.loadUrl("javascript:webx.lrm_callback('删除成功')");
                }
                else
                {
                    mWebView.loadUrl("javascript:webx.lrm_callback('删除失败，可能内容已不存在！')");
                }
            }
            else if (msg.what == LOPEN)
            {
                String key = msg.getData().getString("name");
                String filepath = App.getAppStorageDir() + "/" + key + ".txt";
                // Gives an empty string when the path is outside the storage directory or the file
                // cannot be read, so the page always receives a string.
                String rlt = isInStorageDir(filepath) ? getFileFromSD(filepath) : "";
                mWebView.loadUrl("javascript:webx.lopen_callback('" + escapeJs(rlt) + "')");
            }
            else if (msg.what == CALL)
            {
                String phoneno = msg.getData().getString("phoneno");
                calls(phoneno);
            }
            else if (msg.what == GEOLOCATE)
            {
                // Mirrors hybrid.locate but uses PERMISSIONS_REQUEST_ADDRESS, so a later grant
                // calls geolocation() (address picker) instead of location() (city picker).
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(context,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSIONS_REQUEST_ADDRESS);
                }
                else
                {
                    geolocation();
                }
            }
            else if (msg.what == DATE)
            {
                String date = msg.getData().getString("date");
                // The picker starts at the date the page passed in, and the chosen date string
                // goes back through webx.datepicker_callback.
                DatePickerPopupWindow.build(context, date,
                        new DatePickerPopupWindow.OnDateEndListener()
                        {
                            @Override
                            public void onDateEnd(String date)
                            {
                                mWebView.loadUrl("javascript:webx.datepicker_callback('"
                                        + date + "')");
                            }
                        }).show(layout.findViewById(R.id.layout_title));
            }
            else if (msg.what == DATETIME)
            {
                String datetime = msg.getData().getString("datetime");
                DateTimePickerPopupWindow.build(context, datetime,
                        new DateTimePickerPopupWindow.OnDateTimeEndListener()
                        {
                            @Override
                            public void onDateTimeEnd(String datetime)
                            {
                                mWebView.loadUrl("javascript:webx.datetimepicker_callback('"
                                        + datetime + "')");
                            }
                        }).show(layout.findViewById(R.id.layout_title));
            }
            else if (msg.what == DROPDOWN)
            {
                String items = msg.getData().getString("items");
                String current = msg.getData().getString("current");
                String name = msg.getData().getString("name");
                try
                {
                    // A JSONException from malformed items is only printed, so the page gets
                    // neither a picker nor a callback.
                    JSONObject object = new JSONObject(items);
                    List<DropItem> dropItems = new DropItem().list(object);
                    if (dropItems != null && dropItems.size() > 0)
                    {
                        int idx = 0;
                        // The literal text "null" counts as no selection, and the picker then
                        // starts at index 0. Otherwise "2" preselects the third entry.
                        if (StringUtil.isNotNullOrEmpty(current)
                                && !"null".equals(current))
                        {
                            idx = Integer.parseInt(current);
                        }
                        DlistPickerPopupWindow listWindow = DlistPickerPopupWindow
                                .getListWindow(context, dropItems, idx, name,
                                        new DlistPickerPopupWindow.OnClickListener<KeyValuePair>()
                                        {

                                            @Override
                                            public void onItemClick(
                                                    KeyValuePair keyValuePair)
                                            {
                                                mWebView.loadUrl("javascript:webx.dropdown_callback('"
                                                        + keyValuePair.getValue()
                                                        + "')");
                                            }
                                        });
                        listWindow.show(layout.findViewById(R.id.layout_title));
                    } else
                    {
                        ToastUtil.showLongToast(getString(R.string.error));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if (msg.what == COPY)
            {
                String text = msg.getData().getString("text");
                ClipboardManager manager = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // Puts a plain-text clip labelled "text" on the clipboard, replacing the current
                // primary clip.
                ClipData clip = ClipData.newPlainText("text", text);
                manager.setPrimaryClip(clip);
                ToastUtil.showShortToast("复制成功");
            }
            else if (msg.what == PASTE)
            {
                ClipboardManager cmb = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = cmb.getPrimaryClip();
                // Only the first clip item is read. coerceToText turns non-text items such as URIs
                // or intents into text, and the result is escaped before it goes into the script.
                if (clip != null && clip.getItemCount() > 0)
                {
                    mWebView.loadUrl("javascript:webx.paste_callback('"
                            + escapeJs(clip.getItemAt(0).coerceToText(context).toString()) + "')");
                }
                else
                {
                    ToastUtil.showShortToast(getString(R.string.parse_not));
                }
            }
            else if (msg.what == UPLOAD)
            {
                String url = msg.getData().getString("url");
                String[] files = msg.getData().getStringArray("files");
                // Echoes the path and files as one string. Path "/up" with files a and b gives
                // "/up:a,b". With no file array, no callback is sent.
                if (files != null)
                {
                    mWebView.loadUrl("javascript:webx.upload_callback('" + url + ":" + TextUtils.join(",", files) + "')");
                }
            }

            return false;
        }
    });

    /**
     * EventBus delivers UmengCenter events on the main thread, so the WebView can be called
     * directly. The escaped data goes to the page's global umengCallback, not to the webx object.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UmengCenter umengCenter)
    {
        if (umengCenter != null)
        {
            mWebView.loadUrl("javascript:umengCallback('" + escapeJs(umengCenter.getData())
                    + "')");
        }
    }

    /**
     * Set by every onPause and by hybrid.resume(). onResume calls the page's onResume() and then
     * clears it, so the page hears about each return after a pause.
     */
    protected boolean resume=false;
    @Override
    public void onStop()
    {
        super.onStop();
        // The WebView is paused again here as well as in onPause.
        mWebView.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mWebView.onResume();
        // The page script runs only after mWebView.onResume, so it executes in a running WebView.
        if (resume)
        {
            mWebView.loadUrl("javascript:onResume()");
            resume = false;
        }
    }

    @Override
    public void onPause()
    {
        // Switches to a software layer while paused, for KITKAT and later. The scroll listener
        // built in onCreateView switches back to hardware on the next scroll.
        super.onPause();
        mWebView.onPause();
        resume=true;
        // 切换为软件渲染，滚动时再切回硬件加速
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            ishareware = true;
        }
    }

    /**
     * Unregisters from EventBus first, so no event can reach a destroyed WebView, and stops the
     * shake sensor listener. The WebView is then detached from its parent before destroy().
     */
    @Override
    public void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        if (mShakeListener != null)
        {
            mShakeListener.stop();
        }
        super.onDestroy();
        if (mWebView != null)
        {
            mWebView.clearHistory();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
        }
    }

    protected ShakeListener mShakeListener;


    /**
     * Both fields hold the host activity and are set only in onCreateView. They are null before
     * the first view is created.
     */
    protected Activity activity;
    protected Activity context;
    private FrameLayout mLayout;

    public void setWebViewClient(WebViewClient mWebViewClient)
    {
        this.webViewClient = mWebViewClient;
    }

    public void setWebChromeClient(WebChromeClient mWebChromeClient)
    {
        this.webChromeClient = mWebChromeClient;
    }

    /**
     * Resumes the action that asked for a permission. Only grantResults[0] is checked, and an
     * empty array, as from a cancelled request, counts as denied. On a denial from API 23 on, the
     * user either gets a rationale dialog that asks again with the same code, or, when the system
     * will no longer show the prompt, a toast saying the permission must be enabled manually.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == PERMISSIONS_REQUEST_CAMERA)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Same action as hybrid.camera() with permission already held.
                Intent camera = new Intent(getContext(), CameraActivity.class);
                startActivityForResult(camera, REQUEST_CHANAGE_CAMERA);
            }
            else
            {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                    {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(
                                getContext(),
                                getString(R.string.take_photo_need_camera_permissions));
                        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                                {
                                    requestPermissions(
                                            new String[]{Manifest.permission.CAMERA},
                                            PERMISSIONS_REQUEST_CAMERA);
                                }
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    }
                    else
                    {
                        // 权限已被拒绝并选择了不再提醒
                        ToastUtil
                                .showLongToast(getString(R.string.take_photo_need_camera_permissions));
                    }
                }
            }
        }
        else if (requestCode == PERMISSIONS_REQUEST_LOCATION)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Uses the code saved by hybrid.locate before the request, because the request
                // itself carries no arguments.
                location(code1);
            }
            else
            {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                {
                    boolean shouldProvideRationale = ActivityCompat
                            .shouldShowRequestPermissionRationale(context,
                                    Manifest.permission.ACCESS_FINE_LOCATION);
                    if (shouldProvideRationale)
                    {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(
                                context, getString(R.string.location_permissions));
                        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ActivityCompat.requestPermissions(
                                        WebFragment.this.context,
                                        new String[]{
                                                Manifest.permission.ACCESS_FINE_LOCATION},
                                        PERMISSIONS_REQUEST_LOCATION);
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    }
                    else
                    {
                        // 权限已被拒绝并选择了不再提醒
                        ToastUtil.showLongToast(getString(R.string.location_permissions_1));
                    }
                }
            }
        }
        else if (requestCode == PERMISSIONS_REQUEST_WRITE)
        {// 上传图片
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                initimage();
            }
            else
            {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                {
                    boolean shouldProvideRationale = ActivityCompat
                            .shouldShowRequestPermissionRationale(context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (shouldProvideRationale)
                    {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(
                                context, getString(R.string.store_permissions));
                        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ActivityCompat.requestPermissions(
                                        WebFragment.this.context,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,},
                                        PERMISSIONS_REQUEST_WRITE);
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    }
                    else
                    {
                        // 权限已被拒绝并选择了不再提醒
                        ToastUtil.showLongToast(getString(R.string.store_permissions_1));
                    }
                }
            }
        }
        else if (requestCode == PERMISSIONS_REQUEST_WRITE1)
        {// 上传文件夹
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                initfile();
            }
            else
            {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                {
                    boolean shouldProvideRationale = ActivityCompat
                            .shouldShowRequestPermissionRationale(context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (shouldProvideRationale)
                    {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(
                                context, getString(R.string.store_permissions));
                        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ActivityCompat.requestPermissions(
                                        WebFragment.this.context,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,},
                                        PERMISSIONS_REQUEST_WRITE1);
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    }
                    else
                    {
                        // 权限已被拒绝并选择了不再提醒
                        ToastUtil.showLongToast(getString(R.string.store_permissions_1));
                    }
                }
            }
        }
        else if (requestCode == PERMISSIONS_REQUEST_CALL)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // The number was saved by the calls() menu before asking. It is cleared after
                // dialing so that a later grant cannot dial it again; if it is empty the user is
                // asked to try again.
                if (StringUtil.isNotNullOrEmpty(phone))
                {
                    // 创建打电话意图
                    Intent intent = new Intent("android.intent.action.CALL",
                            Uri.parse("tel:" + phone));
                    startActivity(intent);
                    phone = "";
                }
                else
                {
                    ToastUtil.showShortToast("拨打电话无效，请重试");
                }
            }
            else
            {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                {
                    boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                            context, Manifest.permission.CALL_PHONE);
                    if (shouldProvideRationale)
                    {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(
                                context, getString(R.string.call_permissions));
                        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ActivityCompat.requestPermissions(context,
                                        new String[]{Manifest.permission.CALL_PHONE},
                                        PERMISSIONS_REQUEST_CALL);
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    }
                    else
                    {
                        // 权限已被拒绝并选择了不再提醒
                        ToastUtil.showLongToast(getString(R.string.call_permissions_1));
                    }
                }

            }
        }
        else if (requestCode == PERMISSIONS_REQUEST_ADDRESS)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                geolocation();
            }
            else
            {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                {
                    boolean shouldProvideRationale = ActivityCompat
                            .shouldShowRequestPermissionRationale(context,
                                    Manifest.permission.ACCESS_FINE_LOCATION);
                    if (shouldProvideRationale)
                    {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(
                                context, getString(R.string.location_permissions));
                        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ActivityCompat.requestPermissions(
                                        WebFragment.this.context,
                                        new String[]{
                                                Manifest.permission.ACCESS_FINE_LOCATION},
                                        PERMISSIONS_REQUEST_ADDRESS);
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    }
                    else
                    {
                        // 权限已被拒绝并选择了不再提醒
                        ToastUtil.showLongToast(getString(R.string.location_permissions_1));
                    }
                }
            }
        }
        // The superclass is called after every branch, including for codes this method does not
        // know.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * 读取文件内容
     *
     * @param truePath
     * @return
     */
    private String getFileFromSD(String truePath)
    {
        String tempString = "";
        try
        {
            FileInputStream f = new FileInputStream(truePath);

            BufferedReader input = new BufferedReader(new InputStreamReader(f));

            char[] buffer = new char[1024];
            int len = 0;
            while ((len = input.read(buffer)) != -1)
            {
                tempString += new String(buffer, 0, len);
            }
            input.close();

            return tempString;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return tempString;
    }

    /**
     * 删除单个文件
     *
     * @param fileName 要删除的文件的文件名
     * @return 单个文件删除成功返回true，否则返回false
     */
    public boolean deleteFile(String fileName)
    {
        File file = new File(fileName);
        if (file.isFile() && file.exists())
        {
            return file.delete();
        }
        return false;
    }

    /**
     * 转义后放入js单引号字符串
     */
    private static String escapeJs(String text)
    {
        if (text == null)
        {
            return null;
        }
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Canonical paths resolve "." and ".." and symbolic links, so ".../files/../x.txt" becomes
     * ".../x.txt" and fails the prefix test. The separator appended to the base stops a sibling
     * such as "files2" from matching "files". The base directory itself never matches, and any
     * IOException counts as outside.
     */
    private boolean isInStorageDir(String path)
    {
        try
        {
            String base = new File(App.getAppStorageDir()).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return new File(path).getCanonicalPath().startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Same provider check and settings dialog as location(), but it opens LocationActivity with
     * REQUEST_CHANAGE_ADDRESS. onResult then sends the "location" extra to
     * webx.geolocate_callback.
     */
    protected void geolocation()
    {
        String service = Context.LOCATION_SERVICE;
        LocationManager locationManager = (LocationManager) getActivity()
                .getSystemService(service);
        // 判断 GPS 模块是否开启，如果 没有 则开启
        if (!locationManager
                .isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
                && !locationManager
                .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER))
        {
            final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(),
                    getString(R.string.location_service));
            confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        // 转到手机设置界面， 用户设置GPS
                        getActivity().startActivity(
                                new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                    catch (Exception e)
                    {
                        ToastUtil.showShortToast(getString(R.string.location_error1));
                    }
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.show();
        }
        else
        {
            startActivityForResult(new Intent(getActivity(),
                    LocationActivity.class), REQUEST_CHANAGE_ADDRESS);
        }
    }
    /**
     * 页面链接重写，加载前拼接屏幕信息
     *
     * @param url
     * @return
     */
    public String injectIsParams(String url)
    {
        AppLogger.d("" + "sbHeight=" + App.sbHeight);
        if (url == null || url.contains("sbHeight=" + ""))
        {
            return url;
        }
        if (url.contains("?"))
        {
            return url + "&" + "sbHeight=" + App.sbHeight;
        }
        else
        {
            return url + "?" + "sbHeight=" + App.sbHeight;
        }
    }
}
