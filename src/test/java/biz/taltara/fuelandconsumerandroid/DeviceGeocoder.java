/*
 * Robolectric shadow for Geocoder, enabled by tests that list it in their config. Both lookups
 * ignore their arguments and share one answer built from two static fields: they throw when out of
 * service, and otherwise return a list holding the known address or an empty list. AppScenario
 * calls reset before each test.
 */
package biz.taltara.fuelandconsumerandroid;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The device's geocoder for a test: the one address it knows, or no answer at all when out of service. */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    /**
     * Static, so every Geocoder instance the app creates sees the same address.
     */
    static Address address;
    /**
     * When true, every lookup throws an IOException.
     */
    static boolean outOfService;

    /**
     * The address uses the US locale and carries city, state, ZIP and coordinates.
     */
    static void knows(String city, String state, String zip, double lat, double lon) {
        address = new Address(java.util.Locale.US);
        address.setLocality(city);
        address.setAdminArea(state);
        address.setPostalCode(zip);
        address.setLatitude(lat);
        address.setLongitude(lon);
    }

    static void reset() {
        address = null;
        outOfService = false;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        return answer();
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return answer();
    }

    /**
     * The list holds at most one address, whatever maxResults asks for.
     */
    private static List<Address> answer() throws IOException {
        if (outOfService) {
            throw new IOException("geocoder out of service");
        }
        List<Address> found = new ArrayList<>();
        if (address != null) {
            found.add(address);
        }
        return found;
    }
}
