/*
 * Draws each home-screen widget as an image that, when tapped, broadcasts a click action back to
 * this provider carrying the widget id. Each widget's image and sound ids come from the "settings"
 * preferences written by WidgetConfigActivity, and they are removed when the widget is deleted. On
 * a click, a widget without a stored sound opens the configuration screen. A configured widget
 * toggles play and pause on a player kept in a static map by widget id, which is released and
 * dropped when playback finishes.
 */
package com.norriren.animalsounds;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;
import android.widget.RemoteViews;
import android.widget.Toast;

public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetId, appWidgetManager);
		}
	}

	// Each broadcast reaches a new receiver, so each widget's player is kept here by widget id.
	private static final SparseArray<MediaPlayer> mediaPlayers = new SparseArray<>();

	/**
	 * Also called by WidgetConfigActivity right after a sound is picked; an unconfigured widget
	 * shows the bald eagle drawable.
	 */
	static void updateWidget(Context context, int appWidgetId, AppWidgetManager appWidgetManager) {
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		int widgetDrawable = settings.getInt("widgetDrawable"+appWidgetId,R.drawable.bald_eagle);
		Intent intent = new Intent(context, WidgetProvider.class);
		intent.setAction("com.norriren.animalsounds.ClickWidgetAction");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Putting the intent's own URI in its data makes each widget's intent distinct.
		// getBroadcast with request code 0 then gives each widget id its own PendingIntent instead
		// of reusing one whose extras name another widget.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		//the PendingIntent is created immutable
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE);
		// Build the widget views
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.activity_widget);
		updateViews.setOnClickPendingIntent(R.id.loWidget, pendingIntent);
		updateViews.setImageViewResource(R.id.imgWidgetIcon, widgetDrawable);
		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			// Removing both keys returns the id to the unconfigured state that onReceive detects
			// through the -1 default.
			SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
			editor.remove("widgetRaw"+appWidgetId);
			editor.remove("widgetDrawable"+appWidgetId);
			editor.apply();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive dispatches the standard widget broadcasts, such as updates and
		// deletions, to onUpdate and onDeleted before the click action is checked.
		super.onReceive(context, intent);
		int selectedID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		SharedPreferences settings = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
		// The default volume is 3, as in the activities.
		int volume = settings.getInt("volume",3);
		// -1 marks a widget with no stored sound.
		int widgetRaw = settings.getInt("widgetRaw"+selectedID, -1);
		if (intent.getAction().equals("com.norriren.animalsounds.ClickWidgetAction")) {
			//if the user is initiating a new widget
			if (widgetRaw == -1) {
				//launch widget config
				Intent configIntent = new Intent(context, WidgetConfigActivity.class);
				configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, selectedID);
				configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(configIntent);
			}
			//if the widget is initialized, play or pause the sound stored in preferences
			else {
				// A playing or paused widget's player is reused so that a tap can pause it; a new
				// player is created after the previous one has completed and been released.
				MediaPlayer mediaPlayer = mediaPlayers.get(selectedID);
				if (mediaPlayer == null) {
					mediaPlayer = MediaPlayer.create(context, widgetRaw);
					mediaPlayers.put(selectedID, mediaPlayer);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
								.setUsage(AudioAttributes.USAGE_MEDIA).build());
					}
					if (!ThemeLocaleUtils.isAudioLimited(context)) {
						mediaPlayer.setVolume(volume / 5f, volume / 5f);
					}
					else {
						mediaPlayer.setVolume(0.1f, 0.1f);
					}
				}
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
				else {
					// A paused player resumes from where it stopped.
					mediaPlayer.start();
				}
				//show message if audio is muted
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				int audioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (audioVolume == 0) {
					Toast.makeText(context, context.getResources().getString(R.string.muted),
							Toast.LENGTH_SHORT).show();
				}
				// The player is released and dropped when playback completes.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Releasing the player and removing its map entry means the next tap on
						// this widget creates a fresh player.
						mp.release();
						mediaPlayers.remove(selectedID);
					}
				});
			}
		}
	}
}
