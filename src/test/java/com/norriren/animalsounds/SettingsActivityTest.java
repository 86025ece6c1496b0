/*
 * Exercises the settings screen. Its theme, volume and language spinners each store their choice,
 * and the export-all button asks a document picker for a zip target. The chosen zip is then filled
 * with every raw sound in a background task, behind a progress dialog. Spinner choices go through
 * choose.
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
import android.app.LocaleManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SettingsActivityTest extends AppTestBase {

    private static void choose(Activity settings, int spinner, int position) {
        ((Spinner) settings.findViewById(spinner)).setSelection(position);
        // The spinner's selection callback is posted, so the stored value is there only after
        // idling.
        idle();
    }

    @Test
    public void themeChoiceIsStoredAndRecreatesTheOtherScreens() {
        ActivityController<MainActivity> main = startMain();
        // The main screen gains window focus first, so that losing and regaining focus below can
        // recreate it in the new theme.
        main.windowFocusChanged(true);
        SettingsActivity settings = openSettings(main.get()).get();
        choose(settings, R.id.spnTheme, 3);
        assertEquals(3, prefs().getInt("themeNew", 0));
        // Choosing a theme finishes settings and starts it again, so the reopened screen uses the
        // new theme.
        assertTrue(settings.isFinishing());
        SettingsActivity reopened = follow(settings, SettingsActivity.class).get();
        assertEquals(3, ((Spinner) reopened.findViewById(R.id.spnTheme)).getSelectedItemPosition());
        // Theme position 3 gives AppThemeBlack.
        assertEquals(R.style.AppThemeBlack, (int) shadowOf(reopened).callGetThemeResId());

        MainActivity before = main.get();
        main.windowFocusChanged(false).windowFocusChanged(true);
        idle();
        // Regaining focus after the change recreates MainActivity, so the controller now holds a
        // new instance in the black theme.
        assertNotSame(before, main.get());
        assertEquals(R.style.AppThemeBlack, (int) shadowOf(main.get()).callGetThemeResId());
    }

    @Test
    public void blackAndAmberListsGetTheirBackground() {
        prefs().edit().putInt("themeNew", 4).commit();
        // Theme 4 gives the category's list fragment, hosted in the content view, an amber colour
        // background.
        View amberList = openCategory(3).get().getFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals(app.getColor(R.color.amber), ((ColorDrawable) amberList.getBackground()).getColor());
        prefs().edit().putInt("themeNew", 3).commit();
        View blackList = openCategory(3).get().getFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals(app.getColor(android.R.color.black), ((ColorDrawable) blackList.getBackground()).getColor());
    }

    @Test
    public void volumeChoiceSetsTheNextSoundsLevel() {
        ActivityController<MainActivity> main = startMain();
        SettingsActivity settings = openSettings(main.get()).get();
        // Position 2 is preselected when no volume has been stored.
        assertEquals(2, ((Spinner) settings.findViewById(R.id.spnVolume)).getSelectedItemPosition());
        choose(settings, R.id.spnVolume, 4);
        // Choosing position 4 stores 5; the 3 is only the getInt default.
        assertEquals(5, prefs().getInt("volume", 3));

        // The main screen is paused and resumed before the next pick, which must then play at 1.0.
        main.pause().resume();
        shadowOf(list(main.get(), android.R.id.list)).performItemClick(2);
        assertEquals(1f, shadowOf(lastPlayer()).getLeftVolume(), 0.001f);
    }

    @Test
    public void spanishBecomesTheAppLocale() {
        ActivityController<MainActivity> main = startMain();
        SettingsActivity settings = openSettings(main.get()).get();
        choose(settings, R.id.spnLang, 2);
        // The language choice is stored as the app locale through LocaleManager.
        assertEquals("es", app.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());

        // The system applies the app locale to the app's configuration.
        RuntimeEnvironment.setQualifiers("es");
        main.recreate();
        assertEquals("Todos los sonidos", list(main.get(), android.R.id.list).getAdapter().getItem(0));
        SettingsActivity reopened = openSettings(main.get()).get();
        // The reopened spinner shows Spanish at position 2, read back from the current locale.
        assertEquals(2, ((Spinner) reopened.findViewById(R.id.spnLang)).getSelectedItemPosition());
        assertEquals("Idioma", text(reopened, R.id.txtLang));
    }

    @Test
    public void exportAllZipsEveryRawSound() throws Exception {
        installDocumentPicker();
        SettingsActivity settings = openSettings().get();
        settings.findViewById(R.id.btnExportAll).performClick();
        // This is the request the picker would receive; the same intent is passed back with the
        // result.
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("animal_sounds_all.zip", request.getStringExtra(Intent.EXTRA_TITLE));

        File zip = tmp.newFile("all.zip");
        // The export task's background work runs on the calling thread. The zip is therefore
        // written inside receiveResult while the progress dialog is showing, and idling then
        // delivers the completion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.exportProgress), shadowOf(progress).getTitle().toString());
        idle();
        assertFalse(progress.isShowing());
        assertEquals(settings.getString(R.string.finish), ShadowToast.getTextOfLatestToast());

        Set<String> expected = new HashSet<>();
        for (Field sound : R.raw.class.getFields()) {
            // Each raw resource is expected in the zip under its resource name plus .ogg.
            expected.add(sound.getName() + ".ogg");
        }
        assertEquals(117, expected.size());
        Set<String> names = new HashSet<>();
        try (ZipFile archive = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(archive.entries())) {
                names.add(entry.getName());
            }
            ZipEntry eagle = archive.getEntry("bald_eagle.ogg");
            // The entry must hold exactly the raw resource's bytes, not just have the right name.
            assertArrayEquals(rawBytes(rawFor("Bald Eagle")), archive.getInputStream(eagle).readAllBytes());
        }
        assertEquals(expected, names);

        // A failed export closes the progress dialog and says so.
        ShadowToast.reset();
        // A file in a folder that does not exist cannot be opened for writing, so this export
        // fails.
        Uri unwritable = Uri.fromFile(new File(tmp.getRoot(), "missing/all.zip"));
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, new Intent().setData(unwritable));
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(settings.getString(R.string.errorSave), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportAllWithoutAPickerSaysSoAndTheDialogSurvivesRecreation() {
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity settings = controller.get();
        settings.findViewById(R.id.btnExportAll).performClick();
        // With no document picker installed, the button shows a dialog instead of starting the
        // request.
        assertEquals(settings.getString(R.string.SAFNotSupported),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        controller.recreate();
        // After recreation the dialog is showing again, with the same message.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(settings.getString(R.string.SAFNotSupported),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
