/*
 * Wraps a JSON object that maps resource paths to version strings, answering lookups without
 * throwing.
 */
package com.prilaren.cdn;

import org.json.JSONException;
import org.json.JSONObject;

public class CdnVersions {
    private JSONObject json;

    public CdnVersions(JSONObject json) {
        this.json = json;
    }

    public boolean hasVersion(String key) {
        return json != null && json.has(key);
    }

    /**
     * Returns "" when the JSON is null, the key is absent, or getString throws.
     */
    public String getVersion(String key) {
        if (json == null || !json.has(key)) {
            return "";
        }

        try {
            return json.getString(key);
        } catch (JSONException e) {
            return "";
        }
    }
}
