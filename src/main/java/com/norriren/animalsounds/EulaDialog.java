/*
 * Shows the about layout as a dialog until the user confirms it once, keeping that choice as the
 * "eula" flag in the private "settings" preferences. showEulaIfNeeded reads the flag, builds the
 * website button, version line and credits, and sets the flag only from the OK button, so a dialog
 * closed any other way appears again on the next call.
 */
package com.norriren.animalsounds;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class EulaDialog {

    private final Context context;
    private final SharedPreferences prefs;
    private final String eulaKey = "eula";

    EulaDialog(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    void showEulaIfNeeded() {
        if (!prefs.getBoolean(eulaKey, false)) {
            LayoutInflater inflater = LayoutInflater.from(context);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // A null parent is fine because the view is handed to the dialog through setView.
            @SuppressLint("InflateParams") View root = inflater.inflate(R.layout.activity_about, null);

            Button website = root.findViewById(R.id.btnWebsite);

            // Built once and captured by the click listener below.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.ojanenURL)));

            //hide the web button and show the text message if the user doesn't have a browser installed
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                website.setVisibility(View.GONE);
                root.findViewById(R.id.txtWebsite).setVisibility(View.VISIBLE);
            } else {
                website.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(intent);
                    }
                });
            }

            // Passed as the argument of the version format string.
            final String version = "1.3";

            ((TextView) root.findViewById(R.id.txtVersion)).setText(context.getString(R.string.version, version));

            TextView ccbyCredits = root.findViewById(R.id.txtCCBYCredits);

            TextView pdCredits = root.findViewById(R.id.txtPDCredits);

            AboutActivity.loadCredits(context, ccbyCredits, pdCredits);

            builder.setView(root);
            builder.setTitle(context.getString(R.string.about));
            builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // apply() writes to disk in the background but updates the in-memory value at
                    // once, so a later call in this process already sees true.
                    prefs.edit().putBoolean(eulaKey, true).apply();
                }
            });
            builder.show();
        }
    }
}
