/*
 * Plays one audio URL through a MediaPlayer and keeps a play/pause button pair, a seek bar and two
 * time labels in step with it. The constructor only stores views and wires listeners. Loading
 * starts when setMediaplayer hands in a player: it sets the source and prepares it, and the
 * prepared callback sizes the seek bar and calls play. play resumes from the stored position and
 * starts a 100 ms loop on durationHandler that refreshes progress and labels until less than a
 * second remains. play and pause use mediaPlayer without a null check, so setMediaplayer must come
 * first; only the seek listener guards against null.
 */
package com.almerex.secturapp.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class SuperAudio {
    private MediaPlayer mediaPlayer;
    private int length=0;
    private double timeElapsed = 0;
    private double finalTime = 0;
    public Handler durationHandler = new Handler();
    private TextView duration;
    private TextView durationElapse;
    private SeekBar seekbarinfinite;
    private ImageButton ppause;
    private ImageButton pplayer;
    private Activity Miactividad;
    private String audio="";
    public boolean Finalizo;
    /**
     * Playback offset in milliseconds that play seeks to. It starts from the constructor argument,
     * pause refreshes it, and it is reset to 0 when the track ends.
     */
    private int position;
    public WebView audiowv;
    private LinearLayout LL_audiox;
    public String audioresume;
    private ProgressDialog pd;
    private boolean isloadinaudio=false;
    private ProgressDialog pDialog;
    private View view;
    private String audioid="";
    /**
     * Elapsed-time threshold in milliseconds for showing LL_sug; the update loop ignores it while
     * it is zero or less.
     */
    private int positionfinal;
    private LinearLayout LL_sug;
    private boolean Nextcapitulo;
    private ImageView IV_next_click;
    String baner;
    String modo;

    /**
     * Loads nothing here. The two click listeners swap button visibility so only the button for
     * the next action is shown, and move focus to it.
     */
    public SuperAudio(Activity miactividad, TextView duration, TextView durationElapse, SeekBar seekbarinfinite, ImageButton ppause, ImageButton pplayer, String audio, WebView webView, LinearLayout LL_audiox, int position, ProgressDialog pDialog) {
        this.pDialog=pDialog;
        this.Finalizo=false;
        this.position=position;
        this.Miactividad=miactividad;
        this.duration=duration;
        this.durationElapse=durationElapse;
        this.seekbarinfinite=seekbarinfinite;
        this.ppause=ppause;
        this.pplayer=pplayer;
        this.audio=audio;
        this.audiowv=webView;
        this.LL_audiox=LL_audiox;
        this.pplayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
                pplayer.setVisibility(View.GONE);
                ppause.setVisibility(View.VISIBLE);
                ppause.requestFocus();
            }
        });
        this.ppause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
                pplayer.setVisibility(View.VISIBLE);
                ppause.setVisibility(View.GONE);
                pplayer.requestFocus();
            }
        });

        this.seekbarinfinite.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The update loop's setProgress calls also reach this
                // listener with fromUser false and must not seek, or every tick would reposition
                // the player. A drag also resumes playback, but the update runnable is not
                // re-posted here, so the labels keep changing only if a loop is still scheduled.
                if(mediaPlayer != null && fromUser){
                    mediaPlayer.seekTo(progress);
                    mediaPlayer.start();
                    pplayer.setVisibility(View.GONE);
                    ppause.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

    public void setPlaynext(ImageView iv_next_click) {
        this.IV_next_click=iv_next_click;
    }

    /**
     * Lets the update loop show LL_sug once playback passes positionfinal; the flag is read on
     * every tick.
     */
    public void setNEXT(boolean nextcapitulo) {
        this.Nextcapitulo=nextcapitulo;
    }

    /**
     * Stops the update loop first, then saves the current offset into position so the next play
     * resumes from this point.
     */
    private void pause(){
        mediaPlayer.pause();
        durationHandler.removeCallbacks(updateSeekBarTime);
        length=mediaPlayer.getCurrentPosition();
        position = mediaPlayer.getCurrentPosition();
    }

    public void setMediaplayer(MediaPlayer mediaplayer){
        this.mediaPlayer=mediaplayer;
        cargaAudio(audio);
    }


    /**
     * Formats one time unit as at least two digits plus suffix a, so 7 with ":" gives "07:". When
     * lastcero is false a zero value gives an empty string, which drops the hours field for
     * anything under an hour.
     */
    private String number_human_time(int i, String a,boolean lastcero){
        String digitos="";
        String texto="";
        if(i<10){
            digitos="0"+String.valueOf(i);
        }else{
            digitos=String.valueOf(i);
        }
        texto=digitos+a;
        if(!lastcero){
            if(i==0){
                texto="";
            }
        }
        return texto;
    }

    /**
     * Sets the source and calls prepare on the calling thread, so the call blocks until the stream
     * is ready. An IOException only logs and dismisses pDialog, and the player stays unprepared.
     */
    private void cargaAudio(final String audio){
        this.audio=audio;
        try {
            mediaPlayer.setDataSource(this.Miactividad, Uri.parse(audio));
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    // The duration in milliseconds becomes the seek bar maximum, so progress
                    // values can be passed straight to seekTo. audioid then records which URL is
                    // loaded.
                    finalTime = mediaPlayer.getDuration();
                    seekbarinfinite.setMax((int) finalTime);
                    pplayer.setVisibility(View.GONE);
                    ppause.setVisibility(View.VISIBLE);
                    ppause.requestFocus();
                    play();
                    pDialog.dismiss();
                    ppause.setVisibility(View.VISIBLE);
                    isloadinaudio = true;
                    audioid = SuperAudio.this.audio;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            pDialog.dismiss();
        }
    }

    /**
     * Prepares on an AsyncTask while a non-cancelable progress dialog is shown. It reloads only
     * when nothing is loaded yet and the URL differs from audioid. Otherwise it only switches to
     * the pause button and resumes through play.
     */
    private void cargaAudioEnFondo(final String audio){
        pd = new ProgressDialog(this.Miactividad);
        pd.setTitle("Cargando audio...");
        pd.setMessage("Espere un momento...");
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();
        this.audio=audio;
        String cargar="false";
        if(isloadinaudio==false && !audioid.equals(audio)){
            cargar="true";
        }
        if(cargar.equals("true")) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected String doInBackground(Void... params) {
                    // Result codes: "ok" on success and "extrafail" for non-IO exceptions. The
                    // initial "audio" stays when an IOException is swallowed. onPostExecute
                    // handles both non-ok values the same way.
                    String resultado = "audio";
                    try {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(Miactividad, Uri.parse(SuperAudio.this.audio));
                        mediaPlayer.prepare();
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(final MediaPlayer mp) {
                                finalTime = mediaPlayer.getDuration();
                                seekbarinfinite.setMax((int) finalTime);
                                pplayer.setVisibility(View.GONE);
                                ppause.setVisibility(View.VISIBLE);
                                play();
                                ppause.setVisibility(View.VISIBLE);
                                isloadinaudio = true;
                                audioid = SuperAudio.this.audio;
                            }
                        });
                        resultado = "ok";
                    } catch (IOException e) {
                    } catch (Exception extra) {
                        extra.printStackTrace();
                        resultado = "extrafail";
                    }
                    return resultado;
                }

                @Override
                protected void onPostExecute(String result) {
                    pd.dismiss();
                    // Any failure shows an alert. Pressing OK hides the native player layout and
                    // loads the URL in the WebView with JavaScript and plugins enabled.
                    // audioresume keeps that URL, and a download started from the page reloads the
                    // same address in the WebView.
                    if (!result.equals("ok")) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(Miactividad).create();
                        alertDialog.setTitle("Error de audio");
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("No es posible cargar el audio, se intentara recargar.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                LL_audiox.setVisibility(View.GONE);
                                audiowv.setVisibility(View.VISIBLE);
                                audiowv.getSettings().setJavaScriptEnabled(true);
                                audiowv.getSettings().setLoadWithOverviewMode(true);
                                audiowv.getSettings().setUseWideViewPort(true);
                                audiowv.getSettings().setPluginState(WebSettings.PluginState.ON);
                                audiowv.loadUrl(String.valueOf(Uri.parse(SuperAudio.this.audio)));
                                audioresume = String.valueOf(Uri.parse(SuperAudio.this.audio));
                                audiowv.setWebViewClient(new WebViewClient());
                                audiowv.setDownloadListener(new DownloadListener() {
                                    public void onDownloadStart(String urlnuevo, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                                        audiowv.loadUrl(String.valueOf(Uri.parse(SuperAudio.this.audio)));
                                    }
                                });
                            }
                        });
                        alertDialog.show();
                    }
                }
            }.execute((Void[]) null);
        }else{
            pplayer.setVisibility(View.GONE);
            ppause.setVisibility(View.VISIBLE);
            play();
        }
    }

    /**
     * Seeking to position before start makes both a resume and a replay after the end (position 0)
     * begin at the right place. Removing pending callbacks before posting keeps repeated play
     * calls from stacking extra update loops.
     */
    public void play(){
        mediaPlayer.seekTo(position);
        mediaPlayer.start();

        timeElapsed = mediaPlayer.getCurrentPosition();
        seekbarinfinite.setProgress((int) timeElapsed);
        durationHandler.removeCallbacks(updateSeekBarTime);
        durationHandler.postDelayed(updateSeekBarTime, 100);

    }

    //handler to change seekBarTime
    private Runnable updateSeekBarTime = new Runnable() {
        // One tick, run on the handler's thread: it reads the player offset, mirrors it on the
        // seek bar, writes remaining time to duration and elapsed time to durationElapse, then
        // either reposts itself after 100 ms or ends the loop.
        public void run() {
            //get current position
            timeElapsed = mediaPlayer.getCurrentPosition();
            //set seekbar progress
            seekbarinfinite.setProgress((int) timeElapsed);
            //set time remaing
            double timeRemaining = finalTime - timeElapsed;



            // Remaining time as h:m:s without zero padding; each unit subtracts the whole part of
            // the next larger unit. For 3,725,000 ms this gives 1 h, 62-60 = 2 min and 3725-3720 =
            // 5 s, shown as "1:2:5".
            duration.setText(String.format("%d:%d:%d", TimeUnit.MILLISECONDS.toHours((long) timeRemaining), TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toHours((long) timeRemaining)), TimeUnit.MILLISECONDS.toSeconds((long) timeRemaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining))));


            // Splits elapsed time into clock fields, with hours wrapping at 24. For 65,000 ms,
            // seconds = 65 % 60 = 5, minutes = 1 and hours = 0, so the label reads "01:05" with
            // the hours part dropped.
            int seconds = (int) (timeElapsed / 1000) % 60 ;
            int minutes = (int) ((timeElapsed / (1000*60.0)) % 60);
            int hours   = (int) ((timeElapsed / (1000*60*60.0)) % 24);

            String transcurrido="";
            transcurrido=transcurrido+number_human_time(hours,":",false);
            transcurrido=transcurrido+number_human_time(minutes,":",true);
            transcurrido=transcurrido+number_human_time(seconds,"",true);
            durationElapse.setText(transcurrido);


            // LL_sug appears only when Nextcapitulo is set and a positive positionfinal has been
            // reached. Before that point it is hidden on every tick; past it with Nextcapitulo
            // off, its visibility is left unchanged.
            if (timeElapsed>=positionfinal && positionfinal>0){
                if(Nextcapitulo){
                    if(LL_sug!=null) {
                        LL_sug.setVisibility(View.VISIBLE);
                    }
                }
            }else{
                if(LL_sug!=null) {
                    LL_sug.setVisibility(View.GONE);
                }
            }

            // Anything within 1000 ms of the end counts as finished. The loop stops by not
            // reposting, Finalizo is raised, and position returns to 0 so the next play starts
            // from the beginning.
            if (timeRemaining<=1000){//FINALIZO
                pplayer.setVisibility(View.VISIBLE);
                ppause.setVisibility(View.GONE);
                Finalizo=true;
                position=0;
                seekbarinfinite.setProgress(0);
            }else{
                //repeat yourself that again in 100 miliseconds
                durationHandler.postDelayed(this, 100);
            }
        }
    };



}
