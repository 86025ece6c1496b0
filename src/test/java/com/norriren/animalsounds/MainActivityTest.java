package com.norriren.animalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsCategoriesAndFirstRunDialog() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();

        ListView categories = activity.findViewById(android.R.id.list);
        assertEquals(16, categories.getAdapter().getCount());
        assertEquals("All sounds", categories.getAdapter().getItem(0));
        assertEquals("Small mammals", categories.getAdapter().getItem(15));

        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(eula);
        assertTrue(eula.isShowing());
        assertFalse(app.getSharedPreferences("settings", 0).getBoolean("eula", false));
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("settings", 0).getBoolean("eula", false));
    }
}
