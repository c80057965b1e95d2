// Stand-in for the Google Maps SDK's UiSettings: the map's gesture and control switches.
package com.google.android.gms.maps;

/**
 * The zoom-control, location-button and toolbar switches do nothing here, whereas the real map
 * shows or hides those buttons.
 */
public final class UiSettings {
    private boolean scroll = true;
    private boolean zoom = true;
    private boolean rotate = true;
    private boolean tilt = true;

    public void setAllGesturesEnabled(boolean enabled) {
        scroll = zoom = rotate = tilt = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scroll = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoom = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotate = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tilt = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
