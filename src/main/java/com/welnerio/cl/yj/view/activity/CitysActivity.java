/*
 * Lets the user pick a city, by scrolling an alphabetised list, jumping by letter, typing a
 * filter, or tapping the current, recent or hot city, and returns the choice to the caller as a
 * JSON-like "location" string. binddata builds allCityList, hands it and the initially empty hot
 * and recent lists to CityListAdapter, then starts the location lookup and two HTTP requests.
 * Those requests refill the same list instances and notify the adapter. The adapters report a tap
 * by sending what=0 to mHandler, which sets RESULT_OK and finishes. Location work runs either from
 * the last known fix or from one listener update, after a permission request handled in
 * onRequestPermissionsResult.
 */
package com.welnerio.cl.yj.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.adapter.CityListAdapter;
import com.welnerio.cl.yj.adapter.SearchResultAdapter;
import com.welnerio.cl.yj.comm.network.http.HttpClientFactory;
import com.welnerio.cl.yj.comm.network.http.MessageJsonHttpResponseHandler;
import com.welnerio.cl.yj.model.areas.Areas;
import com.welnerio.cl.yj.model.areas.AreasPinyinComparator;
import com.welnerio.cl.yj.model.areas.JsonAreaManager;
import com.welnerio.cl.yj.util.ActivityUtil;
import com.welnerio.cl.yj.util.ChineseUtil;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.util.ToastUtil;
import com.welnerio.cl.yj.view.dialog.ConfirmDialog;
import com.welnerio.cl.yj.view.widget.MyLetterView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class CitysActivity extends BaseBackActivity {

	private TextView txt_title, tv_dialog, tv_noresult;
	private ImageView img_back;
	private EditText et_input;
	private ListView lv_city;
	private ListView lv_result;

	public CityListAdapter cityListAdapter;
	public SearchResultAdapter searchResultAdapter;

	private List<Areas> allCityList;
	private List<Areas> hotCityList;
	private List<Areas> recentCityList;
	private List<Areas> searchCityList;

	private OverlayThread overlayThread;
	private MyLetterView myLetterView;
	/**
	 * Set only by a touch scroll or fling, and cleared by a letter jump, so that the letter
	 * overlay does not appear for programmatic jumps.
	 */
	private boolean isScroll = false;
	// 是否加载完成
	private boolean mReady = false;
	private Handler handler;
	/**
	 * Guards onTextChanged: a change that arrives while a previous one is still being handled is
	 * dropped rather than processed in a nested call.
	 */
	private ReentrantLock lock = new ReentrantLock();
	
	private String code ="";
	
	private Double latitude ;
	private Double longitude ;
	
	private LocationManager locationManager = null;
	private String loc = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_citys);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findviews() {
		txt_title = findViewById(R.id.tv_title);
		txt_title.setText(R.string.city_select);
		img_back = findViewById(R.id.iv_titlebar_left);
		img_back.setVisibility(View.VISIBLE);

		et_input = findViewById(R.id.et_input);
		tv_dialog = findViewById(R.id.tv_dialog);
		tv_noresult = findViewById(R.id.tv_noresult);
		myLetterView = findViewById(R.id.my_letterview);
		lv_city = findViewById(R.id.lv_city);
		lv_result = findViewById(R.id.lv_result);
	}

	@Override
	protected void binddata() {
		// code stays the empty string when the caller passes no extra; it is forwarded to
		// CityListAdapter unchanged.
		if(getIntent().hasExtra("code"))
			code = getIntent().getStringExtra("code");
		allCityList = new ArrayList<Areas>();
		// Must run before the adapter is built, because the adapter receives this same list
		// instance.
		initAllCity();
		hotCityList = new ArrayList<Areas>();
		recentCityList = new ArrayList<Areas>();
		searchCityList = new ArrayList<Areas>();
		handler = new Handler();
		overlayThread = new OverlayThread();
		mReady = true;
		// hotCityList and recentCityList are passed while still empty; hotcity and recentcity
		// later fill these exact instances, so the adapter sees the data after
		// notifyDataSetChanged.
		cityListAdapter = new CityListAdapter(this, allCityList, hotCityList, recentCityList,code,mHandler);
		searchResultAdapter = new SearchResultAdapter(this, searchCityList,mHandler);
		lv_city.setAdapter(cityListAdapter);
		lv_result.setAdapter(searchResultAdapter);
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With both network and GPS providers off, the user is sent to location settings and this
		// screen closes; the return also skips the hot and recent city requests.
		if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) 
				&& !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ){
				try {
					Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
					startActivity(myIntent);
					ActivityUtil.finish(CitysActivity.this);
				} catch (Exception e) {
					ToastUtil.showShortToast("请打开位置信息！");
					ActivityUtil.finish(CitysActivity.this);
				}
				return;
			}
		locate();
		hotcity();
		recentcity();
	}
	
	private void hotcity(){
		String url = "https://api.example/areas/hot.json";
		HttpClientFactory.create().get(url,new MessageJsonHttpResponseHandler(){
			@Override
			public void succeed(JSONObject res) {
				List<Areas> areas = new Areas().list(res);
				// A null or empty response keeps the current list instead of blanking that
				// section; clear plus addAll keeps the instance the adapter holds.
				if(null!=areas && areas.size()>0){
					hotCityList.clear();
					hotCityList.addAll(areas);
					cityListAdapter.notifyDataSetChanged();
				}
			}
			@Override
			public void fail(String res) {
				ToastUtil.showShortToast("热门城市获取失败！");
			}
		});
	}
	
	
	private void recentcity(){
		String url = "https://api.example/areas/mru.json";
		HttpClientFactory.create().get(url,new MessageJsonHttpResponseHandler(){
			@Override
			public void succeed(JSONObject res) {
				List<Areas> areas = new Areas().list(res);
				// Same rule as hotcity: only a non-empty result replaces the recent-city entries.
				if(null!=areas && areas.size()>0){
					recentCityList.clear();
					recentCityList.addAll(areas);
					cityListAdapter.notifyDataSetChanged();
				}
			}
			@Override
			public void fail(String res) {
				ToastUtil.showShortToast("最近访问城市获取失败！");
			}
		});
	}
	
	private void locate(){
		if(locationManager == null) return;
		Criteria criteria = new Criteria();
	    criteria.setAccuracy(Criteria.ACCURACY_COARSE); //low accuracy
	    criteria.setAltitudeRequired(false);
	    criteria.setBearingRequired(false);
	    criteria.setCostAllowed(true);
	    criteria.setPowerRequirement(Criteria.POWER_MEDIUM); //medium power consumption
	    criteria.setSpeedRequired(false);
	    // enabledOnly is true, so only a currently enabled provider is chosen; binddata has
	    // already checked that network or GPS is on.
	    String provider = locationManager.getBestProvider(criteria, true);
	    Log.d("Location", "provider: "+provider);
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
			Location location = locationManager.getLastKnownLocation(provider);
			// With no cached fix, updates are requested every 2000 ms or 1 m; locationListener
			// removes itself after the first fix, so this yields a single location.
			if(location == null)
				locationManager.requestLocationUpdates(provider, 2000, 1, locationListener);
			else
				locate(location);
		}else{
			// Request code 100 is matched in onRequestPermissionsResult, which calls locate again
			// once the permission is granted.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},100);
		}
	}
	
	private void locate(Location location){
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		Geocoder geocoder = new Geocoder(this);     
        List<Address> addresses;  
        try {     
         // Up to two addresses are requested, but only the first one's locality is used.
         addresses = geocoder.getFromLocation(latitude, longitude, 2);  
         if ((addresses != null) && !addresses.isEmpty()){      
         	Address   address   = addresses.get(0);     
    		loc = address.getLocality();
    		// An empty or null locality leaves the adapter's current city as it was.
    		if(StringUtil.isNotNullOrEmpty( loc ))
        		cityListAdapter.setCurrentCity( loc );
         }  
       } catch (IOException e) {     
    	   // On a geocoder failure loc still holds its previous value, which is the empty string
    	   // if no earlier lookup succeeded.
    	   cityListAdapter.setCurrentCity( loc );
       }
			
	}
	
	/**
	 * Receives taps from both adapters. For an area with code "A1" and address "B" the result is
	 * {"code":"A1","address":"B"}; if the address equals the whole-city label, the text is looked
	 * up in JsonAreaManager.more by code instead.
	 */
	public Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				Areas mCity = (Areas) msg.getData().getSerializable("areas");
				String location = "{";
				if (StringUtil.isNotNullOrEmpty(mCity.getCode())) {
					location = "{\"code\":\"" + mCity.getCode() + "\",";
				}
				if (StringUtil.isNotNullOrEmpty(mCity.getAddress())) {
					if("全市".equals(mCity.getAddress())){
						location += "\"address\":\"" + JsonAreaManager.more.get(mCity.getCode()) + "\"";
					}else{
						location += "\"address\":\"" + mCity.getAddress() + "\"";
					}
				}
				location += "}";
				Intent data = new Intent();
				data.putExtra("location", location);
				setResult(Activity.RESULT_OK, data);
				ActivityUtil.finish(CitysActivity.this);
			}
			// Returning false lets the message fall through to Handler.handleMessage after the
			// result has been set.
			return false;
		}
	});
	
	private void initAllCity() {
		// Three header rows with codes "0", "1" and "2" fill positions 0–2, ahead of the sorted
		// cities; onScroll's position threshold depends on this layout.
		Areas hot = new Areas("定位", "0");
		allCityList.add(hot);
		Areas recent = new Areas("最近", "1");
		allCityList.add(recent);
		Areas recom = new Areas("热门", "2");
		allCityList.add(recom);

		List<Areas> parent = JsonAreaManager.parent; 
		// Collections.sort reorders the shared JsonAreaManager.parent list in place, not a copy.
		Collections.sort(parent, new AreasPinyinComparator());

		allCityList.addAll(parent);
	}

	@Override
	protected void setlisteners() {
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityUtil.finish(CitysActivity.this);
			}
		});

		myLetterView.setOnSlidingListener(new MyLetterView.OnSlidingListener() {
			@Override
			public void sliding(String str) {
				isScroll = false;
				// alphaIndexer maps a letter to a list position; letters with no city return null
				// and are ignored.
				if (cityListAdapter.alphaIndexer.get(str) != null) {
					int position = cityListAdapter.alphaIndexer.get(str);
					lv_city.setSelection(position);
				}
				return;
			}
		});

		et_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(lock.isLocked()) return;
				lock.lock();
				// Clearing the text restores the full list and letter bar and hides both search
				// views.
				if("".equals(s.toString())){
					myLetterView.setVisibility(View.VISIBLE);
					lv_city.setVisibility(View.VISIBLE);
					lv_result.setVisibility(View.GONE);
					tv_noresult.setVisibility(View.GONE);
				}else{
					searchCityList.clear();
					myLetterView.setVisibility(View.GONE);
					lv_city.setVisibility(View.GONE);
					searchCityList.clear();
					// select reads the whole current text from et_input, and the start, before and
					// count values decide which set it filters.
					searchCityList.addAll(select(s, start, before, count));
					if (searchCityList.size() <= 0) {
						lv_result.setVisibility(View.GONE);
						tv_noresult.setVisibility(View.VISIBLE);
					}else{
						searchResultAdapter.notifyDataSetChanged();
						lv_result.setVisibility(View.VISIBLE);
						tv_noresult.setVisibility(View.GONE);
					}
				}
				lock.unlock();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		lv_city.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
					isScroll = true;
				}
			}

			/**
			 * firstVisibleItem 当前屏幕看见的项中的第一项的下标 visibleItemCount当前一屏显示的项数 totalItemCount总共的项数
			 */
			@Override
			@SuppressLint("DefaultLocale")
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (!isScroll) {
					return;
				}
				 if (mReady) {
					// Shows the row's address for positions 0–3 and only the first pinyin initial
					// from position 4 on.
					String textName = allCityList.get(firstVisibleItem).getAddress();
					if(firstVisibleItem>=4){
						textName = ChineseUtil.toPinyinAcronymy(textName).substring(0, 1);
					}
					tv_dialog.setText(textName);
					tv_dialog.setVisibility(View.VISIBLE);
					handler.removeCallbacks(overlayThread);
					// Each scroll event restarts a 1000 ms timer, so the overlay hides one second
					// after scrolling stops.
					handler.postDelayed(overlayThread, 1000);
				}
			}
		});

	}

	/**
	 * Despite its name this is a plain Runnable posted to handler; it runs on the looper of the
	 * thread that created handler and hides the letter overlay.
	 */
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			tv_dialog.setVisibility(View.INVISIBLE);
		}
	}


	private List<Areas> firstResults = new ArrayList<Areas>();
	/**
	 * Holds the matches from the previous select call; when characters are only added, select
	 * filters this set instead of scanning every city.
	 */
	private List<Areas> lastResults = new ArrayList<Areas>();

	/**
	 * 输入框输入时筛选相关数据
	 * @param s
	 * @param start
	 * @param before
	 * @param count 新增字符数
	 */
	public List<Areas> select(CharSequence s,int start,int before,int count) {
		List<Areas> list = new ArrayList<Areas>();
		// Empty input returns allCityList itself rather than a copy.
		if (s.length() == 0) {
			return allCityList;
		}
		// An edit at the start of the text rescans every city and resets both cached result lists.
		if (start == 0) {
			for (Areas city : allCityList) {
				if (city.getAddress().indexOf(et_input.getText().toString()) > -1 || city.getSpell().indexOf(et_input.getText().toString()) > -1) {
					list.add(city);
				}
			}
			firstResults.clear();
			firstResults.addAll(list);
			lastResults.clear();
			lastResults.addAll(list);
		} else if (before == 0) {
			// before == 0 means nothing was removed. Typing "b" then "be" gives start=1 and
			// before=0, so only the earlier matches for "b" are checked against "be".
			for (Areas city : lastResults) {
				if (city.getAddress().indexOf(et_input.getText().toString()) > -1 || city.getSpell().indexOf(et_input.getText().toString()) > -1) {
					list.add(city);
				}
			}
			lastResults.clear();
			lastResults.addAll(list);
		} else {
			// A deletion widens the search again, over all cities.
			for (Areas city : allCityList) {
				if (city.getAddress().indexOf(et_input.getText().toString()) > -1 || city.getSpell().indexOf(et_input.getText().toString()) > -1) {
					list.add(city);
				}
			}
			lastResults.clear();
			lastResults.addAll(list);
		}
		
		return list;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// A refusal shows a dialog whose OK button asks again when Android allows a rationale;
		// otherwise only a toast is shown and location stays unknown.
		if (grantResults.length>0
				&& requestCode == 100
				&& grantResults[0]!=PackageManager.PERMISSION_GRANTED){
				if(ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.ACCESS_FINE_LOCATION)){
					ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.share_location_need_the_permission));

					dialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(CitysActivity.this,
									new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 100);

							dialog.dismiss();
						}
					});
					dialog.show();
				}else{
					ToastUtil.showLongToast(getString(R.string.share_location_need_the_permission));
				}
		}else if(grantResults.length>0 && requestCode == 100){
			locate();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onDestroy() {
		// Stops any pending single-fix request so locationListener does not fire after the
		// activity is gone.
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	private LocationListener locationListener = new LocationListener(){

		@Override
		public void onLocationChanged(Location location) {
			Log.d("Location", "onLocationChanged");

			double lat = location.getLatitude();
			double lon = location.getLongitude();
			Log.d("Location", "onLocationChanged Latitude"+lat);
			Log.d("Location", "onLocationChanged location"+lon);
			// Unregistering before geocoding makes this the only fix handled per request.
			locationManager.removeUpdates(this);
			locate(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			// The provider callbacks only log; losing a provider does not change the city shown.
			Log.d("Location", "onProviderDisabled");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d("Location", "onProviderEnabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d("Location", "onStatusChanged");
		}
	};


}
