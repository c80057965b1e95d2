// Stand-in for the Google Directions client's Routing (com.directions.route, not served); see
// AbstractRouting.
package com.directions.route;

import com.google.android.gms.maps.model.LatLng;

/**
 * Holds the listener and waypoints for AbstractRouting. The travel mode is ignored here, while the
 * real builder sends it with the directions request.
 */
public class Routing extends AbstractRouting {
    private Routing(Builder builder) {
        super(builder.listener, builder.waypoints);
    }

    public static class Builder {
        private RoutingListener listener;
        private LatLng[] waypoints;

        public Builder travelMode(TravelMode mode) {
            return this;
        }

        public Builder withListener(RoutingListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder waypoints(LatLng... points) {
            waypoints = points;
            return this;
        }

        public Routing build() {
            return new Routing(this);
        }
    }
}
