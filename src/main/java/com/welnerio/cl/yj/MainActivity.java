/*
 * Hosts the app's tabbed shell, where each tab is a WebFragment whose URL, label and icons come
 * from the tab list in Global.objectParent. onCreate builds the tab host and the pager over
 * parallel fragment lists, and two listeners keep the selected tab and the visible page in step,
 * with updateTab recolouring labels and swapping icons loaded from the HTML cache folder.
 * onPostCreate fetches a version descriptor and compares its splash and config values with the
 * stored AppVersion. For each part that changed, it downloads a zip with write-storage permission
 * and extracts it into Global.getItripPath(), then saves the new version. Back must be pressed
 * twice within three seconds to exit.
 */
package com.welnerio.cl.yj;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.welnerio.cl.yj.adapter.MenuAdapter;
import com.welnerio.cl.yj.comm.network.NetworkUtil;
import com.welnerio.cl.yj.comm.network.http.HttpClientFactory;
import com.welnerio.cl.yj.comm.network.http.MessageJsonHttpResponseHandler;
import com.welnerio.cl.yj.log.AppLogger;
import com.welnerio.cl.yj.model.AppVersion;
import com.welnerio.cl.yj.model.Tab;
import com.welnerio.cl.yj.task.DownloadersTask;
import com.welnerio.cl.yj.task.ZipExtractorTask;
import com.welnerio.cl.yj.util.SettingHelper;
import com.welnerio.cl.yj.util.StatusBarUtil;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.view.fragment.WebFragment;
import com.welnerio.cl.yj.view.widget.FragmentTabHost;
import com.welnerio.cl.yj.view.widget.MyViewPager;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
    private FragmentTabHost mTabHost;
    private LayoutInflater mLayoutInflater;
    private MyViewPager vp_content;
    /**
     * Replaced wholesale in findView by the list from Global.objectParent, so every index used
     * below refers to that list and must stay aligned with the tab widget's children.
     */
    private List<Tab> tabs = new ArrayList<>();
    /**
     * Fragments for the pager adapter, one per tab in tab order; these are separate instances from
     * the ones the tab host builds from the class and bundle.
     */
    private List<Fragment> list = new ArrayList<>();
    private MenuAdapter adapter;
    /**
     * Overwritten on each getTabItemView call, so after initViews these hold only the last tab's
     * views; updateTab looks views up again per child instead.
     */
    private ImageView imageView;
    private TextView textView;
    /**
     * Set by the version request's success path and read later by the extraction listeners, which
     * store it as the installed version once a zip has been unpacked.
     */
    private AppVersion appVersion = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        App.getInstance().addActivity(this);

        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        }

        // Order matters: findView must fill the tab list and set up the tab host before initViews
        // adds tabs, and listeners are attached last.
        findView();
        initViews();
        setOnListener();
    }

    public void findView() {
        mLayoutInflater = LayoutInflater.from(this);
        mTabHost = findViewById(R.id.tab_host);
        vp_content = findViewById(R.id.vp_content);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.vp_content);
        tabs = Global.objectParent.getTabs();
    }

    public void initViews() {
        // Each tab gets a spec keyed by its name, a WebFragment class with the tab URL in a bundle
        // under "url", and a matching pager fragment built from the same URL.
        for (int i = 0, size = tabs.size(); i < size; i++) {
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabs.get(i).getName()).setIndicator(getTabItemView(i));
            Bundle bundle = new Bundle();
            bundle.putString("url", tabs.get(i).getUrl());
            mTabHost.addTab(tabSpec, WebFragment.class, bundle);
            list.add(WebFragment.newInstance(tabs.get(i).getUrl()));
        }
        // Needs at least one tab, since tabs.get(0) throws on an empty list; the first tab's name
        // is used as its tag because newTabSpec used the names.
        mTabHost.setCurrentTabByTag(tabs.get(0).getName());
        updateTab(mTabHost);
        mTabHost.getTabWidget().setDividerDrawable(R.color.white);

        adapter = new MenuAdapter(getSupportFragmentManager(), list);
        vp_content.setAdapter(adapter);
    }

    /**
     * Builds one indicator view; the icon is the tab's normal image under the cache folder's
     * static/images/android path, and when that file is missing the image view keeps its layout
     * default.
     */
    private View getTabItemView(int index) {
        View view = mLayoutInflater.inflate(R.layout.tab_item_view, null);
        imageView = view.findViewById(R.id.tab_image_view);
        String base = App.getAppHtmlCacheDir();
        String path = base + "/static/images/android/" + tabs.get(index).getNormal();
        File file = new File(path);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            imageView.setImageBitmap(bitmap);
        }
        textView = view.findViewById(R.id.tab_text_view);
        textView.setText(tabs.get(index).getName());
        return view;
    }

    //设置监听
    public void setOnListener() {
        mTabHost.setOnTabChangedListener(new OnTabChangedListener());
        vp_content.addOnPageChangeListener(this);
    }

    /**
     * 对ViewPager页面的监听
     */
    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Pager swipes move the tab selection to the same index and then refresh the tab styling.
     */
    public void onPageSelected(int position) {
        mTabHost.setCurrentTab(position);
        updateTab(mTabHost);
    }

    /**
     * 对 FragmentTabHost 的监听
     *
     */
    private class OnTabChangedListener implements TabHost.OnTabChangeListener {
        /**
         * Reads the index the tab host already switched to and moves the pager there, so tapping a
         * tab and swiping both end on the same position.
         */
        public void onTabChanged(String tabId) {
            int position = mTabHost.getCurrentTab();
            vp_content.setCurrentItem(position);
            mTabHost.setCurrentTabByTag(tabId);
            updateTab(mTabHost);
        }
    }

    /**
     * For each tab child, the current index gets the tab_textcolor label and the active icon and
     * every other index gets black1 and the normal icon. For example, with three tabs and tab 1
     * selected, tabs 0 and 2 load their normal images. Icons whose files are missing keep whatever
     * bitmap they showed before.
     */
    private void updateTab(TabHost tabHost) {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            View view = tabHost.getTabWidget().getChildAt(i);
            TextView tv = view.findViewById(R.id.tab_text_view);
            if (tabHost.getCurrentTab() == i) {
                tv.setTextColor(this.getResources().getColor(R.color.tab_textcolor));
            } else {
                tv.setTextColor(this.getResources().getColor(R.color.black1));
            }
            ImageView iv = view.findViewById(R.id.tab_image_view);
            if (tabHost.getCurrentTab() == i) {
                String url = App.getAppHtmlCacheDir() + "/static/images/android/" + tabs.get(i).getActive();
                File file = new File(url);
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(url);
                    iv.setImageBitmap(bitmap);
                }
            } else {
                String url = App.getAppHtmlCacheDir() + "/static/images/android/" + tabs.get(i).getNormal();
                File file = new File(url);
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(url);
                    iv.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * 连续点击两次退出应用程序
     */
    private int keyBackClickCount = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The post-increment tests the old count: 0 shows the hint and starts a 3000 ms
                // timer that resets the count, and 1 (a second press within that window) exits;
                // further values fall to default.
                switch (keyBackClickCount++) {
                    case 0:
                        Toast.makeText(this, getString(R.string.again), Toast.LENGTH_SHORT).show();
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            // Runs on the Timer's own thread, writes the counter back to 0, and
                            // cancels the timer so each first press uses a one-shot timer.
                            public void run() {keyBackClickCount = 0;
                                timer.cancel();
                            }
                        }, 3000);
                        break;
                    case 1:
                        App.getInstance().exit();
                        finish();
                        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                        break;
                    default:
                        break;
                }
                // Back is always consumed here, so the first press never reaches the default
                // handling that would finish the activity.
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Crash log saved by a previous run, if any
        String path = SettingHelper.get(App.getContext(), "crash", "");

        // A crash file path stored under "crash" is attached to request parameters as "file"; a
        // path whose file no longer exists is only printed, not treated as an error.
        if (StringUtil.isNotNullOrEmpty(path)) {
            RequestParams requestParams = new RequestParams();
            try {
                requestParams.put("file", new File(path));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        HttpClientFactory
                .create()
                .get("https://updates.example/static/version/app.json",
                            new MessageJsonHttpResponseHandler() {
                                @Override
                                public void succeed(JSONObject data) {
                                    // The descriptor sits under the "data" key; a JSONException
                                    // there is only logged, and no download starts.
                                    try {
                                        JSONObject obj = data.getJSONObject("data");
                                        appVersion = new AppVersion();
                                        appVersion.parse(obj);
                                        AppVersion installedVersion = Global.getAppVersion();
                                        // With a stored version, only the parts that differ are
                                        // fetched: a changed splash value runs init1 and a changed
                                        // config value runs init. With no stored version, both are
                                        // fetched. Without write-storage permission, each case
                                        // asks for it with request code 99 instead, and a grant
                                        // later runs both downloads.
                                        if (installedVersion != null) {
                                            if (!appVersion.getSplash().equals(installedVersion.getSplash())) {
                                                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                    ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
                                                } else {
                                                    init1();
                                                }
                                            }
                                            if (!appVersion.getConfig().equals(installedVersion.getConfig())) {
                                                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                    ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
                                                } else {
                                                    init();
                                                }
                                            }
                                        } else {
                                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
                                            } else {
                                                init();
                                                init1();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        AppLogger.e(e.getMessage());
                                    }
                                }

                                @Override
                                public void fail(String message) {
                                    // When the version request fails, both parts are downloaded,
                                    // as on a first run.
                                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
                                    } else {
                                        init();
                                        init1();
                                    }
                                }
                            }
                );
    }

    /**
     * Downloads the config zip into Global.getConfigPath() only while a network is connected, then
     * passes the saved path on for extraction. Download failure and progress are ignored, and any
     * exception is logged at debug level, so nothing happens when offline.
     */
    public void init() {
        try {
            if (NetworkUtil.isConnected(this)) {
                new DownloadersTask(new DownloadersTask.OnDownloadListener() {
                    public void OnCompleted(String path) {
                        doZipExtractorWork(path);
                    }
                    public void OnFailed(Throwable throwable) {}
                    public void OnProgress(long progress, long total) {}
                }).execute(
                    new String[] {
                        "https://updates.example/download/app/config",
                        Global.getConfigPath() + "/config.zip"
                    }
                );
            }
        } catch (Exception e) {
            AppLogger.d(e.toString());
        }
    }

    /**
     * Same flow as init for the splash zip, saved under Global.getSplashPath() and extracted by
     * doZipExtractorWork1.
     */
    public void init1() {
        try {
            if (NetworkUtil.isConnected(this)) {
                new DownloadersTask(new DownloadersTask.OnDownloadListener() {
                    public void OnCompleted(String path) {
                        doZipExtractorWork1(path);
                    }
                    public void OnFailed(Throwable throwable) {}
                    public void OnProgress(long progress, long total) {}
                }).execute(
                    new String[] {
                        "https://updates.example/download/app/splash",
                        Global.getSplashPath() + "/splash.zip"
                    }
                );
            }
        } catch (Exception e) {
            AppLogger.d(e.toString());
        }
    }

    /**
     * Unpacks the downloaded config zip into Global.getItripPath(); only on success is the fetched
     * version recorded, so a failed extraction leaves the stored version as it was and the next
     * check retries.
     */
    public void doZipExtractorWork(String path) {
        new ZipExtractorTask(path, Global.getItripPath(), this, true, new ZipExtractorTask.OnZipExtractorListener() {
            public void OnCompleted() {
                Global.setAppVersion(appVersion);
                AppLogger.e("更新完成");
            }
            public void OnFailed(Throwable throwable) {}
            public void OnProgress(long progress, long total) {}
        }).execute();
    }

    /**
     * Like doZipExtractorWork, but on success it also stores true under the "switch" setting.
     */
    public void doZipExtractorWork1(final String path) {
        new ZipExtractorTask(path, Global.getItripPath(), this, true, new ZipExtractorTask.OnZipExtractorListener() {
            public void OnCompleted() {
                Global.setAppVersion(appVersion);
                SettingHelper.set(App.getContext(), "switch", true);
            }
            public void OnFailed(Throwable throwable) {}
            public void OnProgress(long progress, long total) {}
        }).execute();
    }

    /**
     * Has the same signature as the framework's deleteFile, so it replaces that method for this
     * activity and takes a full path. It returns false for a missing path or a directory;
     * otherwise it returns the result of File.delete.
     */
    public boolean deleteFile(String filePath) {
        boolean rs = false;
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            rs = file.delete();
        }
        return rs;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array, as when the request is interrupted, is ignored.
        if (grantResults.length <= 0) {
            return;
        }
        if (requestCode == 99) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After a grant for code 99, the three storage paths are pointed at the App
                // folders before both downloads start. The downloads read these paths, so this
                // order is needed, and both parts are fetched whichever one triggered the request.
                Global.setItripPath(App.getAppHtmlDir());
                Global.setConfigPath(App.getAppHtmlCacheDir());
                Global.setSplashPath(App.getAppSplashCacheDir());
                init();
                init1();
            }
        } else {
            // 标签页（WebFragment）经 ActivityCompat 以本界面请求的权限，结果交给当前标签页
            adapter.getItem(vp_content.getCurrentItem()).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
