/*
 * Covers the limitAudio restriction. The app answers the system's restriction-entries broadcast
 * with a single boolean entry. When limitAudio is stored as a restriction, every playback path
 * uses a fixed low volume and the volume setting is hidden.
 */
package com.norriren.animalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.os.Bundle;
import android.os.UserManager;
import android.view.View;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RestrictedProfileTest extends AppTestBase {

    /**
     * Sends the ordered broadcast that asks for restriction entries, carrying the stored bundle,
     * and collects the entries the app's receiver puts in its result extras.
     */
    private List<RestrictionEntry> askForEntries(boolean stored) {
        Bundle restrictions = new Bundle();
        restrictions.putBoolean("limitAudio", stored);
        Intent ask = new Intent(Intent.ACTION_GET_RESTRICTION_ENTRIES).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_RESTRICTIONS_BUNDLE, restrictions);
        List<RestrictionEntry> entries = new ArrayList<>();
        app.sendOrderedBroadcast(ask, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                assertEquals(Activity.RESULT_OK, getResultCode());
                entries.addAll(getResultExtras(true).<RestrictionEntry>getParcelableArrayList(Intent.EXTRA_RESTRICTIONS_LIST));
            }
        }, null, Activity.RESULT_CANCELED, null, null);
        // Idling delivers the broadcast to the app's receiver and then to the final receiver
        // before entries is returned.
        idle();
        return entries;
    }

    @Test
    public void offersOneLimitAudioEntryPreselectedFromTheStoredBundle() {
        List<RestrictionEntry> entries = askForEntries(true);
        assertEquals(1, entries.size());
        RestrictionEntry limit = entries.get(0);
        assertEquals("limitAudio", limit.getKey());
        assertEquals(RestrictionEntry.TYPE_BOOLEAN, limit.getType());
        assertEquals(app.getString(R.string.limitAudio), limit.getTitle());
        // The entry's selected state follows the stored value: true for this request and false for
        // the second one.
        assertTrue(limit.getSelectedState());
        assertFalse(askForEntries(false).get(0).getSelectedState());
    }

    @Test
    public void limitedAudioPlaysEverySoundAtATenthAndHidesTheVolumeSetting() {
        Bundle limited = new Bundle();
        limited.putBoolean("limitAudio", true);
        // The restriction is set before any screen starts, so no screen runs without it.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setApplicationRestrictions(app.getPackageName(), limited);

        MainActivity main = startMain().get();
        shadowOf(list(main, android.R.id.list)).performItemClick(2);
        // Each check reads the newest player, so every path checked here must create its own
        // player.
        assertEquals(0.1f, shadowOf(lastPlayer()).getLeftVolume(), 0.001f);

        DetailsActivity details = openCategory(4).get();
        shadowOf(list(details, R.id.lstSounds)).performItemClick(1);
        assertEquals(0.1f, shadowOf(lastPlayer()).getLeftVolume(), 0.001f);

        SoundInfoActivity info = openInfo(4, 1).get();
        assertEquals(0.1f, shadowOf(lastPlayer()).getLeftVolume(), 0.001f);
        info.findViewById(R.id.btnPlay).performClick();
        assertEquals(0.1f, shadowOf(lastPlayer()).getLeftVolume(), 0.001f);

        ComponentName provider = new ComponentName(app, WidgetProvider.class);
        // widgetRaw3 holds the raw id that the widget with id 3 plays, and the click broadcast
        // names that same id.
        prefs().edit().putInt("widgetRaw3", rawFor("Bald Eagle")).commit();
        app.sendBroadcast(new Intent("com.norriren.animalsounds.ClickWidgetAction").setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3));
        idle();
        assertEquals(0.1f, shadowOf(lastPlayer()).getLeftVolume(), 0.001f);

        SettingsActivity settings = openSettings().get();
        // Both the spinner and its label are gone under the restriction.
        assertEquals(View.GONE, settings.findViewById(R.id.spnVolume).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.txtVolume).getVisibility());
    }
}
