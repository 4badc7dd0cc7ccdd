/*
 * Robolectric tests of LoginActivity. The helpers login, esperaAlerta, espera, siguiente and hilos
 * come from Prueba. The tests check the done-key login, the error messages, the group picker, the
 * password eye and the clearing of the push topic. Several tests read hilos() before and after a
 * second click and require that the count does not rise.
 */
package com.almerex.secturapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almerex.secturapp.framework.UserLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends Prueba {

    @Test
    public void doneKeyLogsInAndOpensHomeWithGroup() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ET_EMAIL)).setText("ana@sectur.mx");
        EditText contra = login.findViewById(R.id.ET_CONTRA);
        contra.setText("ana123");
        // Sends the keyboard's Done action to the password field, which should start the login
        // just as the ENTRAR button does.
        contra.onEditorAction(EditorInfo.IME_ACTION_DONE);

        Intent inicio = siguiente(login);
        assertEquals(MainActivity.class.getName(), inicio.getComponent().getClassName());
        // An account with one group logs in straight away with igrupo "1" and stores both tokens.
        assertEquals("1", inicio.getStringExtra("igrupo"));
        assertTrue(login.isFinishing());
        UserLog ULO = new UserLog(login);
        assertFalse(ULO.getToken().isEmpty());
        assertFalse(ULO.GetTokenRefresh().isEmpty());
    }

    @Test
    public void wrongPasswordEmptyFieldAndNoNetworkEachTellTheUser() {
        LoginActivity login = login("ana@sectur.mx", "mala");
        esperaAlerta("Email o contraseña incorrectos.");
        long n = hilos();
        // A repeated ENTRAR click after a failed login must not raise the hilos() count.
        login.findViewById(R.id.ENTRAR).performClick();
        assertTrue(hilos() <= n);

        login("ana@sectur.mx", "");
        esperaAlerta("Por favor proporciona Email y Contraseña.");

        ConnectivityManager cm = (ConnectivityManager) Robolectric.setupActivity(LoginActivity.class).getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network set to null, the next login(...) call fails the network check
        // and shows the toast instead of an alert.
        shadowOf(cm).setActiveNetworkInfo(null);
        login("", "");
        assertEquals("No hay conexión a internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void groupDialogListsGroupsClosesAndLogsInWithTheChosenOne() {
        LoginActivity login = login("luis@sectur.mx", "luis123");
        espera(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.LL_botones) != null);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        LinearLayout botones = dialogo.findViewById(R.id.LL_botones);
        // The group dialog's LL_botones holds three children; the two group buttons are at indexes
        // 1 and 2.
        assertEquals(3, botones.getChildCount());
        assertEquals("Grupo Norte", ((TextView) botones.getChildAt(1).findViewById(R.id.labelView2)).getText().toString());
        assertEquals("Coordinadora", ((TextView) botones.getChildAt(2).findViewById(R.id.labelView2)).getText().toString());

        // LB_4 is expected to close the dialog without logging in.
        dialogo.findViewById(R.id.LB_4).performClick();
        assertFalse(dialogo.isShowing());

        long n = hilos();
        botones.getChildAt(1).findViewById(R.id.labelView2).performClick();
        assertTrue(hilos() <= n);
        // The button at child index 1 ("Grupo Norte") logs in with igrupo "2".
        assertEquals("2", siguiente(login).getStringExtra("igrupo"));
    }

    @Test
    public void eyeTogglesPasswordVisibilityAndIcon() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        EditText contra = login.findViewById(R.id.ET_CONTRA);
        ImageView ojo = login.findViewById(R.id.iv_ver_nover);

        // Each tap on LL_V_NOV flips between showing the password (HideReturns, icn_nover) and
        // masking it (Password, icn_ver).
        login.findViewById(R.id.LL_V_NOV).performClick();
        assertTrue(contra.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(R.drawable.icn_nover, shadowOf(ojo.getDrawable()).getCreatedFromResId());

        login.findViewById(R.id.LL_V_NOV).performClick();
        assertTrue(contra.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.icn_ver, shadowOf(ojo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void openingLoginUnsubscribesTheStoredTopic() {
        UserLog ULO = new UserLog(Robolectric.setupActivity(LoginActivity.class));
        ULO.seters("tag", "grupo1");
        Robolectric.setupActivity(LoginActivity.class);
        // The default "x" is not empty, so the wait ends only when "tag" is stored as "", not when
        // it is removed.
        espera(() -> ULO.geters("tag", "x").isEmpty());
    }
}
