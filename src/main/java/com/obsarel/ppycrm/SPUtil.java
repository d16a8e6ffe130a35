/*
 * Static wrapper over one private SharedPreferences file that is opened by init and shared by
 * every getter and setter. init must run before any other call, because the preferences field
 * stays null until then. Setters write with commit, which blocks until the value is stored.
 */
package com.obsarel.ppycrm;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {
    private SPUtil(){}
    private static SharedPreferences preferences;
    public static void init(Context context){
        preferences = context.getSharedPreferences("sldw", Context.MODE_PRIVATE);
    }

    public static String getString(String key){
        // A missing key reads as an empty string, so an unset value looks the same as a stored
        // empty one.
        return preferences.getString(key, "");
    }

    public static void setString(String key, String value){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }




    public static boolean getBoolean(String key)
    {
        return preferences.getBoolean(key, false);

    }

    public static void setBoolean(String key, boolean value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void setInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getInt(String key) {
        // An unset key reads as 0, and a key stored with another type throws ClassCastException.
        return preferences.getInt(key, 0);
    }

    public static void setFloat(String key, float value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static float getFloat(String key) {
        return preferences.getFloat(key, 0);
    }

    /**
     * Reads the fixed key is_filter that setFilter writes.
     */
    public static boolean getIsFilter() {
        return preferences.getBoolean("is_filter", false);
    }

    public static void setFilter(boolean value){
        preferences.edit().putBoolean("is_filter", value).commit();
    }


}
