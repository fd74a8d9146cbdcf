/*
 * Lists stores in a RecyclerView and shows the same stores as markers on a Google map, switching
 * between two server queries with radio buttons: the member's own stores, or stores within a
 * chosen radius of an origin. onCreate starts a location client, and once it connects, the last
 * known location, or null, goes to updateStoreListView. A null origin is resolved from the saved
 * user address through the geocoder, or else from a fixed default point, before an XML request is
 * sent. Both response handlers refill the shared myStores list, which the adapter, the map and the
 * click handlers all read by position, and then notify the adapter and redraw the markers. A tap
 * moves the camera to a store, and a long press or a second marker tap opens
 * AvailableOffersActivity for it.
 */
package biz.taltara.fuelandconsumerandroid.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import biz.taltara.fuelandconsumerandroid.R;
import biz.taltara.fuelandconsumerandroid.model.FLData;
import biz.taltara.fuelandconsumerandroid.model.MPITransport;
import biz.taltara.fuelandconsumerandroid.model.Model;
import biz.taltara.fuelandconsumerandroid.xpathelement.XPathElement;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.xpath.XPathExpressionException;

public class MyStoresActivity extends AppCompatActivity {
    private SwipeRefreshLayout swiper;
    private RecyclerView recycler;
    private StoresAdapter storesAdapter;
    /**
     * Stays null until the map fragment's asynchronous callback delivers the map; updateMapView
     * returns early while it is null.
     */
    private GoogleMap mMap = null;
    /**
     * The one list shared by the adapter, which is given this same instance, the map markers and
     * the click handlers. Responses clear and refill it in place, so the adapter's reference stays
     * valid and row positions match map focus positions.
     */
    private ArrayList<Store> myStores;
    private GoogleApiClient googleApiClient;
    /**
     * Set only when the location service reports a location as available. Otherwise it stays null,
     * and refreshes, spinner changes and radio clicks pass null on, which makes
     * updateStoreListView fall back to the saved address or the default point.
     */
    private Location lastLocation;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_ACCESS_LOCATION = 2343;
    private Spinner spinnerRadius;
    /**
     * Each entry must start with an integer, taken as the text before the first space. For
     * example, an entry "10 miles" parses to 10 in setRadiusSelection and getRadiusSelection.
     */
    private String[] radiusArray;
    private RadioButton radioMyStores;
    private RadioButton radioStoresNearMe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_stores);
        recycler = (RecyclerView) findViewById(R.id.recycler_view);
        myStores = new ArrayList<>();
        storesAdapter = new StoresAdapter(this, myStores);
        recycler.setAdapter(storesAdapter);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        recycler.setLayoutManager(llm);
        recycler.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        swiper = (SwipeRefreshLayout) findViewById(R.id.swipe);
        // A pull to refresh reloads with lastLocation, so when no device location was obtained it
        // goes through the address or default fallback again.
        swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateStoreListView(lastLocation);
            }
        });
        // The action bar gets a vertical gradient from the model's foreground color down to black.
        getSupportActionBar().setBackgroundDrawable(
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{Model.getInstance().getForegroundColor(), Color.BLACK}));
        // This only starts an asynchronous connection. The request it later triggers reads
        // radioStoresNearMe, which is assigned further down, so it depends on the connection
        // callback running after onCreate has finished.
        getLocationInfo();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map can arrive before or after the first store response; whichever comes second ends
        // up drawing the markers through updateMapView.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                updateMapView();
            }
        });

        radioMyStores = (RadioButton) findViewById(R.id.radio_my_stores);
        radioMyStores.setOnClickListener(radioListener);
        radioStoresNearMe = (RadioButton) findViewById(R.id.radio_stores_near_me);
        radioStoresNearMe.setOnClickListener(radioListener);

        spinnerRadius = (Spinner) findViewById(R.id.spinner_radius);

        radiusArray = getResources().getStringArray(R.array.radius_array);

        // Shows the radius saved in the model. If no entry matches, the spinner stays at whatever
        // position it already had.
        setRadiusSelection(Model.getInstance().getSearchRadius());
        spinnerRadius.setOnItemSelectedListener(spinnerListener);
    }

    /**
     * Scans the entries in order and selects the first whose leading integer equals searchRadius.
     * For example, with searchRadius 25 and an entry "25 miles" at index 2, position 2 is selected
     * and the scan stops.
     */
    private void setRadiusSelection(int searchRadius) {
        for (int i = 0; i < radiusArray.length; i++) {
            String s = radiusArray[i];
            String[] split = s.split(" ");
            int radiusValue = Integer.parseInt(split[0]);

            if (radiusValue == searchRadius) {
                spinnerRadius.setSelection(i);
                return;
            }
        }
    }

    /**
     * The reverse of setRadiusSelection: it reads the entry at the spinner's current position and
     * returns its leading integer.
     */
    private int getRadiusSelection() {
        int selectedItemPosition = spinnerRadius.getSelectedItemPosition();
        String s = radiusArray[selectedItemPosition];
        String[] split = s.split(" ");
        return Integer.parseInt(split[0]);
    }

    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long l) {

            // save the setting
            Model.getInstance().setSearchRadius(getRadiusSelection());
            updateStoreListView(lastLocation);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    View.OnClickListener radioListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // INVISIBLE rather than GONE keeps the spinner's layout space, so the screen doesn't
            // shift when the mode changes. updateStoreListView then picks the request from
            // radioStoresNearMe's checked state.
            spinnerRadius.setVisibility(view == radioStoresNearMe ? View.VISIBLE : View.INVISIBLE);
            updateStoreListView(lastLocation);
        }
    };


    /**
     * Binds rows straight from the list it was constructed with, which is myStores. Changes the
     * response handlers make to that list appear only after notifyDataSetChanged.
     */
    public class StoresAdapter extends RecyclerView.Adapter<StoreHolder> {

        private List<Store> storeList;
        private Context context;

        public Context getContext() {
            return context;
        }

        StoresAdapter(Context context, List<Store> storeList) {
            this.context = context;
            this.storeList = storeList;
        }

        @Override
        public StoreHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // layout for list item

            View container = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.my_stores_line, parent, false);

            // Listeners are attached once per created view, not per bind. They look up the row
            // through recycler.getChildLayoutPosition, so a recycled view still maps to the row it
            // currently shows.
            container.setOnClickListener(storeViewClickListener);
            container.setOnLongClickListener(storeViewLongClickListener);
            TextView storeName = (TextView) container.findViewById(R.id.storeName);
            // The store name uses the same foreground color as the action bar gradient.
            storeName.setTextColor(Model.getInstance().getForegroundColor());
            return new StoreHolder(container);
        }

        @Override
        public void onBindViewHolder(StoreHolder holder, int position) {
            Store store = storeList.get(position);
            holder.storeName.setText(store.storeName);
            holder.address.setText(store.address);
            holder.city.setText(store.city);
            holder.state.setText(store.state);
            // store.distance is filled only by the near-me response. In my-stores mode it is null,
            // and the TextView shows empty text.
            holder.distance.setText(store.distance);
        }

        @Override
        public int getItemCount() {
            return storeList.size();
        }
    }

    View.OnClickListener storeViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The layout position indexes myStores directly, because the adapter shows that list
            // in order.
            int itemPosition = recycler.getChildLayoutPosition(v);
            focusMapItem(itemPosition);
        }
    };

    View.OnLongClickListener storeViewLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The position is final because the delayed runnable below needs it.
            final int pos = recycler.getChildLayoutPosition(v);
            focusMapItem(pos);
            // The 600 ms delay matches the camera animation in focusMapLatLng, so the details
            // screen opens after the map has moved to the store. The store is taken at press
            // time, so a refresh during the delay does not change which one opens.
            final Store store = myStores.get(pos);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (store != null) {
                        showStoreDetails(store);
                    }
                }
            }, 600);
            return true;
        }
    };

    /**
     * Passes the store's id, name and url as extras. url is null when the response had no url
     * element for the store.
     */
    private void showStoreDetails(Store store) {
        Intent intent = new Intent(MyStoresActivity.this, AvailableOffersActivity.class);
        intent.putExtra(AvailableOffersActivity.STORE_ID, store.storeID);
        intent.putExtra(AvailableOffersActivity.STORE_NAME, store.storeName);
        intent.putExtra(AvailableOffersActivity.URL, store.url);
        startActivity(intent);
    }

    /**
     * Caches each row's child views once, so onBindViewHolder only sets text.
     */
    public class StoreHolder extends RecyclerView.ViewHolder {
        TextView storeName;
        TextView address;
        TextView city;
        TextView state;
        TextView distance;
        ImageView map;

        StoreHolder(View view) {
            super(view);

            storeName = (TextView) view.findViewById(R.id.storeName);
            address = (TextView) view.findViewById(R.id.address);
            city = (TextView) view.findViewById(R.id.city);
            state = (TextView) view.findViewById(R.id.state);
            distance = (TextView) view.findViewById(R.id.distance);
            map = (ImageView) view.findViewById(R.id.map);
        }
    }

    /**
     * All fields are strings exactly as read from the response. lat and lon are parsed with
     * Double.parseDouble when the map is drawn, and are null when the response has none. marker is
     * set only once the store has been placed on the map.
     */
    class Store {
        String storeID;
        String storeName;
        String address;
        String city;
        String state;
        String lat;
        String lon;
        String distance;
        String url;
        Marker marker;
    }

    /**
     * The first tap on a marker shows its info window, and a tap while the window is already shown
     * opens the store's details. Returning true consumes the event, so the map's default reaction
     * to a marker tap does not run.
     */
    GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            if (marker.isInfoWindowShown()) {
                Store store = getStoreFromMarker(marker);
                if (store != null) {
                    showStoreDetails(store);
                }
            } else {
                marker.showInfoWindow();
            }
            return true;
        }
    };
    /**
     * By the time the info window can be clicked it is already shown, so delegating to
     * markerClickListener opens the details screen.
     */
    GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            markerClickListener.onMarkerClick(marker);
        }
    };

    /**
     * Linear search comparing each store's marker with the given one through equals. Returns null
     * when no store holds that marker.
     */
    private Store getStoreFromMarker(Marker marker) {
        for (Store store : myStores) {
            if (store.marker.equals(marker)) {
                return store;
            }
        }
        return null;
    }

    /**
     * Redraws all markers from myStores. It needs both a loaded map and at least one store, so it
     * is called from onMapReady and again after each successful response, and the later of the two
     * does the drawing. Each placed Marker is stored back in its Store, which getStoreFromMarker
     * and focusMapItem rely on.
     */
    private void updateMapView() {
        if (myStores == null || myStores.size() < 1 || mMap == null) {
            return;
        }
        try {
            // Clearing drops the markers from the previous load; the Store objects that held them
            // were already removed from myStores.
            mMap.clear();

            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.getUiSettings().setMapToolbarEnabled(true);
            mMap.setOnMarkerClickListener(markerClickListener);
            mMap.setOnInfoWindowClickListener(infoWindowClickListener);
            for (Store store : myStores) {
                // Stores without coordinates get no marker, and their marker field stays null.
                if (store.lat == null || store.lon == null) {
                    continue;
                }
                LatLng position = new LatLng(Double.parseDouble(store.lat), Double.parseDouble(store.lon));
                store.marker = mMap.addMarker(new MarkerOptions().position(position).title(store.storeName).snippet(store.address));
            }
            // Moves the camera to the first store in the list. If that store has no coordinates,
            // the camera does not move.
            focusMapItem(0);
            // This throws SecurityException when location permission has not been granted, after
            // the markers are placed. The exception is caught below and shown as a toast.
            mMap.setMyLocationEnabled(true);
        } catch (SecurityException se) {
            se.printStackTrace();
            Toast.makeText(this, se.toString(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * itemPosition indexes myStores in the same order as the list rows. A store without
     * coordinates leaves the map as it is. The info window opens only for a store that has a
     * marker from the last redraw.
     */
    private void focusMapItem(int itemPosition) {
        Store store = myStores.get(itemPosition);
        if (store.lat == null || store.lon == null) {
            return;
        }
        LatLng newLatLng = new LatLng(Double.parseDouble(store.lat), Double.parseDouble(store.lon));
        focusMapLatLng(newLatLng);

        if (store.marker != null) {
            store.marker.showInfoWindow();
        }
    }

    private void focusMapLatLng(LatLng newLatLng) {
        // Zoom level 15 with a 600 ms animation and no completion callback; the long-press delay
        // is timed to match this duration.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(newLatLng, 15), 600, null);
    }

    /**
     * Resolves the origin in up to three steps: the given location, then the geocoded saved user
     * address, then the fixed default point. Each fallback recurses with a non-null location, so
     * recursion is at most one level deep. For example, a null origin with an address that
     * geocodes to one result recurses once with that point, and the request is then chosen by the
     * radio state. The refresh indicator turned on here is turned off by the response handlers.
     */
    private void updateStoreListView(Location origin) {
        swiper.setRefreshing(true);

        if (origin == null) {
            SharedPreferences sharedPref = FLData.getPref(this);
            String userAddress = sharedPref.getString(FLData.UserAddress, null);
            if (userAddress == null) {
                updateStoreListView(getDefaultLocation());
                return;
            }

            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            try {
                // Asks for at most one match for the saved address.
                List<Address> addresses = geocoder.getFromLocationName(userAddress, 1);
                // When the geocoder finds no match, the default location is used.
                if (addresses.size() > 0) {
                    Address loc = addresses.get(0);
                    // The provider string only labels the Location object; only its latitude and
                    // longitude are used afterwards.
                    Location newLoc = new Location("Google");
                    newLoc.setLatitude(loc.getLatitude());
                    newLoc.setLongitude(loc.getLongitude());
                    updateStoreListView(newLoc);
                } else {
                    updateStoreListView(getDefaultLocation());
                }
            } catch (IOException e) {
                e.printStackTrace();
                updateStoreListView(getDefaultLocation());
                // The default-location request has already been sent when this toast is shown.
                Toast.makeText(this, "geocoder error - using default location", Toast.LENGTH_SHORT).show();
                return;
            }
            return;
        }

        // The mode is read at call time, so a radio click followed by a reload sends the matching
        // request.
        if (radioStoresNearMe.isChecked()) {
            getStoresNearMe(origin);
        } else {
            getMyStores(origin);
        }
    }

    /**
     * The request carries only member and client identifiers, with no location or radius. origin
     * is used only to center the map when no stores come back, and searchRadius only for that
     * message.
     */
    private void getMyStores(final Location origin) {

        MPITransport transport = new MPITransport(this);
        Date now = new Date();
        String transactionDateTime = transport.formatXMLDate(now);
        String transactionID = transport.sdfTranID.format(now);

        String memberNumber = Model.getInstance().getMemberNumber();
        String clientKey = Model.getInstance().getClientKey();
        final int searchRadius = Model.getInstance().getSearchRadius();
        // The body is built by concatenation: each value from the model and the transport is
        // placed between its tags as given.
        String xml =
                "<?xml version='1.0' encoding='utf-8'?>\n" +
                        "<MPIPartnerInterface>\n" +
                        "  <mobileProgramGroup>" + Model.getInstance().getMobileGroupName() + "</mobileProgramGroup>\n" +
                        "  <customerStoresReq>\n" +
                        "    <loyaltyToken tokenType='memberNumber'>" + memberNumber + "</loyaltyToken>\n" +
                        "    <clientKey>" + clientKey + "</clientKey>\n" +
                        "    <transactionDateTime>" + transactionDateTime + "</transactionDateTime>\n" +
                        "    <transactionID>" + transactionID + "</transactionID>\n" +
                        "  </customerStoresReq>\n" +
                        "</MPIPartnerInterface>";

        transport.send(xml, new MPITransport.RequestFunctor() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Toast.makeText(MyStoresActivity.this, "Error Contacting Server, try again later", Toast.LENGTH_LONG).show();
                // A server error closes the screen, as in the near-me mode.
                MyStoresActivity.this.finish();
            }

            @Override
            public void onSuccess(final XPathElement element) throws XPathExpressionException {
                // Clearing first means a response with no stores also empties the list before the
                // adapter is notified.
                myStores.clear();
                // The "//customerStore" path selects every customerStore element anywhere in the
                // response.
                List<XPathElement> storeList = element.getElements("//customerStore");

                if (storeList == null || storeList.size() == 0) {
                    String message = "No Stores within " + searchRadius + " miles";
                    Toast.makeText(MyStoresActivity.this, message, Toast.LENGTH_SHORT).show();

                    LatLng currentLL = new LatLng(origin.getLatitude(), origin.getLongitude());
                    focusMapLatLng(currentLL);
                } else {
                    for (XPathElement storeElement : storeList) {
                        XPathElement storeIDEl = storeElement.getSingleElement("flStoreID");
                        XPathElement nameEl = storeElement.getSingleElement("name");
                        XPathElement address1El = storeElement.getSingleElement("address1");
                        XPathElement address2El = storeElement.getSingleElement("address2");
                        XPathElement cityEl = storeElement.getSingleElement("city");
                        XPathElement stateEl = storeElement.getSingleElement("state");
                        XPathElement latEl = storeElement.getSingleElement("lat");
                        XPathElement lonEl = storeElement.getSingleElement("lon");
                        XPathElement urlEl = storeElement.getSingleElement("url");

                        Store store = new Store();
                        // Concatenating with "" turns a missing element into the text "null" for
                        // these fields, whereas lat, lon and url stay real null.
                        store.storeID = storeIDEl + "";
                        store.storeName = nameEl + "";
                        store.address = address1El + "";
                        store.city = cityEl + "";
                        store.state = stateEl + "";
                        store.lat = latEl != null ? latEl.toString() : null;
                        store.lon = lonEl != null ? lonEl.toString() : null;
                        // Like lat and lon, url stays null when the element is absent.
                        store.url = urlEl != null ? urlEl.toString() : null;
                        myStores.add(store);
                    }
                }
                // The list is fully rebuilt before the adapter is notified and the map redrawn, so
                // both read the same contents.
                swiper.setRefreshing(false);
                storesAdapter.notifyDataSetChanged();
                updateMapView();
            }

            @Override
            public void onSystemMessage(final XPathElement element) throws XPathExpressionException {
            }

            @Override
            public void onFail(final XPathElement element) throws XPathExpressionException {
                swiper.setRefreshing(false);
                // Shows the server's responseText. The list and the map keep their previous
                // contents.
                Toast.makeText(MyStoresActivity.this, "" + element.getSingleElement("//responseText"), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onException(final Exception pException) {
                swiper.setRefreshing(false);
                Toast.makeText(MyStoresActivity.this, pException.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the origin's latitude and longitude and the model's radius in miles. The response is
     * parsed like getMyStores', plus a distance for each store.
     */
    private void getStoresNearMe(final Location origin) {
        MPITransport transport = new MPITransport(this);
        Date now = new Date();
        String transactionDateTime = transport.formatXMLDate(now);
        String transactionID = transport.sdfTranID.format(now);

        String memberNumber = Model.getInstance().getMemberNumber();
        String clientKey = Model.getInstance().getClientKey();
        final int searchRadius = Model.getInstance().getSearchRadius();
        String xml =
                "<?xml version='1.0' encoding='utf-8'?>\n" +
                        "<MPIPartnerInterface>\n" +
                        "  <mobileProgramGroup>" + Model.getInstance().getMobileGroupName() + "</mobileProgramGroup>\n" +
                        "  <storesNearMeReq>\n" +
                        "    <loyaltyToken tokenType='memberNumber'>" + memberNumber + "</loyaltyToken>\n" +
                        "    <clientKey>" + clientKey + "</clientKey>\n" +
                        "    <transactionDateTime>" + transactionDateTime + "</transactionDateTime>\n" +
                        "    <transactionID>" + transactionID + "</transactionID>\n" +
                        "    <lat>" + origin.getLatitude() + "</lat>\n" +
                        "    <lon>" + origin.getLongitude() + "</lon>\n" +
                        "    <miles>" + searchRadius + "</miles>\n" +
                        "  </storesNearMeReq>\n" +
                        "</MPIPartnerInterface>";

        transport.send(xml, new MPITransport.RequestFunctor() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Toast.makeText(MyStoresActivity.this, "Error Contacting Server, try again later", Toast.LENGTH_LONG).show();
                // A server error closes the screen in this mode too.
                MyStoresActivity.this.finish();
            }

            @Override
            public void onSuccess(final XPathElement element) throws XPathExpressionException {
                myStores.clear();
                List<XPathElement> storeList = element.getElements("//customerStore");

                if (storeList == null || storeList.size() == 0) {
                    String message = "No Stores within " + searchRadius + " miles";
                    Toast.makeText(MyStoresActivity.this, message, Toast.LENGTH_SHORT).show();

                    LatLng currentLL = new LatLng(origin.getLatitude(), origin.getLongitude());
                    focusMapLatLng(currentLL);
                } else {
                    for (XPathElement storeElement : storeList) {
                        XPathElement storeIDEl = storeElement.getSingleElement("flStoreID");
                        XPathElement nameEl = storeElement.getSingleElement("name");
                        XPathElement address1El = storeElement.getSingleElement("address1");
                        XPathElement address2El = storeElement.getSingleElement("address2");
                        XPathElement cityEl = storeElement.getSingleElement("city");
                        XPathElement stateEl = storeElement.getSingleElement("state");
                        XPathElement latEl = storeElement.getSingleElement("lat");
                        XPathElement lonEl = storeElement.getSingleElement("lon");
                        XPathElement distanceEl = storeElement.getSingleElement("distance");
                        XPathElement urlEl = storeElement.getSingleElement("url");

                        Store store = new Store();
                        store.storeID = storeIDEl + "";
                        store.storeName = nameEl + "";
                        store.address = address1El + "";
                        store.city = cityEl + "";
                        store.state = stateEl + "";
                        store.lat = latEl != null ? latEl.toString() : null;
                        store.lon = lonEl != null ? lonEl.toString() : null;
                        // A missing distance element gives "null mi".
                        store.distance = distanceEl + " mi";
                        store.url = urlEl != null ? urlEl.toString() : null;
                        myStores.add(store);
                    }
                }
                swiper.setRefreshing(false);
                storesAdapter.notifyDataSetChanged();
                updateMapView();
            }

            @Override
            public void onSystemMessage(final XPathElement element) throws XPathExpressionException {
            }

            @Override
            public void onFail(final XPathElement element) throws XPathExpressionException {
                swiper.setRefreshing(false);
                Toast.makeText(MyStoresActivity.this, "" + element.getSingleElement("//responseText"), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onException(final Exception pException) {
                swiper.setRefreshing(false);
                Toast.makeText(MyStoresActivity.this, pException.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fixed coordinates used when neither the device location nor the saved address produces an
     * origin.
     */
    private Location getDefaultLocation() {
        Location origin = new Location("CONST");
        origin.setLatitude(33.0424288);
        origin.setLongitude(-97.0958494);
        return origin;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_ACCESS_LOCATION:
                getLocationInfo();
        }
    }

    /**
     * Builds and connects a fresh location client. When it connects, the client either uses the
     * device's last location or calls updateStoreListView with null, and a failed connection also
     * falls back to null.
     */
    private void getLocationInfo() {
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setInterval(5000);         // 5 seconds, in milliseconds
        mLocationRequest.setFastestInterval(5000);

        GoogleApiClient.ConnectionCallbacks conn = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // Stays null when permission is missing, which sends control to the fallback
                // below.
                LocationAvailability locationAvailability = null;
                final FusedLocationProviderApi api = LocationServices.FusedLocationApi;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ContextCompat.checkSelfPermission(getApplicationContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(getApplicationContext(),
                                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // While the permission dialog is open, locationAvailability is still null, so
                    // the list loads from the saved address or the default point. If the user
                    // grants permission, onRequestPermissionsResult builds a new client, and this
                    // callback runs again with the device location.
                    ActivityCompat.requestPermissions(MyStoresActivity.this, new String[]
                                    {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSION_REQUEST_ACCESS_LOCATION);
                } else {
                    locationAvailability = api.getLocationAvailability(googleApiClient);
                }
                if (locationAvailability == null || !locationAvailability.isLocationAvailable()) {
                    Toast.makeText(MyStoresActivity.this, "Location Service unavailable, using home", Toast.LENGTH_SHORT).show();
                    updateStoreListView(null);
                    return;
                }

                // Read only after availability is confirmed, and kept in the field so later
                // refreshes reuse it.
                lastLocation = api.getLastLocation(googleApiClient);

                double lat = lastLocation.getLatitude();
                double lon = lastLocation.getLongitude();

                updateStoreListView(lastLocation);
            }

            @Override
            public void onConnectionSuspended(int i) {
            }
        };

        GoogleApiClient.OnConnectionFailedListener onConn = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                // The ConnectionResult's text is shown as is, and the list still loads through the
                // null-origin fallback.
                String error = connectionResult.toString();
                Toast.makeText(MyStoresActivity.this, error, Toast.LENGTH_SHORT).show();
                updateStoreListView(null);
            }
        };

        // A new client is built on each call, including after a permission result, and the one
        // before it is disconnected.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(conn)
                .addOnConnectionFailedListener(onConn).build();
        googleApiClient.connect();
    }

    @Override
    protected void onDestroy() {
        // Disconnects the client built by the last getLocationInfo call.
        googleApiClient.disconnect();
        super.onDestroy();
    }


}
