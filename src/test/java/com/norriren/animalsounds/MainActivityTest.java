/*
 * Checks the main screen: the category list, the first-run dialog that stores the eula preference,
 * and the random row that plays a sound and toasts its name. It also covers the two-pane layout on
 * wide screens, where a category loads into a fragment beside the list, and the About screen with
 * and without a browser for its website.
 */
package com.norriren.animalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    @Test
    public void launcherShowsCategoriesAndFirstRunDialog() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity is built directly rather than through startMain, so the first-run dialog
        // stays open for the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        ListView categories = activity.findViewById(android.R.id.list);
        assertEquals(16, categories.getAdapter().getCount());
        assertEquals("All sounds", categories.getAdapter().getItem(0));
        assertEquals("Small mammals", categories.getAdapter().getItem(15));

        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(eula);
        assertTrue(eula.isShowing());
        assertEquals("Version 1.3", ((TextView) eula.findViewById(R.id.txtVersion)).getText().toString());
        assertFalse(prefs().getBoolean("eula", false));
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting stores eula as true, so the second launch below must show no dialog.
        assertTrue(prefs().getBoolean("eula", false));

        // Clears the recorded dialogs, so a null below means the second launch made none.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void randomRowPlaysASoundToastsItsNameAndThePlayerItemTogglesIt() {
        MainActivity main = startMain().get();
        assertFalse(main.playItem.isVisible());
        // Row 2 is the random pick. The toast text is mapped back to a raw id to check that the
        // sound played is the one named.
        shadowOf(list(main, android.R.id.list)).performItemClick(2);
        assertTrue(lastPlayer().isPlaying());
        assertEquals(rawFor(ShadowToast.getTextOfLatestToast()), shadowOf(lastPlayer()).getSourceResId());
        // The expected 0.6 is for the music stream at 8, as set in hostMedia, with no stored
        // volume choice.
        assertEquals(0.6f, shadowOf(lastPlayer()).getLeftVolume(), 0.001f);
        assertTrue(main.playItem.isVisible());

        shadowOf(main).clickMenuItem(R.id.itmPlayer);
        assertFalse(lastPlayer().isPlaying());
        assertEquals(main.getString(R.string.play), main.playItem.getTitle().toString());
        shadowOf(main).clickMenuItem(R.id.itmPlayer);
        assertTrue(lastPlayer().isPlaying());

        // With the music stream at 0, the pick warns instead of naming the sound.
        setMusicVolume(0);
        shadowOf(list(main, android.R.id.list)).performItemClick(2);
        assertEquals(main.getString(R.string.muted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w820dp-h600dp")
    public void wideScreenShowsTheSoundListBesideTheCategories() {
        // At w820dp the details fragment sits beside the categories and starts on category 0.
        MainActivity main = startMain().get();
        assertEquals(0, ((SoundListFragment) main.getFragmentManager().findFragmentById(R.id.fgDetails)).getIndex());

        shadowOf(list(main, android.R.id.list)).performItemClick(4);
        idle();
        // On a wide screen a category click updates the fragment and starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(4, ((SoundListFragment) main.getFragmentManager().findFragmentById(R.id.fgDetails)).getIndex());

        shadowOf(list(main, R.id.lstSounds)).performItemClick(1);
        assertEquals(rawFor("Bald Eagle"), shadowOf(lastPlayer()).getSourceResId());
        assertTrue(main.playItem.isVisible());
        shadowOf(main).clickMenuItem(R.id.itmPlayer);
        assertFalse(lastPlayer().isPlaying());

        Intent details = new Intent(main, DetailsActivity.class).putExtra("index", 4);
        // In this configuration, DetailsActivity opened directly finishes at once.
        assertTrue(Robolectric.buildActivity(DetailsActivity.class, details).setup().get().isFinishing());
    }

    @Test
    public void aboutShowsVersionWebsiteAndTheTwoCreditLists() throws Exception {
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("https");
        // With an https viewer installed, the About screen shows its website button and hides the
        // text form; the next test covers the case with no viewer.
        installHandler(browser);
        MainActivity main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.itmAbout);
        AboutActivity about = follow(main, AboutActivity.class).get();

        assertEquals("Version 1.3", text(about, R.id.txtVersion));
        assertEquals(View.GONE, about.findViewById(R.id.txtWebsite).getVisibility());
        about.findViewById(R.id.btnWebsite).performClick();
        Intent website = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(about.getString(R.string.ojanenURL), website.getDataString());

        // No sound has a CC BY credit, so that view is empty, while each of the 117 sounds has a
        // public-domain line.
        assertEquals("", text(about, R.id.txtCCBYCredits));
        String[] publicDomain = text(about, R.id.txtPDCredits).split("\n");
        assertEquals(117, publicDomain.length);
        // Each credit line keeps a trailing space after its text.
        assertEquals("Grizzly Bear: placeholder tone ", publicDomain[0]);
    }

    @Test
    public void withoutABrowserAboutShowsTheWebsiteAsText() {
        MainActivity main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.itmAbout);
        AboutActivity about = follow(main, AboutActivity.class).get();
        assertEquals(View.GONE, about.findViewById(R.id.btnWebsite).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.txtWebsite).getVisibility());
    }
}
