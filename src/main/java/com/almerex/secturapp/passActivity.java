package com.almerex.secturapp;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.almerex.secturapp.Conections.InternetResources;
import com.almerex.secturapp.Conections.Procesador;

import org.json.JSONObject;

/**
 * New password from the reset link: the password goes to the server with the link's "Token", and
 * Procesador "Newpass" handles the reply. Success closes this screen and leaves the login below.
 */
public class passActivity extends AppCompatActivity implements InternetResources.OnListener {
    private InternetResources IR;
    private Procesador PF;
    private EditText ET_CONTRA;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass);
        token = getIntent().getStringExtra("Token");

        IR = new InternetResources(true, this, this);
        PF = new Procesador(this);
        PF.set_Funcion("Newpass");

        ET_CONTRA = findViewById(R.id.ET_CONTRA);
        findViewById(R.id.ENVIAR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IR.RunPOST2("login", "modo=newpass&token=" + Uri.encode(token) + "&password=" + Uri.encode(ET_CONTRA.getText().toString()), null, 1);
            }
        });
    }

    @Override
    public void onResponse(JSONObject response, int returnAction) {
        PF.Run(response.toString());
    }

    @Override
    public void onERROR(JSONObject response, int returnAction) {

    }
}
