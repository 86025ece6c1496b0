/*
 * Shared Robolectric set-up for the app's tests. Before each test it gives every MediaPlayer
 * source the same fake media info and records each player the app creates. Its helpers launch
 * MainActivity past the first-run dialog and follow the start intents an activity issues, to reach
 * the details, info and settings screens. The navigation helpers chain: openInfo calls
 * openCategory, which calls startMain and then follow, and each call builds fresh activities. idle
 * drains the paused main looper so that posted work finishes before assertions read the results.
 */
package com.norriren.animalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Host set-up shared by the tests: media the players can open, the app's start and navigation. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The application Robolectric built for this test; the preferences, resources and system
     * services read through it are the same ones the activities use.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /** Every MediaPlayer the app creates, oldest first. */
    final List<MediaPlayer> players = new ArrayList<>();
    /**
     * The length in milliseconds that every fake source reports. The provider lambda reads this
     * field each time a source is looked up, so a test can change it before opening a screen.
     */
    int mediaDuration = 1000;

    @Before
    public void hostMedia() {
        // Every data source gets the same media info: a duration of mediaDuration and a
        // preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaDuration, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Each test starts with a non-zero music stream, because with the stream at 0 a pick shows
        // the muted warning instead.
        setMusicVolume(8);
    }

    void setMusicVolume(int volume) {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("settings", 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    MediaPlayer lastPlayer() {
        // Throws IndexOutOfBoundsException if no player has been created yet.
        return players.get(players.size() - 1);
    }

    /** The raw resource of a sound name; the placeholder files are named after the sounds. */
    int rawFor(String name) {
        // Lower-cases the name and turns each run of non-letters into one underscore, so "Bald
        // Eagle" becomes bald_eagle. getIdentifier returns 0 for a name with no raw file.
        return app.getResources().getIdentifier(name.toLowerCase().replaceAll("[^a-z]+", "_"), "raw", app.getPackageName());
    }

    byte[] rawBytes(int id) throws IOException {
        try (InputStream in = app.getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets another app on the device handle the intents that match {@code filter}. */
    void installHandler(IntentFilter filter) throws Exception {
        ComponentName handler = new ComponentName("org.example.handler", "org.example.handler.Handler");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        // Implicit activity intents are resolved with CATEGORY_DEFAULT, so without it the filter
        // would not match a plain startActivity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    void installDocumentPicker() throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted, so both the zip export request and the audio/ogg save request
        // resolve to this handler.
        filter.addDataType("*/*");
        installHandler(filter);
    }

    /** MainActivity from the launcher intent, behind the first-run dialog's OK. */
    ActivityController<MainActivity> startMain() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is shown only while the eula preference is unset, so on later starts the
        // latest dialog may be null or already closed.
        if (eula != null && eula.isShowing()) {
            eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs whatever the OK click posted to the main looper before the caller goes on.
            idle();
        }
        return main;
    }

    /** Starts the activity that {@code from} asked for last, as the system would. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each follow needs a new start.
        // If nothing was started, the intent is null and the call fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    static ListView list(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        // Lays out the rows so that item clicks and getChildAt can find row views.
        shadowOf(list).populateItems();
        return list;
    }

    static void assertSortedIgnoringCase(ListView list) {
        // Each row is compared with the row before it. Because the check is strictly less-than,
        // two names that differ only in case also fail.
        for (int row = 1; row < list.getAdapter().getCount(); row++) {
            assertTrue(((String) list.getAdapter().getItem(row - 1)).compareToIgnoreCase((String) list.getAdapter().getItem(row)) < 0);
        }
    }

    static void longClick(ListView list, int position) {
        // The listener is called directly, with the row index passed as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    /** The options menu as the window builds it, for screens whose items are kept privately. */
    static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // The activity inflates its items into this standalone menu, so items found here are
        // separate from the menu its window holds.
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The main screen's category row, opened in DetailsActivity on a narrow screen. */
    ActivityController<DetailsActivity> openCategory(int row) {
        MainActivity main = startMain().get();
        shadowOf(list(main, android.R.id.list)).performItemClick(row);
        return follow(main, DetailsActivity.class);
    }

    /** The info screen of a category's sound, opened by a long press in its list. */
    ActivityController<SoundInfoActivity> openInfo(int row, int position) {
        DetailsActivity details = openCategory(row).get();
        longClick(list(details, R.id.lstSounds), position);
        return follow(details, SoundInfoActivity.class);
    }

    /** Settings, opened from the main screen's menu. */
    static ActivityController<SettingsActivity> openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.itmSettings);
        return follow(main, SettingsActivity.class);
    }

    ActivityController<SettingsActivity> openSettings() {
        return openSettings(startMain().get());
    }
}
