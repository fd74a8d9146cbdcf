/*
 * Tests the My Stores screen, its map and the store offers it leads to. Tests set up the device
 * through Robolectric shadows: location permission, the last known GPS fix, the DeviceGeocoder
 * answer, and resolvable intents. Then they open the list from home and wait for rows. The map is
 * reached through the fragment's getMapAsync, and checks read the markers and camera target from
 * it. The Near Me tests pick a radius by spinner position and check which stores come back.
 */
package biz.taltara.fuelandconsumerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import biz.taltara.fuelandconsumerandroid.activity.AvailableOffersActivity;
import biz.taltara.fuelandconsumerandroid.activity.MainActivity;
import biz.taltara.fuelandconsumerandroid.activity.MyStoresActivity;
import biz.taltara.fuelandconsumerandroid.activity.StoreAdPageActivity;
import biz.taltara.fuelandconsumerandroid.model.Model;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Routes Geocoder calls through DeviceGeocoder, so each test decides what the saved address
 * geocodes to.
 */
@Config(shadows = DeviceGeocoder.class)
public class MyStoresTest extends AppScenario {
    /**
     * Latitude and longitude pairs, in that order.
     */
    private static final double[] DENTON = {33.2148, -97.1331};
    private static final double[] AUSTIN = {30.2672, -97.7431};

    /**
     * Grants location and, unless deviceAt is null, gives the GPS provider that last known fix;
     * with null the device has no fix.
     */
    private RecyclerView stores(double[] deviceAt) {
        grantLocation();
        if (deviceAt != null) {
            locate(deviceAt);
        }
        return stores(MEMBER, CVV);
    }

    private static void locate(double[] deviceAt) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(deviceAt[0]);
        here.setLongitude(deviceAt[1]);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Opens My Stores from home with the location access that the device has given. */
    private RecyclerView stores(String member, String cvv) {
        home(member, cvv);
        tap("My Stores");
        final RecyclerView list = (RecyclerView) host.top().findViewById(R.id.recycler_view);
        host.until(() -> list.getChildCount() > 0);
        return list;
    }

    /**
     * The map is handed to a callback, so it is kept in a one-slot array and read after settle;
     * the result is null if the callback has not run by then.
     */
    private GoogleMap map() {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        host.settle();
        return map[0];
    }

    /**
     * findViewByPosition only finds rows that are laid out, so the position has to be on screen.
     */
    private static String storeName(RecyclerView list, int position) {
        return text(list.getLayoutManager().findViewByPosition(position), R.id.storeName);
    }

    /** Chooses "stores near me" with the radius at this position of radius_array. */
    private RecyclerView nearMe(int radius) {
        tap("Near Me");
        ((Spinner) host.top().findViewById(R.id.spinner_radius)).setSelection(radius);
        host.settle();
        return (RecyclerView) host.top().findViewById(R.id.recycler_view);
    }

    /**
     * Two stores come back in order, each with a marker carrying its name and position. Tapping
     * row 1 moves the camera to that store's coordinates and opens its info window.
     */
    @Test
    public void listsMyStoresWithAMarkerEachAndATapMovesTheMapToTheStore() {
        RecyclerView list = stores(DENTON);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Fuel and Go Lewisville", storeName(list, 0));
        assertEquals("Fuel and Go Flower Mound", storeName(list, 1));
        GoogleMap map = map();
        assertEquals(2, map.getMarkers().size());
        assertEquals("Fuel and Go Flower Mound", map.getMarkers().get(1).getTitle());
        assertEquals(33.0146, map.getMarkers().get(1).getPosition().latitude, 1e-9);
        assertEquals(33.0462, map.getCameraTarget().latitude, 1e-9);

        list.getLayoutManager().findViewByPosition(1).performClick();
        assertEquals(33.0146, map.getCameraTarget().latitude, 1e-9);
        assertEquals(-97.0970, map.getCameraTarget().longitude, 1e-9);
        assertTrue(map.getMarkers().get(1).isInfoWindowShown());
    }

