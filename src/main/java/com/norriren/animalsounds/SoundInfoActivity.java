/*
 * Shows one sound's detail screen, chosen by the "category" and "sound" intent extras, which index
 * the shared title, file and credit resource arrays. onCreate resolves the raw resource and builds
 * one MediaPlayer to read the duration label. It also wires the play button, loop checkbox and
 * export button, and the play button and checkbox create a new player whenever onPause has
 * released it and set the field to null. Export hands the picker's result to onActivityResult,
 * which copies the raw resource into the chosen document. Favorites live in the "settings"
 * preferences as a packed list of favCat/favSound pairs indexed from 0 to totalBookmarks-1; they
 * are read when the menu is built and edited when its item is tapped.
 */
package com.norriren.animalsounds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class SoundInfoActivity extends ThemeAwareActivity {

	/**
	 * Each entry is a string-array resource id for one category, indexed by category; the items of
	 * that array are indexed by sound.
	 */
	private final int[] titleArrays = ItemsFragment.soundNameArrays;
	private final int[] fileArrays = ItemsFragment.soundFileArrays;
	private final int[] creditArrays = ItemsFragment.creditArrays;

	private int category;
	private int sound;
	private int soundResId;
	private int bookmarkCount;
	/**
	 * Position of this sound in the stored favorites list, or -1 until it is found. It is set by
	 * onCreateOptionsMenu and by adding a favorite, and it is where the shift starts when the
	 * favorite is removed.
	 */
	private int favIndex = -1;

	private MediaPlayer mediaPlayer;
	private SharedPreferences settings;
	private SharedPreferences.Editor settingsEditor;
	/**
	 * Action used by the export button. It starts as the app's own action, and onCreate replaces
	 * it with ACTION_CREATE_DOCUMENT on KitKat and later when some app resolves that action.
	 */
	private String exportAction = "com.norriren.action.CREATE_DOCUMENT";
	private Button playButton;
	private MenuItem favoriteItem;
	private AlertDialog dialog;
	/**
	 * Message of the last dialog shown, saved by onSaveInstanceState so the dialog can be shown
	 * again after the activity is recreated.
	 */
	private String dialogText;

	/**
	 * Build an intent for one of the export actions (either the app's own
	 * CREATE_DOCUMENT action or ACTION_CREATE_DOCUMENT)
	 */
	private Intent buildExportIntent(String action) {
		Intent exportIntent = new Intent(action);
		exportIntent.addCategory(Intent.CATEGORY_OPENABLE);
		exportIntent.setType("audio/ogg");
		// The suggested file name is the raw resource's name plus ".ogg", taken from the same file
		// array that soundResId is resolved from.
		exportIntent.putExtra(Intent.EXTRA_TITLE, getResources().getStringArray(fileArrays[category])[sound] + ".ogg");
		return exportIntent;
	}

	/**
	 * Apply the current volume setting to the media player
	 */
	private void updateVolume() {
		if (!ThemeLocaleUtils.isAudioLimited(this)) {
			// The stored volume is divided by 5, so the default of 3 gives a gain of 0.6 on both
			// channels.
			mediaPlayer.setVolume(volume / 5f, volume / 5f);
		}
		else {
			// When ThemeLocaleUtils reports limited audio, a fixed low gain of 0.1 replaces the
			// stored setting.
			mediaPlayer.setVolume(0.1f, 0.1f);
		}
	}

	/**
	 * Show a modal info dialog with the given message
	 * @param message dialog message
	 */
	private void showDialog(String message) {
		dialog = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(R.string.ok, null).show();
		// Remembered so that onSaveInstanceState can restore the same message.
		dialogText = message;
	}

	/**
	 * Write the sound file to the location picked for export
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//if intent was successful
		if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
			// Copies the raw resource in 1024-byte chunks into the document opened for writing.
			// The streams and the descriptor are closed on success and on failure.
			try (InputStream inputStream = getResources().openRawResource(soundResId);
				 ParcelFileDescriptor parcelFileDescriptor = getContentResolver()
						.openFileDescriptor(Uri.parse(data.getData().toString()), "w");
				 FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor())) {
				// read returns -1 at the end of the stream, which ends the loop, and only the
				// bytes actually read are written.
				byte[] byteArray = new byte[1024];
				int bytesRead;
				while ((bytesRead = inputStream.read(byteArray)) > 0) {
					fileOutputStream.write(byteArray, 0, bytesRead);
				}
			} catch (IOException | NullPointerException ignored) {
				// A null result URI or a null descriptor ends up here as a NullPointerException,
				// so any failure to open or write gives the same short toast.
				Toast.makeText(this, getString(R.string.errorSave), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Built once in onCreate on Lollipop and later and applied to every player this activity
	 * creates; it is read only behind the same version check.
	 */
	private AudioAttributes audioAttributes;
	/**
	 * Volume setting from preferences; the play button re-reads it on each click.
	 */
	int volume;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA).build();
		}
		//extract arguments
		Intent intent = getIntent();
		settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		final Context context = this;

		// Language and theme are applied before super.onCreate and setContentView, so the inflated
		// layout uses them.
		ThemeLocaleUtils.applyLanguagePref(this, settings, R.string.app_name);
		ThemeLocaleUtils.applyThemePref(settings, this);

		settingsEditor = settings.edit();
		volume = settings.getInt("volume",3);
		bookmarkCount = settings.getInt("totalBookmarks", 0);
		category = intent.getIntExtra("category", 0);
		sound = intent.getIntExtra("sound", 0);
		// Both extras default to 0, so an intent without them opens the first sound of the first
		// category.
		String animalName = getResources().getStringArray(titleArrays[category])[sound];
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound_details);
		TextView txtTitle = findViewById(R.id.txtTitle);
		txtTitle.setText(animalName);
		ImageView imgAnimal = findViewById(R.id.imgAnimal);
		imgAnimal.setImageResource(SoundAdapter.imageResourceFor(animalName, getResources()
				.getStringArray(R.array.imageBlocks)));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			imgAnimal.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}
		// Looks up the raw resource whose name is the file-array entry; getIdentifier returns 0
		// when no such resource exists.
		soundResId = getResources().getIdentifier(getResources()
				.getStringArray(fileArrays[category])[sound], "raw", getPackageName());
		//reset the play button when the sound finishes
		final MediaPlayer.OnCompletionListener mediaPlayerOnCompletionListener = new MediaPlayer
				.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Restores the play label and lets the screen sleep once a non-looping playback
				// ends.
				playButton.setText(getString(R.string.playSound));
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		};
		// After recreation, reopens the dialog that was showing when state was saved.
		if (savedInstanceState != null) {
			dialogText = savedInstanceState.getString("genericDialogText");
			if (dialogText != null) showDialog(dialogText);
		}
		final CheckBox cbLoop = findViewById(R.id.cbLoop);
		playButton = findViewById(R.id.btnPlay);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				volume = settings.getInt("volume",3);
				//player exists - toggle between pausing and restarting
				if (mediaPlayer != null) {
					updateVolume();
					// Pausing keeps the player, and the next click seeks to 0, so playback
					// restarts from the beginning instead of resuming.
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						playButton.setText(getString(R.string.playSound));
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					//seek to beginning and start
					else {
						mediaPlayer.seekTo(0);
						mediaPlayer.start();
						playButton.setText(getString(R.string.stopSound));
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
				else {
					// Reached after onPause released the player. The new player takes its looping
					// from the checkbox because the released player's setting is gone.
					mediaPlayer = MediaPlayer.create(context, soundResId);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						mediaPlayer.setAudioAttributes(audioAttributes);
					}
					updateVolume();
					mediaPlayer.setOnCompletionListener(mediaPlayerOnCompletionListener);
					//loop if the checkbox is checked
					boolean loop = cbLoop.isChecked();
					mediaPlayer.setLooping(loop);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					mediaPlayer.start();
					playButton.setText(getString(R.string.stopSound));
				}
				// Checks the music stream, the one chosen by setVolumeControlStream, and shows a
				// toast when its volume is zero.
				AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
				int audioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (audioVolume == 0) {
					Toast.makeText(context, getResources().getString(R.string.muted), Toast
							.LENGTH_SHORT).show();
				}
			}
		});
		// This first player exists before any click so that its duration can label the screen;
		// clicks reuse it until onPause releases it.
		mediaPlayer = MediaPlayer.create(this, soundResId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mediaPlayer.setAudioAttributes(audioAttributes);
		}
		updateVolume();
		mediaPlayer.setOnCompletionListener(mediaPlayerOnCompletionListener);
		//set time label using media player's duration
		TextView txtTime = findViewById(R.id.txtTime);
		// Whole seconds rounded down, with a floor of 1. For example, 75400 ms gives 75, shown as
		// "01:15", and a 300 ms clip shows "00:01".
		int duration = Math.max(1, mediaPlayer.getDuration() / 1000);
		DecimalFormat timeFormat = new DecimalFormat("##");
		timeFormat.setMinimumIntegerDigits(2);
		txtTime.setText(timeFormat.format(duration / 60) + ":" + timeFormat.format(duration % 60));
		//set credit
		TextView txtCredit = findViewById(R.id.txtCredit);
		// Credit strings hold placeholders such as {pd} and {ccby3}, and each one is replaced by
		// its localized string resource.
		txtCredit.setText(getResources().getStringArray(creditArrays[category])[sound]
				.replace("{pd}", getString(R.string.pd))
				.replace("{ccby3}", getString(R.string.ccby3))
				.replace("{sb}", getString(R.string.sb))
				.replace("{fs}", getString(R.string.fs))
				.replace("{oga}", getString(R.string.oga)));
		//before KitKat, hide the export button unless some app handles the custom export action
		Button btnExport = findViewById(R.id.btnExport);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent oldExportIntent = buildExportIntent(exportAction);
			if (oldExportIntent.resolveActivity(getPackageManager()) == null) {
				btnExport.setVisibility(View.GONE);
			}
		}
		else {
			//KitKat+ uses the Storage Access Framework action if it is available
			Intent newExportIntent = buildExportIntent(Intent.ACTION_CREATE_DOCUMENT);
			if (newExportIntent.resolveActivity(getPackageManager()) != null) {
				exportAction = Intent.ACTION_CREATE_DOCUMENT;
			}
			//otherwise the custom action is kept and the click listener reports the
			//missing Storage Access Framework.
		}
		btnExport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//open the export picker, or explain that it isn't supported
				Intent exportIntent = buildExportIntent(exportAction);
				// The action is resolved again at click time. If nothing handles it, the
				// SAFNotSupported dialog is shown instead of the picker; request code 0 is what
				// onActivityResult checks.
				if (exportIntent.resolveActivity(getPackageManager()) != null) {
					startActivityForResult(exportIntent, 0);
				}
				else {
					showDialog(getString(R.string.SAFNotSupported));
				}
			}
		});
		//toggle looping when the checkbox changes
		cbLoop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//create the player again if it was released
				if (mediaPlayer == null) {
					// A released player is created again here so that looping can be set on it.
					// The volume logic of updateVolume is repeated inline.
					mediaPlayer = MediaPlayer.create(context, soundResId);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						mediaPlayer.setAudioAttributes(audioAttributes);
					}
					if (!ThemeLocaleUtils.isAudioLimited(SoundInfoActivity.this)) {
						mediaPlayer.setVolume(volume / 5f, volume / 5f);
					}
					else {
						mediaPlayer.setVolume(0.1f, 0.1f);
					}
					mediaPlayer.setOnCompletionListener(mediaPlayerOnCompletionListener);
				}
				// Looping applies to the current player, whether or not it is playing.
				mediaPlayer.setLooping(isChecked);
				if (isChecked) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ThemeLocaleUtils.disableActionBarTouchFocus(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_sound_details, menu);
		favoriteItem = menu.findItem(R.id.itmFav);
		// Scans the saved favorites from the last down to index 0. If the sound appears more than
		// once, favIndex ends at the lowest matching index.
		for (int i = bookmarkCount-1; i >= 0; i--) {
			int catNum = settings.getInt("favCat"+i,0);
			int soundNum = settings.getInt("favSound"+i,0);
			if (catNum == category && soundNum == sound) {
				favoriteItem.setTitle(R.string.favoriteRemove);
				favIndex = i;
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal=true;
		switch (item.getItemId()) {
			//handles favorite item clicks
			case R.id.itmFav: {
				// The item's current title decides the action, so the title set in
				// onCreateOptionsMenu also serves as the favorite state.
				if (favoriteItem.getTitle().equals(getString(R.string.favorite))) {
					favoriteItem.setTitle(R.string.favoriteRemove);
					//save info about click to favorites
					favIndex = bookmarkCount;
					settingsEditor.putInt("favCat"+bookmarkCount, category);
					settingsEditor.putInt("favSound"+bookmarkCount, sound);
					bookmarkCount++;
					settingsEditor.putInt("totalBookmarks",bookmarkCount);
					settingsEditor.apply();
				}
				//remove current sound from favorites
				else {
					//shift all of the current favorites left
					for (int i = favIndex; i < bookmarkCount; i++) {
						// Each slot from favIndex onward takes the next slot's values, read from
						// the stored preferences rather than the pending edits. For example,
						// removing index 1 of 3 copies slot 2 into slot 1 before the count drops
						// to 2.
						settingsEditor.putInt("favCat"+i, settings.getInt("favCat"+(i+1),0));
						settingsEditor.putInt("favSound"+i, settings.getInt("favSound"+(i+1),0));
					}
					favoriteItem.setTitle(R.string.favorite);
					settingsEditor.remove("favCat"+(bookmarkCount-1));
					bookmarkCount--;
					settingsEditor.putInt("totalBookmarks",bookmarkCount);
					settingsEditor.apply();
				}
				break;
			}
			default: {
				returnVal = super.onOptionsItemSelected(item);
				break;
			}
		}
		return returnVal;
	}

	@Override
	public void onPause() {
		// Leaving the screen always lets it sleep and releases the player; the null field tells
		// the click and checkbox handlers to create a new one.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
			playButton.setText(getString(R.string.playSound));
		}
		super.onPause();
	}

	/**
	 * Save the alert dialog text if it's showing
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Text is saved only while the dialog is visible, so a dismissed dialog is not reopened.
		if (dialog != null && dialog.isShowing()) {
			outState.putString("genericDialogText", dialogText);
		}
	}
}
