package com.almerex.secturapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.almerex.secturapp.Conections.InternetResources;
import com.almerex.secturapp.enums.HTTPMethod;
import com.almerex.secturapp.enums.TypeMode;
import com.almerex.secturapp.framework.Api;
import com.almerex.secturapp.framework.UserLog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

public class SessionTest extends Prueba {

    private void refrescaYEsperaLogin(MainActivity m) {
        m.onRefresh();
        assertEquals(LoginActivity.class.getName(), siguiente(m).getComponent().getClassName());
        assertTrue(m.isFinishing());
        assertEquals("", new UserLog(m).getToken());
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestRunsAgain() throws Exception {
        reinicia(1);
        MainActivity m = inicio("ana@sectur.mx", "ana123").get();
        String viejo = new UserLog(m).getToken();
        Thread.sleep(1100);
        m.onRefresh();
        RecyclerView rv = m.findViewById(R.id.rv);
        espera(() -> rv.getAdapter().getItemCount() == 3);
        assertNotEquals(viejo, new UserLog(m).getToken());
        assertTrue(salida.toString().contains("modo=refresh"));
    }

    @Test
    public void refusedRefreshEndsTheSessionAndStops() throws Exception {
        reinicia(1);
        MainActivity m = inicio("ana@sectur.mx", "ana123").get();
        UserLog ULO = new UserLog(m);
        ULO.setTokenrefresh("vencido");
        Thread.sleep(1100);
        m.onRefresh();
        espera(() -> ULO.getToken().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) m.findViewById(R.id.rv)).getAdapter().getItemCount());
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void failedRefreshClosesTheDialogBeforeRunningAgain() throws Exception {
        reinicia(1);
        MainActivity m = inicio("ana@sectur.mx", "ana123").get();
        Thread.sleep(1100);
        m.onRefresh();
        // The expired-token reply waits on the main looper while the server goes away.
        while (salida.toString().split("/homePrincipal").length < 3) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        servidor.detener();
        espera(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals("", new UserLog(m).getToken());
    }

    @Test
    public void sessionEndedByLoginElsewhereGoesBackToLogin() throws Exception {
        MainActivity m = inicio("ana@sectur.mx", "ana123").get();
        new URL("http://localhost:8080/login?modo=login&email=ana@sectur.mx&password=ana123").openStream().readAllBytes();
        refrescaYEsperaLogin(m);
    }

    @Test
    public void unknownTokenGoesBackToLogin() {
        MainActivity m = inicio("ana@sectur.mx", "ana123").get();
        new UserLog(m).setToken("desconocido");
        refrescaYEsperaLogin(m);
        assertEquals("", new UserLog(m).geters("logged", "x"));
    }

    @Test
    public void uploadsBitmapAsImagenAndFileAsAudio() throws Exception {
        MainActivity m = inicio("ana@sectur.mx", "ana123").get();
        JSONObject[] respuesta = new JSONObject[1];
        int[] errores = {0};
        InternetResources IR = new InternetResources(true, m, new InternetResources.OnListener() {
            @Override
            public void onResponse(JSONObject response, int returnAction) {
                respuesta[0] = response;
            }

            @Override
            public void onERROR(JSONObject response, int returnAction) {
                errores[0]++;
            }
        });
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        IR.uploadImage("subir", null, new HashMap<>(), bitmap, 7);
        espera(() -> respuesta[0] != null);
        JSONObject archivo = respuesta[0].getJSONObject("response").getJSONArray("archivos").getJSONObject(0);
        assertEquals("imagen", archivo.getString("campo"));
        assertEquals(IR.getFileDataFromDrawable(bitmap).length, Files.size(new File(archivo.getString("ruta")).toPath()));

        File audio = File.createTempFile("nota", ".mp3");
        Files.write(audio.toPath(), new byte[]{1, 2, 3, 4, 5});
        respuesta[0] = null;
        long n = hilos();
        IR.uploadImage("subir", audio.getPath(), null, null, 8);
        assertTrue(hilos() <= n);
        espera(() -> respuesta[0] != null);
        archivo = respuesta[0].getJSONObject("response").getJSONArray("archivos").getJSONObject(0);
        assertEquals("audio", archivo.getString("campo"));
        assertEquals(5, Files.size(new File(archivo.getString("ruta")).toPath()));

        servidor.detener();
        IR.uploadImage("subir", null, null, bitmap, 9);
        espera(() -> errores[0] == 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void apiAddsTheStoredTokenToPostCallsOnly() {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        new UserLog(a).setToken("abc");
        Api api = new Api(TypeMode.Debug);
        assertEquals("http://localhost:8080/homePrincipal?token=abc", api.getURL(a, "homePrincipal", HTTPMethod.Post, "", a));
        assertEquals("http://localhost:8080/item?id=1&token=abc", api.getURL(a, "item", HTTPMethod.Post, "id=1", a));
        assertEquals("http://localhost:8080/login?modo=recupera", api.getURL(a, "login", HTTPMethod.Get, "modo=recupera", a));
    }
}
