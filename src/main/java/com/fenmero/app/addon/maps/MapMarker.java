package com.fenmero.app.addon.maps;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an item displayed on the map.
 */
public class MapMarker {

    /**
     * Query JSON key.
     */
    public static final String KEY_COORDINATE = "coordinate";

    public static final String KEY_IDENTIFIER = "identifier";

    public static final String KEY_TITLE = "title";

    public static final String KEY_SUBTITLE = "subtitle";

    public static final String KEY_Z_INDEX = "zIndex";

    public static final String KEY_DRAGGABLE = "draggable";

    public static final String KEY_TEXT = "text";

    public static final String KEY_TEXT_SIZE = "textSize";

    public static final String KEY_TEXT_COLOR = "textColor";

    public static final String KEY_Z_ALPHA = "alpha";

    public static final String KEY_FLAT = "flat";

    public static final String KEY_VISIBLE = "visible";

    public static final String KEY_IMAGE = "image";

    public static final String KEY_ROTATION = "rotation";

    public static final String KEY_HUE = "hue";

    public static final String KEY_ANCHOR = "anchor";

    public static final String KEY_POPUP_ANCHOR = "popupAnchor";

    /**
     * The anchor and popup objects use the same "u" and "v" keys.
     */
    public static final String ANCHOR_KEY_U = "u";

    public static final String ANCHOR_KEY_V = "v";

    public static final String POPUP_KEY_U = "u";

    public static final String POPUP_KEY_V = "v";

    /**
     * Parses JSON and generates a MapMarker object.
     *
     * @param json JSON.
     * @return Map marker or null if JSON is invalid.
     */
    public static MapMarker fromApiJson(JSONObject json) {

        // Stays null for null JSON, a missing identifier or coordinate, an unparsable coordinate,
        // or an unknown text color.
        MapMarker result = null;

        if (json != null) {
            try {

                // getString and getJSONObject throw JSONException when the key is missing; the
                // catch below turns that into a null marker.
                final String identifier = json.getString(KEY_IDENTIFIER);
                final MapCoordinate coordinate = MapCoordinate.fromApiJson(json.getJSONObject(KEY_COORDINATE));

                if (coordinate != null) {

                    result = new MapMarker(identifier, coordinate);

                    // A null fallback keeps absent strings null, so toMap leaves them out.
                    result.text = json.optString(KEY_TEXT, null);

                    // Numbers are narrowed from double to float; an absent text size, zIndex or
                    // rotation becomes 0.
                    result.textSize = (float) json.optDouble(KEY_TEXT_SIZE, 0);

                    result.title = json.optString(KEY_TITLE, null);

                    result.subTitle = json.optString(KEY_SUBTITLE, null);

                    result.zIndex = (float) json.optDouble(KEY_Z_INDEX, 0);

                    result.draggable = json.optBoolean(KEY_DRAGGABLE, false);

                    // Alpha defaults to 1, the same as the field initializer.
                    result.alpha = (float) json.optDouble(KEY_Z_ALPHA, 1);

                    result.flat = json.optBoolean(KEY_FLAT, false);

                    // Visible defaults to true, the same as the field initializer.
                    result.visible = json.optBoolean(KEY_VISIBLE, true);

                    result.rotation = (float) json.optDouble(KEY_ROTATION, 0);

                    // When the key is absent, -1 is kept, a value outside the documented 0 to 360
                    // range.
                    result.hue = (float) json.optDouble(KEY_HUE, -1);

                    // When the key is absent, textColor keeps its default of 0.
                    String color = json.optString(KEY_TEXT_COLOR, null);

                    if (color != null) {
                        // Color.parseColor throws IllegalArgumentException for an unknown color
                        // string, which the catch turns into a null marker.
                        result.textColor = Color.parseColor(color);
                    }

                    JSONObject anchor = json.optJSONObject(KEY_ANCHOR);

                    // These fallbacks equal the field initializers (0.5, 1), so a missing u or v
                    // behaves as if no anchor were given.
                    if (anchor != null) {
                        result.anchorU = (float) anchor.optDouble(ANCHOR_KEY_U, 0.5);
                        result.anchorV = (float) anchor.optDouble(ANCHOR_KEY_V, 1);
                    }

                    JSONObject popupAnchor = json.optJSONObject(KEY_POPUP_ANCHOR);

                    // The fallbacks equal the popup field initializers (0.5, 0).
                    if (popupAnchor != null) {
                        result.popupAnchorU = (float) popupAnchor.optDouble(POPUP_KEY_U, 0.5);
                        result.popupAnchorV = (float) popupAnchor.optDouble(POPUP_KEY_V, 0);
                    }

                    // Only the path is read; iconBitmap is not set here.
                    result.iconPath = json.optString(KEY_IMAGE, null);

                }

            } catch (JSONException | IllegalArgumentException e) {
                // invalid JSON (or text color): no marker
                result = null;
            }
        }

        return result;
    }

