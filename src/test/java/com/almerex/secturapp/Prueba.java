package com.almerex.secturapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import servidor.Servidor;

/**
 * Starts the server stand-in for each test (its output kept in salida) and waits for replies on
 * the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {
    protected final ByteArrayOutputStream salida = new ByteArrayOutputStream();
    private final PrintStream consola = System.out;
    protected Servidor servidor;

    @Before
    public void arranca() throws Exception {
        System.setOut(new PrintStream(salida, true, "UTF-8"));
        reinicia(3600);
    }

    @After
    public void detiene() {
        servidor.detener();
        System.setOut(consola);
    }

    protected void reinicia(long vidaToken) throws Exception {
        if (servidor != null) {
            servidor.detener();
        }
        servidor = Servidor.iniciar(8080, vidaToken, "stubs/server/servidor/datos.txt");
    }

    protected void espera(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 15000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                fail("no reply in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Live Volley network threads: a request queue that is reused adds none. */
    protected long hilos() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    /** Waits for an alert with this message. */
    protected void esperaAlerta(String mensaje) {
        espera(() -> {
            AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
            return a != null && a.isShowing() && mensaje.equals(String.valueOf(shadowOf(a).getMessage()));
        });
    }

    protected Intent siguiente(Activity actividad) {
        espera(() -> shadowOf(actividad).peekNextStartedActivity() != null);
        return shadowOf(actividad).getNextStartedActivity();
    }

    protected LoginActivity login(String email, String contra) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ET_EMAIL)).setText(email);
        ((EditText) login.findViewById(R.id.ET_CONTRA)).setText(contra);
        login.findViewById(R.id.ENTRAR).performClick();
        return login;
    }

    /** Logs in with a one-group user and opens the home screen as LoginActivity opens it. */
    protected ActivityController<MainActivity> inicio(String email, String contra) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, siguiente(login(email, contra))).setup();
        RecyclerView rv = c.get().findViewById(R.id.rv);
        espera(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        return c;
    }
}
