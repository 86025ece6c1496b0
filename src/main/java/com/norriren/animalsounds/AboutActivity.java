/*
 * Shows the about screen: a version label, a button that opens a web address from a string
 * resource, and two credit lists built from the per-category credit arrays in ItemsFragment.
 * loadCredits is static and takes its context and views as arguments, so it can fill any pair of
 * text views.
 */
package com.norriren.animalsounds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends ThemeAwareActivity {

    /**
     * Sorts every credit line into one of two texts by whether it holds the {pd} marker, strips
     * the marker tokens, and ends each line with a newline. For example, "Owl{pd}{fs}" becomes
     * "Owl" in the public-domain text. Lines without {pd} go to the other text, with any {ccby3}
     * removed.
     */
    static void loadCredits(Context context, TextView txtCCBYCredits, TextView txtPDCredits) {
        final String CC_BY_3 = "{ccby3}";
        final String PD = "{pd}";
        final String SOUND_BIBLE = "{sb}";
        final String FREESOUND = "{fs}";
        final String OGA = "{oga}";
        String strResultCC = "", strResultPD = "";

        for (int i = 0; i < ItemsFragment.creditArrays.length; i++) {
            for (String s : context.getResources().getStringArray(ItemsFragment.creditArrays[i])) {
                if (s.contains(PD)) {
                    strResultPD += s.replace(PD, "").replace(SOUND_BIBLE, "").replace(FREESOUND, "").replace(OGA, "") + "\n";
                }
                else {
                    strResultCC += s.replace(CC_BY_3, "").replace(SOUND_BIBLE, "").replace(FREESOUND, "").replace(OGA, "") + "\n";
                }
            }
            // Both views are set after each category, so after the last pass they hold the credits
            // of all categories in array order.
            txtCCBYCredits.setText(strResultCC);
            txtPDCredits.setText(strResultPD);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        ThemeLocaleUtils.applyLanguagePref(AboutActivity.this, prefs, R.string.about);
        ThemeLocaleUtils.applyThemePref(prefs, AboutActivity.this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // Version number
        TextView txtVersion = findViewById(R.id.txtVersion);
        txtVersion.setText(getString(R.string.version, "1.3"));

        // Developer's website
        final Button btn = findViewById(R.id.btnWebsite);
        final Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ojanenURL)));
        // If no installed app can view the link, the button is hidden and a plain text view is
        // shown instead, so a tap never starts an intent nothing can handle.
        if (websiteIntent.resolveActivity(getPackageManager()) == null) {
            btn.setVisibility(View.GONE);
            findViewById(R.id.txtWebsite).setVisibility(View.VISIBLE);
        }
        else {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(websiteIntent);
                }
            });
        }

        loadCredits(this, findViewById(R.id.txtCCBYCredits), findViewById(R.id.txtPDCredits));

        ThemeLocaleUtils.disableActionBarTouchFocus(AboutActivity.this);
    }
}