    /**
     * A long press opens the offers of store 1001. On the map, the first tap on a marker only
     * shows it and My Stores stays on top; a second tap opens the offers of store 1002.
     */
    @Test
    public void aLongPressOrATapOnAShownMarkerOpensTheStoresOffers() {
        RecyclerView list = stores(DENTON);
        list.getLayoutManager().findViewByPosition(0).performLongClick();
        host.settle();
        assertEquals(AvailableOffersActivity.class, host.top().getClass());
        assertEquals("1001", host.top().getIntent().getStringExtra(AvailableOffersActivity.STORE_ID));
        host.back();

        Marker flowerMound = map().getMarkers().get(1);
        map().tap(flowerMound);
        host.settle();
        assertEquals(MyStoresActivity.class, host.top().getClass());
        map().tap(flowerMound);
        host.settle();
        assertEquals("1002", host.top().getIntent().getStringExtra(AvailableOffersActivity.STORE_ID));
    }

    /**
     * The other member's second store has no coordinates, so only one marker exists, and tapping
     * that row leaves the camera on the Denton fix.
     */
    @Test
    public void aStoreWithoutCoordinatesIsListedWithoutAMarkerAndATapLeavesTheMapWhereItIs() {
        grantLocation();
        locate(DENTON);
        RecyclerView list = stores(OTHER_MEMBER, OTHER_CVV);
        assertEquals("Fuel and Go Sanger", storeName(list, 1));
        assertEquals(1, map().getMarkers().size());
        list.getLayoutManager().findViewByPosition(1).performClick();
        assertEquals(33.2148, map().getCameraTarget().latitude, 1e-9);
    }

    /**
     * Location is never granted here, yet both stores still get a marker.
     */
    @Test
    public void withoutLocationPermissionTheStoresStillGetTheirMarkers() {
        DeviceGeocoder.knows("Denton", "Texas", "76201", DENTON[0], DENTON[1]);
        stores(MEMBER, CVV);
        assertEquals(2, map().getMarkers().size());
    }

    /**
     * The failing server takes over after home, so the store request gets responseText "Service
     * unavailable", and the refresh indicator is turned off.
     */
    @Test
    public void aFailureReplyStopsTheRefreshAndIsShown() throws Exception {
        grantLocation();
        locate(DENTON);
        home(MEMBER, CVV);
        serverFails("1001", "Service unavailable");
        tap("My Stores");
        assertEquals("Service unavailable", ShadowToast.getTextOfLatestToast());
        assertFalse(((SwipeRefreshLayout) host.top().findViewById(R.id.swipe)).isRefreshing());
    }

    /**
     * With the server stopped, the Near Me request fails at the network level; the screen toasts
     * and closes back to home.
     */
    @Test
    public void whenTheServerCannotBeReachedForStoresNearMeTheScreenSaysSoAndCloses() {
        stores(DENTON);
        server.stop();
        tap("Near Me");
        assertEquals("Error Contacting Server, try again later", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, host.top().getClass());
    }

