/*
 * Drives DetailsActivity through the shared navigation: a category's sound list, the player menu
 * item that pauses and resumes the newest MediaPlayer, the combined all-sounds list, and the
 * favourites list. Favourites are seeded in preferences as totalBookmarks plus indexed
 * favCat/favSound pairs before the screen opens. Pausing and resuming the controller stands in for
 * returning from the info screen.
 */
package com.norriren.animalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DetailsActivityTest extends AppTestBase {

    @Test
    public void categoryListsItsSoundsAndPlayerItemToggles() {
        // Row 4 of the main list is the category titled Water birds, and its second sound is Bald
        // Eagle.
        DetailsActivity details = openCategory(4).get();
        assertEquals("Water birds", details.getTitle().toString());
        ListView sounds = list(details, R.id.lstSounds);
        assertEquals(4, sounds.getAdapter().getCount());
        assertEquals("Bald Eagle", sounds.getAdapter().getItem(1));

        shadowOf(sounds).performItemClick(1);
        assertEquals(rawFor("Bald Eagle"), shadowOf(lastPlayer()).getSourceResId());
        assertTrue(lastPlayer().isPlaying());
        // The same item object is checked after each later click, so its title and visibility
        // changes must happen on this instance.
        MenuItem playItem = details.playItem;
        assertTrue(playItem.isVisible());

        shadowOf(details).clickMenuItem(R.id.itmPlayer);
        assertFalse(lastPlayer().isPlaying());
        assertEquals(details.getString(R.string.play), playItem.getTitle().toString());
        shadowOf(details).clickMenuItem(R.id.itmPlayer);
        assertTrue(lastPlayer().isPlaying());

        // When playback completes, the player item is hidden again.
        shadowOf(lastPlayer()).invokeCompletionListener();
        assertFalse(playItem.isVisible());
    }

    @Test
    public void playerItemStillTogglesAfterTheScreenIsRecreated() {
        // The activity is recreated before any playback, so the player item must reach the player
        // created by the new instance.
        DetailsActivity details = openCategory(7).recreate().get();
        shadowOf(list(details, R.id.lstSounds)).performItemClick(0);
        assertTrue(lastPlayer().isPlaying());

        shadowOf(details).clickMenuItem(R.id.itmPlayer);
        assertFalse(lastPlayer().isPlaying());
        shadowOf(details).clickMenuItem(R.id.itmPlayer);
        assertTrue(lastPlayer().isPlaying());
    }

    @Test
    public void allSoundsAreSortedAndEachRowPlaysAndOpensItsOwnSound() {
        DetailsActivity details = openCategory(0).get();
        ListView sounds = list(details, R.id.lstSounds);
        // Category 0 lists every sound. Each row is clicked in turn, and the assertion message
        // names the sound whose row plays the wrong file.
        assertEquals(117, sounds.getAdapter().getCount());
        assertSortedIgnoringCase(sounds);
        for (int row = 0; row < sounds.getAdapter().getCount(); row++) {
            String name = (String) sounds.getAdapter().getItem(row);
            shadowOf(sounds).performItemClick(row);
            assertEquals(name, rawFor(name), shadowOf(lastPlayer()).getSourceResId());
        }

        int eagle = shadowOf(sounds).findIndexOfItemContainingText("Bald Eagle");
        longClick(sounds, eagle);
        Intent info = shadowOf(details).getNextStartedActivity();
        assertEquals(SoundInfoActivity.class.getName(), info.getComponent().getClassName());
        // The extras carry the sound's own category and position, not its row in the combined
        // list. Bald Eagle is the pair (1, 1), the same pair the favourites preferences use for it
        // below.
        assertEquals(1, info.getIntExtra("category", -1));
        assertEquals(1, info.getIntExtra("sound", -1));
    }

    @Test
    public void favouritesListRandomRowAndRefreshAfterInfoScreen() {
        // The seeded pairs are Bald Eagle (1, 1) and American Robin (3, 0), as the assertions that
        // follow show.
        prefs().edit().putInt("totalBookmarks", 2).putInt("favCat0", 1).putInt("favSound0", 1)
                .putInt("favCat1", 3).putInt("favSound1", 0).commit();
        ActivityController<DetailsActivity> controller = openCategory(1);
        DetailsActivity details = controller.get();
        ListView favourites = list(details, R.id.lstSounds);
        // With two favourites, a random-favourite row comes first, which makes three rows.
        assertEquals(3, favourites.getAdapter().getCount());
        assertEquals(details.getString(R.string.randomFavorite), favourites.getAdapter().getItem(0));

        shadowOf(favourites).performItemClick(2);
        assertEquals(rawFor("American Robin"), shadowOf(lastPlayer()).getSourceResId());
        shadowOf(favourites).performItemClick(0);
        String toast = ShadowToast.getTextOfLatestToast();
        // The random row may pick either favourite, so both names are accepted; the test then
        // checks that the toasted name is the sound that played.
        assertTrue(toast.equals("Bald Eagle") || toast.equals("American Robin"));
        assertEquals(rawFor(toast), shadowOf(lastPlayer()).getSourceResId());

        // Removing the eagle on its info screen shows in the list on return.
        longClick(favourites, 1);
        SoundInfoActivity info = follow(details, SoundInfoActivity.class).get();
        assertEquals("Bald Eagle", text(info, R.id.txtTitle));
        info.onOptionsItemSelected(menu(info).findItem(R.id.itmFav));
        // Pausing and resuming reloads the list from preferences. The list is then fetched again
        // so populateItems lays out the new rows.
        controller.pause().resume();
        favourites = list(details, R.id.lstSounds);
        assertEquals(1, favourites.getAdapter().getCount());
        assertEquals("American Robin", favourites.getAdapter().getItem(0));

        // With one favourite there is no random row: row 0 plays and opens that favourite.
        shadowOf(favourites).performItemClick(0);
        assertEquals(rawFor("American Robin"), shadowOf(lastPlayer()).getSourceResId());
        longClick(favourites, 0);
        info = follow(details, SoundInfoActivity.class).get();
        info.onOptionsItemSelected(menu(info).findItem(R.id.itmFav));
        controller.pause().resume();
        assertEquals(0, list(details, R.id.lstSounds).getAdapter().getCount());
        // An empty favourites list shows the txtEmpty view.
        assertEquals(View.VISIBLE, details.findViewById(R.id.txtEmpty).getVisibility());
    }
}
