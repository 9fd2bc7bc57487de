/*
 * Loads two index.json files into one ObjectParent shared through Global, reading them either from
 * content already on storage or after first extracting the bundled "yj.zip" asset into the app's
 * HTML directory. Both routes need write-external-storage permission. When it is missing, the
 * request uses code 98 if content is already present or 99 if extraction is needed, and
 * onRequestPermissionsResult repeats the matching route once the permission is granted. A
 * successful load sends a message to mHandler from a worker thread. The handler either opens
 * SwitchimgActivity, or calls toWebView, which after a delay opens MainActivity or a login page
 * depending on the stored cookie.
 */
package com.welnerio.cl.yj;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;

import com.welnerio.cl.yj.comm.network.http.HttpClientFactory;
import com.welnerio.cl.yj.log.AppLogger;
import com.welnerio.cl.yj.model.AppVersion;
import com.welnerio.cl.yj.model.ObjectParent;
import com.welnerio.cl.yj.util.CookieUtils;
import com.welnerio.cl.yj.util.ScreenUtil;
import com.welnerio.cl.yj.util.SettingHelper;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.util.ToastUtil;
import com.welnerio.cl.yj.util.UnzipFromAssets;
import com.welnerio.cl.yj.view.activity.SwitchimgActivity;
import com.welnerio.cl.yj.view.activity.WebViewActivity;
import com.welnerio.cl.yj.view.dialog.ConfirmDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * Starts from the stored "switch" setting, which defaults to false. It is forced to true after
     * a fresh extraction, so the first launch after unpacking goes to SwitchimgActivity whatever
     * the setting says.
     */
    private boolean swit = false;

    /**
     * The same instance is inflated twice, first from the splash JSON and then from the config
     * JSON, and is handed to Global after each step. Global therefore ends up holding the object
     * as it stands after the config data has been applied on top.
     */
    private ObjectParent objectParent = null;

    /**
     * Created as a field, so it binds to the main thread's Looper and handleMessage runs on the UI
     * thread even though messages are sent from worker threads. The message content is ignored:
     * any message triggers navigation.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Intent intent = new Intent();
            if (swit) {
                intent.setClass(SplashActivity.this, SwitchimgActivity.class);
                intent.putExtra("flag", "0");
                startActivity(intent);
                // The transition override follows startActivity, and finish removes the splash
                // from the back stack so Back does not return to it.
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                finish();
            } else {
                toWebView();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which is why it is called first; requesting a window
        // feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        // The immersive layout helper is applied only on KitKat and later; older releases keep the
        // default window.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            ScreenUtil.setImmerseLayout(this, null);
        }
        swit = SettingHelper.get(App.getContext(), "switch", false);
        objectParent = new ObjectParent();
        // These paths must be set before fileIsExists, which builds its file path from
        // Global.getConfigPath().
        Global.setItripPath(App.getAppHtmlDir());
        Global.setConfigPath(App.getAppHtmlCacheDir());
        Global.setSplashPath(App.getAppSplashCacheDir());
        // The config index.json acts as the marker that the archive was extracted on an earlier
        // launch. Only that file is checked, not the splash one.
        if (fileIsExists()) {
            if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 98 tells onRequestPermissionsResult to resume the read-only route
                // rather than extraction.
                ActivityCompat.requestPermissions(SplashActivity.this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 98);
            } else {
                try {
                    // getFileFromSD returns an empty string when a file cannot be opened, so a
                    // missing file ends in the failure toast below rather than an exception.
                    String splash = getFileFromSD(Global.SPLASH_PATH + "/index.json");
                    String config = getFileFromSD(Global.CONFIG_PATH + "/index.json");
                    if (StringUtil.isNotNullOrEmpty(splash) && StringUtil.isNotNullOrEmpty(config)) {
                        // A JSONException from either file skips the remaining steps and is only
                        // logged, so no message is sent and the splash stays on screen.
                        JSONObject jsonObject = new JSONObject(splash);
                        objectParent.inflate(jsonObject);
                        Global.setObjectParent(objectParent);
                        jsonObject = new JSONObject(config);
                        objectParent.inflate(jsonObject);
                        Global.setObjectParent(objectParent);
                        // The worker thread only sends the message, and the navigation itself runs
                        // in mHandler on the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mHandler.sendEmptyMessage(0);
                            }
                        }).start();
                    } else {
                        // Reached when either file has no content; both must be non-empty to
                        // continue.
                        ToastUtil.showShortToast("启动失败，请关闭应用重试！");
                    }
                } catch (JSONException e) {
                    AppLogger.e(e.getMessage());
                }
            }
        } else {
            if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 99 tells onRequestPermissionsResult to resume the extraction route.
                ActivityCompat.requestPermissions(SplashActivity.this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
            } else {
                try {
                    // Extracts into Global.ITRIP_PATH; an IOException here ends in the toast
                    // ending in "3".
                    UnzipFromAssets.unZip(SplashActivity.this, "yj.zip", Global.ITRIP_PATH, true);
                    // Checked again because extraction can finish without producing the config
                    // index.json.
                    if (fileIsExists()) {
                        try {
                            String splash = getFileFromSD(Global.SPLASH_PATH + "/index.json");
                            String config = getFileFromSD(Global.CONFIG_PATH + "/index.json");
                            if (StringUtil.isNotNullOrEmpty(splash) && StringUtil.isNotNullOrEmpty(config)) {
                                JSONObject jsonObject = new JSONObject(splash);
                                objectParent.inflate(jsonObject);
                                Global.setObjectParent(objectParent);
                                jsonObject = new JSONObject(config);
                                objectParent.inflate(jsonObject);
                                Global.setObjectParent(objectParent);
                                AppVersion appVersion = new AppVersion();
                                // Fixed version values are recorded only when the archive has just
                                // been extracted.
                                appVersion.setConfig("12");
                                appVersion.setSplash("8");
                                Global.setAppVersion(appVersion);
                                // Forces the SwitchimgActivity route for this launch, as described
                                // on the field.
                                swit = true;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mHandler.sendEmptyMessage(0);
                                    }
                                }).start();
                            } else {
                                // The numeric suffixes tell the failures apart: "1" for an empty
                                // index file, "2" for a config index.json still missing after
                                // extraction, and "3" for an extraction IOException.
                                ToastUtil.showShortToast("启动失败，请关闭应用重试！1");
                            }
                        } catch (JSONException e) {
                            AppLogger.e(e.getMessage());
                        }
                    } else {
                        ToastUtil.showShortToast("启动失败，请关闭应用重试！2");
                    }
                } catch (IOException e) {
                    ToastUtil.showShortToast("启动失败，请关闭应用重试！3");
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array, which the platform gives when the request is interrupted, is
        // ignored, and the splash stays until the activity is restarted.
        if (grantResults.length <= 0) {
            return;
        }
        // Code 98 repeats the read-only route from onCreate once access is granted.
        if (requestCode == 98) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Paths are set again before reading, in the same order onCreate uses, so the file
                // lookups below resolve against them.
                Global.setItripPath(App.getAppHtmlDir());
                Global.setConfigPath(App.getAppHtmlCacheDir());
                Global.setSplashPath(App.getAppSplashCacheDir());
                try {
                    String splash = getFileFromSD(Global.SPLASH_PATH + "/index.json");
                    String config = getFileFromSD(Global.CONFIG_PATH + "/index.json");
                    if (StringUtil.isNotNullOrEmpty(splash) && StringUtil.isNotNullOrEmpty(config)) {
                        JSONObject jsonObject = new JSONObject(splash);
                        objectParent.inflate(jsonObject);
                        Global.setObjectParent(objectParent);
                        jsonObject = new JSONObject(config);
                        objectParent.inflate(jsonObject);
                        Global.setObjectParent(objectParent);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mHandler.sendEmptyMessage(0);
                            }
                        }).start();
                    } else {
                        ToastUtil.showShortToast("启动失败，请关闭应用重试！");
                    }
                } catch (JSONException e) {
                    AppLogger.e(e.getMessage());
                }
            } else {
                // Denials are handled only on Marshmallow and later; on older releases nothing
                // further happens and the splash stays.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // When the system says a rationale should be shown, a dialog explains the
                    // need. Its OK button asks again with the same code 98, so the result comes
                    // back to this branch, and Cancel closes the activity. Otherwise only a long
                    // toast is shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(
                                SplashActivity.this,
                                getString(R.string.store_permissions1));
                        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SplashActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        98);
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.setBtnCancelLinstener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmDialog.dismiss();
                               // Closes the splash without opening anything else, which ends this
                               // launch.
                               finish();
                            }
                        });
                        confirmDialog.show();
                    } else {
                        ToastUtil.showLongToast(getString(R.string.store_permissions1_1));
                    }
                }
            }
        } else if (requestCode == 99) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Global.setItripPath(App.getAppHtmlDir());
                Global.setConfigPath(App.getAppHtmlCacheDir());
                Global.setSplashPath(App.getAppSplashCacheDir());
                try {
                    // Same extraction and failure toasts as onCreate, except every failure here
                    // shows the same unsuffixed message.
                    UnzipFromAssets.unZip(SplashActivity.this, "yj.zip", Global.ITRIP_PATH, true);
                    if (fileIsExists()) {
                        try {
                            String splash = getFileFromSD(Global.SPLASH_PATH + "/index.json");
                            String config = getFileFromSD(Global.CONFIG_PATH + "/index.json");
                            if (StringUtil.isNotNullOrEmpty(splash) && StringUtil.isNotNullOrEmpty(config)) {
                                JSONObject jsonObject = new JSONObject(splash);
                                objectParent.inflate(jsonObject);
                                Global.setObjectParent(objectParent);
                                jsonObject = new JSONObject(config);
                                objectParent.inflate(jsonObject);
                                Global.setObjectParent(objectParent);
                                AppVersion appVersion = new AppVersion();
                                appVersion.setConfig("12");
                                appVersion.setSplash("8");
                                Global.setAppVersion(appVersion);
                                swit = true;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mHandler.sendEmptyMessage(0);
                                    }
                                }).start();
                            } else {
                                ToastUtil.showShortToast("启动失败，请关闭应用重试！");
                            }
                        } catch (JSONException e) {
                            AppLogger.e(e.getMessage());
                        }
                    } else {
                        ToastUtil.showShortToast("启动失败，请关闭应用重试！");
                    }
                } catch (IOException e) {
                    ToastUtil.showShortToast("启动失败，请关闭应用重试！");
                }
            } else {
                // Same denial handling as code 98, but a retry from the dialog uses code 99 so
                // extraction runs once access is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(
                                SplashActivity.this,
                                getString(R.string.store_permissions1));
                        confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SplashActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        99);
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.setBtnCancelLinstener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmDialog.dismiss();
                               finish();
                            }
                        });
                        confirmDialog.show();
                    } else {
                        ToastUtil.showLongToast(getString(R.string.store_permissions1_1));
                    }
                }
            }
        }
    }

    /**
     * Reads the file line by line and joins the lines with no separator, so a file holding the
     * lines "{" and "\"a\":1}" yields "{\"a\":1}". Any exception is printed and whatever was read
     * so far is returned: an empty string if opening failed, or a partial text if reading stopped
     * midway.
     */
    private String getFileFromSD(String path) {
        String result = "";
        try {
            FileInputStream f = new FileInputStream(path);
            BufferedReader bis = new BufferedReader(new InputStreamReader(f));
            String line = "";
            while ((line = bis.readLine()) != null) {
                result += line;
            }
            // The reader is closed only on success; an exception skips this line.
            bis.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns true only when the config index.json exists. Any exception while checking, such as a
     * denied access check, is reported as absent.
     */
    public boolean fileIsExists() {
        try {
            File f = new File(Global.getConfigPath() + "/index.json");
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Schedules the cookie check and navigation 1200 ms later on a Timer thread. It is reached
     * only from mHandler when swit is false.
     */
    public void toWebView() {

        TimerTask task = new TimerTask() {
            public void run() {
                String cookie = "";
                // When CookieUtils.ExpireCookie reports true, the stored cookie and the shared
                // HttpClientFactory.Cookie are cleared. The empty cookie then leads to the login
                // page below.
                if (CookieUtils.ExpireCookie(SplashActivity.this, 7)) {
                    SettingHelper.remove(SplashActivity.this, "cookie");
                    HttpClientFactory.Cookie = "";
                    cookie = "";
                } else {
                    // A cookie that has not expired is loaded from settings into
                    // HttpClientFactory.Cookie, so later HTTP clients send it.
                    cookie = SettingHelper.get(SplashActivity.this, "cookie", "");
                    HttpClientFactory.Cookie = cookie;
                }
                // A non-empty cookie is treated as an active session and opens MainActivity. An
                // empty one, whether expired or never saved, opens WebViewActivity at the login
                // address with a loading title.
                if (StringUtil.isNotNullOrEmpty(cookie)) {
                    HttpClientFactory.Cookie = cookie;
                    Intent intent = new Intent();
                    intent.setClass(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                    finish();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(SplashActivity.this, WebViewActivity.class);
                    intent.putExtra("Title", getString(R.string.load));
                    intent.putExtra("URL", "https://app.example//login");
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                    finish();
                }

            }
        };
        // A new Timer is created on each call, and the task runs once after the 1200 ms delay.
        Timer timer = new Timer();
        timer.schedule(task, 1200);
    }
}
