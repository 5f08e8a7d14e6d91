/*
 * Callbacks for map readiness and taps, each tap given as both a map coordinate and a screen
 * Point.
 */
package com.fenmero.app.addon.maps;

import android.graphics.Point;

public interface MapListener {

    public void onMapReady();

    public void onMapClicked(MapCoordinate mapCoordinate, Point point);

    public void onMapLongClicked(MapCoordinate mapCoordinate, Point point);
}
