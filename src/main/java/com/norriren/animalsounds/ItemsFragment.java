/*
 * Shows the category list and reacts to taps. On a layout with a visible details frame it keeps
 * one row checked and swaps a SoundListFragment into that frame; otherwise it starts
 * DetailsActivity with the chosen index. The third row instead plays a random sound with its own
 * MediaPlayer, using the volume and play/pause menu item held by the hosting MainActivity, and
 * tells that activity its menu now controls this player. The player is released in onPause, and
 * the chosen row and scroll position survive recreation through the saved state.
 */
package com.norriren.animalsounds;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Random;

public class ItemsFragment extends ListFragment {
    // Parallel arrays - the index of each array must correspond to the index of the other in order for the correct sounds to load:
    static final  int[] soundNameArrays = {R.array.bear, R.array.aquaticBirds, R.array.flightlessBirds, R.array.songBirds, R.array.dogs, R.array.crickets, R.array.cats,
            R.array.frogs, R.array.hoofed, R.array.monkeys, R.array.oceanMammals, R.array.dinosaurs, R.array.smallMammals};
    /**
     * All three arrays are indexed by category in the same order: the random player takes a file
     * and its display name from the same category and position, and AboutActivity reads every
     * credit array.
     */
    static final int[] soundFileArrays = {R.array.bearFiles, R.array.aquaticBirdsFiles, R.array.flightlessBirdsFiles, R.array.songBirdsFiles, R.array.dogsFiles,
            R.array.cricketsFiles, R.array.catsFiles, R.array.frogsFiles, R.array.hoofedFiles, R.array.monkeysFiles, R.array.oceanMammalsFiles, R.array.dinosaursFiles,
            R.array.smallMammalsFiles};
    static final int[] creditArrays = {R.array.bearL, R.array.aquaticBirdsL, R.array.flightlessBirdsL, R.array.songBirdsL, R.array.dogsL,
            R.array.cricketsL, R.array.catsL, R.array.frogsL, R.array.hoofedL, R.array.monkeysL, R.array.oceanMammalsL,
            R.array.dinosaursL, R.array.smallMammalsL};

    /**
     * Package-visible so MainActivity can pause and resume it from the menu; null when nothing has
     * played since the last pause.
     */
    MediaPlayer mediaPlayer;
    private boolean twoPane;
    private int currentChoice = 0;
    private Context context;
    private MediaPlayer.OnCompletionListener completionListener;
    private Toast toast;
    private AudioAttributes audioAttributes;

    /**
     * Helper function to show the sound at index from soundNameArrays.
     */
    private void showItem(int index) {
        currentChoice = index;

        if (twoPane) {
            getListView().setItemChecked(index, true);

            // Check what fragment is currently shown, replace if needed.
            SoundListFragment details = (SoundListFragment)
                    getFragmentManager().findFragmentById(R.id.fgDetails);
            // A new details fragment is made only when the frame is empty or shows another
            // category, so re-selecting the shown row keeps its state.
            if (details == null || details.getIndex() != index) {
                // Make new fragment to show this selection.
                details = SoundListFragment.newInstance(index);

                // Execute a transaction, replacing any existing fragment
                // with this one inside the frame.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fgDetails, details);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }

        } else {
            Intent intent = new Intent();
            intent.setClass(getActivity(), DetailsActivity.class);
            // DetailsActivity hands this extra to its SoundListFragment as arguments.
            intent.putExtra("index", index);
            startActivity(intent);
            ((MainActivity) getActivity()).playItem.setVisible(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
        }
        String[] array = getResources().getStringArray(R.array.categories);
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1, array));

        // Check to see if we have a frame in which to embed the details fragment directly
        // in the containing UI.
        View detailsFrame = getActivity().findViewById(R.id.fgDetails);
        // Two-pane mode is decided by the layout: the details frame must exist and be visible.
        twoPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

        if (savedInstanceState != null) {
            // Restore last state for checked position.
            currentChoice = savedInstanceState.getInt("curChoice", 0);
            getListView().smoothScrollToPosition(savedInstanceState.getInt("scroll"));
        }

        if (twoPane) {
            // In two-pane mode, list items can be highlighted.
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Fills the details pane at start, with category 0 on a first launch or the restored
            // choice after recreation.
            showItem(currentChoice);
        }

        context = getActivity();

        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // When a random sound ends, the play item is hidden and the screen may sleep again.
        completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                ((MainActivity) getActivity()).playItem.setVisible(false);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        };
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position != 2) {
            showItem(position);
        }
        else {
            // Randomize
            Random random = new Random();
            int randArray = random.nextInt(soundFileArrays.length);
            // The category is chosen first and the sound within it second, so sounds in small
            // categories come up more often: with 13 categories, each sound of a 2-sound category
            // has a 1 in 26 chance, and each of a 10-sound category 1 in 130.
            int randIndex = random.nextInt(getResources().getStringArray(soundFileArrays[randArray]).length);

            try {
                // The previous player is stopped and released first so only one random sound plays
                // at a time.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
                // The file name string is turned into a raw resource ID by looking it up by name.
                mediaPlayer = MediaPlayer.create(context, getActivity().getResources().getIdentifier(
                    getResources().getStringArray(soundFileArrays[randArray])[randIndex], "raw", context.getPackageName()));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mediaPlayer.setAudioAttributes(audioAttributes);
                }

                // The stored volume is a step divided by 5, so the default 3 plays at 0.6 of full
                // gain; when audio is limited the gain is fixed at 0.1 whatever the setting.
                float volumeFloat = ((MainActivity) getActivity()).volume / 5f;
                if (!ThemeLocaleUtils.isAudioLimited(context)) {
                    mediaPlayer.setVolume(volumeFloat, volumeFloat);
                } else {
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }

                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.start();
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                ((MainActivity) getActivity()).playFromDetails = false;

                // If the stream is muted, say so; otherwise show the sound's name.
                if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    Toast.makeText(context, getResources().getString(R.string.muted), Toast.LENGTH_SHORT).show();
                } else {
                    // The previous name toast is cancelled so quick repeated taps don't queue old
                    // names.
                    if (toast != null) toast.cancel();
                    toast = Toast.makeText(context, getResources().getStringArray(soundNameArrays[randArray])[randIndex], Toast.LENGTH_SHORT);
                    toast.show();
                }

                // The menu may not be created yet, so the item is checked for null here.
                if (((MainActivity) getActivity()).playItem != null) {
                    ((MainActivity) getActivity()).playItem.setVisible(true);
                }

                // A details sound still playing is stopped so the two players don't overlap.
                if (getFragmentManager().findFragmentById(R.id.fgDetails) != null) {
                    SoundListFragment detailsFragment = (SoundListFragment) getFragmentManager().findFragmentById(R.id.fgDetails);
                    if (detailsFragment.player != null && detailsFragment.player.isPlaying()) {
                        detailsFragment.player.stop();
                    }
                }
            }
            catch (Exception ignored) { }
        }
    }

    @Override
    public void onPause() {
        // Leaving the screen clears keep-screen-on and stops and releases the random player; the
        // field is nulled so the next tap and the next pause skip the release.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mediaPlayer != null) {
            ((MainActivity) getActivity()).playItem.setVisible(false);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curChoice", currentChoice);
        // The first visible row is saved under "scroll" and restored by a smooth scroll in
        // onActivityCreated.
        outState.putInt("scroll", getListView().getFirstVisiblePosition());
    }
}
