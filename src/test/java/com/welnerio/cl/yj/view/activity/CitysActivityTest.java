/*
 * Tests CitysActivity, the city picker, under Robolectric. GeocoderShadow supplies
 * reverse-geocoding results, and a shadowed LocationManager has both providers enabled. Each test
 * opens the activity with or without a "code" extra and drives the city list, search box, letter
 * bar or location. It then checks that the activity finishes with RESULT_OK and a "location" extra
 * holding JSON with the picked code and address. Rows are built through the adapter's getView, so
 * clicks reach the listeners the adapter sets on each row. The recent and hot rows load from the
 * server, so they need TestSupport.startBackend and an idle loop until their grids fill.
 */
package com.welnerio.cl.yj.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.TestSupport;
import com.welnerio.cl.yj.adapter.CityListAdapter;
import com.welnerio.cl.yj.model.areas.Areas;
import com.welnerio.cl.yj.model.areas.JsonAreaManager;
import com.welnerio.cl.yj.view.widget.MyLetterView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The pages' locate(code): the city picker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.GeocoderShadow.class)
public class CitysActivityTest {
    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Starts each test with an empty list, because the shadow's addresses field is static and
        // some tests add to it.
        TestSupport.GeocoderShadow.addresses = new ArrayList<Address>();
    }

    /** As WebViewActivity.location(code) starts it: the code extra only when the page gives one. */
    private CitysActivity open(String code) {
        Intent intent = new Intent(app, CitysActivity.class);
        if (code != null) {
            intent.putExtra("code", code);
        }
        return Robolectric.buildActivity(CitysActivity.class, intent).setup().get();
    }

    private static View row(AdapterView<?> list, int position) {
        // Passing a null convertView makes the adapter build a new row, independent of which rows
        // the list has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> names(Adapter adapter) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Areas) adapter.getItem(i)).getAddress());
        }
        return names;
    }

    private static void assertPicked(Activity activity, String location) {
        // Idles the main looper before checking, so any finish posted by the click has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(location, shadowOf(activity).getResultIntent().getStringExtra("location"));
    }

    @Test
    public void cityPickedFromList() {
        CitysActivity activity = open(null);
        ListView list = activity.findViewById(R.id.lv_city);
        // Finds Beijing's row by its address rather than a fixed index, because header rows come
        // before the cities.
        int beijing = names(list.getAdapter()).indexOf("北京市");
        row(list, beijing).findViewById(R.id.ll_main).performClick();
        assertPicked(activity, "{\"code\":\"110100\",\"address\":\"北京市\"}");
    }

    @Test
    public void cityPickedFromPinyinSearch() {
        CitysActivity activity = open(null);
        EditText input = activity.findViewById(R.id.et_input);
        ListView result = activity.findViewById(R.id.lv_result);
        // Appends one character at a time, so the text watcher sees every step as it would when
        // typing. "shen" matches two cities, and "shenz" only one.
        for (char c : "shen".toCharArray()) {
            input.append(String.valueOf(c));
        }
        assertEquals(Arrays.asList("沈阳市", "深圳市"), names(result.getAdapter()));
        input.append("z");
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals(Arrays.asList("深圳市"), names(result.getAdapter()));
        input.getText().delete(4, 5); // a deletion widens the search again
        assertEquals(Arrays.asList("沈阳市", "深圳市"), names(result.getAdapter()));
        input.append("z");
        // With "z" appended again only one row remains, so position 0 is 深圳市, and its code 440300
        // is returned.
        row(result, 0).performClick();
        assertPicked(activity, "{\"code\":\"440300\",\"address\":\"深圳市\"}");
    }

    @Test
    public void searchByNameNoMatchAndClear() {
        CitysActivity activity = open(null);
        EditText input = activity.findViewById(R.id.et_input);
        ListView city = activity.findViewById(R.id.lv_city);
        ListView result = activity.findViewById(R.id.lv_result);
        View noResult = activity.findViewById(R.id.tv_noresult);
        View letters = activity.findViewById(R.id.my_letterview);

        // A Chinese character matches by name. While results are shown, the full list and the
        // letter bar are hidden.
        input.setText("阳");
        assertEquals(Arrays.asList("贵阳市", "沈阳市"), names(result.getAdapter()));
        assertEquals(View.GONE, city.getVisibility());
        assertEquals(View.GONE, letters.getVisibility());

        // No match shows tv_noresult and hides the result list. Clearing the box brings back the
        // full list and the letter bar.
        input.setText("xyz");
        assertEquals(View.VISIBLE, noResult.getVisibility());
        assertEquals(View.GONE, result.getVisibility());

        input.setText("");
        assertEquals(View.VISIBLE, city.getVisibility());
        assertEquals(View.VISIBLE, letters.getVisibility());
        assertEquals(View.GONE, noResult.getVisibility());
    }

    @Test
    public void codeShowsCurrentCityAndItsDistricts() {
        // With a code, the first row shows the current city, and tv_select opens its districts.
        // They start with an entry for the whole city, and picking that entry returns the city's
        // own code.
        CitysActivity activity = open("110100");
        ListView list = activity.findViewById(R.id.lv_city);
        View first = row(list, 0);
        assertEquals("当前:北京市", text(first, R.id.tv_now));
        first.findViewById(R.id.tv_select).performClick();
        AdapterView<?> districts = first.findViewById(R.id.egv_xq);
        assertEquals(View.VISIBLE, districts.getVisibility());
        assertEquals(Arrays.asList("全市", "东城区", "西城区", "朝阳区", "海淀区"), names(districts.getAdapter()));
        row(districts, 0).performClick();
        assertPicked(activity, "{\"code\":\"110100\",\"address\":\"北京市\"}");

        // A county's code: its city's districts.
        ListView county = open("130102").findViewById(R.id.lv_city);
        // A county code, 130102, shows both its city and the county in the label. The first
        // district entry is the whole city, with code 130100.
        View countyRow = row(county, 0);
        assertEquals("当前:石家庄市长安区", text(countyRow, R.id.tv_now));
        Areas all = (Areas) ((AdapterView<?>) countyRow.findViewById(R.id.egv_xq)).getAdapter().getItem(0);
        assertEquals("130100", all.getCode());

        // A code the area data has no districts for.
        ListView unknown = open("150100").findViewById(R.id.lv_city);
        // The area data has no districts for 150100, so tv_select shows the tv_not_city message
        // instead of a list.
        View unknownRow = row(unknown, 0);
        unknownRow.findViewById(R.id.tv_select).performClick();
        assertEquals(View.VISIBLE, unknownRow.findViewById(R.id.tv_not_city).getVisibility());
        assertEquals("没有查到对应县区！", text(unknownRow, R.id.tv_not_city));
    }

    @Test
    public void locatedCityRowReturnsIt() {
        // Fine location is granted and both providers have a last known fix, so the activity can
        // locate without a prompt and without waiting for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9087);
        here.setLongitude(116.3975);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        Address address = new Address(Locale.CHINA);
        address.setLocality("北京市");
        // The geocoder answers with only a locality. The code 110100 in the result therefore has
        // to come from finding that name in the area data.
        TestSupport.GeocoderShadow.addresses.add(address);

        CitysActivity activity = open(null);
        ListView list = activity.findViewById(R.id.lv_city);
        View first = row(list, 0);
        assertEquals("当前定位城市", text(first, R.id.tv_locate));
        // The progress bar is hidden once the located city is shown.
        assertEquals(View.GONE, first.findViewById(R.id.pb_loacte).getVisibility());
        first.findViewById(R.id.tv_city_name).performClick();
        assertPicked(activity, "{\"code\":\"110100\",\"address\":\"北京市\"}");
    }

    @Test
    public void recentAndHotRowsComeFromServer() throws Exception {
        TestSupport.startBackend();
        CitysActivity activity = open(null);
        ListView list = activity.findViewById(R.id.lv_city);
        // Rows 1 and 2 are the recent and hot rows. Each row view holds its own grid, both with
        // the same id.
        final AdapterView<?> recent = row(list, 1).findViewById(R.id.gv_recent_visit_city);
        final AdapterView<?> hot = row(list, 2).findViewById(R.id.gv_recent_visit_city);
        // Both lists arrive from the server asynchronously, so the main looper is idled until each
        // grid has items.
        TestSupport.idleMainUntil(() -> recent.getAdapter().getCount() > 0 && hot.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("石家庄市", "重庆市", "西安市"), names(recent.getAdapter()));
        assertEquals(Arrays.asList("北京市", "上海市", "广州市", "深圳市", "成都市", "杭州市"), names(hot.getAdapter()));
        // Position 4 of the hot list is 成都市, so the result carries code 510100.
        row(hot, 4).performClick();
        assertPicked(activity, "{\"code\":\"510100\",\"address\":\"成都市\"}");
    }

    @Test
    public void reloadedAreasListedOnceByPinyinAndLetterJumps() throws Exception {
        // Loads the areas a second time before opening, so a repeated load must not add the cities
        // twice.
        JsonAreaManager.getInstance().load(); // again, as after a sign-in
        CitysActivity activity = open(null);
        CityListAdapter adapter = activity.cityListAdapter;
        String asset = new String(Files.readAllBytes(Paths.get("src/main/assets/areas.json")), StandardCharsets.UTF_8);
        // Three header rows, then each area from the asset exactly once.
        assertEquals(3 + new JSONObject(asset).getJSONArray("data").length(), adapter.getCount());
        // Starting at 4 compares every neighbouring pair from index 3 on, so the cities must be in
        // non-decreasing pinyin order.
        for (int i = 4; i < adapter.getCount(); i++) {
            String before = ((Areas) adapter.getItem(i - 1)).getSpell();
            assertTrue(before.compareTo(((Areas) adapter.getItem(i)).getSpell()) <= 0);
        }
        // alphaIndexer maps a letter to the adapter position of the first city with that letter.
        assertEquals("鞍山市", ((Areas) adapter.getItem(adapter.alphaIndexer.get("A"))).getAddress());

        MyLetterView letters = activity.findViewById(R.id.my_letterview);
        ListView list = activity.findViewById(R.id.lv_city);
        // The letter bar has 30 equal slots: the three header slots, A to Z, and "#". S is slot 3
        // + 18 = 21, and its centre lies at 21.5/30 of the height, for example 430 for a height of
        // 600.
        float y = letters.getHeight() * (3 + ('S' - 'A') + 0.5f) / 30; // 定位, 最近, 热门, A-Z, # in 30 slots
        long now = SystemClock.uptimeMillis();
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The touch scrolls the list so the first S city is the first visible row, and that row's
        // letter header reads S.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals((int) adapter.alphaIndexer.get("S"), list.getFirstVisiblePosition());
        assertEquals("S", text(list.getChildAt(0), R.id.tv_alpha));

        // A finger scroll shows the first visible row's letter in the overlay.
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        // AbsListView offers no getter for its scroll listener, so reflection reads the one the
        // activity installed.
        field.setAccessible(true);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) field.get(list);
        // The overlay appears during a touch scroll. onScroll with the S position as the first
        // visible row then sets its text to S.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scroll.onScroll(list, adapter.alphaIndexer.get("S"), 5, adapter.getCount());
        TextView overlay = activity.findViewById(R.id.tv_dialog);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("S", overlay.getText().toString());
    }

    @Test
    public void deletingFromAWordEnteredAtOnceWidensTheSearch() {
        CitysActivity activity = open(null);
        EditText input = activity.findViewById(R.id.et_input);
        // Entering the whole word at once and then deleting its last letter must also widen the
        // search back to two cities.
        input.setText("shenz");
        input.getText().delete(4, 5);
        assertEquals(Arrays.asList("沈阳市", "深圳市"), names(((ListView) activity.findViewById(R.id.lv_result)).getAdapter()));
    }

    /** No last known location: the grant in the prompt starts locating, closing stops it, and a fix shows the city. */
    @Test
    public void grantedPromptLocatesByTheFixThatComes() {
        org.robolectric.android.controller.ActivityController<CitysActivity> controller =
                Robolectric.buildActivity(CitysActivity.class, new Intent(app, CitysActivity.class)).setup();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A granted prompt result with code 100 starts location updates with one listener.
        // Destroying the activity removes that listener.
        controller.get().onRequestPermissionsResult(100, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals(1, locations.getLocationUpdateListeners().size());
        controller.destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        Address address = new Address(Locale.CHINA);
        address.setLocality("北京市");
        TestSupport.GeocoderShadow.addresses.add(address);
        CitysActivity activity = open(null);
        // With no last known location, these fixes on both providers let the activity geocode and
        // show 北京市 in row 0.
        locations.simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        locations.simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("北京市", text(row(activity.findViewById(R.id.lv_city), 0), R.id.tv_city_name));
    }
}
