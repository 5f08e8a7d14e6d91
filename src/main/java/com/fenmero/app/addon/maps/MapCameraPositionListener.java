package com.fenmero.app.addon.maps;

/**
 * Used to notify changes in the camera position.
 */
public interface MapCameraPositionListener {

    /**
     * Notifies the change.
     *
     * @param cameraPosition New camera's position.
     */
    public void onMapCameraPositionChanged(MapCameraPosition cameraPosition);

    /**
     * Notifies about an upcoming change.
     *
     * @param cameraPosition New camera's position.
     */
    public void onMapCameraPositionWillChange(MapCameraPosition cameraPosition);

}
