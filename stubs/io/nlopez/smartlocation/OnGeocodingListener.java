// Stand-in for SmartLocation's OnGeocodingListener (the library is not served).
package io.nlopez.smartlocation;

import io.nlopez.smartlocation.geocoding.utils.LocationAddress;

import java.util.List;

public interface OnGeocodingListener {
    void onLocationResolved(String name, List<LocationAddress> results);
}
