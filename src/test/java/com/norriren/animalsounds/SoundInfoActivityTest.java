/*
 * Tests the sound info screen opened from a category row: its title, picture, duration and credit,
 * and the play/stop button and loop box. It also covers the favourite menu item, which edits the
 * indexed favourites in preferences, and saving the raw sound to a document chosen through a
 * create-document request.
 */
package com.norriren.animalsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SoundInfoActivityTest extends AppTestBase {

    @Test
    public void infoScreenShowsTheSoundAndPlaysStopsAndLoopsIt() {
        // Category row 4, sound 1 is Bald Eagle, whose picture is built from
        // R.drawable.bald_eagle.
        SoundInfoActivity info = openInfo(4, 1).get();
        assertEquals("Bald Eagle", text(info, R.id.txtTitle));
        ImageView image = info.findViewById(R.id.imgAnimal);
        assertEquals(R.drawable.bald_eagle, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The default 1000 ms duration shows as 00:01.
        assertEquals("00:01", text(info, R.id.txtTime));
        assertEquals("Bald Eagle: placeholder tone (public domain)", text(info, R.id.txtCredit));

        Button play = info.findViewById(R.id.btnPlay);
        play.performClick();
        assertTrue(lastPlayer().isPlaying());
        assertEquals(rawFor("Bald Eagle"), shadowOf(lastPlayer()).getSourceResId());
        // The button text switches between stop and play with each click.
        assertEquals(info.getString(R.string.stopSound), play.getText().toString());
        play.performClick();
        assertFalse(lastPlayer().isPlaying());
        assertEquals(info.getString(R.string.playSound), play.getText().toString());

        info.findViewById(R.id.cbLoop).performClick();
        // Ticking the loop box makes the current player loop.
        assertTrue(lastPlayer().isLooping());
    }

    @Test
    public void durationIsMinutesAndSecondsWithAOneSecondFloor() {
        mediaDuration = 75000;
        // 75000 ms is 75 seconds, which shows as 01:15, one minute and fifteen seconds.
        assertEquals("01:15", text(openInfo(3, 0).get(), R.id.txtTime));
        mediaDuration = 400;
        // 400 ms is under one second but still shows as 00:01, not 00:00.
        assertEquals("00:01", text(openInfo(3, 0).get(), R.id.txtTime));
    }

    @Test
    public void favouriteItemAddsAndRemovesTheSound() {
        SoundInfoActivity info = openInfo(4, 1).get();
        // The item comes from a standalone menu, so the title changes asserted below show that the
        // activity updates the item it is passed.
        MenuItem favourite = menu(info).findItem(R.id.itmFav);
        assertEquals(info.getString(R.string.favorite), favourite.getTitle().toString());
        info.onOptionsItemSelected(favourite);
        assertEquals(info.getString(R.string.favoriteRemove), favourite.getTitle().toString());
        assertEquals(1, prefs().getInt("totalBookmarks", 0));
        assertEquals(1, prefs().getInt("favCat0", -1));
        // The first favourite is stored at index 0 as category 1, sound 1.
        assertEquals(1, prefs().getInt("favSound0", -1));

        MainActivity main = startMain().get();
        shadowOf(list(main, android.R.id.list)).performItemClick(1);
        // Main row 1 opens the favourites list, which must now list the eagle.
        ListView favourites = list(follow(main, DetailsActivity.class).get(), R.id.lstSounds);
        assertEquals("Bald Eagle", favourites.getAdapter().getItem(0));

        info.onOptionsItemSelected(favourite);
        assertEquals(info.getString(R.string.favorite), favourite.getTitle().toString());
        // Removing the favourite brings the count back to 0.
        assertEquals(0, prefs().getInt("totalBookmarks", -1));
    }

    @Test
    public void removingAFavouriteShiftsTheLaterOnesDown() {
        // The eagle, pair (1, 1), is seeded as the middle of three favourites.
        prefs().edit().putInt("totalBookmarks", 3).putInt("favCat0", 3).putInt("favSound0", 0)
                .putInt("favCat1", 1).putInt("favSound1", 1).putInt("favCat2", 8).putInt("favSound2", 3).commit();
        SoundInfoActivity info = openInfo(4, 1).get();
        MenuItem favourite = menu(info).findItem(R.id.itmFav);
        // The item already offers removal, because the sound is among the seeded favourites.
        assertEquals(info.getString(R.string.favoriteRemove), favourite.getTitle().toString());
        info.onOptionsItemSelected(favourite);
        assertEquals(2, prefs().getInt("totalBookmarks", -1));
        assertEquals(3, prefs().getInt("favCat0", -1));
        assertEquals(0, prefs().getInt("favSound0", -1));
        assertEquals(8, prefs().getInt("favCat1", -1));
        assertEquals(3, prefs().getInt("favSound1", -1));
        // The entry after the removed one moves from index 2 to index 1, and the keys at the last
        // index are deleted, so the keys still match the count.
        assertFalse(prefs().contains("favCat2"));
    }

    @Test
    public void saveWritesTheRawFileToThePickedDocument() throws Exception {
        installDocumentPicker();
        SoundInfoActivity info = openInfo(4, 1).get();
        info.findViewById(R.id.btnExport).performClick();
        Intent request = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        // The request asks for an ogg document named after the raw resource.
        assertEquals("audio/ogg", request.getType());
        assertEquals("bald_eagle.ogg", request.getStringExtra(Intent.EXTRA_TITLE));

        File document = tmp.newFile("picked.ogg");
        shadowOf(info).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        // The picked document receives exactly the raw resource's bytes.
        assertArrayEquals(rawBytes(rawFor("Bald Eagle")), Files.readAllBytes(document.toPath()));

        // A document that cannot be written is reported.
        File unwritable = new File(tmp.getRoot(), "missing/folder.ogg");
        shadowOf(info).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(unwritable)));
        // A document that cannot be written shows the errorSave toast.
        assertEquals(info.getString(R.string.errorSave), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAPickerSaveExplainsAndTheDialogSurvivesRecreation() {
        ActivityController<SoundInfoActivity> controller = openInfo(4, 1);
        controller.get().findViewById(R.id.btnExport).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String notSupported = controller.get().getString(R.string.SAFNotSupported);
        assertEquals(notSupported, shadowOf(dialog).getMessage().toString());

        controller.recreate();
        AlertDialog restored = ShadowAlertDialog.getLatestAlertDialog();
        // Recreation builds a new dialog object that shows the same message.
        assertNotSame(dialog, restored);
        assertTrue(restored.isShowing());
        assertEquals(notSupported, shadowOf(restored).getMessage().toString());
    }
}
