package com.fenmero.app.addon.maps;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a location on the map: a latitude and a longitude.
 */
public class MapCoordinate {

    /**
     * Query JSON key.
     */
    static final String KEY_LATITUDE = "latitude";

    /**
     * Query JSON key.
     */
    static final String KEY_LONGITUDE = "longitude";

    /**
     * Parses JSON and generates a MapCoordinate object.
     *
     * @param json JSONObject
     * @return A map coordinate or null if JSON is invalid.
     */
    public static MapCoordinate fromApiJson(JSONObject json) {

        MapCoordinate result = null;

        // A null object yields null instead of throwing.
        if (json != null) {
            try {
                // Both keys are required; a missing or non-numeric value throws JSONException and
                // leaves the result null.
                result = new MapCoordinate(json.getDouble(KEY_LATITUDE), json.getDouble(KEY_LONGITUDE));
            } catch (JSONException e) {
                // NOT HANDLED
            }
        }

        return result;
    }

    /**
     * Latitude in degrees.
     */
    public final double latitude;

    /**
     * Longitude in degrees.
     */
    public final double longitude;

    /**
     * Constructor.
     *
     * @param latitude  Latitude.
     * @param longitude Longitude.
     */
    public MapCoordinate(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Converts itself into a map.
     *
     * @return Map of this object.
     */
    public Map<String, Object> toMap() {
        // Uses the same keys that fromApiJson reads, so this map written out as JSON can be parsed
        // back with it.
        HashMap<String, Object> dictionary = new HashMap<String, Object>();

        dictionary.put(KEY_LATITUDE, this.latitude);
        dictionary.put(KEY_LONGITUDE, this.longitude);

        return dictionary;
    }

}
