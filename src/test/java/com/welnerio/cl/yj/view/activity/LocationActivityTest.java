/*
 * Drives LocationActivity and CitysActivity under Robolectric, with a shadowed LocationManager,
 * permission grants and the GeocoderShadow address list, to check the location gates and the map
 * picker. setUp turns both providers on and empties the geocoder list before each test, so each
 * test starts with location on, no permission and no district. locatedInDongcheng then grants the
 * permission and seeds a last known fix and a district. Tests that load the map page call
 * TestSupport.startBackend first, because the page is fetched over HTTP. Work that ends off the
 * main thread is awaited with TestSupport.idleMainUntil, and a finished pick is read back through
 * picked().
 */
package com.welnerio.cl.yj.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The pages' geolocate: the map location picker, and the location gates it shares with the city picker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.GeocoderShadow.class)
public class LocationActivityTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private Application app;
    /**
     * Shadow of the app's LocationManager: the tests toggle providers, seed last known locations
     * and push new fixes through it.
     */
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both providers are on by default, so the location-off gate fires only in the test that
        // turns them off.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // GeocoderShadow.addresses is static, so it gets a new list here; otherwise a district
        // added in one test would carry over to the next.
        TestSupport.GeocoderShadow.addresses = new ArrayList<Address>();
    }

    /** Permission granted, a last known location in Beijing and 东城区 as its Geocoder district. */
    private void locatedInDongcheng() {
        shadowOf(app).grantPermissions(FINE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9087);
        here.setLongitude(116.3975);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The same fix goes on both providers, so the result does not depend on which provider the
        // activity reads.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        Address address = new Address(Locale.CHINA);
        address.setSubLocality("东城区");
        TestSupport.GeocoderShadow.addresses.add(address);
    }

    /** As WebViewActivity.geolocation() starts it. */
    private <T extends Activity> T open(Class<T> type) {
        // setup() runs create, start and resume, so the permission checks and location lookups
        // made in those callbacks have already run when the test gets the activity.
        return Robolectric.buildActivity(type, new Intent(app, type)).setup().get();
    }

    private static JSONObject picked(Activity activity) throws Exception {
        // Shared check for a successful pick: the activity is finishing with RESULT_OK, and its
        // "location" extra is a JSON string with latitude, longitude and address.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("location"));
    }

    @Test
    public void locationPickedFromMapPageLink() throws Exception {
        TestSupport.startBackend();
        locatedInDongcheng();
        LocationActivity activity = open(LocationActivity.class);
        WebView web = activity.findViewById(R.id.location_webview);
        ShadowWebView shadow = shadowOf(web);
        // The map URL is loaded only after the fix has been converted, which does not finish
        // within setup(), so the main looper is idled until a URL appears.
        TestSupport.idleMainUntil(() -> shadow.getLastLoadedUrl() != null);

        String page = shadow.getLastLoadedUrl();
        // matches() needs the whole URL to fit, so nothing may follow the numeric lat and lng
        // parameters.
        Matcher m = Pattern.compile("http://maps\\.example/view/mml/map/location\\.html\\?lat=([-\\d.]+)&lng=([-\\d.]+)").matcher(page);
        assertTrue(page, m.matches());
        String lat = m.group(1);
        String lng = m.group(2);
        // The latitude in the URL differs from the raw fix by more than 1e-4, which shows it was
        // converted before the page URL was built.
        assertNotEquals(39.9087, Double.parseDouble(lat), 1e-4); // converted by geoconv

        // The page is fetched from the test backend to get the pick link it offers, as the WebView
        // would show it.
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        String html;
        try (InputStream in = connection.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher href = Pattern.compile("id=\"pick\" href=\"([^\"]+)\"").matcher(html);
        assertTrue(html, href.find());
        // The href is HTML-escaped, so &amp; is turned back into & before the link is handed to
        // the WebViewClient.
        String link = href.group(1).replace("&amp;", "&");
        // The addr value runs to the end of the link; 6 is the length of "&addr=".
        String addr = URLDecoder.decode(link.substring(link.indexOf("&addr=") + 6), "UTF-8");

        // true means the activity took the pick link itself instead of letting the WebView
        // navigate to it.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, link));
        JSONObject location = picked(activity);
        assertEquals(lat, location.getString("latitude"));
        assertEquals(lng, location.getString("longitude"));
        // The returned address is the Geocoder district followed by the page's addr.
        assertEquals("东城区" + addr, location.getString("address"));
    }

    @Test
    public void addressNamingItsDistrictIsKept() throws Exception {
        locatedInDongcheng();
        LocationActivity activity = open(LocationActivity.class);
        WebView web = activity.findViewById(R.id.location_webview);
        String link = "http://maps.example/view/mml/map/pick?latlng=39.915,116.404&name=%E5%A4%A9%E5%AE%89%E9%97%A8"
                + "&addr=%E5%8C%97%E4%BA%AC%E5%B8%82%E4%B8%9C%E5%9F%8E%E5%8C%BA%E4%B8%9C%E9%95%BF%E5%AE%89%E8%A1%97";
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        // The expected address is the addr text with no district put in front of it, because the
        // addr already names the district.
        assertEquals("北京市东城区东长安街", picked(activity).getString("address"));
    }

    @Test
    public void locationOffOpensSettingsAndCloses() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off, both pickers open the system location settings and finish right
        // away.
        for (Class<? extends Activity> type : new Class[] {LocationActivity.class, CitysActivity.class}) {
            Activity activity = open(type);
            // getNextStartedActivity removes the intent from the shadow's queue, so each
            // activity's own first intent is checked.
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
            assertTrue(type.getSimpleName(), activity.isFinishing());
        }
    }

    @Test
    public void permissionDeniedAsksAgainOrExplains() {
        // The dialog and the toast must both show this text.
        String need = app.getString(R.string.share_location_need_the_permission);
        // No permission is granted in setUp, so opening the activity requests FINE with request
        // code 100.
        LocationActivity activity = open(LocationActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertEquals(FINE, asked.requestedPermissions[0]);

        // Denied once: the rationale dialog, whose OK asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        // The user's answer is simulated by calling the callback directly; with rationale on, the
        // activity shows the explaining dialog.
        activity.onRequestPermissionsResult(100, new String[] {FINE}, new int[] {PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(need, ((TextView) dialog.findViewById(R.id.tv_confirm_message)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        // A new request object after OK shows that the permission was asked for again.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());

        // Denied for good (no rationale): the city picker says why in a toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, false);
        CitysActivity citys = open(CitysActivity.class);
        // With rationale off, the denial is final: no dialog, only a toast with the same text.
        citys.onRequestPermissionsResult(100, new String[] {FINE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(need, ShadowToast.getTextOfLatestToast());
    }

    /** No last known location: the grant in the prompt starts locating, closing stops it, and a fix loads the map. */
    @Test
    public void grantedPromptLocatesByTheFixThatComes() throws Exception {
        TestSupport.startBackend();
        // No locatedInDongcheng here: there is no permission and no last known location at first.
        ActivityController<LocationActivity> controller = Robolectric.buildActivity(LocationActivity.class).setup();
        shadowOf(app).grantPermissions(FINE);
        controller.get().onRequestPermissionsResult(100, new String[] {FINE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // With the permission granted and no last known fix, the activity waits for updates
        // through exactly one listener.
        assertEquals(1, locations.getLocationUpdateListeners().size());
        // Destroying the activity must remove its listener; a listener left behind would still
        // receive the fixes simulated below.
        controller.destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // The permission is still granted from above, so this second activity starts listening on
        // creation.
        ShadowWebView web = shadowOf((WebView) open(LocationActivity.class).findViewById(R.id.location_webview));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9087);
        here.setLongitude(116.3975);
        locations.simulateLocation(here);
        // simulateLocation(here) uses the fix's own GPS provider; the second call sends it to the
        // network provider as well, so it arrives whichever one is listened to.
        locations.simulateLocation(LocationManager.NETWORK_PROVIDER, here);
        TestSupport.idleMainUntil(() -> web.getLastLoadedUrl() != null);
        // Only the prefix is checked, because the converted coordinates are not the simulated
        // ones.
        assertTrue(web.getLastLoadedUrl().startsWith("http://maps.example/view/mml/map/location.html?lat="));
    }
}
