/*
 * Edits the shared "settings" preferences that the other activities read: theme under themeNew,
 * volume step, and, before Android 13, language under lang, while from Android 13 language goes
 * through ThemeLocaleUtils. A theme change, or a language change before Android 13, restarts this
 * activity so it is rebuilt with the new value. It also exports every raw sound into one zip: the
 * export button opens a document-creation picker, onActivityResult hands the chosen URI to
 * ExportTask, and that task shows a progress dialog, writes the zip off the main thread and
 * reports the outcome in a toast. An open message dialog's text is kept across recreation.
 */
package com.norriren.animalsounds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SettingsActivity extends ThemeAwareActivity {
    private final Context context = this;
    /**
     * Shared by ExportTask, the restore path in onCreate and onDestroy, which dismisses it so no
     * dialog outlives the activity.
     */
    private AlertDialog exportDialog = null;
    /**
     * Written by the background task and read in onPostExecute, which runs after doInBackground
     * returns.
     */
    private boolean exportSucceeded = false;
    private Spinner volumeSpinner;
    private int themeIndex, selectedVolume;
    /**
     * Used as the picker action unless a resolvable ACTION_CREATE_DOCUMENT replaces it in
     * onCreate.
     */
    private String exportAction = "com.example.action.CREATE_DOCUMENT", genericDialogText;
    private AlertDialog genericDialog;

    private void dismissExportDialog() {
        if (exportDialog != null && exportDialog.isShowing()) {
            exportDialog.dismiss();
        }
    }

    private void showMessage(String message) {
        genericDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
        // Stored so onSaveInstanceState can save the text of a message that is still showing.
        genericDialogText = message;
    }

    private Intent createExportIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        // Suggested name for the document the picker creates.
        intent.putExtra(Intent.EXTRA_TITLE, "animal_sounds_all.zip");
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Request code 0 is the one the export button uses; a cancelled picker gives no OK result,
        // so nothing is exported.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                new ExportTask().execute(Uri.parse(resultData.getData().toString()));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        selectedVolume = prefs.getInt("volume", 3);
        final SharedPreferences.Editor editor = prefs.edit();
        ThemeLocaleUtils.applyLanguagePref(SettingsActivity.this, prefs, R.string.settings);
        themeIndex = prefs.getInt("themeNew", 0);
        ThemeLocaleUtils.applyThemePref(prefs, this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Labels for the spinners and the export button, for accessibility services such as TalkBack
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            findViewById(R.id.txtVolume).setLabelFor(R.id.spnVolume);
            findViewById(R.id.txtExportAll).setLabelFor(R.id.btnExportAll);
            findViewById(R.id.txtTheme).setLabelFor(R.id.spnTheme);
            findViewById(R.id.txtLang).setLabelFor(R.id.spnLang);
        }

        // Show any dialogs again that may have been open.
        if (savedInstanceState != null) {
            // A saved "dialog" flag brings back the non-cancelable progress dialog.
            if (savedInstanceState.getBoolean("dialog")) {
                exportDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.exportProgress)
                        .setCancelable(false)
                        .show();
            }
            genericDialogText = savedInstanceState.getString("genericDialogText");
            // A message that was showing when the activity was recreated is shown again with the
            // same text.
            if (genericDialogText != null) {
                showMessage(genericDialogText);
            }
        }

        final Spinner themeSpinner = findViewById(R.id.spnTheme);
        themeSpinner.setSelection(themeIndex);
        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // See whether the user has changed the selection:
                if (themeIndex != themeSpinner.getSelectedItemPosition()) {
                    editor.putInt("themeNew", themeSpinner.getSelectedItemPosition()).apply();
                    // Starting a fresh instance and finishing this one rebuilds the screen under
                    // the new theme.
                    startActivity(new Intent(SettingsActivity.this, SettingsActivity.class));

                    // Close this old activity:
                    finish();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        volumeSpinner = findViewById(R.id.spnVolume);
        // Spinner positions are volume steps minus one, so the default 3 selects position 2.
        volumeSpinner.setSelection(selectedVolume-1);
        volumeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The value is parsed from the item's text rather than taken from the position,
                // and is written on every callback, including the first one that repeats the
                // stored value.
                selectedVolume = Integer.parseInt(volumeSpinner.getSelectedItem().toString());
                editor.putInt("volume", selectedVolume).apply();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Export of all sounds

        Button btnExportAll = findViewById(R.id.btnExportAll);
        TextView txtExportAll = findViewById(R.id.txtExportAll);
        // Before KitKat the export button and its label stay visible only if some activity handles
        // the default action; from KitKat the standard create-document action is used when it
        // resolves, otherwise the default action is kept and the click checks again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // If user's OS doesn't have SAF available, don't show the text about or export button.
            if (createExportIntent(exportAction).resolveActivity(getPackageManager()) == null) {
                btnExportAll.setVisibility(View.GONE);
                txtExportAll.setVisibility(View.GONE);
            }
        }
        else {
            // Use the standard action string if it is resolvable:
            if (createExportIntent(Intent.ACTION_CREATE_DOCUMENT).resolveActivity(getPackageManager()) != null) {
                exportAction = Intent.ACTION_CREATE_DOCUMENT;
            }
        }

        btnExportAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = createExportIntent(exportAction);
                // Resolving again at click time means a device without a handler gets a message
                // instead of an ActivityNotFoundException.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, 0);
                } else {
                    showMessage(getString(R.string.SAFNotSupported));
                }
            }
        });

        final Spinner spnLang = findViewById(R.id.spnLang);
        int initialLang;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String appLanguageTag = ThemeLocaleUtils.getAppLanguageTags(this).toLowerCase();

            // Checks run in order, so a tag list containing "es" selects position 2 even if it
            // also contains "en"; anything else selects 0.
            if (appLanguageTag.contains("es")) {
                initialLang = 2;
            } else if (appLanguageTag.contains("en")) {
                initialLang = 1;
            } else {
                initialLang = 0;
            }
            spnLang.setSelection(initialLang);
        }
        else {
            int savedLang = prefs.getInt("lang", -1);
            // If a language selection hasn't been saved yet, the default return value will be -1:
            initialLang = savedLang == -1 ? 0 : savedLang;
            spnLang.setSelection(initialLang);
        }

        spnLang.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Selecting the already-active position does nothing, which also covers the
                // callback fired when the spinner is first shown.
                if (initialLang !=  position) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Set language in a new way to accommodate Android 13+
                        ThemeLocaleUtils.setAppLocale(SettingsActivity.this, position);
                    }
                    else {
                        // Before Android 13 the choice is stored and the activity restarted so the
                        // language preference is applied in onCreate.
                        editor.putInt("lang", position).apply();
                        startActivity(new Intent(SettingsActivity.this, SettingsActivity.class));
                        finish();
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        ThemeLocaleUtils.disableActionBarTouchFocus(SettingsActivity.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissExportDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hide the volume setting while audio is limited
        if (ThemeLocaleUtils.isAudioLimited(context)) {
            // Checked on each resume, so a restriction changed while the screen was in the
            // background takes effect on return.
            volumeSpinner.setVisibility(View.GONE);
            findViewById(R.id.txtVolume).setVisibility(View.GONE);
        }
        else {
            volumeSpinner.setVisibility(View.VISIBLE);
            findViewById(R.id.txtVolume).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a message still showing is saved; a dismissed one is not restored.
        if (genericDialog != null && genericDialog.isShowing()) {
            outState.putString("genericDialogText", genericDialogText);
        }
    }

    private class ExportTask extends AsyncTask<Uri, Void, Void> {
        @Override
        protected Void doInBackground(Uri... uris) {
            Uri uri = uris[0];
            // Reset at the start so a previous success can't carry over to this run.
            exportSucceeded = false;
            // The descriptor and the streams are closed on success and on failure.
            try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
                 ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(pfd.getFileDescriptor()))) {

                zos.setLevel(Deflater.BEST_COMPRESSION);
                // Each public field of R.raw is read as a raw resource ID. The argument
                // to getInt is ignored when the field is static. Entries are named after the field
                // plus ".ogg".
                for (Field soundField : R.raw.class.getFields()) {
                    // Each sound is copied in chunks of up to 1024 bytes; read returns -1 at the
                    // end of a resource, which ends the loop.
                    byte[] buffer = new byte[1024];
                    try (InputStream in = getResources().openRawResource(soundField.getInt(soundField))) {
                        ZipEntry sound = new ZipEntry(soundField.getName() + ".ogg");
                        // putNextEntry opens the entry that the following writes go into, and
                        // closeEntry ends it before the next field.
                        zos.putNextEntry(sound);

                        int count;
                        while ((count = in.read(buffer)) > 0) {
                            zos.write(buffer, 0, count);
                        }

                        zos.closeEntry();
                    }
                }
                // Closed here so the zip is complete before the export counts as done.
                zos.close();
                exportSucceeded = true;
            } catch (IOException | IllegalAccessException | NullPointerException ignored) {
                // On failure the progress dialog is dismissed and the error toast is shown.
                exportSucceeded = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            // The dialog may be null or already dismissed, for example after onDestroy, so it is
            // checked first.
            if (exportDialog != null && exportDialog.isShowing()) {
                exportDialog.dismiss();
            }
            if (exportSucceeded) {
                Toast.makeText(context, getString(R.string.finish), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(context, getString(R.string.errorSave), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the work starts; it cannot be cancelled, so it stays
            // until onPostExecute or onDestroy dismisses it.
            exportDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.exportProgress)
                    .setCancelable(false)
                    .show();
        }
    }
}
