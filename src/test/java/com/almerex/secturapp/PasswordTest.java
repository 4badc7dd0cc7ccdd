package com.almerex.secturapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordTest extends Prueba {

    private Dialog pideRecuperar(String email) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.LV_OLVIDE).performClick();
        Intent i = shadowOf(login).getNextStartedActivity();
        assertEquals(RecuperarActivity.class.getName(), i.getComponent().getClassName());
        Robolectric.buildActivity(RecuperarActivity.class, i).setup();
        Dialog formulario = ShadowDialog.getLatestDialog();
        ((EditText) formulario.findViewById(R.id.ET_EMAIL)).setText(email);
        formulario.findViewById(R.id.ENVIAR).performClick();
        return formulario;
    }

    @Test
    public void forgotPasswordSendsTheLinkAndClosesTheForm() {
        Dialog formulario = pideRecuperar("ana@sectur.mx");
        esperaAlerta("Te enviamos un correo a ana@sectur.mx para cambiar tu contraseña.");
        assertFalse(formulario.isShowing());
        assertTrue(salida.toString().contains("recupera?token="));
    }

    @Test
    public void unknownEmailShowsServerMessageAndKeepsTheForm() {
        Dialog formulario = pideRecuperar("nadie@sectur.mx");
        esperaAlerta("No hay una cuenta con ese email.");
        assertTrue(formulario.isShowing());
    }

    private passActivity abrePass(Intent abre, String contra) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, abre).setup().get();
        Intent i = shadowOf(login).getNextStartedActivity();
        assertEquals(passActivity.class.getName(), i.getComponent().getClassName());
        passActivity pass = Robolectric.buildActivity(passActivity.class, i).setup().get();
        ((EditText) pass.findViewById(R.id.ET_CONTRA)).setText(contra);
        pass.findViewById(R.id.ENVIAR).performClick();
        return pass;
    }

    @Test
    public void resetLinkSetsNewPasswordOnceAndItLogsIn() {
        pideRecuperar("ana@sectur.mx");
        espera(() -> salida.toString().contains("recupera?token="));
        Matcher m = Pattern.compile("(http\\S+recupera\\?token=(\\S+))").matcher(salida.toString());
        assertTrue(m.find());

        passActivity pass = abrePass(new Intent(Intent.ACTION_VIEW, Uri.parse(m.group(1))), "nueva456");
        esperaAlerta("Tu contraseña se cambió.");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        espera(pass::isFinishing);

        assertEquals(MainActivity.class.getName(), siguiente(login("ana@sectur.mx", "nueva456")).getComponent().getClassName());
        login("ana@sectur.mx", "ana123");
        esperaAlerta("Email o contraseña incorrectos.");

        Intent extras = new Intent().putExtra("Modo", "recupera").putExtra("Token", m.group(2));
        pass = abrePass(extras, "otra789");
        esperaAlerta("El enlace ya no es válido.");
        assertFalse(pass.isFinishing());
    }
}
