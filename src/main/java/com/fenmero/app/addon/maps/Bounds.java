package com.fenmero.app.addon.maps;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the visible bounds of the map.
 */
public class Bounds {

    /**
     * Northern bound.
     */
    private final double northLatitude;

    /**
     * Southern bound.
     */
    private final double southLatitude;

    /**
     * Western bound.
     */
    private final double westLongitude;

    /**
     * Eastern bound.
     */
    private final double eastLongitude;

    /**
     * Constructor.
     *
     * @param northLatitude North latitude.
     * @param southLatitude South latitude.
     * @param westLongitude West longitude.
     * @param eastLongitude East longitude.
     */
    public Bounds(final double northLatitude,
            final double southLatitude,
            final double westLongitude,
            final double eastLongitude) {
        // Stored as given; no ordering between north and south, or west and east, is enforced.
        this.northLatitude = northLatitude;
        this.southLatitude = southLatitude;
        this.westLongitude = westLongitude;
        this.eastLongitude = eastLongitude;
    }

    /**
     * Converts itself into a map.
     *
     * @return Map of this object.
     */
    public Map<String, Object> toMap() {

        // Returns a new mutable map on each call, with four keys named after the fields and the
        // values boxed as Double.
        HashMap<String, Object> dictionary = new HashMap<String, Object>();

        dictionary.put("eastLongitude", this.eastLongitude);
        dictionary.put("northLatitude", this.northLatitude);
        dictionary.put("southLatitude", this.southLatitude);
        dictionary.put("westLongitude", this.westLongitude);

        return dictionary;
    }

}