    /**
     * The location of the marker.
     */
    public final MapCoordinate coordinate;

    /**
     * The identifier.
     */
    public final String identifier;

    /**
     * Marker title.
     */
    public String title;

    /**
     * Marker's subtitle.
     */
    public String subTitle;

    /**
     * zIndex.
     */
    public float zIndex;

    /**
     * True if the maker is draggable.
     */
    public boolean draggable;

    /**
     * Text.
     */
    public String text;

    /**
     * Text size.
     */
    public float textSize;

    /**
     * Text color.
     */
    public int textColor;

    /**
     * Alpha.
     */
    public float alpha = 1f;

    /**
     * True if the marker is flat.
     */
    public boolean flat;

    /**
     * True if the marker is visible.
     */
    public boolean visible = true;

    /**
     * The local path from which the image should be loaded.
     */
    public String iconPath;

    /**
     * A loaded image's bitmap.
     */
    public Bitmap iconBitmap;

    /**
     * Rotation in degrees.
     */
    public float rotation;

    /**
     * Anchor.
     */
    public float anchorU = 0.5f;

    public float anchorV = 1f;

    /**
     * Popup anchor.
     */
    public float popupAnchorU = 0.5f;

    public float popupAnchorV = 0f;

    /**
     * Color between 0f and 360f.
     */
    public float hue = -1f;

    /**
     * Constructor.
     *
     * @param identifier Marker's unique identifier.
     * @param latitude   Marker's latitude.
     * @param longitude  Marker's longitude.
     */
    public MapMarker(final String identifier, final double latitude, final double longitude) {
        this.identifier = identifier;
        this.coordinate = new MapCoordinate(latitude, longitude);
    }

    /**
     * Constructor.
     *
     * @param identifier Marker's unique identifier.
     * @param coordinate Marker coordinates.
     */
    public MapMarker(final String identifier, final MapCoordinate coordinate) {
        this.identifier = identifier;
        this.coordinate = coordinate;
    }

    /**
     * Converts itself into a map.
     *
     * @return Map of this object.
     */
    public Map<String, Object> toMap() {
        // Writes only the identifier, the coordinate, non-null text, title and subtitle, zIndex
        // and draggable; the other fields are not included.
        HashMap<String, Object> dictionary = new HashMap<String, Object>();

        dictionary.put(KEY_IDENTIFIER, this.identifier);
        // Throws NullPointerException if coordinate is null, because neither constructor checks
        // it.
        dictionary.put(KEY_COORDINATE, this.coordinate.toMap());

        if (this.text != null) {
            dictionary.put(KEY_TEXT, this.text);
        }

        if (this.title != null) {
            dictionary.put(KEY_TITLE, this.title);
        }

        if (this.subTitle != null) {
            dictionary.put(KEY_SUBTITLE, this.subTitle);
        }

        dictionary.put(KEY_Z_INDEX, this.zIndex);
        dictionary.put(KEY_DRAGGABLE, this.draggable);

        return dictionary;
    }
}
