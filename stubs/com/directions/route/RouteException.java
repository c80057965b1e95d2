// Stand-in for the Google Directions client's RouteException (com.directions.route, not served).
package com.directions.route;

public class RouteException extends Exception {
    public RouteException(String message) {
        super(message);
    }
}
