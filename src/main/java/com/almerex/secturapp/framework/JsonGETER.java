package com.almerex.secturapp.framework;

import org.json.JSONObject;

/**
 * Reads the values of one JSON object as text. A missing key, or no object at all, gives "".
 */
public class JsonGETER {
    private JSONObject json;

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public String GETTER(String key) {
        if (json == null) {
            return "";
        }
        return json.optString(key, "");
    }
}
