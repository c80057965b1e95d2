// Stand-in for the Google Maps SDK's Marker: a point on the map with an icon, title and tag.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stores its fields for the app to read back, with no drawing. remove() drops it from the owning
 * map's marker list.
 */
public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private Object tag;
    private boolean visible = true;
    private float rotation;

    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        position = options.position;
        icon = options.icon;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Does nothing here, while the real marker opens its info window.
     */
    public void showInfoWindow() {
    }

    public void remove() {
        owner.remove(this);
    }
}
