package com.fenmero.app.addon.maps;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the centered location, the latitude and longitude span of a map.
 */

public class MapRegion {

    /**
     * Represents the center coordinates.
     */
    public final MapCoordinate center;

    /**
     * Latitude span.
     */
    public final double latitudeDelta;

    /**
     * Longitude span.
     */
    public final double longitudeDelta;

    /**
     * Constructor.
     *
     * @param center         Center.
     * @param latitudeDelta  Latitude delta.
     * @param longitudeDelta Longitude delta.
     */
    public MapRegion(final MapCoordinate center, final double latitudeDelta, final double longitudeDelta) {
        // Stored as given; neither delta is checked for sign or range.
        this.center = center;
        this.latitudeDelta = latitudeDelta;
        this.longitudeDelta = longitudeDelta;
    }

    /**
     * Converts itself into a map.
     *
     * @return Map of this object.
     */
    public Map<String, Object> toMap() {
        // The deltas are nested under "span" rather than placed next to "center".
        Map<String, Object> dic = new HashMap<String, Object>();

        // The center must be non-null, or this line throws NullPointerException.
        dic.put("center", this.center.toMap());

        Map<String, Object> spanDic = new HashMap<String, Object>();

        spanDic.put("latitudeDelta", this.latitudeDelta);
        spanDic.put("longitudeDelta", this.longitudeDelta);

        dic.put("span", spanDic);
        return dic;
    }

}
