package com.fenmero.app.api.compass;

/**
 * Fields stay at -1 after listening starts until the first heading is computed.
 */
public class CompassData {
    /**
     * Heading in degrees. 0 degree represents magnetic north direction.
     */
    public float magneticHeading;

    /**
     * Heading in degrees. 0 degree represents true north direction.
     */
    public float trueHeading;

    public float headingAccuracy;

    public long timestamp;
}
