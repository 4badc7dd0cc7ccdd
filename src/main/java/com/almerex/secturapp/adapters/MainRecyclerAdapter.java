/*
 * Holds the home list as JSON objects and binds each one to a row with a title and an optional
 * image. agregar appends without clearing, so a replacement is KILL followed by agregar.
 * updateelement swaps a row in place, while updateelementSUBIR moves the new row to the top. A tap
 * records the row's position and hands the tapped item to IR.
 */
package com.almerex.secturapp.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.almerex.secturapp.Conections.InternetResources;
import com.almerex.secturapp.R;
import com.almerex.secturapp.framework.UserLog;
import com.almerex.secturapp.widgets.LabelView;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the home list. A tap stores the row's position in "posi" and the row in IR.datax,
 * and asks the server for that item with code 123.
 */
public class MainRecyclerAdapter extends RecyclerView.Adapter<MainRecyclerAdapter.Fila> {
    private Activity actividad;
    private InternetResources IR;
    private List<JSONObject> items = new ArrayList<>();

    public MainRecyclerAdapter(Activity actividad, InternetResources IR) {
        this.actividad = actividad;
        this.IR = IR;
    }

    /**
     * Appends to whatever is already listed; calling it twice with the same array shows every row
     * twice.
     */
    public void agregar(JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            items.add(data.optJSONObject(i));
        }
        notifyDataSetChanged();
    }

    public void KILL() {
        items.clear();
        notifyDataSetChanged();
    }

    public void updateelement(JSONObject item, int pos) {
        // The list size is unchanged, so only this row needs to be rebound.
        items.set(pos, item);
        notifyItemChanged(pos);
    }

    /**
     * Replaces the row, then moves it to the top of the list.
     */
    public void updateelementSUBIR(JSONObject item, int pos) {
        // Every row below the top shifts, so the whole list is refreshed. For example, with [a, b,
        // c] and pos 2, the result is [c', a, b].
        items.remove(pos);
        items.add(0, item);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fila onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Fila(LayoutInflater.from(actividad).inflate(R.layout.item_principal, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Fila fila, int position) {
        final JSONObject item = items.get(position);
        fila.LV_TITULO.setText(item.optString("titulo"));
        // An empty "imagen" skips Picasso, so no image request is made for that row.
        if (!item.optString("imagen").equals("")) {
            Picasso.with(actividad).load(item.optString("imagen")).into(fila.IV_IMAGEN);
        }
        fila.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not at bind time, because rows can move after
                // binding.
                int pos = fila.getAdapterPosition();
                // The position is saved under "posi" so that the code that handles reply 123 can
                // find which row was opened.
                new UserLog(actividad).seters("posi", pos);
                IR.datax = items.get(pos);
                IR.Run("item", "id=" + IR.datax.optString("id"), 123);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Fila extends RecyclerView.ViewHolder {
        LabelView LV_TITULO;
        ImageView IV_IMAGEN;

        Fila(View vista) {
            super(vista);
            LV_TITULO = vista.findViewById(R.id.LV_TITULO);
            IV_IMAGEN = vista.findViewById(R.id.IV_IMAGEN);
        }
    }
}
