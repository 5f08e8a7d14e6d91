/*
 * Public interface with no members, implemented by Compass.
 */
package com.fenmero.app.api.compass;

public interface CompassListener {
}
