package com.fenmero.app.api.core;

/**
 * Marker of API error values; ApiConnector rejects them with an error code.
 */
public interface ApiError {
}
