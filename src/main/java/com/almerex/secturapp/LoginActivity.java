/*
 * Signs a user in with email and password: the ENTRAR click builds a form-encoded login body and
 * posts it through InternetResources tagged 999, and onResponse passes a meta code of 200 on to
 * ManejaLogin. When the server answers ok=1, the session data and tokens go into UserLog and
 * MainActivity starts with the group id. When it answers ok=-1, a dialog of groups (plus a
 * Coordinadora choice) appears, and its buttons resend the login for the chosen group. The intent
 * extras read in onCreate select the login variant through tipo and dato2, while a recovery mode
 * or a link opens passActivity. mail and contra are saved on each click so the group buttons can
 * reuse them.
 */
package com.almerex.secturapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.almerex.secturapp.Conections.InternetResources;
import com.almerex.secturapp.Conections.Procesador;
import com.almerex.secturapp.framework.Alertas;
import com.almerex.secturapp.framework.JsonGETER;
import com.almerex.secturapp.framework.UserLog;
import com.almerex.secturapp.framework.interprete;
import com.almerex.secturapp.framework.utilidades;
import com.almerex.secturapp.widgets.LabelView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements InternetResources.OnListener {
    private InternetResources IR;
    private Procesador PF;
    private EditText ET_MAIL, ET_CONTRA;
    private LinearLayout LL_V_NOV;
    private ImageView iv_ver_nover;
    private Button ENTRAR;
    /**
     * Return place taken from the lugar extra; it is set as the Procesador value before each login
     * post and stays empty when the extra is absent.
     */
    private String lugarretorno = "";
    /**
     * Login variant: 0 plain, 2 from loginAgregarCuenta, 1 from loginAgregarInvitado; the click
     * handler picks the dato and dato2 fields from it. If both extras are present, 1 wins because
     * it is checked last.
     */
    private int tipo = 0;
    /**
     * Value of the loginAgregarInvitado extra, sent as dato2 only when tipo is 1.
     */
    private String dato2 = "";
    private ImageView logoHead;
    private ImageView logoHead2;
    private RelativeLayout rootLayout;
    UserLog ULO;

    private static final int CREDENTIAL_PICKER_REQUEST = 1;
    private LabelView LV_OLVIDE;
    private Dialog alerta;
    private Dialog alerta2;
    private Activity Actividad;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Intent intent = getIntent();
        alerta2 = new Dialog(this);

        Actividad = this;

        ULO = new UserLog(LoginActivity.this);
        // Clears any stored group id, so the screen starts without a group until ManejaLogin
        // passes a new one to MainActivity.
        ULO.seters("igrupo", "");

        if (intent.hasExtra("lugar")) {
            lugarretorno = intent.getStringExtra("lugar");
        }
        if (intent.hasExtra("loginAgregarCuenta")) {
            tipo = 2;

        }

        if (intent.hasExtra("loginAgregarInvitado")) {
            tipo = 1;
            dato2 = intent.getStringExtra("loginAgregarInvitado");

        }

        // A Modo of recupera opens passActivity with the given Token; setup of this screen still
        // continues below, so it stays underneath.
        if (intent.hasExtra("Modo")) {
            if (intent.getStringExtra("Modo").equals("recupera")) {
                Intent i = new Intent(this, passActivity.class);
                i.putExtra("Token", intent.getStringExtra("Token"));
                startActivity(i);

            }
        }

        alerta = new Dialog(this);

        PF = new Procesador(this);
        IR = new InternetResources(true, this, this);

        ET_MAIL = findViewById(R.id.ET_EMAIL);
        ET_CONTRA = findViewById(R.id.ET_CONTRA);
        ENTRAR = findViewById(R.id.ENTRAR);
        LV_OLVIDE = findViewById(R.id.LV_OLVIDE);
        LV_OLVIDE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoginActivity.this, RecuperarActivity.class);
                startActivity(i);
            }
        });

        // Pressing Done on the password keyboard runs the same handler as the ENTRAR button; other
        // actions return false so default handling continues.
        ET_CONTRA.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ENTRAR.callOnClick();
                    return true;
                }
                return false;
            }
        });

        LL_V_NOV = findViewById(R.id.LL_V_NOV);
        iv_ver_nover = findViewById(R.id.iv_ver_nover);
        LL_V_NOV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When the field is masked it switches to plain text and shows icn_nover,
                // otherwise it masks again with icn_ver. The equals test works because both
                // transformations come from shared getInstance singletons.
                if (ET_CONTRA.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                    iv_ver_nover.setImageResource(R.drawable.icn_nover);
                    ET_CONTRA.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    iv_ver_nover.setImageResource(R.drawable.icn_ver);
                    ET_CONTRA.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });


        ENTRAR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Credentials are copied into fields so the group buttons built later in
                // ManejaLogin can resend them.
                mail = ET_MAIL.getText().toString();
                contra = ET_CONTRA.getText().toString();

                // Connectivity is checked first, then that both fields are non-empty; only when
                // both hold is a request built.
                if (utilidades.isNetworkAvailable(LoginActivity.this)) {
                    if (ET_MAIL.length() > 0 && ET_CONTRA.length() > 0) {
                        PF.set_Funcion("loginTradicional");
                        PF.setValor(lugarretorno);
                        IR.set_ProyectoFuncion(PF);
                        IR.hideDialog(false);
                        Map<String, String> params = new HashMap<>();
                        params.put("email", mail);
                        params.put("password", contra);

                        // Every body carries email and password through encodeParam; only dato and
                        // dato2 differ by tipo. For example tipo 1 with dato2 "ab c" ends in
                        // &dato=loginAgregarInvitado&dato2=ab+c.
                        String parametros = "";
                        if (tipo == 0) {
                            parametros = "modo=login&email=" + encodeParam(mail) + "&password=" + encodeParam(contra) + "&idintegrante=0&loginCoordinadora=0" + "&dato=&dato2=";
                        } else if (tipo == 1) {
                            parametros = "modo=login&email=" + encodeParam(mail) + "&password=" + encodeParam(contra) + "&idintegrante=0&loginCoordinadora=0" + "&dato=loginAgregarInvitado&dato2=" + encodeParam(dato2);
                        } else if (tipo == 2) {
                            parametros = "modo=login&email=" + encodeParam(mail) + "&password=" + encodeParam(contra) + "&idintegrante=0&loginCoordinadora=0" + "&dato=loginAgregarCuenta&dato2=";
                        }
                        // The 999 tag is what onResponse checks before treating the reply as a
                        // login result.
                        IR.RunPOST2("login", parametros, null, 999);
                    } else {
                        Alertas.alertax(LoginActivity.this, "Por favor proporciona Email y Contraseña.");
                    }

                } else {
                    utilidades.NointernetToast(LoginActivity.this);
                }


            }
        });
        adaptadorpantalla();

        // A link in the intent data opens passActivity with its token query parameter, which is
        // null when the link has no token.
        if (intent != null) {
            Uri enlace = intent.getData();
            if (enlace != null) {
                Intent i = new Intent(this, passActivity.class);
                i.putExtra("Token", enlace.getQueryParameter("token"));
                startActivity(i);

            }
        }

        // A push topic still stored under tag from an earlier session is unsubscribed, so the
        // device stops getting that group's messages.
        if (!ULO.geters("tag", "").equals("")) {
            remove_Tema(ULO.geters("tag", ""));
        }
    }

    private static String encodeParam(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Unsubscribes from the topic and clears the stored tag only on success, so after a failed
     * attempt the next onCreate tries again.
     */
    public void remove_Tema(String s) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(s)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            ULO.seters("tag", "");
                        }
                    }
                });
    }


    /**
     * Swaps the two header logos as the soft keyboard opens or closes, and hides the keyboard when
     * the background is tapped.
     */
    private void adaptadorpantalla() {
        logoHead = findViewById(R.id.logoHead);
        logoHead2 = findViewById(R.id.logoHead2);


        rootLayout = findViewById(R.id.rootView);
        // Runs on every layout pass, so each keyboard show or hide is picked up.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);

                int screenHeight = rootLayout.getRootView().getHeight();


                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // On a 2000 pixel root with r.bottom at 1200, keypadHeight is 800, which is above
                // 300 (15 percent), so the small logo replaces the large one.
                if (keypadHeight > screenHeight * 0.15) {
                    // keyboard is opened
                    logoHead.setVisibility(View.GONE);
                    logoHead2.setVisibility(View.VISIBLE);
                } else {
                    // keyboard is closed
                    logoHead.setVisibility(View.VISIBLE);
                    logoHead2.setVisibility(View.GONE);

                }
            }
        });

        // A tap on the background hides the keyboard; when nothing has focus, a new unattached
        // View stands in for the focused one.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if no view has focus:
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                View view = getCurrentFocus();
                if (view == null) {
                    view = new View(LoginActivity.this);
                }
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

    }

    private void getPhoneNumbers() {
        try {
            TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String mPhoneNumber = tMgr.getLine1Number();
            Log.i("telefono", "Your Phone Number: " + mPhoneNumber);
            Toast.makeText(this, "Your Phone Number: " + mPhoneNumber, Toast.LENGTH_LONG).show();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String mEMEI = tMgr.getImei();
                Log.i("telefono", "Phone Count: " + tMgr.getPhoneCount());
                Log.i("telefono", "EMEI: " + mEMEI);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Log.i("telefono", "Signal Strength Level: " + tMgr.getSignalStrength().getLevel());
            }
        } catch (Exception e) {
            Log.e("telefono", "Error: ", e);
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    /**
     * Request errors get no handling on this screen, so the user sees no message from here.
     */
    @Override
    public void onERROR(JSONObject error, int returnAction) {

    }

    /**
     * Last entered credentials, set on each ENTRAR click and reused by the group buttons in
     * ManejaLogin.
     */
    String mail = "";
    String contra = "";

    @Override
    public void onResponse(JSONObject response, int returnAction) {
        // Only replies tagged 999 are handled. A meta code of 200 passes the response object to
        // ManejaLogin, and any other code shows the server's mensaje in an alert.
        if (returnAction == 999) {

            interprete INT = new interprete(response);
            Log.e("login", INT.getResult("meta", "code"));
            if (INT.getResult("meta", "code").equals("200")) {


                try {
                    ManejaLogin(response.getJSONObject("response"));
                } catch (JSONException e) {
                    Alertas.alertax(Actividad, "Error en el json login" + e.toString());
                    e.printStackTrace();
                }
            } else {
                String msj = INT.getResult("meta", "mensaje");
                Alertas.alertax(Actividad, msj);
            }
        }
    }


    /**
     * Acts on the ok field of a successful reply: 1 stores the session and opens MainActivity, and
     * -1 asks the user to pick a group. Any other value leaves the screen as it is.
     */
    private void ManejaLogin(JSONObject dato) {
        final JsonGETER jso = new JsonGETER();
        jso.setJson(dato);

        try {
            // Failures while hiding the keyboard are swallowed so they cannot stop the login.
            utilidades.hideSoftKeyboard(this);

        } catch (Exception e) {
        }
        if (jso.GETTER("ok").equals("1")) {

            ULO.seters("logged", jso.GETTER("logged"));
            // Tokens are replaced only when the reply carries a non-empty token; otherwise the
            // stored ones are kept.
            if (!jso.GETTER("token").equals("")) {
                ULO.setToken(jso.GETTER("token"));
                ULO.setTokenrefresh(jso.GETTER("tokenRefresh"));
            }
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            try {
                // logged is itself a JSON string. Its idGrupo becomes the igrupo extra, and if
                // parsing fails MainActivity opens without a group.
                intent.putExtra("igrupo", new JSONObject(jso.GETTER("logged")).getString("idGrupo"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // CLEAR_TOP together with finish keeps the login screen off the back stack, so Back
            // does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();


        } else {
            // With ok of -1, a dialog lists one button per entry of gruposIntegrante, plus a
            // Coordinadora button when gruposCoordinadora is at least 1.
            if (jso.GETTER("ok").equals("-1")) {


                // This local dialog hides the field of the same name. It cannot be
                // cancelled, so LB_4 or a group button is the only way to close it.
                final Dialog alerta = new Dialog(Actividad);
                alerta.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alerta.setCancelable(false);
                alerta.setContentView(R.layout.alert_ingreso);
                alerta.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout ll = alerta.findViewById(R.id.LL_botones);

                LinearLayout llv = new LinearLayout(Actividad.getApplicationContext());
                llv.setOrientation(LinearLayout.VERTICAL);
                llv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // The same credentials go both into the form body and into this map passed to
                // RunPOST.
                final Map<String, String> params = new HashMap<>();
                params.put("email", mail);
                params.put("password", contra);

                alerta.findViewById(R.id.LB_4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alerta.dismiss();
                    }
                });

                try {
                    // A missing or malformed gruposIntegrante jumps to the outer catch, so the
                    // dialog is never shown.
                    JSONArray array = dato.getJSONArray("gruposIntegrante");

                    for (int i = 0; i < array.length(); i++) {
                        final JSONObject item = array.getJSONObject(i);
                        View dialogLayout = inflater.inflate(R.layout.item_boton, null);
                        LabelView btn = dialogLayout.findViewById(R.id.labelView2);
                        btn.setText(item.getString("nombregrupo"));

                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alerta.dismiss();
                                try {
                                    // Resends the login with this group's id as idIntegrante. The
                                    // reply is tagged 999 again, so it passes through onResponse
                                    // and ManejaLogin once more.
                                    IR.RunPOST("login", "modo=login&email=" + encodeParam(mail) + "&password=" + encodeParam(contra) + "&idIntegrante=" + encodeParam(item.getString("id")) + "&loginCoordinadora=0" + "&dato=&dato2=", params, 999);


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        ll.addView(dialogLayout);
                    }
                    // gruposCoordinadora is read in its own try, so a missing value only drops the
                    // Coordinadora button and the dialog still shows.
                    try {
                        int c = dato.getInt("gruposCoordinadora");
                        if (c >= 1) {


                            View dialogLayout = inflater.inflate(R.layout.item_boton, null);
                            LabelView btn = dialogLayout.findViewById(R.id.labelView2);
                            btn.setText("Coordinadora");

                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alerta.dismiss();
                                    // Coordinator login sends idIntegrante 0 with
                                    // loginCoordinadora 1.
                                    IR.RunPOST("login", "modo=login&email=" + encodeParam(mail) + "&password=" + encodeParam(contra) + "&idIntegrante=0&loginCoordinadora=1&dato=&dato2=", params, 999);
                                }
                            });
                            ll.addView(dialogLayout);

                        }
                    } catch (JSONException e) {

                    }
                    alerta.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }


        }

    }


}
