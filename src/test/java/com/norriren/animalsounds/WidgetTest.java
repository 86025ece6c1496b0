/*
 * Robolectric tests for the home-screen widget: a shadow AppWidgetManager binds id 7 to
 * WidgetProvider, broadcasts are sent to that provider, and the views it pushes are read back and
 * clicked. Every test relies on the @Before step having already drawn the widget, because
 * drawnImage and tap read the views the shadow manager recorded. The first test follows one widget
 * from its first tap, through configuration and sound toggling, to deletion. The other two check
 * the configuration screen directly, with and without an id.
 */
package com.norriren.animalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTestBase {
    /**
     * Any id works; it also suffixes the preference keys, giving "widgetRaw7" and
     * "widgetDrawable7".
     */
    private static final int WIDGET = 7;
    private ShadowAppWidgetManager widgets;
    private ComponentName provider;

    @Before
    public void placeWidget() {
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        provider = new ComponentName(app, WidgetProvider.class);
        widgets.bindAppWidgetId(WIDGET, provider);
        // Without this first update, getViewFor would have no views to read or click.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    }

    private void broadcast(String action) {
        // The id goes in both as the array that update and delete broadcasts carry and as a single
        // extra, so the receiver finds 7 whichever form it reads.
        app.sendBroadcast(new Intent(action).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET})
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET));
        // Callers assert right after, so the broadcast must be handled before this returns.
        idle();
    }

    private int drawnImage() {
        ImageView icon = widgets.getViewFor(WIDGET).findViewById(R.id.imgWidgetIcon);
        // The shadow keeps the resource id the drawable was loaded from, so it can be compared
        // with R.drawable constants.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private void tap() {
        // The click goes to the widget root layout, so what happens depends on what the provider
        // attached: the configuration screen while nothing is picked, and a play/pause toggle
        // after a pick.
        widgets.getViewFor(WIDGET).findViewById(R.id.loWidget).performClick();
        idle();
    }

    private WidgetConfigActivity configure(Intent intent) {
        // setup() runs the lifecycle through resume, so the id check and list filling in onCreate
        // have already run.
        return Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup().get();
    }

    @Test
    public void widgetOpensItsConfigurationThenPlaysAndPausesItsSound() {
        assertEquals(R.drawable.bald_eagle, drawnImage());
        tap();
        Intent config = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetConfigActivity.class.getName(), config.getComponent().getClassName());
        assertEquals(WIDGET, config.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        ListView sounds = list(configure(config), R.id.lstSounds);
        shadowOf(sounds).performItemClick(shadowOf(sounds).findIndexOfItemContainingText("Canada Goose"));
        tap();
        assertEquals(rawFor("Canada Goose"), shadowOf(lastPlayer()).getSourceResId());
        assertTrue(lastPlayer().isPlaying());
        assertEquals(0.6f, shadowOf(lastPlayer()).getLeftVolume(), 0.001f);
        tap();
        assertFalse(lastPlayer().isPlaying());

        // On a device each broadcast reaches a new receiver; the taps still toggle the one player.
        Intent click = new Intent("com.norriren.animalsounds.ClickWidgetAction").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET);
        // Counting players here shows that the pause and resume below reuse the existing player.
        int created = players.size();
        new WidgetProvider().onReceive(app, click);
        assertTrue(lastPlayer().isPlaying());
        new WidgetProvider().onReceive(app, click);
        assertFalse(lastPlayer().isPlaying());
        assertEquals(created, players.size());
        // Once a sound has completed, the next tap plays it with a new player.
        new WidgetProvider().onReceive(app, click);
        // Ending playback this way makes the next tap build a player, so the count rises to
        // created + 1.
        shadowOf(lastPlayer()).invokeCompletionListener();
        new WidgetProvider().onReceive(app, click);
        assertEquals(created + 1, players.size());
        assertTrue(lastPlayer().isPlaying());

        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED);
        assertFalse(prefs().contains("widgetRaw" + WIDGET));
        assertFalse(prefs().contains("widgetDrawable" + WIDGET));
    }

    @Test
    public void configurationStoresThePickRedrawsTheWidgetAndReturnsItsId() {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, WidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET);
        WidgetConfigActivity config = configure(intent);
        ListView sounds = list(config, R.id.lstSounds);
        assertEquals(72, sounds.getAdapter().getCount());
        assertSortedIgnoringCase(sounds);
        // Until a sound is picked, the result stays cancelled, so leaving the screen does not
        // confirm the widget.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());

        shadowOf(sounds).performItemClick(shadowOf(sounds).findIndexOfItemContainingText("Horse"));
        assertEquals(R.drawable.horse, prefs().getInt("widgetDrawable" + WIDGET, 0));
        assertEquals(rawFor("Horse"), prefs().getInt("widgetRaw" + WIDGET, 0));
        assertEquals(R.drawable.horse, drawnImage());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(WIDGET, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(config.isFinishing());
    }

    @Test
    public void configurationWithoutAValidIdFinishesCancelled() {
        // No id extra is sent, so the activity has no valid widget to configure.
        WidgetConfigActivity config = configure(new Intent(app, WidgetConfigActivity.class));
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
    }
}
