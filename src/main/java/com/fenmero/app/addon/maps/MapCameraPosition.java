package com.fenmero.app.addon.maps;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Represents the position of the map's camera.
 */
public class MapCameraPosition {

    /**
     * Query JSON key.
     */
    static final String KEY_CENTER = "center";

    /**
     * Query JSON key.
     */
    static final String KEY_NORTHEAST = "northeast";

    /**
     * Query JSON key.
     */
    static final String KEY_SOUTHWEST = "southwest";

    /**
     * Query JSON key.
     */
    static final String KEY_HEADING = "heading";

    /**
     * Query JSON key.
     */
    static final String KEY_TILT = "tilt";

    /**
     * Query JSON key.
     */
    static final String KEY_FACTOR = "zoom";

    /**
     * Parses JSON and generates a MapCameraPosition object.
     *
     * @param json JSONObject
     * @return A map camera position or null if JSON is invalid.
     */
    public static MapCameraPosition fromApiJson(JSONObject json) {

        // Stays null for null JSON, or when neither a center nor both corners parse.
        MapCameraPosition result = null;

        if (json != null) {

            // A center takes precedence; the corner pair is read only when the center is missing
            // or cannot be parsed.
            final MapCoordinate center = MapCoordinate.fromApiJson(json.optJSONObject(KEY_CENTER));

            if (center != null) {
                result = new MapCameraPosition(center);
            } else {

                final MapCoordinate southWest = MapCoordinate.fromApiJson(json.optJSONObject(KEY_SOUTHWEST));
                final MapCoordinate northEast = MapCoordinate.fromApiJson(json.optJSONObject(KEY_NORTHEAST));

                // Both corners are required; a single corner yields no position, and the method
                // returns null.
                if (southWest != null && northEast != null) {
                    result = new MapCameraPosition(northEast, southWest);
                }

            }

            // Missing heading, tilt or zoom values default to 0.
            if (result != null) {
                result.heading = json.optDouble(KEY_HEADING, 0);
                result.tilt = json.optDouble(KEY_TILT, 0);
                // The JSON key is "zoom", but the value is stored in zoomFactor.
                result.zoomFactor = json.optDouble(KEY_FACTOR, 0);
            }
        }

        return result;
    }

    /**
     * The center of the map.
     */
    public final MapCoordinate center;

    /**
     * The north east location of the map bounds.
     */
    public final MapCoordinate northEast;

    /**
     * The southwest location of the map bounds.
     */
    public final MapCoordinate southWest;

    /**
     * Heading in compass degrees. 0 is pointing north.
     */
    public double heading;

    /**
     * Zoom factor.
     */
    public double zoomFactor;

    /**
     * Tilt degree of the camera. 0 is looking directly down towards the map.
     */
    public double tilt;

    /**
     * Constructor.
     *
     * @param center Center.
     */
    public MapCameraPosition(final MapCoordinate center) {
        this.center = center;
        this.northEast = null;
        this.southWest = null;
    }

    /**
     * Constructor.
     *
     * @param northEast North.
     * @param southWest West.
     */
    public MapCameraPosition(final MapCoordinate northEast, final MapCoordinate southWest) {
        // Each constructor sets exactly one form, either the center or the corner pair, and leaves
        // the other null.
        this.center = null;
        this.northEast = northEast;
        this.southWest = southWest;

    }

    /**
     * Converts itself into a map.
     *
     * @return Map of this object.
     */
    public Map<String, Object> toMap() {

        HashMap<String, Object> result = new HashMap<String, Object>();

        // The center wins, as in fromApiJson; a half-set corner pair writes no location keys, but
        // heading, tilt and zoom are always written.
        if (this.center != null) {
            result.put(KEY_CENTER, this.center.toMap());
        } else if (this.northEast != null && this.southWest != null) {
            result.put(KEY_NORTHEAST, this.northEast.toMap());
            result.put(KEY_SOUTHWEST, this.southWest.toMap());
        }

        result.put(KEY_HEADING, this.heading);
        result.put(KEY_TILT, this.tilt);
        result.put(KEY_FACTOR, this.zoomFactor);

        return result;
    }

}
