/*
 * Starts WebViewActivity with the item's "link" as the "url" extra.
 */
package com.almerex.secturapp.framework;

import android.app.Activity;
import android.content.Intent;

import com.almerex.secturapp.WebViewActivity;

import org.json.JSONObject;

/**
 * Opens a list item: its "link" is shown in WebViewActivity.
 */
public class Runer {
    private Activity actividad;

    public Runer(Activity actividad) {
        this.actividad = actividad;
    }

    public void Run(JSONObject item) {
        Intent intent = new Intent(actividad, WebViewActivity.class);
        // If the item has no "link", optString gives "", and that is what the web view receives.
        intent.putExtra("url", item.optString("link"));
        actividad.startActivity(intent);
    }
}
