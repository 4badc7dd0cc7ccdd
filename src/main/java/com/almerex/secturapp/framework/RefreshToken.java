package com.almerex.secturapp.framework;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.almerex.secturapp.enums.HTTPMethod;
import com.almerex.secturapp.enums.TypeMode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the token codes of a reply ("101" the session was ended by a newer login, "102" the token
 * expired) and renews the token pair with the stored refresh token.
 */
public class RefreshToken {
    private Context contexto;
    private Activity actividad;
    private OnPostExecuteListener listener;

    public RefreshToken(Context contexto, Activity actividad, OnPostExecuteListener listener) {
        this.contexto = contexto;
        this.actividad = actividad;
        this.listener = listener;
    }

    public boolean Check101(String body) {
        return codigo(body).equals("101");
    }

    /**
     * False when the token of the request has expired.
     */
    public boolean CheckTokenFronString(String body) {
        return !codigo(body).equals("102");
    }

    private String codigo(String body) {
        try {
            return new interprete(new JSONObject(body)).getResult("meta", "code");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Sends the stored refresh token. A new pair is stored and reported with code 200; a refused
     * one is reported with the server's code and message and the tag "delete_token"; a failed
     * request with code 0.
     */
    public void startRefreshX() {
        final UserLog ULO = new UserLog(contexto);
        // One queue for this refresh, stopped once it has answered so its threads end.
        final RequestQueue cola = Volley.newRequestQueue(contexto.getApplicationContext());
        String url = new Api(TypeMode.Debug).getURL(contexto, "login", HTTPMethod.Get,
                "modo=refresh&tokenrefresh=" + Uri.encode(ULO.GetTokenRefresh()), actividad);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                cola.stop();
                try {
                    JSONObject jsonData = new JSONObject(response);
                    interprete ir = new interprete(jsonData);
                    String code = ir.getResult("meta", "code");
                    if (code.equals("200")) {
                        ULO.setToken(ir.getResult("response", "token"));
                        ULO.setTokenrefresh(ir.getResult("response", "tokenRefresh"));
                        listener.startRefreshX(200, "", "refresh");
                    } else {
                        listener.startRefreshX(Integer.parseInt(code), ir.getResult("meta", "mensaje"), "delete_token");
                    }
                } catch (JSONException | NumberFormatException e) {
                    listener.startRefreshX(0, e.toString(), "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                cola.stop();
                listener.startRefreshX(0, String.valueOf(error), "");
            }
        });
        cola.add(request);
    }

    public interface OnPostExecuteListener {
        void startRefreshX(int code, String message, String tag);
    }
}
