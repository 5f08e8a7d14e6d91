/*
 * Turns an update descriptor JSON string into four immutable fields: latest version, contents URL,
 * and force and silent flags.
 */
package com.fenmero.app.contents;

import org.json.JSONException;
import org.json.JSONObject;

final class ContentsUpdateInfo {
    final long latestVersion;
    final String contentsUrl;
    final boolean forceUpdate;
    final boolean silentUpdate;

    /**
     * Parses the information of the latest contents.
     * @param json json string of the contents information
     */
    ContentsUpdateInfo(String json) {
    	// Locals with defaults let each final field be assigned exactly once even when parsing
    	// throws; malformed JSON gives 0, null, false, false.
    	long _latestVersion = 0;
    	String _contentsUrl = null;
    	boolean _forceUpdate = false;
    	boolean _silentUpdate = false;
    	
        try {
        JSONObject data = new JSONObject(json);
        _latestVersion = data.optLong("LatestVersion", 0);
        _contentsUrl = data.optString("ContentsUrl", null);
    	_forceUpdate = data.optBoolean("ForceUpdate", false);
        _silentUpdate = data.optBoolean("SilentUpdate", false);
    	} catch (JSONException e) {}
        
    	latestVersion = _latestVersion;
    	contentsUrl = _contentsUrl;
    	forceUpdate = _forceUpdate;
    	silentUpdate = _silentUpdate;
    }
}
