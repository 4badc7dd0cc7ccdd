/*
 * Sends the app's HTTP requests through Volley and hands each JSON reply to a caller-supplied
 * OnListener, tagged with the caller's returnAction number so one listener can tell replies apart.
 * Run posts and screens the reply through RefreshToken: it either refreshes the token and calls
 * itself again, or ends the session and opens the login screen. RunPOST and RunPOST2 pass any JSON
 * reply straight on, and uploadImage sends an image or audio file as multipart. Every request
 * builds its URL with Api, shows a progress dialog that its outcomes dismiss, and goes through the
 * one queue from cola(). OnListener is assigned only by the three-argument constructor.
 */
package com.almerex.secturapp.Conections;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.almerex.secturapp.LoginActivity;
import com.almerex.secturapp.R;
import com.almerex.secturapp.adapters.MainRecyclerAdapter;
import com.almerex.secturapp.enums.HTTPMethod;
import com.almerex.secturapp.enums.TypeMode;
import com.almerex.secturapp.framework.Alertas;
import com.almerex.secturapp.framework.Api;
import com.almerex.secturapp.framework.Logan;
import com.almerex.secturapp.framework.RefreshToken;
import com.almerex.secturapp.framework.UserLog;
import com.almerex.secturapp.framework.interprete;
import com.almerex.secturapp.framework.utilidades;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InternetResources {
    public MainRecyclerAdapter MRAx;
    public JSONObject datax;
    /**
     * Only Run reads killer, and it clears it after a reply whose meta.code is "200".
     */
    public boolean killer,reset = false;
    /**
     * recurso, parametro and returnA hold the arguments of the latest Run call.
     */
    public String recurso,parametro;
    private boolean MuestraDialogo, save;
    public int pagina=1,returnA;
    /**
     * When showdialog is false, Run, RunPOST and RunPOST2 still create their dialog but dismiss it
     * at once, while uploadImage never shows its dialog.
     */
    public boolean save_recurso=true,showdialog;
    public Procesador mypf = null;
    private RequestQueue rQueue;
    private String TimelineTag, MensageDialogo,ResponseTag;
    private Activity Myactividad;
    private OnListener OnListener;
    private UserLog ULOX;
    private TextView tv_notificaciones;
    private boolean hideDialog;
    private Logan LOOG;
    /**
     * This constructor sets no OnListener, yet every request method reports through it, so
     * instances that must deliver replies come from the three-argument constructor.
     */
    public InternetResources(Activity Myactividad) {
        this.Myactividad = Myactividad;
        MensageDialogo=Myactividad.getResources().getString(R.string.app_name);
        this.ResponseTag  = "response";
        this.TimelineTag = "timeline";
        showdialog = true;
        MensageDialogo = "Cargando datos . . .";
        hideDialog = true;
        ULOX = new UserLog(this.Myactividad);
    }

    public void hideDialog (boolean hideDialog){
        this.hideDialog = hideDialog;
    }

    /**
     * Mostrar becomes showdialog, and OnListener receives every onResponse and onERROR call made
     * by the request methods.
     */
    public InternetResources(boolean Mostrar, Activity ac, InternetResources.OnListener OnListener) {
        this.Myactividad = ac;
        this.showdialog=Mostrar;
        this.MensageDialogo = "Cargando...";
        this.ResponseTag  = "response";
        this.TimelineTag = "cadenaTags";
        ULOX = new UserLog(this.Myactividad);
        this.OnListener = OnListener;
    }

    public void set_mensaje(String x){
        this.MensageDialogo = x;
    }
    public void set_tvnotifica(TextView x){
        this.tv_notificaciones = x;
    }
    public void set_ProyectoFuncion(Procesador x){
        this.mypf = x;
    }
    public void SetResponseTag (String x){
        this.ResponseTag = x;
    }
    public void SetTimelineTag(String x){ this.TimelineTag = x;}

    /**
     * Posts to the URL Api builds from Recurso and Parametros. A reply that Check101 marks as an
     * ended session logs the user out and opens LoginActivity. A reply that fails
     * CheckTokenFronString triggers a token refresh, after which Run is called again with the same
     * arguments. Otherwise meta.code decides: "200" goes to onResponse, returnAction 999 goes to
     * onResponse whatever the code, and any other code goes to onERROR.
     */
    public void Run (final String Recurso,final String Parametros, final int returnAction) {
        this.recurso = Recurso;
        this.parametro = Parametros;
        this.returnA=returnAction;
        // The dialog is created before the network check, so it exists even offline and is
        // dismissed in the final else branch. Passing true for cancelable here is overridden by
        // setCancelable(false) below.
        final ProgressDialog pDialog = ProgressDialog.show(this.Myactividad, null, null, false, true);
        // The transparent window and custom layout replace the standard ProgressDialog look, and
        // setContentView is applied after show.
        pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pDialog.setContentView(R.layout.elemento_progress_splash);
        pDialog.setCancelable(false);
        if(!showdialog) pDialog.dismiss();

        if(save_recurso) {
            recurso = Recurso;
            parametro = Parametros;
            returnA=returnAction;
        }

        // Token refresh outcome. 200 re-runs the request. 400 ends the local session, then stops
        // if the message is non-empty and re-runs if it is empty. Any other code ends the session
        // and re-runs. Each outcome dismisses this dialog; each re-run creates a new one.
        final RefreshToken tokeniza = new RefreshToken(this.Myactividad,this.Myactividad, new RefreshToken.OnPostExecuteListener() {
            @Override
            public void startRefreshX(int code, String message,String tag) {
                if(code==200){
                    pDialog.dismiss();
                    Run(Recurso,Parametros, returnAction);
                }
                else if(code==400){
                    ULOX.kill(Myactividad);
                    if(tag.equals("delete_token")){
                        ULOX.kill(Myactividad);
                        pDialog.dismiss();
                    }
                    if(!message.equals("")){
                        pDialog.dismiss();
                    }else{
                        pDialog.dismiss();
                        Run(Recurso,Parametros, returnAction);
                    }
                }else{
                    ULOX.kill(Myactividad);
                    pDialog.dismiss();
                    Run(Recurso,Parametros, returnAction);
                }
            }
        });

        // No getParams override is given for this POST, so everything the server receives comes
        // from the URL that getURL builds.
        String URL = new Api(TypeMode.Debug).getURL(this.Myactividad.getApplicationContext(), Recurso, HTTPMethod.Post,Parametros,this.Myactividad);
        Logan.MSG("URL",URL);
        if (utilidades.isNetworkAvailable(Myactividad)) {
            StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            // The session check is computed before the token check, so a reply
                            // that ends the session is never parsed, even when its token test
                            // passes.
                            boolean sesionTerminada = tokeniza.Check101(response);
                            if (tokeniza.CheckTokenFronString(response) && !sesionTerminada) {
                                try {
                                    JSONObject jsonData = new JSONObject(response);
                                    Log.e("perraso",jsonData.toString());
                                    interprete ir = new interprete(jsonData);
                                    // The code is compared as the string "200", so a reply without
                                    // that exact text, such as 201, goes to the 999 or onERROR
                                    // branch.
                                    String codigo = ir.getResult("meta","code");
                                    if(codigo.equals("200")){
                                        OnListener.onResponse(jsonData,returnAction);
                                        if(killer) {
                                            killer = false;
                                        }
                                    }else if(returnAction==999){
                                        OnListener.onResponse(jsonData,returnAction);
                                    }else{
                                        OnListener.onERROR(jsonData,returnAction);
                                    }
                                } catch (JSONException e) {
                                    Log.e("perraso",e.toString());
                                    e.printStackTrace();
                                    // Parse failures reach the listener as onERROR with a null
                                    // response, with the same returnAction as a normal reply.
                                    OnListener.onERROR(null,returnAction);
                                }
                                // Exceptions from dismiss are swallowed, so a dialog whose window
                                // is already gone does not break reply handling.
                                try{ pDialog.dismiss();}catch (Exception e){ }
                            }else{
                                if(sesionTerminada){
                                    ULOX.kill(Myactividad);
                                    Intent intent = new Intent(Myactividad, LoginActivity.class);
                                    // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing
                                    // LoginActivity in the task, and finish below closes the
                                    // current one, so the user cannot navigate back into the ended
                                    // session.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("TipoStart", "normal");
                                    Myactividad.startActivity(intent);
                                    pDialog.dismiss();
                                    Myactividad.finish();
                                }else{
                                    // The dialog reappears while the refresh runs. Every refresh
                                    // outcome dismisses it before Run creates the next one.
                                    pDialog.show();
                                    tokeniza.startRefreshX();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            pDialog.dismiss();
                            if (returnAction == 999) {
                                // status stays 0 when no HTTP response came back, for example on a
                                // timeout or a refused connection.
                                int status = 0;
                                NetworkResponse networkResponse = error.networkResponse;
                                if (networkResponse != null && networkResponse.data != null) {
                                    status = networkResponse.statusCode;
                                }
                                Toast.makeText(Myactividad, "Some error occurred."+" -> " + error + ":" + status, Toast.LENGTH_LONG).show();
                                OnListener.onERROR(null, returnAction);
                            } else {
                                // Failures with any returnAction other than 999 never reach
                                // OnListener; they go only to mypf.RunatFail, and only when a
                                // Procesador has been set.
                                if(mypf!=null) mypf.RunatFail();
                            }
                        }
                    }
            );
            // A 30 s timeout with one retry and multiplier 1.0: the first attempt waits 30 s, and
            // Volley grows the timeout by 30 × 1.0 to 60 s for the retry, so one POST may reach
            // the server twice.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
            cola().add(postRequest);
        }else{
            // Offline, Run gives no alert and no listener callback; the caller sees nothing.
            pDialog.dismiss();
        }
    }

    /**
     * Sends a GET to the URL Api builds with HTTPMethod.Get and passes any JSON reply to
     * onResponse without checking meta.code or the token, so callers inspect the code themselves.
     */
    public void RunPOST2(String Recurso, String Parametros, final Map<String, String> params , final  int returnAction) {
        if (utilidades.isNetworkAvailable(this.Myactividad)) {
            final ProgressDialog pDialog = ProgressDialog.show(this.Myactividad, null, null, false, true);
            pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pDialog.setContentView(R.layout.elemento_progress_splash);
            pDialog.setCancelable(false);
            if(!showdialog) pDialog.dismiss();
            String url =  new Api(TypeMode.Debug).getURL(this.Myactividad.getApplicationContext(), Recurso, HTTPMethod.Get,Parametros,this.Myactividad);
            Logan.MSG("S_Url",url+"__");
            StringRequest postRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            // The dialog closes before parsing, so every outcome of the listener
                            // call runs with it already gone.
                            pDialog.dismiss();
                            JSONObject jsonData = null;
                            try {
                                jsonData = new JSONObject(response);
                                OnListener.onResponse(jsonData,returnAction);
                            } catch (JSONException e) {
                                // A body that is not JSON is reported as onERROR(null); the
                                // dialog is already closed.
                                e.printStackTrace();
                                OnListener.onERROR(null,returnAction);
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            int status = 0;
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null && networkResponse.data != null) {
                                status = networkResponse.statusCode;
                            }                            Toast.makeText(Myactividad, "Some error occurred" +" -> "+error+":"+status, Toast.LENGTH_LONG).show();
                            OnListener.onERROR(null,returnAction);
                            pDialog.dismiss();

                        }
                    }
            );
            // Zero retries: one attempt with a 30 s timeout, then the error listener.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 1.0f));
            cola().add(postRequest);

        } else {
            // Offline, the user sees an alert, and no dialog is created and no listener call is
            // made.
            Alertas.alerta(this.Myactividad,"No hay conexión a internet","ok");
        }
    }

    /**
     * Same flow as RunPOST2 but as a POST, with params sent as the form body and the URL built
     * with HTTPMethod.Post.
     */
    public void RunPOST (String Recurso,String Parametros, final Map<String, String> params, final int returnAction) {
        if (utilidades.isNetworkAvailable(this.Myactividad)) {
            final ProgressDialog pDialog = ProgressDialog.show(this.Myactividad, null, null, false, true);
            pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pDialog.setContentView(R.layout.elemento_progress_splash);
            pDialog.setCancelable(false);
            if(!showdialog) pDialog.dismiss();

            String url =  new Api(TypeMode.Debug).getURL(this.Myactividad.getApplicationContext(), Recurso, HTTPMethod.Post,Parametros,this.Myactividad);
            Logan.MSG("S_Url",url+"__");

            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            pDialog.dismiss();
                            JSONObject jsonData = null;
                            try {
                                jsonData = new JSONObject(response);
                                OnListener.onResponse(jsonData,returnAction);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                OnListener.onERROR(null,returnAction);
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            int status = 0;
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null && networkResponse.data != null) {
                                status = networkResponse.statusCode;
                            }                            Toast.makeText(Myactividad, "Some error occurred" +" -> "+error+":"+status, Toast.LENGTH_LONG).show();
                            OnListener.onERROR(null, returnAction);
                            pDialog.dismiss();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Volley URL-encodes this map as the request body, and a null map sends no
                    // body.
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 1.0f));
            cola().add(postRequest);
        } else {
            Alertas.alerta(this.Myactividad,"No hay conexión a internet","ok");
        }
    }
    /*subir una imagen*/
    public void uploadImage(String recurso,String recurso2,final Map<String, String> params,final Bitmap bitmap,final int returnAction) {
        final ProgressDialog pDialog = new ProgressDialog(this.Myactividad);
        pDialog.setMessage(this.MensageDialogo);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        if(showdialog) pDialog.show();
        String url =  new Api(TypeMode.Debug).getURL(this.Myactividad.getApplicationContext(), recurso, HTTPMethod.Post,"",this.Myactividad);
        Logan.MSG("S_Urlim",url+"__");
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try{if(showdialog) pDialog.dismiss();}catch (Exception e){}
                        // rQueue is made before the request is queued, so it is set when this
                        // runs.
                        rQueue.getCache().clear();
                        JSONObject result = null;
                        try {
                            // The bytes are decoded with the platform default charset before JSON
                            // parsing.
                            result = new JSONObject(new String(response.data));
                            OnListener.onResponse(result,returnAction);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            OnListener.onERROR(null,returnAction);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try{if(showdialog) pDialog.dismiss();}catch (Exception e){}
                        OnListener.onERROR(null,returnAction);
                    }
                }) {
            //Pass Your Parameters here
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                return params;
            }
            @Override
            protected Map<String, DataPart> getByteData() {
                // This local map shadows the params argument: form fields come from getParams, and
                // file parts come from here.
                Map<String, DataPart> params = new HashMap<>();
                // The millisecond timestamp makes each image name distinct, in the form "imagen"
                // plus the millis plus ".jpg".
                long imagename = System.currentTimeMillis();
                if(bitmap!=null){
                    String fn = "imagen"+imagename+".jpg";
                    // returnAction 1000 always uploads under the fixed name imagenPerfil.jpg
                    // instead of a timestamped one.
                    if (returnAction == 1000 ){
                        fn = "imagenPerfil.jpg";
                    }
                    params.put("imagen",new DataPart(fn, getFileDataFromDrawable(bitmap), "image/jpg"));
                }else{
                    // The audio part takes the whole path recurso2 as its file name. If the file
                    // is missing, its length reads as 0, so an empty byte array is sent.
                    params.put("audio",new DataPart(recurso2, readBytesFromFile(recurso2),"audio/mp3"));
                }
                return params;
            }
        };
        // A 90 s timeout with no retry, longer than the 30 s of the other requests, to allow for
        // file transfer.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                90000,
                0,
                1f)
        );
        cola().add(multipartRequest);
    }

    /**
     * The request queue of this instance, made on the first request and reused by every later
     * one, so its dispatcher threads are started once.
     */
    private RequestQueue cola() {
        if(rQueue==null) rQueue = Volley.newRequestQueue(this.Myactividad.getApplicationContext());
        return rQueue;
    }

    /**
     * JPEG at quality 90, as the .jpg name and image/jpg type of the upload say.
     */
    public byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Sizes the array from File.length() cast to int and fills it with one read. On IOException
     * the array stays as allocated and is still returned: for a missing file, length 0 gives an
     * empty array.
     */
    private byte[] readBytesFromFile(String filePath) {
        FileInputStream fileInputStream = null;
        byte[] bytesArray = null;
        try {
            File file = new File(filePath);
            bytesArray = new byte[(int) file.length()];
            //read file into bytes[]
            fileInputStream = new FileInputStream(file);
            fileInputStream.read(bytesArray);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytesArray;
    }

    /**
     * In onERROR, response is null when no JSON reply arrived: a transport failure, or a body that
     * is not JSON.
     */
    public interface OnListener {
        void onResponse(JSONObject response, int returnAction);
        void onERROR(JSONObject response, int returnAction);
    }
}
