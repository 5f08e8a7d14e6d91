package com.fenmero.app.addon.googlemaps;

import com.fenmero.app.addon.maps.IMaps;

/**
 * Interface for Google Maps addon.
 * Extends maps addon interface.
 */

public interface IGoogleMaps extends IMaps {

    /**
     * Addon name.
     */
    public static final String NAME = "googlemaps";

}
