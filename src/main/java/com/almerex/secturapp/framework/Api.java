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
    /**
     * Debug, the only TypeMode, takes its base URL from the url_debug string resource.
     */
    public Api(TypeMode modo) {
    }

    public String getURL(Context context, String recurso, HTTPMethod metodo, String parametros, Activity actividad) {
        String base = context.getString(R.string.url_debug);
        String url = base + recurso + "?" + parametros;
        if (metodo == HTTPMethod.Post) {
            String token = new UserLog(actividad).getToken();
            url = url + (parametros.equals("") ? "" : "&") + "token=" + Uri.encode(token);
        }
        return url;
    }
}
