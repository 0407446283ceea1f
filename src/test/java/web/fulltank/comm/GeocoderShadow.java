/*
 * Stands in for Android's Geocoder under Robolectric: every name lookup returns the list a test
 * put in answer, or throws IOException while fails is set.
 */
package web.fulltank.comm;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The geocoding service that a device would ask: a test gives the answer (or the failure) first.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {
    /**
     * Static, so one list serves every Geocoder instance; it is returned whole, whatever
     * maxResults asks for.
     */
    static List<Address> answer = new ArrayList<Address>();
    static boolean fails;

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        if (fails)
            throw new IOException("geocoder unavailable");
        return answer;
    }
}
