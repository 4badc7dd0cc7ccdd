/*
 * setData parses the reply text into a JSONArray. Run then attaches the adapter if needed and
 * appends those rows, so setData must come before Run.
 */
package com.almerex.secturapp.framework;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.almerex.secturapp.adapters.MainRecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Puts a list the server sent (setData) into the RecyclerView through the adapter (Run).
 */
public class ContentManager {
    public MainRecyclerAdapter adapter;
    public String recurso = "";
    private RecyclerView RV;
    private JSONArray data = new JSONArray();

    public ContentManager(RecyclerView RV, Activity actividad, MainRecyclerAdapter adapter) {
        this.RV = RV;
        this.adapter = adapter;
    }

    public void setData(String indice) {
        try {
            data = new JSONArray(indice);
        } catch (JSONException e) {
            // Text that does not parse becomes an empty array, so the next Run adds no rows.
            data = new JSONArray();
        }
    }

    public void Run() {
        // The adapter is attached only once; after that, Run just appends.
        if (RV.getAdapter() != adapter) {
            RV.setAdapter(adapter);
        }
        adapter.agregar(data);
    }
}
