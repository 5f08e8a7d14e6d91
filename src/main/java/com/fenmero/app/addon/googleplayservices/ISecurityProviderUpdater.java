/*
 * Marker type with no members, passed back to each listener callback.
 */
package com.fenmero.app.addon.googleplayservices;

public interface ISecurityProviderUpdater {

}
