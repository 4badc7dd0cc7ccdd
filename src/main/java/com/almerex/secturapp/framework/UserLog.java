/*
 * Keeps the signed-in user's session in the private SharedPreferences file "bayer_es". SetLog
 * copies fields from a login response, the typed getters read them back with fallbacks such as
 * "0", "" or "{}", and kill overwrites them with signed-out values. Tags are stored as one
 * bracketed, quoted string that addTags and delTags edit by text replacement rather than by
 * parsing. Every write method opens its own editor and calls commit, so writes are synchronous and
 * visible to the next read. seters and geters give untyped access to any key in the same file.
 */
package com.almerex.secturapp.framework;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONObject;

public class UserLog {
    private Context Micontexto;


    // Constructor to the class
    public UserLog(Context context){
        // The context is used only to open the preferences file, which every method fetches again
        // by name.
        Micontexto=context;
    }

    /**
     * Reads fields through JsonGETER under the response's keys and writes them under local keys,
     * some renamed: uid becomes userid, tokenRefresh becomes tokenrefresh, and susActiva becomes
     * susactivausuario. Any stored passusuario entry is removed. Always returns true, even when
     * the tag step throws.
     */
    public boolean SetLog(JSONObject resultado){
        JsonGETER jsonGETERPOST=new JsonGETER();
        jsonGETERPOST.setJson(resultado);
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("userid", jsonGETERPOST.GETTER("uid"));
        prefsEditor.putString("tokenName", jsonGETERPOST.GETTER("tokenName"));
        prefsEditor.putString("email", jsonGETERPOST.GETTER("email"));
        prefsEditor.putString("token", jsonGETERPOST.GETTER("token"));
        prefsEditor.putString("tokenrefresh", jsonGETERPOST.GETTER("tokenRefresh"));
        prefsEditor.remove("passusuario");
        prefsEditor.putString("susactivausuario", jsonGETERPOST.GETTER("susActiva"));
        // Cleared first, so the tags entry stays empty if reading or splitting the tags field
        // throws before the finally block below runs.
        prefsEditor.putString("tags","");
        prefsEditor.putString("tagsTexto","");
        //AGREGAR LOS INTERESES
        try {
            // Flattens the tags value by stripping brackets, spaces and quotes, then splitting on
            // commas, so ["a", "b"] gives the items a and b.
            String Array[] = jsonGETERPOST.GETTER("tags").replace("[", "").replace("]", "").replace(" ", "").replace("\"", "").split(",");

            JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("usuarios_" + jsonGETERPOST.GETTER("uid"), "1");
                for (int i = 0; i < Array.length; i++) {
                    jsonObject.put(Array[i], "1");
                }
            }
            catch (Exception e){}
            finally {
            // Runs in finally, so the tags entry is written even if filling the JSON object
            // failed. The raw tags string gets the user marker appended: tags ["a"] with uid 7 are
            // stored as ["a"],"usuarios_7".
            prefsEditor.putString("tags",jsonGETERPOST.GETTER("tags")+",\"usuarios_"+jsonGETERPOST.GETTER("uid")+"\"");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Nothing is persisted until this commit, so an exception thrown outside the inner try
        // blocks leaves the previous session values in place.
        prefsEditor.commit();
        return true;
    }

    public void addTags(String tag){
        // Removes every ] and then appends the new entry plus a closing bracket, so ["a"] with tag
        // b becomes ["a","b"]. Adding the same tag twice stores it twice.
        String t=GetTags().replace("]","");

        t=t+",\""+tag+"\"]";
        Logan.MSG("addTags",t);
        setTags(t);
    }

    public void delTags(String tag){
        String t=GetTags();
        // Removes every occurrence of the comma-prefixed entry, so duplicates all go. A tag stored
        // without a leading comma, such as the first element of ["a","b"], does not match and
        // stays.
        t=t.replace(",\""+tag+"\"","");
        Logan.MSG("delTags",t);
        setTags(t);
    }
    public void killTags(){
        // Splits the stored tags the same way SetLog does and collects them into a list local to
        // this method; no preference is changed.
        String Array[] = GetTags().replace("[", "").replace("]", "").replace(" ", "").replace("\"", "").split(",");

        ArrayList<String> al = new ArrayList<>();

        for (int i = 0; i < Array.length; i++) {
            al.add(Array[i]);
        }




    }

    public void kill(final Activity activityMy){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        killTags();
        // Resets session keys to signed-out values; userid "0" matches what getUser returns when
        // the key is absent. passusuario is set to an empty string here instead of being removed
        // as in SetLog. Keys such as name, files, audioxxx, fechas and ra are not reset.
        prefsEditor.putString("userid","0");
        prefsEditor.putString("tokenName","");
        prefsEditor.putString("email","");
        prefsEditor.putString("token","");
        prefsEditor.putString("tokenrefresh", "");
        prefsEditor.putString("passusuario", "");
        prefsEditor.putString("susactivausuario", "0");
        prefsEditor.putString("tags","");
        prefsEditor.putString("tagsTexto","");
        prefsEditor.putString("revisaSuscripcion","0");
        prefsEditor.putString("suscripcionGlobal","0");
        prefsEditor.putString("firmadoGlobal","0");



        prefsEditor.commit();

    }

    public void setTags(String data){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("tags",data);
        prefsEditor.commit();
    }

    public String GetTags(){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        // Returns "{}" when no tags entry exists, not an empty bracketed list.
        return mPrefs.getString("tags", "{}");
    }

    public String getToken(){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        return mPrefs.getString("token", "");
    }

    public String getRefreshAc(){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        return mPrefs.getString("ra", "0");
    }
    public String getfiles(){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        return mPrefs.getString("files", "{}");
    }

    public String getSocio(){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        return mPrefs.getString("isocio", "0");
    }

    public String getUser(){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        return mPrefs.getString("userid", "0");

    }

    public String getsusactivausuario(){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        String d =mPrefs.getString("susactivausuario", "0");
        // An empty stored value is reported as "0", the same as a missing key.
        if(d.equals(""))d="0";
        return d;
    }

    public void setsusactivausuario(String d){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("susactivausuario", d);
        prefsEditor.commit();
    }


    /**
     * The audio file list lives under its own key, audioxxx, separate from files; both default to
     * "{}".
     */
    public String getfilesAudio(){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        return mPrefs.getString("audioxxx", "{}");
    }

    public void setFiles(String d){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("files", d);
        prefsEditor.commit();
    }

    public void settRefreshAc(String d){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("ra", d);
        prefsEditor.commit();
    }



    public void setUser(String d){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("userid", d);
        prefsEditor.commit();
    }

    public void setFilesAudio(String d){
        Logan.MSG("setFilesAudio",d);
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("audioxxx", d);
        prefsEditor.commit();
    }

    public void setFechaSincronizada(String fecha){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("fechas", fecha);
        prefsEditor.commit();
    }

    public String getFechaSincronizada(){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        return mPrefs.getString("fechas", "");
    }
    public String GetTokenRefresh(){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        return mPrefs.getString("tokenrefresh", "");
    }

    public void setName(String nombre){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("name", nombre);
        prefsEditor.commit();
    }

    public void setTokenrefresh(String tokenrefresh){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("tokenrefresh", tokenrefresh);
        prefsEditor.commit();
    }


    public void setToken(String tk){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("token", tk);
        prefsEditor.commit();
    }


    /**
     * Writes a string under any key in the same file; read it back with the geters overload that
     * takes a String default.
     */
    public void seters(String key,String data){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString(key, data);
        prefsEditor.commit();
    }

    public String geters(String key,String defalt){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        return mPrefs.getString(key, defalt);
    }

    public void seters(String key,int data){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putInt(key, data);
        prefsEditor.commit();
    }

    /**
     * SharedPreferences.getInt throws ClassCastException if the key holds a string, so keys read
     * here must be written through the int overload of seters.
     */
    public int geters(String key,int defalt){
        SharedPreferences mPrefs = Micontexto.getSharedPreferences("bayer_es",Context.MODE_PRIVATE);
        return mPrefs.getInt(key, defalt);
    }









}
