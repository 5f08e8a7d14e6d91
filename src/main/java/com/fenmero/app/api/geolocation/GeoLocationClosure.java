/*
 * Declares an empty package-private class with no members.
 */
package com.fenmero.app.api.geolocation;

class GeoLocationClosure {}
