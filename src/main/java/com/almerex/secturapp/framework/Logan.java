/*
 * Writes debug-level log lines under the caller's tag.
 */
package com.almerex.secturapp.framework;

import android.util.Log;

public class Logan {
    public static void MSG(String tag, String mensaje) {
        Log.d(tag, mensaje);
    }
}
