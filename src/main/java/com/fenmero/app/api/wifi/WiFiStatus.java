/*
 * Declares an empty package-private final class with no members.
 */
package com.fenmero.app.api.wifi;

final class WiFiStatus {}
