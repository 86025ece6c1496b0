/*
 * Lets the user pick which animal a home-screen widget plays, for the widget id passed in the
 * launching intent. Each column of soundLocations gives a category index and a sound index into
 * ItemsFragment's name and file arrays. The names are shown sorted, while an unsorted copy keeps
 * the soundLocations order so a tapped name can be mapped back to its column. saveWidgetSound
 * stores the image and raw resource under keys suffixed with the widget id, redraws the widget
 * through WidgetProvider and finishes with RESULT_OK.
 */
package com.norriren.animalsounds;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WidgetConfigActivity extends Activity {

	private final Context context = this;
	private SharedPreferences.Editor editor;
	private int widgetID;
	private List<String> displayNames;
	//indices correspond to soundLocations indices
	private List<String> originalNames;
	/**
	 * Row 0 holds category indices and row 1 holds sound indices, and column i pairs them, so the
	 * two rows must have the same length; the first column, {0,0}, is the first sound of the first
	 * category.
	 */
	private final int[][] soundLocations = {{0,1,1,2,2,2,2,2,2,2,2,3,3,3,3,3,3,3,3,3,3,3,3,3,3,
			3,3,3,3,3,3,3,3,3,3,4,4,4,4,4,4,4,6,6,6,6,6,6,6,7,7,8,8,8,8,8,8,8,8,8,8,8,
			8,8,8,8,8,9,9,11,12,12},
			{0,2,3,1,2,4,5,6,7,8,9,1,3,4,5,6,8,9,10,11,12,13,14,15,16,17,18,19,20,21,
			22,23,25,26,35,5,6,7,8,9,10,11,0,1,3,4,5,7,9,0,3,0,2,3,4,5,6,8,9,19,20,
			22,23,24,25,26,27,0,1,3,0,3}};
	private final SoundListFragment.EmptyLastComparator comparator = new SoundListFragment.EmptyLastComparator();

	private void saveWidgetSound(int image, int widgetSound) {
		editor.putInt("widgetDrawable"+widgetID, image);
		editor.putInt("widgetRaw"+widgetID, widgetSound);
		// commit writes synchronously, so the keys are stored before updateWidget reads
		// widgetDrawable back.
		editor.commit();
		WidgetProvider.updateWidget(context, widgetID, AppWidgetManager.getInstance(context));
		Intent resultIn = new Intent();
		resultIn.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		setResult(RESULT_OK, resultIn);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		ThemeLocaleUtils.applyLanguagePref(this, settings, R.string.widgetConfig);
		ThemeLocaleUtils.applyThemePref(settings, this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_config);
		editor = settings.edit();
		//default to RESULT_CANCELED
		setResult(RESULT_CANCELED);
		//get extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// If the extra is missing, the id becomes INVALID_APPWIDGET_ID and the activity
			// finishes after the list is set up.
			widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		final ListView listView = findViewById(R.id.lstSounds);
		listView.setEmptyView(findViewById(R.id.txtEmpty));
		//Load the animal names available for widgets
		final Resources resources = getResources();
		displayNames = new ArrayList<>();
		originalNames = new ArrayList<>();
		for (int i = 0; i < soundLocations[0].length; i++) {
			String name = resources.getStringArray(ItemsFragment.soundNameArrays[
					soundLocations[0][i]])[soundLocations[1][i]];
			displayNames.add(name);
			originalNames.add(name);
		}
		// Only displayNames is sorted with EmptyLastComparator; originalNames keeps the
		// soundLocations order for the lookup on click.
		Collections.sort(displayNames, comparator);
		//set the item adapter
		SoundAdapter soundAdapter = new SoundAdapter(context, displayNames);
		listView.setAdapter(soundAdapter);
		//if ID is invalid, quit
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) finish();
		//on an item click in the list view - set picture and raw for the ID
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//get the index of this sound in the original names
				int permIndex = originalNames.indexOf(displayNames.get(position));
				// indexOf returns the first match, so a position in the sorted list maps back to
				// the soundLocations column of the first sound with that name. The image is chosen
				// by name and the sound by that column's file entry.
				saveWidgetSound(
						//get the image
						SoundAdapter.imageResourceFor(displayNames.get(position),
								getResources().getStringArray(R.array.imageBlocks)),
						//get the sound
						resources.getIdentifier(resources.getStringArray(ItemsFragment
								.soundFileArrays[soundLocations[0][permIndex]])[soundLocations[1][permIndex]],
								"raw", context.getPackageName()));
			}
		});
		ThemeLocaleUtils.disableActionBarTouchFocus(this);
	}
}
