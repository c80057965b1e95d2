// Stand-in for the Google Maps SDK's CameraUpdate: a change of the camera, applied by moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Change {
        CameraPosition apply(CameraPosition camera);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
