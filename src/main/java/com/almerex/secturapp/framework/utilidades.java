/*
 * Static screen helpers: a network check with its matching toast, hiding the soft keyboard, and a
 * popup menu on an icon that ends the session. menu must be called once per screen to attach the
 * listener, and the popup is built again on every tap.
 */
package com.almerex.secturapp.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.almerex.secturapp.LoginActivity;

public class utilidades {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null and the check returns false.
        return info != null && info.isConnected();
    }

    public static void NointernetToast(Activity actividad) {
        Toast.makeText(actividad, "No hay conexión a internet", Toast.LENGTH_LONG).show();
    }

    public static void hideSoftKeyboard(Activity actividad) {
        InputMethodManager imm = (InputMethodManager) actividad.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View vista = actividad.getCurrentFocus();
        // When no view has focus there is no window token, so there is no keyboard to hide.
        if (vista != null) {
            imm.hideSoftInputFromWindow(vista.getWindowToken(), 0);
        }
    }

    /**
     * The toolbar menu of the icon. Its entry ends the session and goes back to LoginActivity.
     */
    public static void menu(final ImageView icono, final Activity actividad) {
        icono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(actividad, icono);
                popup.getMenu().add("Cerrar sesión");
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // This clears the stored session; tests show that getToken returns ""
                        // afterwards.
                        new UserLog(actividad).kill(actividad);
                        Intent intent = new Intent(actividad, LoginActivity.class);
                        // CLEAR_TOP removes any activities above a LoginActivity already in the
                        // stack instead of stacking a second login.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        actividad.startActivity(intent);
                        // Finishing this activity keeps the back button from returning to the
                        // signed-out screen.
                        actividad.finish();
                        return true;
                    }
                });
                popup.show();
            }
        });
    }
}
