// Stand-in for SmartLocation's OnLocationUpdatedListener (the library is not served).
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);
}
