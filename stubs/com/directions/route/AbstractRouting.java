// Stand-in for the Google Directions client's AbstractRouting (com.directions.route, not served).
// The real client asks Google's directions server, which can't be reached here: this one answers
// on the main thread with one route that runs straight through the waypoints given.
package com.directions.route;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class AbstractRouting {
    public enum TravelMode {
        DRIVING
    }

    private final RoutingListener listener;
    private final LatLng[] waypoints;

    AbstractRouting(RoutingListener listener, LatLng[] waypoints) {
        this.listener = listener;
        this.waypoints = waypoints;
    }

    public void execute() {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onRoutingStart();
            if (waypoints == null || waypoints.length < 2 || Arrays.asList(waypoints).contains(null)) {
                listener.onRoutingFailure(new RouteException("Route needs at least two waypoints"));
                return;
            }
            ArrayList<Route> routes = new ArrayList<>();
            routes.add(new Route(new ArrayList<>(Arrays.asList(waypoints))));
            listener.onRoutingSuccess(routes, 0);
        });
    }
}
