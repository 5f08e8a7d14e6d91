/*
 * Contract for a map addon that builds a map view from MapOptions and then drives it. Host
 * lifecycle events are forwarded through the on* methods, markers are added, looked up and removed
 * by their identifier strings, and the camera, region and bounds can be read or set. Map, marker
 * and camera events reach the caller through the three listener setters.
 */
package com.fenmero.app.addon.maps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.fenmero.app.addon.core.IFenmeroAddon;

/**
 * Interface to be implemented classes responsible for maps
 */
public interface IMaps extends IFenmeroAddon {

    public void initialize();

    public View createMapView(Context context, MapOptions options);

    public void destroyMapView();

    public void onStart();

    public void onResume();

    public void onPause();

    public void onStop();

    public void onDestroy();

    public void onLowMemory();

    public void onSaveInstanceState(Bundle outState);

    public void setMapStyle(String style);

    public void setMapListener(MapListener mapListener);

    public MapMarker getMarker(String identifier);

    public Iterable<MapMarker> getMarkers();

    public Iterable<MapMarker> addMarkers(Iterable<MapMarker> markers);

    /**
     * Takes the identifier strings from MapMarker.identifier and returns an Iterable of MapMarker
     * values.
     */
    public Iterable<MapMarker> removeMarkers(Iterable<String> identifiers);

    public Iterable<MapMarker> removeAllMarkers();

    public void setMapMarkerListener(MapMarkerListener mapMarkerListener);

    public void setIndoorEnabled(boolean indoor);

    public void setTrafficEnabled(boolean traffic);

    public void setCameraLocation(Location location);

    public void updateUserLocation(Location location);

    public void setBuildingsEnabled(boolean buildings);

    public void setMapType(MapOptions.MapType mapType);

    public MapCameraPosition getCameraPosition();

    /**
     * The long duration parameter goes with the new camera position.
     */
    public void setCameraPosition(MapCameraPosition position, long duration);

    /**
     * A region is a center plus latitude and longitude spans, while getBounds gives the four
     * edges.
     */
    public MapRegion getRegion();

    public Bounds getBounds();

    public void setCameraPositionListener(MapCameraPositionListener listener);

}
