package com.velverex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Base64;

public class PlayerPrefsSeeder {
    private static String decodeBase64(String value) {
        return new String(Base64.getDecoder().decode(value));
    }

    // Writes fixed gold and gem values into the player prefs.
    public static void writeDefaultPrefs(Context context) {
        String prefName = decodeBase64("Y29tLmdvc3BlZWQuc3RyZWV0LnJpZGVyLnYyLnBsYXllcnByZWZz");
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String key1 = decodeBase64("dG90YWxHb2xk");
        editor.putString(key1, "1342177279");

        String key2 = decodeBase64("dG90YWxHZW0=");
        editor.putString(key2, "1342177279");

        editor.apply();
    }
}
