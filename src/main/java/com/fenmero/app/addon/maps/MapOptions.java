package com.fenmero.app.addon.maps;

/**
 * Map options object.
 */
public class MapOptions {

    /**
     * Possible map type values.
     */
    public enum MapType {

        /**
         * Normal type (road maps).
         */
        STANDARD,

        /**
         * Satellite view.
         */
        SATELLITE,

        /**
         * Physical map.
         */
        TERRAIN,

        /**
         * Combination of the normal and satellite.
         */
        HYBRID,

        /**
         * Combination of the satellite with the ability for 3d building view.
         */
        SATELLITE_FLYOVER,

        /**
         * Combination of the satellite and road maps with the ability for 3d building view.
         */
        HYBRID_FLYOVER,

        /**
         * A simplified standard style.
         */
        MUTED_STANDARD,

    }

    /**
     * All fields are public, with no initializers: type and style start null and every flag starts
     * false.
     */
    public MapType type;

    public String style;

    /**
     * Nothing ties this flag to style; a non-null style does not set it.
     */
    public boolean hasStyle;

    /**
     * May be left null, since there is no default camera position.
     */
    public MapCameraPosition mapCameraPosition;

    public boolean userLocationEnabled;

    public boolean zoomControls;

    public boolean toolbar;

    public boolean compass;

    public boolean scrollGesture;

    public boolean zoomGesture;

    public boolean scale;

    public boolean tiltGesture;

    public boolean rotateGesture;

    public boolean traffic;

    public boolean indoor;

    public boolean buildings;

}
