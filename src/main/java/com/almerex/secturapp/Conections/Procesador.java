/*
 * Turns a raw JSON reply string into an app action chosen by the name set with set_Funcion. The
 * two login names store the session through UserLog and open MainActivity, "recupera" and
 * "Newpass" show server messages in alerts, "cierraform" closes the activity, and "form" opens a
 * WebViewActivity. Each parsing handler reads meta.code through interprete, treats "200" as
 * success and otherwise shows meta.mensaje. Of the views and dialog stored by the setters, only
 * the dialog is read here.
 */
package com.almerex.secturapp.Conections;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.almerex.secturapp.MainActivity;
import com.almerex.secturapp.WebViewActivity;
import com.almerex.secturapp.framework.Alertas;
import com.almerex.secturapp.framework.UserLog;
import com.almerex.secturapp.framework.interprete;
import com.almerex.secturapp.widgets.LabelViewResize;

import org.json.JSONException;
import org.json.JSONObject;

public class Procesador {
    private View vista, elemento, elemento2;
    private Activity actividad;
    private String Funcion;
    private String Timeliner = "";
    private JSONObject jtags;
    private String valor;
    private LabelViewResize titulo;
    JSONObject detalles;
    private ImageView IV_BACK;
    private ImageView IV_GUSTA, IV_SHARE;
    public ImageView IC_GUSTA_REPRO;
    private Dialog dialog;
    private UserLog ULOX;
    public boolean scrollhidden=false;
    UserLog ULO;
    public boolean isLoading = false;
    public int pagina=1;
    public String valorMEgusta,valorgustaREPRO, gusta,ider;
    public int pos;
    public Procesador(Activity actividad){
        this.actividad = actividad;
        ULOX = new UserLog(this.actividad);
    }

    public void set_Funcion(String f){
        this.Funcion = f;
    }

    public void setTitulo(LabelViewResize titulo) {
        this.titulo = titulo;
    }

    public void setTimeliner(String Timeliner){
        this.Timeliner = Timeliner;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public void setelemento(View elemento) {
        this.elemento = elemento;
    }

    public void setView(View vista) {
        this.vista = vista;
    }

    public void setIV_GSB(ImageView like, ImageView share, ImageView backto) {
        this.IV_SHARE = share;
        this.IV_GUSTA = like;
        this.IV_BACK = backto;
    }

    public void set_DIALG(Dialog dialogo){ this.dialog = dialogo;}

    /**
     * set_Funcion must be called first, because equals on a null Funcion throws. An unmatched name
     * does nothing, and JSON errors are swallowed without any message.
     */
    public void Run(String Response){
        if(Funcion.equals("loginTradicional")){
            RUNLogin(Response);
        }else if(Funcion.equals("recupera")){
            RUNrecupera(Response);
        }else if(Funcion.equals("loginNEW")){
            RUNLogin(Response);
        }else if(Funcion.equals("Newpass")){
            RUNNewpass(Response);
        }else if(Funcion.equals("cierraform")){
            actividad.finish();
        }else if(Funcion.equals("form")){
            JSONObject jsonData;
            try {
                jsonData = new JSONObject(Response);
                interprete ir = new interprete(jsonData);
                String codigo = ir.getResult("meta", "code");
                if (codigo.equals("200")) {
                    // The web page is opened with the stored user id and the meta.tok value from
                    // the reply as query parameters.
                    Intent webv = new Intent(actividad, WebViewActivity.class).putExtra("url","https://forms.example/form.php?id="+ULOX.getUser()+"&token="+ir.getResult("meta", "tok"));
                    actividad.startActivity(webv);
                }else{
                    Alertas.alerta(actividad, ir.getResult("meta", "mensaje"), "OK");
                }
            } catch (JSONException e) { }
        }
    }

    /**
     * InternetResources.Run calls this on transport failures whose returnAction is not 999, so
     * those failures have no visible effect through this class.
     */
    public void RunatFail(){ }

    private void RUNLogin(String response){
        try {
            JSONObject jsonData = new JSONObject(response);
            interprete ir = new interprete(jsonData);
            if(ir.getResult("meta","code").equals("200")){
                // The response field is itself a JSON string, parsed a second time. If that parse
                // fails, datosResponse stays null and is still passed to SetLog.
                String textoResponse = jsonData.optString("response");
                JSONObject datosResponse = null;
                try {
                    datosResponse = new JSONObject(textoResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                boolean isLogged = ULOX.SetLog(datosResponse);
                // MainActivity opens only when SetLog reports a login, and the current activity is
                // left open underneath it.
                if(isLogged){
                    Intent intent = new Intent(actividad, MainActivity.class);
                    actividad.startActivity(intent);
                }
            }else{
                Alertas.alerta(this.actividad,ir.getResult("meta","mensaje"),"OK");
            }
        } catch (JSONException e) { }
    }

    private void RUNrecupera(String response){
        try {
            JSONObject jsonData = new JSONObject(response);
            interprete ir = new interprete(jsonData);
            if(ir.getResult("meta","code").equals("200")){
                // set_DIALG must have been called before a successful "recupera" reply. On success
                // the message comes from response.mensaje, not meta.mensaje.
                this.dialog.dismiss();
                Alertas.alerta(actividad,ir.getResult("response","mensaje"),"OK");
            }else{
                Alertas.alerta(this.actividad,ir.getResult("meta","mensaje"),"OK");
            }
        } catch (JSONException e) { }
    }

    private void RUNNewpass(String response){
        try {
            JSONObject jsonData = new JSONObject(response);
            interprete ir = new interprete(jsonData);
            if(ir.getResult("meta","code").equals("200")){
                // On success the stored dialog is handed to alertacorrecto, and on failure the
                // message goes to alertaComentario instead of a plain alert.
                Alertas.alertacorrecto(this.actividad,ir.getResult("meta","mensaje"),this.dialog);
            }else{
                Alertas.alertaComentario(actividad,ir.getResult("meta","mensaje"));
            }
        } catch (JSONException e) { }
    }
}
