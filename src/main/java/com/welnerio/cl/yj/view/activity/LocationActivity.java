/*
 * Shows the device's position on a map page inside a WebView and returns the place the user picks
 * as a JSON string. binddata checks that a network or GPS provider is on, then locate() checks the
 * fine-location permission and takes either the last known fix or the first live update.
 * locate(Location) converts the coordinates through a web service before loading the map page, and
 * looks up a sub-locality with Geocoder for later use. When the page navigates to a URL carrying
 * latlng, name and addr parameters, MyWebViewClient parses it and ok() finishes with the result.
 */
package com.welnerio.cl.yj.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.comm.network.http.HttpClientFactory;
import com.welnerio.cl.yj.log.AppLogger;
import com.welnerio.cl.yj.util.ActivityUtil;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.util.ToastUtil;
import com.welnerio.cl.yj.view.dialog.ConfirmDialog;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends BaseBackActivity implements View.OnClickListener {

	/**
	 * Device coordinates from the latest fix; the web service's x and y values replace them once
	 * it replies successfully.
	 */
	private Double latitude;
	private Double longitude;

	/**
	 * Sub-locality from the first Geocoder result, prefixed to a picked address that lacks a
	 * district, county or city character.
	 */
	private String loc = "";
	private String citycode = "";
	/**
	 * Final address chosen in shouldOverrideUrlLoading and returned under the "address" key.
	 */
	private String address = "";

	private TextView txt_title;

	private WebView mwebview;
	private ImageView img_back;
	private TextView txt_right;

	/**
	 * Assigned in binddata before any early finish, so onDestroy can always call removeUpdates on
	 * it.
	 */
	private LocationManager locationManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so anything the superclass's onCreate does with
		// the views finds them already inflated.
		setContentView(R.layout.activity_location);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findviews() {
		txt_title = findViewById(R.id.tv_title);
		txt_title.setText(getString(R.string.my_location));

		// The right title button is hidden and onClick only reacts to the back icon.
		txt_right = findViewById(R.id.tv_titlebar_right);
		txt_right.setVisibility(View.GONE);

		img_back = findViewById(R.id.iv_titlebar_left);
		img_back.setVisibility(View.VISIBLE);

		mwebview = findViewById(R.id.location_webview);

	}

	@Override
	protected void binddata() {
		mwebview.getSettings().setJavaScriptEnabled(true);
		mwebview.getSettings().setAllowFileAccess(true);// 设置允许访问文件数据
		mwebview.getSettings().setDomStorageEnabled(true);// 设置是否允许DOM存储API
		mwebview.setWebViewClient(new MyWebViewClient());
		mwebview.setWebChromeClient(new WebChromeClient());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mwebview.getSettings().setLoadsImagesAutomatically(true);// 自动加载图片
		} else {
			mwebview.getSettings().setLoadsImagesAutomatically(false);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {// 使用软件渲染层
			mwebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// With both providers off, the user is sent to the system location settings and this
		// screen closes either way; locating is attempted only when at least one provider is
		// enabled.
		locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
		if (!(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
			try {
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				ActivityUtil.finish(LocationActivity.this);
			} catch (Exception ex) {
				ToastUtil.showShortToast("请打开位置信息！");
				ActivityUtil.finish(LocationActivity.this);
			}
		} else {
			locate();
		}
	}

	private void locate() {
		if (locationManager == null) {
			return;
		}
		// Coarse accuracy with cost allowed lets getBestProvider pick the network provider;
		// passing true restricts the choice to enabled providers.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		criteria.setSpeedRequired(false);
		String provider = locationManager.getBestProvider(criteria, true);
		android.util.Log.d("Location", "provider: " + provider);

		// Without the permission, request code 100 is sent and locating resumes from
		// onRequestPermissionsResult if it is granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location == null) {
				// Updates at most every 2000 ms or 10 m; the listener unregisters itself on the
				// first fix, so locate(Location) runs once per registration.
				locationManager.requestLocationUpdates(provider, 2000, 10.0f, locationListener);
			} else {
				locate(location);
			}
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 100);
		}
	}

	/**
	 * The service replies with a "status" field and a "result" array; only status 0 gives a first
	 * element whose x becomes the longitude and y the latitude, and only then is the map page
	 * loaded with them. A JSON error shows a parse-error toast and leaves the map unloaded.
	 */
	private void locate(Location location) {

		latitude = location.getLatitude(); // 纬度
		longitude = location.getLongitude(); // 经度
		AppLogger.i("Latlng is " + latitude.toString() + "," + longitude.toString());
		// 请求百度转换
		HttpClientFactory.create().get(
				"http://api.map.baidu.com/geoconv/v1/?coords=" + longitude + "," + latitude
						+ "&from=1&to=5&ak=YOUR_BAIDU_AK", new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							if (response.has("status")) {
								int status = response.getInt("status");
								if (status == 0 && response.has("result")) {
									JSONArray array = response.getJSONArray("result");
									JSONObject jobj = array.getJSONObject(0);
									if (jobj.has("x"))
										longitude = jobj.getDouble("x");
									if (jobj.has("y"))
										latitude = jobj.getDouble("y");
									mwebview.loadUrl("http://maps.example/view/mml/map/location.html?lat=" + String.valueOf(latitude) + "&lng=" + String.valueOf(longitude));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtil.showShortToast(R.string.error_when_parsing);
						}
					}
				});

		// Asks for up to two addresses but keeps only the sub-locality of the first; an I/O
		// failure shows its message and leaves loc unchanged.
		Geocoder geocoder = new Geocoder(this);
		try {
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 2);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				loc = address.getSubLocality();
			}
		} catch (IOException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	/**
	 * Logs the provider callbacks; only onLocationChanged acts, removing itself before locating so
	 * one fix leads to one conversion request.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			android.util.Log.d("Location", "onLocationChanged");
			android.util.Log.d("Location", "onLocationChanged Latitude" + location.getLatitude());
			android.util.Log.d("Location", "onLocationChanged location" + location.getLongitude());
			locationManager.removeUpdates(this);
			locate(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			android.util.Log.d("Location", "onProviderDisabled");

		}

		@Override
		public void onProviderEnabled(String provider) {
			android.util.Log.d("Location", "onProviderEnabled");

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			android.util.Log.d("Location", "onStatusChanged");
		}
	};

	@Override
	protected void setlisteners() {
		img_back.setOnClickListener(this);
		txt_right.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_titlebar_left) {
			ActivityUtil.finish(this);
		}
	}

	/**
	 * Hands the JSON string back under the "location" extra with RESULT_OK and closes the screen.
	 */
	private void ok(String location) {
		Intent data = new Intent();
		data.putExtra("location", location);
		LocationActivity.this.setResult(Activity.RESULT_OK, data);
		ActivityUtil.finish(this);
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String result = "";
			try {
				result = URLDecoder.decode(url, "UTF-8");

			} catch (UnsupportedEncodingException e) {
				ToastUtil.showShortToast(getString(R.string.error));
				ActivityUtil.finish(LocationActivity.this);
			}

			String lat = "";
			String lng = "";

			String latlng;
			if (result.indexOf("latlng=") != -1 && result.indexOf("&name=") != -1)
				latlng = result.substring(result.indexOf("latlng=") + 7, result.indexOf("&name="));
			else
				latlng = "";

			// Anything other than exactly two comma-separated parts leaves both lat and lng empty.
			String[] lls = latlng.split("\\,");
			if (lls.length == 2) {
				lat = lls[0];
				lng = lls[1];
			}

			String name = "";
			if (result.indexOf("&name=") != -1 && result.indexOf("&addr=") != -1)
				name = result.substring(result.indexOf("&name=") + 6, result.indexOf("&addr="));
			String address = "";
			if (result.indexOf("&addr=") != -1)
				address = result.substring(result.indexOf("&addr=") + 6, result.length());
			if (address.indexOf("区") == -1 && address.indexOf("县") == -1 && address.indexOf("市") == -1)
				LocationActivity.this.address = loc + address;
			else
				LocationActivity.this.address = address;

			// Each key is always present and falls back to an empty string, so the caller gets
			// latitude, longitude and address even when parsing found nothing.
			JSONObject json = new JSONObject();
			try {
				if (StringUtil.isNotNullOrEmpty(lat))
					json.put("latitude", lat);
				else
					json.put("latitude", "");
				if (StringUtil.isNotNullOrEmpty(lng))
					json.put("longitude", lng);
				else
					json.put("longitude", "");
				if (StringUtil.isNotNullOrEmpty(LocationActivity.this.address))
					json.put("address", LocationActivity.this.address);
				else
					json.put("address", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String strjson = json.toString();

			LocationActivity.this.ok(strjson);
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (grantResults.length > 0) {
			switch (requestCode) {
			case 100:
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						ConfirmDialog cd = new ConfirmDialog(this, getString(R.string.share_location_need_the_permission));
						cd.setBtnOkLinstener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(LocationActivity.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 100);
								dialog.dismiss();
							}
						});
						cd.show();
					} else
						ToastUtil.showLongToast(getString(R.string.share_location_need_the_permission));
				} else
					locate();
				break;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