    /**
     * The radius spinner stays invisible until Near Me is chosen. Position 0 stores 5 in Model,
     * and only the Denton store is within that distance, at 0.0 mi. Reopening My Stores selects "5
     * miles" again.
     */
    @Test
    public void nearMeSearchesAroundTheDeviceWithinTheChosenRadiusAndKeepsIt() {
        stores(DENTON);
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.spinner_radius).getVisibility());
        RecyclerView list = nearMe(0);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.spinner_radius).getVisibility());
        assertEquals(5, Model.getInstance().getSearchRadius());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Fuel and Go Denton", storeName(list, 0));
        assertEquals("0.0 mi", text(list.getLayoutManager().findViewByPosition(0), R.id.distance));

        host.back();
        tap("My Stores");
        assertEquals("5 miles", ((Spinner) host.top().findViewById(R.id.spinner_radius)).getSelectedItem());
    }

    /**
     * There is no GPS fix, so the search starts from the saved address as geocoded to Austin, and
     * position 2 of the radius list finds only the Austin store.
     */
    @Test
    public void withoutADeviceLocationTheSearchStartsFromTheSavedAddress() {
        DeviceGeocoder.knows("Austin", "Texas", "78701", AUSTIN[0], AUSTIN[1]);
        stores(null);
        RecyclerView list = nearMe(2);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Fuel and Go Austin", storeName(list, 0));
    }

    /**
     * The geocoder throws, so the search falls back to the default location, where Flower Mound is
     * the only store within 5 miles.
     */
    @Test
    public void whenTheSavedAddressCannotBeGeocodedTheSearchStartsFromTheDefaultLocation() {
        DeviceGeocoder.outOfService = true;
        stores(null);
        RecyclerView list = nearMe(0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Fuel and Go Flower Mound", storeName(list, 0));
    }

    /**
     * An empty geocoder answer leads to the same fallback as a failing one.
     */
    @Test
    public void whenTheSavedAddressHasNoMatchTheSearchStartsFromTheDefaultLocation() {
        stores(null);
        RecyclerView list = nearMe(0);
        assertEquals("Fuel and Go Flower Mound", storeName(list, 0));
    }

    /**
     * The offers list alternates headings and rows. Child 0 is the store name and child 1 its
     * address with the ad and map buttons; then come the market basket, punch card and product
     * headings, each followed by its offers. The map button stays hidden because no app can handle
     * navigation here.
     */
    @Test
    public void offersShowTheStoreAndItsOffersAndTheAdButtonOpensTheStoresAd() {
        RecyclerView list = stores(DENTON);
        list.getLayoutManager().findViewByPosition(0).performLongClick();
        host.settle();
        LinearLayout offers = (LinearLayout) host.top().findViewById(R.id.the_list);
        assertEquals("Fuel and Go Lewisville", text(offers.getChildAt(0), R.id.label));
        assertEquals("100 Main St, Suite 1\nLewisville, TX 75057", text(offers.getChildAt(1), R.id.text));
        assertEquals(View.GONE, offers.getChildAt(1).findViewById(R.id.map_button).getVisibility());
        assertEquals("Market Basket Offer", text(offers.getChildAt(2), R.id.label));
        assertEquals("5.00", text(offers.getChildAt(3), R.id.reward));
        assertEquals("spend $50.00", text(offers.getChildAt(3), R.id.conditions));
        assertEquals("Punch Card Offers", text(offers.getChildAt(4), R.id.label));
        assertEquals("Get One Free", text(offers.getChildAt(5), R.id.reward));
        assertEquals("buy 9", text(offers.getChildAt(5), R.id.conditions));
        assertEquals("Product Offers", text(offers.getChildAt(6), R.id.label));
        assertEquals("1.00", text(offers.getChildAt(7), R.id.reward));
        assertEquals(View.GONE, offers.getChildAt(7).findViewById(R.id.conditions).getVisibility());
        assertEquals("Get One Free", text(offers.getChildAt(8), R.id.reward));
        assertEquals("", text(offers.getChildAt(8), R.id.units));
        assertEquals("buy 3", text(offers.getChildAt(8), R.id.conditions));

        // The ad button opens the store's own ad page, named after the store and loaded from its
        // ID; Dismiss returns to the offers.
        offers.getChildAt(1).findViewById(R.id.ad_button).performClick();
        host.settle();
        assertEquals(StoreAdPageActivity.class, host.top().getClass());
        assertEquals("Fuel and Go Lewisville Ad Page", ((AppCompatActivity) host.top()).getSupportActionBar().getTitle().toString());
        assertEquals(app().getString(R.string.mobileParterInterfaceURL) + "/file/ads/1001.html",
                shadowOf((WebView) host.top().findViewById(R.id.webview)).getLastLoadedUrl());
        tap("Dismiss");
        assertEquals(AvailableOffersActivity.class, host.top().getClass());
    }

    /**
     * Registers an activity for a navigation intent to the Flower Mound coordinates in the maps
     * app package, so the map button is shown for that store. Flower Mound has no ad, so its ad
     * button is gone, and tapping the map button sends an intent with that same data.
     */
    @Test
    public void theMapButtonNavigatesWhenAMapsAppCanAndAStoreWithoutAdHasNoAdButton() {
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=33.0146,-97.0970"));
        navigation.setPackage("com.google.android.apps.maps");
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Navigation";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(navigation, maps);

        RecyclerView list = stores(DENTON);
        list.getLayoutManager().findViewByPosition(1).performLongClick();
        host.settle();
        View store = ((LinearLayout) host.top().findViewById(R.id.the_list)).getChildAt(1);
        assertEquals(View.GONE, store.findViewById(R.id.ad_button).getVisibility());
        assertEquals("2500 Cross Timbers Rd\nFlower Mound, TX 75028", text(store, R.id.text));
        store.findViewById(R.id.map_button).performClick();
        host.settle();
        assertEquals(navigation.getData(), host.external.get(host.external.size() - 1).getData());
    }
}
