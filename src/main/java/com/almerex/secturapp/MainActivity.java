/*
 * Home screen shown after login. onCreate stores the group id passed by the login screen,
 * subscribes to that group's push topic and requests homePrincipal tagged 1. onResponse fills the
 * list through ContentManager for tag 1, updates one item for tag 123, and may switch to a medium
 * header with a round image; the first page load also fetches the push token and sends it to the
 * server. State shared with other screens lives in UserLog under keys such as posi, posiPadre and
 * tag, which onResume consumes and resets. A meta code of 103 in onERROR clears the session and
 * returns to LoginActivity.
 */
package com.almerex.secturapp;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.almerex.secturapp.Conections.InternetResources;
import com.almerex.secturapp.adapters.MainRecyclerAdapter;
import com.almerex.secturapp.enums.ImageExtractMode;
import com.almerex.secturapp.framework.CircleTransform;
import com.almerex.secturapp.framework.ContentManager;
import com.almerex.secturapp.framework.Runer;
import com.almerex.secturapp.framework.UserLog;
import com.almerex.secturapp.framework.imageSrc;
import com.almerex.secturapp.framework.interprete;
import com.almerex.secturapp.framework.utilidades;
import com.almerex.secturapp.widgets.LabelView;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements InternetResources.OnListener, SwipeRefreshLayout.OnRefreshListener {
    private InternetResources IR;
    private Runer RUNER;
    private RecyclerView RV;
    private ContentManager CM;
    private MainRecyclerAdapter adapter;
    private Activity Actividad;
    private LabelView LV_TITULO;
    private LabelView LV_TITULO2;
    private ImageView IV_HEADER;
    private RelativeLayout LL_HEADER1;
    private RelativeLayout LL_HEADER2;
    private UserLog ULO;
    private ImageView MenuView;
    private SwipeRefreshLayout mSwipeRefreshLayout;


    private Boolean TL_REVERSIBLE = false;
    /**
     * Page counter, reset to 1 on each pull-to-refresh.
     */
    private int Pagina = 1;

    /**
     * Clears the adapter and reloads the first page with tag 1. The spinner is stopped at once in
     * both branches, so it does not stay visible while the request runs.
     */
    @Override
    public void onRefresh() {
        if (utilidades.isNetworkAvailable(MainActivity.this)) {
            mSwipeRefreshLayout.setRefreshing(false);
            adapter.KILL();
            Pagina = 1;
            IR.Run("homePrincipal", "", 1);
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
            utilidades.NointernetToast(MainActivity.this);
        }


    }


    /**
     * Applies a change left by another screen: when posiPadre is above 0 and posipadreData holds a
     * non-empty object, that object replaces the parent item at that position.
     */
    @Override
    protected void onResume() {
        try {
            if (ULO.geters("posiPadre", 0) > 0 && !ULO.geters("posipadreData", "{}").equals("{}")) {
                CM.adapter.updateelementSUBIR(new JSONObject(ULO.geters("posipadreData", "{}")), ULO.geters("posiPadre", 0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Keys are reset after use so the same update is not applied again on the next resume.
        ULO.seters("posipadreData", "");
        ULO.seters("posiPadre", 0);
        ULO.seters("posiData", "{}");
        ULO.seters("posi", 0);
        ULO.seters("salir_ayuda", 0);

        super.onResume();
    }

    /**
     * Ensures the push token is fetched only once per activity, on the first tag-1 reply.
     */
    private boolean iniciofirebase = false;

    /**
     * On failure nothing happens. On success the token is stored and posted in updateToken mode
     * under tag 546, which has no branch of its own in onResponse.
     */
    private void firebasetoken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(
                        new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(@NonNull Task<InstanceIdResult> task) {

                                if (!task.isSuccessful()) {
                                    return;
                                }

                                // push token, stored locally and registered with the server
                                String token = task.getResult().getToken();
                                ULO.seters("tokenPushNotification", token);


                                IR.Run("login", "modo=updateToken&apn=" + token, 546);

                            }
                        });
    }


    /**
     * Stores the topic under tag only when subscribing succeeds; LoginActivity reads that key to
     * unsubscribe on a later start.
     */
    public void send_Tema(final String Tema) {
        FirebaseMessaging.getInstance().subscribeToTopic(Tema)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            ULO.seters("tag", Tema);
                        }
                    }
                });
    }

    /**
     * The stored tag is cleared only when the topic was actually removed.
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
     * Hooks pull-to-refresh to onRefresh and sets the spinner colours.
     */
    public void init_SwipeRefres() {
        mSwipeRefreshLayout = findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Actividad = this;

        RUNER = new Runer(this);
        ULO = new UserLog(Actividad);
        ULO.seters("chatAbierto", "0");
        ULO.seters("idIntegranteChat", "");


        // Clears every shown notification of the app when the home screen opens.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        init_SwipeRefres();

        // Position keys start at their empty values, so onResume skips its update step the first
        // time.
        ULO.seters("posipadreData", "{}");
        ULO.seters("posiPadre", 0);
        ULO.seters("salir_noti", 0);
        ULO.seters("posiData", "{}");
        ULO.seters("posi", 0);

        IR = new InternetResources(true, Actividad, this);
        RV = findViewById(R.id.rv);

        adapter = new MainRecyclerAdapter(Actividad, IR);

        ImageView IV_MENU = findViewById(R.id.IV_MENU);
        utilidades.menu(IV_MENU, Actividad);

        ImageView IV_MENU2 = findViewById(R.id.IV_MENU2);
        utilidades.menu(IV_MENU2, Actividad);


        LinearLayoutManager LL = new LinearLayoutManager(Actividad, LinearLayoutManager.VERTICAL, false);
        RV.setLayoutManager(LL);


        LV_TITULO = findViewById(R.id.titulo);
        LV_TITULO2 = findViewById(R.id.titulo2);
        LL_HEADER1 = findViewById(R.id.LL_tool);
        LL_HEADER2 = findViewById(R.id.LL_tool2);

        LL_HEADER1.setVisibility(View.VISIBLE);
        LL_HEADER2.setVisibility(View.GONE);

        // Fixed size and a cache of 20 item views cut down rebinding while scrolling.
        RV.setHasFixedSize(true);
        RV.setItemViewCacheSize(20);
        RV.setDrawingCacheEnabled(true);
        RV.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);


        CM = new ContentManager(RV, Actividad, adapter);


        Intent i = getIntent();

        // The group id from login is saved and the topic made of grupo plus the id is subscribed;
        // for id 7 the topic is grupo7.
        if (i.hasExtra("igrupo")) {
            ULO.seters("igrupo", i.getStringExtra("igrupo"));
            ULO.geters("tag", "").equals("");
            send_Tema("grupo" + i.getStringExtra("igrupo"));
        }

        // Offline, only a toast is shown, and the list stays empty until a refresh succeeds.
        if (utilidades.isNetworkAvailable(MainActivity.this)) {
            IR.Run("homePrincipal", "", 1);

        } else {
            utilidades.NointernetToast(MainActivity.this);
        }

    }

    @Override
    public void onResponse(JSONObject response, int returnAction) {
        interprete I = new interprete(response);
        // A reply with any tag can switch to the medium header when tamanoHeader is medio. The
        // image URL is built from imagenHeader and its mode and then drawn as a circle.
        if (I.getResult("response", "tamanoHeader").equals("medio")) {
            LL_HEADER1.setVisibility(View.GONE);
            LL_HEADER2.setVisibility(View.VISIBLE);
            IV_HEADER = findViewById(R.id.imageView13);

            LV_TITULO2.setText(I.getResult("response", "tituloLeido"));
            imageSrc is = new imageSrc(this.getResources().getDisplayMetrics(), ImageExtractMode.Normal);
            String urlImagen = is.GET_ImgDiensionABCDE(I.getResult("response", "imagenHeader"), I.getResult("response", "imagenHeaderModo"));
            Picasso.with(Actividad).load(urlImagen).transform(new CircleTransform()).into(IV_HEADER);
        }
        // Tag 1 is a full page load: the adapter is cleared, the indice data goes to
        // ContentManager under the homePrincipal resource, and rendering starts.
        if (returnAction == 1) {
            LV_TITULO.setText(I.getResult("response", "tituloLeido"));
            CM.adapter.KILL();
            CM.setData(I.getResult("response", "indice"));
            CM.recurso = "homePrincipal";
            CM.Run();

            if (!iniciofirebase) {
                iniciofirebase = true;
                firebasetoken();
            }


        } else if (returnAction == 123) {

            // Tag 123 replaces the item at the stored posi with the reply object.
            try {
                CM.adapter.updateelement(response.getJSONObject("response"), ULO.geters("posi", 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // After the item update, RUNER runs with the data held in IR.datax.
            RUNER.Run(IR.datax);


        }


    }

    @Override
    public void onERROR(JSONObject error, int returnAction) {
        interprete I = new interprete(error);

        // Code 103 clears the tokens and login data and restarts LoginActivity on a cleared stack;
        // other error codes are ignored.
        if (I.getResult("meta", "code").equals("103")) {
            ULO.setToken("");
            ULO.setTokenrefresh("");
            ULO.seters("logged", "");
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }


    }

}
