package com.almerex.secturapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.almerex.secturapp.Conections.Procesador;
import com.almerex.secturapp.framework.UserLog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ProcesadorTest extends Prueba {

    private String loginEnServidor(String contra) throws Exception {
        return new String(new URL("http://localhost:8080/login?modo=login&email=ana@sectur.mx&password=" + contra)
                .openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void loginHandlersStoreTheSessionOrShowTheMessage() throws Exception {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        Procesador PF = new Procesador(a);
        PF.set_Funcion("loginTradicional");
        String body = loginEnServidor("ana123");
        PF.Run(body);
        JSONObject response = new JSONObject(body).getJSONObject("response");
        UserLog ULO = new UserLog(a);
        assertEquals(response.getString("token"), ULO.getToken());
        assertEquals(response.getString("tokenRefresh"), ULO.GetTokenRefresh());
        assertEquals("1", ULO.getUser());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        PF.set_Funcion("loginNEW");
        PF.Run(loginEnServidor("mala"));
        esperaAlerta("Email o contraseña incorrectos.");
    }

    @Test
    public void formOpensTheFormPageAndCierraformClosesTheScreen() {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        new UserLog(a).setUser("7");
        Procesador PF = new Procesador(a);
        PF.set_Funcion("form");
        PF.Run("{\"meta\":{\"code\":\"200\",\"tok\":\"t9\"}}");
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals("https://forms.example/form.php?id=7&token=t9", web.getStringExtra("url"));
        WebView wv = Robolectric.buildActivity(WebViewActivity.class, web).setup().get().findViewById(R.id.webview);
        assertEquals(web.getStringExtra("url"), shadowOf(wv).getLastLoadedUrl());

        PF.Run("{\"meta\":{\"code\":\"400\",\"mensaje\":\"Sin formulario\"}}");
        esperaAlerta("Sin formulario");

        PF.set_Funcion("cierraform");
        PF.Run("{}");
        assertTrue(a.isFinishing());
    }
}
