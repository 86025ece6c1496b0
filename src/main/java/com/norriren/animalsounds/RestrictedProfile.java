/*
 * Answers the system's request for this app's restriction entries with a single boolean,
 * limitAudio, off by default.
 */
package com.norriren.animalsounds;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class RestrictedProfile extends BroadcastReceiver {
    /**
     * Provide the actual restriction entries to the system.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_GET_RESTRICTION_ENTRIES.equals(intent.getAction())) {
            RestrictionEntry limit = new RestrictionEntry("limitAudio", false);
            limit.setTitle(context.getString(R.string.limitAudio));
            List<RestrictionEntry> list = new ArrayList<>();
            list.add(limit);
            // The entry's selected state is copied from the current restrictions bundle, so the
            // setting shows its saved value.
            boolean value = intent.getBundleExtra(Intent.EXTRA_RESTRICTIONS_BUNDLE).getBoolean("limitAudio", false);
            limit.setSelectedState(value);
            Bundle extras = new Bundle();
            extras.putParcelableArrayList(Intent.EXTRA_RESTRICTIONS_LIST, (ArrayList<RestrictionEntry>) list);
            // The list goes back to the system as the broadcast's result extras.
            setResult(Activity.RESULT_OK, null, extras);
        }
    }
}
