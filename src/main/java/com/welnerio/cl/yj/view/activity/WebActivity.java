/*
 * Shows a site page in the inherited mWebView. The address comes from the intent's "URL" extra,
 * with a fallback to the site root or /index. The shared login cookie is placed in the WebView
 * cookie store before the page is loaded. The hooks for city and position lookup start
 * CitysActivity or LocationActivity for a result, and onResult passes each result back through a
 * named webx function. Links the page opens start a Web2Activity, which opens its own links back
 * in a new WebActivity.
 */
package com.welnerio.cl.yj.view.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.Global;
import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.comm.network.http.HttpClientFactory;
import com.welnerio.cl.yj.model.KeyValuePair;
import com.welnerio.cl.yj.util.ActivityUtil;
import com.welnerio.cl.yj.util.SettingHelper;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.util.ToastUtil;
import com.welnerio.cl.yj.view.dialog.ConfirmDialog;

import java.util.ArrayList;

public class WebActivity extends BaseWebViewActivity {

	/**
	 * 微信支付
	 */
	private static final int WXPAY = 1010;
	private static final int PAY = 1011;
	private static final int SDK_PAY_FLAG = 1;

	private TextView txt_title;
	private ImageView img_back;
	/**
	 * Starts empty and is set in binddata. loadurl relies on binddata having run first.
	 */
	private String strurl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view must exist before super.onCreate, or view lookups by id find nothing.
		setContentView(R.layout.activity_web);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findviews() {
		findViewById(R.id.layout_title).setVisibility(View.GONE);
		txt_title = findViewById(R.id.tv_title);
		img_back = findViewById(R.id.iv_titlebar_left);
		img_back.setVisibility(View.VISIBLE);
	}

	@SuppressLint("AddJavascriptInterface")
	@Override
	protected void binddata() {
		Bundle b = getIntent().getExtras();
		if (b != null) {
			strurl = b.getString("URL");
			// When StringUtil.isNullOrEmpty accepts the extra, the root page is used. When the
			// intent has no extras, the /index page is used.
			if (StringUtil.isNullOrEmpty(strurl)) {
				strurl = "https://app.portal.example/";
			}
		} else {
			strurl = "https://app.portal.example/index";
		}
		if (b != null) {
			if (b.getString("Title") != null) {
				txt_title.setText(b.getString("Title"));
			}
		}
	}

	@Override
	protected void setlisteners() {
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow moves back through page history and finishes the activity only
				// once that history is empty.
				if ((mWebView.canGoBack())) {
					mWebView.goBack();
				} else {
					ActivityUtil.finish(WebActivity.this);
				}
			}
		});
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The long press is consumed here, which suppresses the WebView's default
				// long-press behaviour.
				return true;
			}
		});
	}

	@Override
	protected void loadurl() {
		CookieManager cookieManager = CookieManager.getInstance();
		String coookie_url = "https://app.portal.example/";

		// The cookie is set before loading so the page request includes the current
		// HttpClientFactory.Cookie. After sign_out, that value is null.
		cookieManager.setCookie(coookie_url, HttpClientFactory.Cookie);
		mWebView.loadUrl(strurl);
	}

	@Override
	public void location(final String code) {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The city picker opens if either provider is on. Otherwise the user is asked to turn
		// location on.
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Intent intent = new Intent(this, CitysActivity.class);
			// The code is passed only when it is non-empty, so CitysActivity sees no "code" extra
			// otherwise.
			if (StringUtil.isNotNullOrEmpty(code)) {
				intent.putExtra("code", code);
			}
			startActivityForResult(intent, 16);
		} else {
			final ConfirmDialog locationDialog = new ConfirmDialog(this, getString(R.string.location_service));
			locationDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// An exception from opening the settings screen becomes a short toast rather
					// than a crash.
					try {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					} catch (Exception e) {
						ToastUtil.showShortToast(getString(R.string.location_error1));
					}
					locationDialog.dismiss();
				}
			});
			locationDialog.show();
		}
	}

	@Override
	protected void sign_out() {
		Global.SignOut();
		// Sign-out clears three things: global state, the saved "current_user" setting and the
		// cookie that loadurl hands to the WebView.
		SettingHelper.remove(this, "current_user");
		HttpClientFactory.Cookie = null;
	}

	@Override
	protected void sign_in() {
		App.getInstance().finish();
		ActivityUtil.start(this, SignInActivity.class);
	}

	@Override
	protected void exit_to() {
		String title = App.string(R.string.sure_exit);
		final ConfirmDialog confirmDialog = new ConfirmDialog(context, title);
		confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The app-wide exit runs before this screen finishes, and the dialog is dismissed
				// last.
				App.getInstance().exit();
				finish();
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
				confirmDialog.dismiss();
			}
		});
		confirmDialog.show();
	}

	@Override
	protected void geolocation() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Code 15 leads back to onResult, which calls webx.geolocate_callback.
			startActivityForResult(new Intent(this, LocationActivity.class), 15);
		} else {
			final ConfirmDialog locationDialog = new ConfirmDialog(this, getString(R.string.location_service));
			locationDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					} catch (Exception e) {
						ToastUtil.showShortToast(getString(R.string.location_error1));
					}
					locationDialog.dismiss();
				}
			});
			locationDialog.show();
		}
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(Object value) {
		// The order of replacements matters: escaping backslashes after quotes would turn \' into
		// \\', which ends the string early. For example, a newline becomes the two characters \n.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	protected void onResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are forwarded. Other results leave the page waiting with no
		// callback.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 11:
				ArrayList<String> images_url = data.getStringArrayListExtra("images");
				// The escaped result is wrapped in single quotes, so each callback receives a
				// single string argument.
				mWebView.loadUrl("javascript:webx.imgup_callback('" + escapeJs(images_url) + "')");
				break;
			case 12:
				ArrayList<String> fl_url = data.getStringArrayListExtra("files");
				mWebView.loadUrl("javascript:webx.fileup_callback('" + escapeJs(fl_url) + "')");
				break;
			case 14:
				String result = data.getStringExtra("result");
				// A scan result of it's becomes webx.scan_callback('it\'s').
				mWebView.loadUrl("javascript:webx.scan_callback('" + escapeJs(result) + "')");
				break;
			case 13:
				String filr_url = data.getStringExtra("path");
				mWebView.loadUrl("javascript:webx.camera_callback('" + escapeJs(filr_url) + "')");
				break;
			case 15:
				String location = data.getStringExtra("location");
				mWebView.loadUrl("javascript:webx.geolocate_callback('" + escapeJs(location) + "')");
				break;
			case 16:
				String location2 = data.getStringExtra("location");
				mWebView.loadUrl("javascript:webx.locate_callback('" + escapeJs(location2) + "')");
				break;
			}

		}
	}

	@Override
	protected void setopen(String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			if (url.startsWith("/")) {
				url = "https://app.portal.example" + url;
			} else {
				url = "https://app.portal.example/" + url;
			}
		}

		// The new screen's title is the R.string.load text, and the resolved address goes in the
		// "URL" extra that Web2Activity.binddata reads.
		ActivityUtil.start(this, Web2Activity.class, new KeyValuePair("Title", getString(R.string.load)), new KeyValuePair("URL", url));
	}
}
