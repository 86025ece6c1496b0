/*
 * Hosts the category list and, on wide layouts, the details pane, and owns the play/pause menu
 * item that both fragments show, hide and drive. The item's title doubles as the play state, and
 * playFromDetails picks whether it toggles the list's random player or the details player. The
 * volume preference is read in onCreate and again in onResume, so a change made in
 * SettingsActivity applies on return. A font scale change recreates the activity.
 */
package com.norriren.animalsounds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

public class MainActivity extends ThemeAwareActivity {
    /**
     * Set in onCreateOptionsMenu, so it is null until the menu exists.
     */
    MenuItem playItem;
    private SharedPreferences prefs;
    /**
     * Volume step read by ItemsFragment; defaults to 3.
     */
    int volume;
    private float fontScale;
    private int theme;
    private boolean settingsOpened = false;
    /**
     * Set false by ItemsFragment when it starts a random sound.
     */
    boolean playFromDetails = false;

    private void togglePlayback(boolean fromDetails) {
        ItemsFragment itemsFragment = (ItemsFragment) getFragmentManager().findFragmentById(R.id.fgCategories);
        SoundListFragment soundDetailsFragment = null;
        if (getFragmentManager().findFragmentById(R.id.fgDetails) != null) {
            soundDetailsFragment = (SoundListFragment) getFragmentManager().findFragmentById(R.id.fgDetails);
        }

        // A "pause" title means a sound is playing, so this branch pauses it; keep-screen-on is
        // held only while playing.
        if (playItem.getTitle().equals(getString(R.string.pause))) {
            if (fromDetails) {
                soundDetailsFragment.player.pause();
            } else {
                itemsFragment.mediaPlayer.pause();
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            playItem.setTitle(R.string.play);
            playItem.setIcon(getResources().getDrawable(android.R.drawable.ic_media_play));
        } else {
            if (fromDetails) {
                soundDetailsFragment.player.start();
            } else {
                itemsFragment.mediaPlayer.start();
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            playItem.setTitle(R.string.pause);
            playItem.setIcon(getResources().getDrawable(android.R.drawable.ic_media_pause));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Compared with the scale captured in onCreate; other changes delivered here leave the
        // activity as it is.
        if (newConfig.fontScale != fontScale) {
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        theme = prefs.getInt("themeNew", 0);
        // Preferences are applied before super.onCreate and setContentView so the inflated layout
        // uses them.
        ThemeLocaleUtils.applyLanguagePref(MainActivity.this, prefs, R.string.app_name);
        ThemeLocaleUtils.applyThemePref(prefs, MainActivity.this);
        volume = prefs.getInt("volume", 3);

        super.onCreate(savedInstanceState);

        // The 600 dp threshold matches the one DetailsActivity uses to close itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 && DetailsActivity.getScreenWidthDp(this) > 600) {
            // Wide screens on older versions use a separate layout
            setContentView(R.layout.activity_main_old);
        } else {
            setContentView(R.layout.activity_main);
        }

        // Show EULA if not yet shown
        EulaDialog eula = new EulaDialog(MainActivity.this);
        eula.showEulaIfNeeded();

        fontScale = getResources().getConfiguration().fontScale;

        ThemeLocaleUtils.disableActionBarTouchFocus(MainActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        playItem = menu.findItem(R.id.itmPlayer);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.itmPlayer:
                togglePlayback(playFromDetails);
                break;
            case R.id.itmSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                settingsOpened = true;
                break;
            case R.id.itmAbout:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (prefs != null) {
            volume = prefs.getInt("volume", 3);
        }
    }
}
