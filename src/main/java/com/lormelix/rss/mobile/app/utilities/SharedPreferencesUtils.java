/*
 * Stores and reads string values in one private preferences file. Clearing wipes that file but
 * restores the lang and baseUrl entries.
 */
package com.lormelix.rss.mobile.app.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private static final String PREF_NAME = "MyAppPreferences";

    public static void clearSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Both values are read before clearing. A key that was absent comes back as an empty
        // string, so it exists afterwards with the value "".
        String lang = sharedPreferences.getString("lang", "");
        String baseUrl = sharedPreferences.getString("baseUrl", "");

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();

        // The editor is reused after the first apply. This second apply writes back only the two
        // saved entries.
        editor.putString("lang", lang);
        editor.putString("baseUrl", baseUrl);
        editor.apply();
    }

    public static String getData(Context context, String key, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns defaultValue when the key has never been saved.
        String data = sharedPreferences.getString(key, defaultValue);
        return data;
    }

    public static void saveData(Context context, String key, String data) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, data);
        editor.apply();
    }

}
