package com.almerex.secturapp.framework;

import org.json.JSONObject;

/**
 * Reads a value two levels down in a server reply, such as meta.code. A missing object or key
 * gives "".
 */
public class interprete {
    private JSONObject json;

    public interprete(JSONObject json) {
        this.json = json;
    }

    public String getResult(String a, String b) {
        JsonGETER jso = new JsonGETER();
        jso.setJson(json == null ? null : json.optJSONObject(a));
        return jso.GETTER(b);
    }
}
