package com.almerex.secturapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almerex.secturapp.framework.SuperAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SuperAudioTest {

    @Test
    public void playsPausesAndShowsElapsedAndRemainingTime() {
        Activity a = Robolectric.setupActivity(WebViewActivity.class);
        String audio = "http://localhost:8080/audio.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, Uri.parse(audio)), new ShadowMediaPlayer.MediaInfo(75000, 0));
        TextView restante = new TextView(a);
        TextView transcurrido = new TextView(a);
        SeekBar barra = new SeekBar(a);
        ImageButton pausa = new ImageButton(a);
        ImageButton play = new ImageButton(a);
        MediaPlayer mp = new MediaPlayer();
        ProgressDialog dialogo = ProgressDialog.show(a, null, null);
        SuperAudio sa = new SuperAudio(a, restante, transcurrido, barra, pausa, play, audio, new WebView(a), new LinearLayout(a), 0, dialogo);
        sa.setMediaplayer(mp);
        shadowOf(mp).invokePreparedListener();
        assertTrue(mp.isPlaying());
        assertFalse(dialogo.isShowing());
        assertEquals(75000, barra.getMax());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12500));
        assertEquals("00:12", transcurrido.getText().toString());
        assertEquals("0:1:2", restante.getText().toString());

        pausa.performClick();
        assertFalse(mp.isPlaying());
        assertFalse(sa.durationHandler.hasMessages(0));
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertTrue(mp.isPlaying());
        assertEquals(View.GONE, play.getVisibility());
    }
}
