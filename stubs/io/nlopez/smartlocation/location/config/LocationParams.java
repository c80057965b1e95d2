// Stand-in for SmartLocation's LocationParams (the library is not served): how often and how
// precisely to ask for location updates.
package io.nlopez.smartlocation.location.config;

public final class LocationParams {
    public static final LocationParams NAVIGATION = new LocationParams(500, 0);

    public final long interval;
    public final float distance;

    private LocationParams(long interval, float distance) {
        this.interval = interval;
        this.distance = distance;
    }
}
