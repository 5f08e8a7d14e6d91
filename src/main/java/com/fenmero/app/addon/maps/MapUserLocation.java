/*
 * Holds the user's position as a final MapCoordinate.
 */
package com.fenmero.app.addon.maps;

public class MapUserLocation {

    public final MapCoordinate coordinate;

    public MapUserLocation(final double latitude, final double longitude) {
        // Wraps the raw latitude and longitude in a MapCoordinate, the same way MapMarker's
        // three-argument constructor does.
        this.coordinate = new MapCoordinate(latitude, longitude);
    }

}
