/*
 * Base activity that recreates itself when the stored theme, or below Android 13 the stored
 * language, differs from the value read in onCreate. The check runs on each focus gain after the
 * first, so returning from a screen that changed either setting rebuilds the activity with it.
 */
package com.norriren.animalsounds;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

public class ThemeAwareActivity extends Activity {

    private int lastLang;
    private int lastTheme;
    private SharedPreferences prefs;
    private boolean hasFocusedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            lastLang = prefs.getInt("lang", -1);
        }
        lastTheme = prefs.getInt("themeNew", 0);
        hasFocusedOnce = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first focus gain after onCreate is skipped because the values were just read.
        if (hasFocusedOnce && hasFocus) {
            //recreate the activity if the language or theme changed while it was in the background
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && lastLang != prefs.getInt("lang", -1)) || lastTheme != prefs.getInt("themeNew", 0)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    recreate();
                } else {
                    // Where recreate() is unavailable, a fresh instance is started and this one
                    // finished.
                    startActivity(new Intent(this, getClass()));
                    finish();
                }
            }
        }
        hasFocusedOnce = true;
    }
}
