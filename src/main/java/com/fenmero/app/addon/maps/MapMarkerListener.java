package com.fenmero.app.addon.maps;

/**
 * Listens click events on MapMarkers.
 */
public interface MapMarkerListener {

    /**
     * Pin clicked.
     *
     * @param mapMarker Map Maker object.
     */
    public void onMapMarkerClicked(MapMarker mapMarker);

    /**
     * Callout clicked.
     *
     * @param mapMarker Map Maker object.
     */
    public void onMapMarkerPopupClicked(MapMarker mapMarker);

}
