// Stand-in for the SmartLocation library (io.nlopez.smartlocation, not served), on Android's own
// LocationManager and Geocoder: the last fix, location updates (one listener per context, until
// stopped), the location switch and address search.
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.nlopez.smartlocation.geocoding.utils.LocationAddress;
import io.nlopez.smartlocation.location.config.LocationParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The updates listener lives in a static map keyed by Context, not in a SmartLocation or
 * LocationControl instance. So a start() made through a fresh with(context) call still replaces
 * the earlier listener for that context, and a stop() from a fresh instance still ends it. All
 * listener and geocoding callbacks are delivered on the main thread.
 */
public final class SmartLocation {
    private static final Map<Context, LocationListener> UPDATES = new HashMap<>();
    private final Context context;

    private SmartLocation(Context context) {
        this.context = context;
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        return new LocationControl(context, (LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    public GeocodingControl geocoding() {
        return new GeocodingControl(context);
    }

    public static final class LocationControl {
        private final Context context;
        private final LocationManager manager;
        private LocationParams params = LocationParams.NAVIGATION;

        LocationControl(Context context, LocationManager manager) {
            this.context = context;
            this.manager = manager;
        }

        /** The newest last known fix of all providers, or null. */
        @SuppressWarnings("MissingPermission")
        public Location getLastLocation() {
            Location newest = null;
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        public LocationControl config(LocationParams params) {
            this.params = params;
            return this;
        }

        /** Updates come on the main thread, from GPS when it is on, else from the network. */
        @SuppressWarnings("MissingPermission")
        public void start(final OnLocationUpdatedListener listener) {
            stop();
            String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            LocationListener updates = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationUpdated(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            UPDATES.put(context, updates);
            manager.requestLocationUpdates(provider, params.interval, params.distance, updates, Looper.getMainLooper());
        }

        /** Ends the updates that start() began for this context. */
        public void stop() {
            LocationListener updates = UPDATES.remove(context);
            if (updates != null) {
                manager.removeUpdates(updates);
            }
        }

        public LocationState state() {
            return new LocationState(manager);
        }
    }

    public static final class LocationState {
        private final LocationManager manager;

        LocationState(LocationManager manager) {
            this.manager = manager;
        }

        public boolean locationServicesEnabled() {
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
    }

    public static final class GeocodingControl {
        private static final int MAX_RESULTS = 5;
        private final Context context;

        GeocodingControl(Context context) {
            this.context = context;
        }

        /** Finds places by name; the listener gets them on the main thread, none on failure. */
        public void direct(final String name, final OnGeocodingListener listener) {
            final Handler main = new Handler(Looper.getMainLooper());
            final Geocoder geocoder = new Geocoder(context);
            if (Build.VERSION.SDK_INT >= 33) {
                geocoder.getFromLocationName(name, MAX_RESULTS, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        main.post(() -> listener.onLocationResolved(name, toLocations(addresses)));
                    }

                    @Override
                    public void onError(String message) {
                        main.post(() -> listener.onLocationResolved(name, new ArrayList<LocationAddress>()));
                    }
                });
            } else {
                new Thread(() -> {
                    List<Address> addresses;
                    try {
                        addresses = geocoder.getFromLocationName(name, MAX_RESULTS);
                    } catch (IOException e) {
                        addresses = Collections.emptyList();
                    }
                    final List<LocationAddress> found = toLocations(addresses);
                    main.post(() -> listener.onLocationResolved(name, found));
                }).start();
            }
        }

        private static List<LocationAddress> toLocations(List<Address> addresses) {
            List<LocationAddress> found = new ArrayList<>();
            for (Address address : addresses) {
                found.add(new LocationAddress(address));
            }
            return found;
        }
    }
}
