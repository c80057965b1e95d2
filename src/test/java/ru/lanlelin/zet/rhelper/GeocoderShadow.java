package ru.lanlelin.zet.rhelper;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The host's geocoder for the search tests: it finds the places a test gives it. */
@Implements(Geocoder.class)
public class GeocoderShadow {
    static List<Address> found = new ArrayList<>();

    @Implementation
    protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
        listener.onGeocode(found);
    }
}
