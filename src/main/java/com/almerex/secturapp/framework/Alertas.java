/*
 * Static helpers for AlertDialogs. alerta is the base: a message and one button with no listener,
 * so tapping it only closes the alert. alertax and alertaComentario differ only in the button
 * label. alertacorrecto shows an alert that cannot be cancelled and whose button also closes the
 * form dialog and the activity.
 */
package com.almerex.secturapp.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public class Alertas {

    public static void alerta(Activity actividad, String mensaje, String boton) {
        new AlertDialog.Builder(actividad).setMessage(mensaje).setPositiveButton(boton, null).show();
    }

    public static void alertax(Activity actividad, String mensaje) {
        alerta(actividad, mensaje, "OK");
    }

    public static void alertaComentario(Activity actividad, String mensaje) {
        alerta(actividad, mensaje, "Aceptar");
    }

    /**
     * A success message. Its button closes the form's dialog, if there is one, and the screen.
     */
    public static void alertacorrecto(final Activity actividad, String mensaje, final Dialog dialogo) {
        // Because the alert cannot be cancelled, OK is the only way out, so the dismiss and finish
        // below always run.
        new AlertDialog.Builder(actividad).setMessage(mensaje).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null dialogo is accepted for screens that have no form dialog.
                        if (dialogo != null) {
                            dialogo.dismiss();
                        }
                        actividad.finish();
                    }
                }).show();
    }
}
