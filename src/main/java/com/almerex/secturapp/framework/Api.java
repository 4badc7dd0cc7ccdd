package com.almerex.secturapp.framework;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.almerex.secturapp.R;
import com.almerex.secturapp.enums.HTTPMethod;
import com.almerex.secturapp.enums.TypeMode;

/**
 * Builds the URL of a server call: the base URL of the TypeMode, the recurso and the Parametros.
 * Post calls also carry the stored session token.
 */
public class Api {
    private TypeMode modo;

    public Api(TypeMode modo) {
        this.modo = modo;
    }

    public String getURL(Context context, String recurso, HTTPMethod metodo, String parametros, Activity actividad) {
        // TypeMode.Debug, the only mode, has its base URL in the url_debug string resource.
        String base = context.getString(R.string.url_debug);
        String url = base + recurso + "?" + parametros;
        if (metodo == HTTPMethod.Post) {
            String token = new UserLog(actividad).getToken();
            url = url + (parametros.equals("") ? "" : "&") + "token=" + Uri.encode(token);
        }
        return url;
    }
}
