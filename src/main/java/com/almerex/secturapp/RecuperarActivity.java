/*
 * onCreate builds the email dialog and gives Procesador its function name and that dialog before
 * any request can be sent. The ENVIAR button posts to "login" with return code 1. onResponse
 * passes the reply text to Procesador, while onERROR does nothing, which leaves the dialog open.
 * Cancelling the dialog or pressing the back label ends the screen.
 */
package com.almerex.secturapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.almerex.secturapp.Conections.InternetResources;
import com.almerex.secturapp.Conections.Procesador;

import org.json.JSONObject;

/**
 * Forgot password: the email is asked for in a dialog and sent to the server, and Procesador
 * "recupera" handles the reply. On success the dialog closes and the server's message shows.
 */
public class RecuperarActivity extends AppCompatActivity implements InternetResources.OnListener {
    private InternetResources IR;
    private Procesador PF;
    private Dialog formulario;
    private EditText ET_EMAIL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recuperar);
        findViewById(R.id.LV_REGRESAR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This activity is the listener, so replies from IR arrive in onResponse and onERROR.
        IR = new InternetResources(true, this, this);
        formulario = new Dialog(this);
        formulario.requestWindowFeature(Window.FEATURE_NO_TITLE);
        formulario.setContentView(R.layout.alert_recupera);
        // The dialog is the whole screen, so cancelling it by back or by an outside tap also
        // finishes the activity.
        formulario.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        PF = new Procesador(this);
        PF.set_Funcion("recupera");
        // Procesador needs the dialog so that a successful reply can dismiss it.
        PF.set_DIALG(formulario);

        ET_EMAIL = formulario.findViewById(R.id.ET_EMAIL);
        formulario.findViewById(R.id.ENVIAR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IR.RunPOST2("login", "modo=recupera&email=" + Uri.encode(ET_EMAIL.getText().toString()), null, 1);
            }
        });
        formulario.show();
    }

    @Override
    public void onResponse(JSONObject response, int returnAction) {
        // Procesador.Run takes text, so the parsed reply is serialised again.
        PF.Run(response.toString());
    }

    @Override
    public void onERROR(JSONObject response, int returnAction) {

    }
}
