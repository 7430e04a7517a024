/*
 * Gives static access to one private SharedPreferences file named "pref". initialize has to run
 * before any get or put, because sp stays null until then. The getters return -1, "-1" or false
 * for a missing key. Each put opens an editor, writes one key and commits it synchronously,
 * ignoring the result of commit.
 */
package databackup.application.com.databackup;

import android.content.Context;
import android.content.SharedPreferences;

public class StoredVariable {
    private static SharedPreferences sp;
    private static SharedPreferences.Editor editor;
    public static boolean isInitialized=false;

    public static void initialize(Context context){
        sp=context.getSharedPreferences("pref",Context.MODE_PRIVATE);
        isInitialized=true;
    }


    public static int getInt(String key){
        return sp.getInt(key,-1);
    }

    public static String getString(String key){
        return sp.getString(key,"-1");
    }

    public static boolean getBoolean(String key){return sp.getBoolean(key,false);}

    public static void putValue(String key,int val){
        editor=sp.edit();
        editor.putInt(key, val);
        editor.commit();
    }

    public static void putValue(String key,boolean val){
        editor=sp.edit();
        editor.putBoolean(key,val);
        editor.commit();
    }


    public static void putValue(String key,String val){
        editor=sp.edit();
        editor.putString(key,val);
        editor.commit();
    }
}
