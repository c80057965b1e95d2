// Stand-in for SmartLocation's LocationAddress (the library is not served): a place found by
// the geocoder.
package io.nlopez.smartlocation.geocoding.utils;

import android.location.Address;
import android.location.Location;

public final class LocationAddress {
    private final Location location;

    public LocationAddress(Address address) {
        location = new Location("geocoder");
        location.setLatitude(address.getLatitude());
        location.setLongitude(address.getLongitude());
    }

    public Location getLocation() {
        return location;
    }
}
