/*
 * Robolectric tests of MainActivity after a login through inicio. They check the rows and title,
 * the group header, pull to refresh, opening a row, sending the push token, logging out, and
 * moving a row to the top on resume. Assertions on the request lines the test server saw search
 * salida. titulo forces a layout so that row view holders exist before they are read.
 */
package com.almerex.secturapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almerex.secturapp.framework.UserLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

public class MainActivityTest extends Prueba {

    private String titulo(RecyclerView rv, int pos) {
        // Without measure and layout, the RecyclerView creates no view holders and
        // findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return ((TextView) rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.LV_TITULO)).getText().toString();
    }

    @Test
    public void homeShowsTitleAndTheGroupsItems() {
        MainActivity m = inicio("ana@sectur.mx", "ana123").get();
        assertEquals("Noticias del Centro", ((TextView) m.findViewById(R.id.titulo)).getText().toString());
        RecyclerView rv = m.findViewById(R.id.rv);
        // The "ana" account's group has three items, and row 1 is "Calendario de visitas".
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Calendario de visitas", titulo(rv, 1));
    }

    @Test
    public void medioHeaderShowsSecondToolbarWithRoundImage() {
        // "luis" picks the first group button; its intent builds MainActivity with the second
        // toolbar and the round header image.
        LoginActivity login = login("luis@sectur.mx", "luis123");
        espera(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.LL_botones) != null);
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.LL_botones)).getChildAt(1).findViewById(R.id.labelView2).performClick();
        MainActivity m = Robolectric.buildActivity(MainActivity.class, siguiente(login)).setup().get();
        ImageView cabecera = m.findViewById(R.id.imageView13);
        espera(() -> cabecera.getDrawable() != null);
        assertEquals(View.VISIBLE, m.findViewById(R.id.LL_tool2).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.LL_tool).getVisibility());
        assertEquals("Noticias del Norte", ((TextView) m.findViewById(R.id.titulo2)).getText().toString());
        // The header image is requested at half the screen width, which is imageSrc modo "B"; a
        // 1080-pixel-wide screen would send ancho=540.
        assertTrue(salida.toString().contains("GET /imagen?nombre=norte.png&ancho=" + m.getResources().getDisplayMetrics().widthPixels / 2));
    }

    @Test
    public void pullToRefreshReplacesTheList() {
        MainActivity m = inicio("ana@sectur.mx", "ana123").get();
        RecyclerView rv = m.findViewById(R.id.rv);
        long n = hilos();
        m.onRefresh();
        assertTrue(hilos() <= n);
        // onRefresh empties the list at once, before the new rows arrive.
        assertEquals(0, rv.getAdapter().getItemCount());
        espera(() -> rv.getAdapter().getItemCount() > 0);
        // Running the main looper's pending tasks before the last check makes sure no late append
        // has doubled the rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rv.getAdapter().getItemCount());
    }

    @Test
    public void tapOnRowFetchesItemAndOpensItsLink() {
        MainActivity m = inicio("ana@sectur.mx", "ana123").get();
        RecyclerView rv = m.findViewById(R.id.rv);
        // Called only to lay out the rows, so that row 1 has a view to click.
        titulo(rv, 1);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent web = siguiente(m);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:8080/pagina?id=12", web.getStringExtra("url"));
        // The tap stores 1 under "posi" and posts "item?id=12" with the token that Api appends to
        // Post calls.
        assertEquals(1, new UserLog(m).geters("posi", -1));
        assertTrue(salida.toString().contains("POST /item?id=12&token="));
    }

    @Test
    public void pushTokenIsSentAndGroupTopicKept() {
        MainActivity m = inicio("ana@sectur.mx", "ana123").get();
        UserLog ULO = new UserLog(m);
        // Waits until a request carrying modo=updateToken and the stored push token has been seen;
        // the group topic stays "grupo1".
        espera(() -> salida.toString().contains("modo=updateToken&apn=" + ULO.geters("tokenPushNotification", "-")));
        assertEquals("grupo1", ULO.geters("tag", ""));
    }

    @Test
    public void menuEntryLogsOut() {
        MainActivity m = inicio("ana@sectur.mx", "ana123").get();
        m.findViewById(R.id.IV_MENU).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0 is the menu's single entry, "Cerrar sesión"; choosing it clears the token and
        // starts LoginActivity.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", new UserLog(m).getToken());
        assertTrue(m.isFinishing());
    }

    @Test
    public void resumeMovesTheStoredElementToTheTop() {
        ActivityController<MainActivity> c = inicio("ana@sectur.mx", "ana123");
        UserLog ULO = new UserLog(c.get());
        c.pause();
        // posiPadre and posipadreData are written while the activity is paused, so onResume finds
        // them.
        ULO.seters("posiPadre", 2);
        ULO.seters("posipadreData", "{\"id\":\"13\",\"titulo\":\"Encuesta contestada\"}");
        c.resume();
        RecyclerView rv = c.get().findViewById(R.id.rv);
        assertEquals(3, rv.getAdapter().getItemCount());
        // The stored item replaces row 2 and moves to the top, so the count stays 3. The former
        // row 0 becomes row 1, and posiPadre is reset to 0.
        assertEquals("Encuesta contestada", titulo(rv, 0));
        assertEquals("Bienvenida al programa", titulo(rv, 1));
        assertEquals(0, ULO.geters("posiPadre", -1));
    }
}
