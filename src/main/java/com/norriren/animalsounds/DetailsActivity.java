package com.norriren.animalsounds;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

public class DetailsActivity extends Activity {
    MenuItem playItem;
    SoundListFragment detailsFragment;
    private SharedPreferences prefs;
    int volume;
    private float fontScale;

    /**
     * @return Screen width in dp
     */
    static int getScreenWidthDp(Context context) {
        // screenWidthDp only exists from API 13. Older versions divide pixels by density,
        // truncated, e.g. 480 px at density 1.5 gives 320 dp.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return (int) (dm.widthPixels / dm.density);
        } else {
            return context.getResources().getConfiguration().screenWidthDp;
        }
    }

    /**
     * The menu title is the play state: a "pause" title means the sound is playing. playItem is set
     * by the menu, and detailsFragment in onCreate, both when first created and when recreated.
     */
    private void togglePlayback() {
        if (playItem.getTitle().equals(getString(R.string.pause))) {
            detailsFragment.player.pause();
            playItem.setTitle(R.string.play);
            playItem.setIcon(getResources().getDrawable(android.R.drawable.ic_media_play));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            detailsFragment.player.start();
            playItem.setTitle(R.string.pause);
            playItem.setIcon(getResources().getDrawable(android.R.drawable.ic_media_pause));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any font scale change closes this screen rather than rebuilding it; fontScale holds the
        // value read in onCreate.
        if (newConfig.fontScale != fontScale) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        ThemeLocaleUtils.applyLanguagePref(DetailsActivity.this, prefs, R.string.app_name);
        ThemeLocaleUtils.applyThemePref(prefs, DetailsActivity.this);
        // The volume defaults to 3 when no preference has been saved.
        volume = prefs.getInt("volume", 3);

        super.onCreate(savedInstanceState);

        fontScale = getResources().getConfiguration().fontScale;

        // If the screen is wide enough, the details are shown in-line with the list
        // so we don't need this activity.
        if (getScreenWidthDp(this) > 600) {
            finish();
            return;
        }

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would create a duplicate; the field is pointed at the restored one instead.
        if (savedInstanceState == null) {
            // During initial setup, plug in the details fragment.
            detailsFragment = new SoundListFragment();
            // The intent extras, including "index", become the fragment's arguments.
            detailsFragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(android.R.id.content, detailsFragment).commit();
        } else {
            detailsFragment = (SoundListFragment) getFragmentManager().findFragmentById(android.R.id.content);
        }

        ThemeLocaleUtils.disableActionBarTouchFocus(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the main menu, but hides settings and about so only the player item is left.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        (menu.findItem(R.id.itmSettings)).setVisible(false).setEnabled(false);
        (menu.findItem(R.id.itmAbout)).setVisible(false).setEnabled(false);
        playItem = menu.findItem(R.id.itmPlayer);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.itmPlayer:
                togglePlayback();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (prefs != null) {
            // Reread on every resume so a change made in settings applies on return.
            volume = prefs.getInt("volume", 3);
        }
    }
}
