// Stand-in for the Google Maps SDK's Projection: turns the camera and the map view's size into
// the visible part of the world, the Web Mercator way (256 dp of world width at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final float widthDp;
    private final float heightDp;

    Projection(CameraPosition camera, float widthDp, float heightDp) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenDp(0, heightDp), fromScreenDp(widthDp, 0)));
    }

    /** The point under the given place of the map view, in dp from its top left corner. */
    LatLng fromScreenDp(float x, float y) {
        double world = 256 * Math.pow(2, camera.zoom);
        double lat = Math.toRadians(camera.target.latitude);
        double centerX = (camera.target.longitude + 180) / 360 * world;
        double centerY = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world;
        double px = centerX + x - widthDp / 2;
        double py = centerY + y - heightDp / 2;
        double longitude = px / world * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world))));
        return new LatLng(latitude, longitude);
    }
}
