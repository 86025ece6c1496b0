/*
 * Displays one list of sound names chosen by the "index" argument and plays the tapped one through
 * a single MediaPlayer field. Index 0 merges every category into one case-insensitively sorted
 * list, index 1 shows the favorites stored in preferences, with a random entry on top when there
 * are two or more, and index 3 and above show one category from the arrays held by ItemsFragment.
 * Each tap releases the previous player, finds a raw resource by name, sets the volume from the
 * host activity and shows its pause item; completion and onPause hide it again. Long presses open
 * SoundInfoActivity, and opening it from favorites sets needsRefresh so onResume reloads the list.
 */
package com.norriren.animalsounds;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class SoundListFragment extends Fragment {

    /**
     * Parallel arrays of resource ids: entry i of each holds the raw file names or display names
     * of category i.
     */
    private final int[] rawNameArrays = ItemsFragment.soundFileArrays;
    private final int[] nameArrays = ItemsFragment.soundNameArrays;
    private Context context;
    private ListView listView;
    /**
     * For index 0, allNames is the sorted list on screen, while allNamesUnsorted, rawNames,
     * categoryIndexes and soundIndexes keep insertion order and share positions, so one indexOf on
     * allNamesUnsorted reaches a sound's raw name, category and in-category position.
     */
    List<String> allNames;
    List<String> allNamesUnsorted;
    private List<String> favoriteNames;
    /**
     * Holds favorite slots 0 to numFavorites-1 in order, without the leading random row that
     * favoriteNames gets.
     */
    private List<String> favoriteRawNames;
    private List<String> rawNames;
    List<Integer> soundIndexes;
    List<Integer> categoryIndexes;
    private AudioAttributes audioAttributes;
    private final EmptyLastComparator comparator = new EmptyLastComparator();
    private MediaPlayer.OnCompletionListener completionListener;
    private SoundAdapter adapter;
    private SharedPreferences prefs;
    MediaPlayer player;
    private Toast toast;
    /**
     * When above 1, row 0 of the favorites list is the random entry and each favorite sits one row
     * lower.
     */
    private int numFavorites;

    //indicates whether favorites need to be refreshed onResume()
    private boolean needsRefresh = false;

    /**
     * Kept in the arguments bundle, which the system restores when it recreates the fragment.
     */
    public static SoundListFragment newInstance(int index) {
        SoundListFragment f = new SoundListFragment();

        // Supply index input as an argument
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    public int getIndex() {
        return getArguments().getInt("index", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // If device isn't large enough to display this fragment, return null so nothing can be displayed.
            return null;
        }
        // AudioAttributes exist only from API 21; below that the matching setAudioAttributes call
        // is skipped as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
        }

        LayoutInflater activityInflater = LayoutInflater.from(getActivity());

        LinearLayout scroll = new LinearLayout(getActivity());
        @SuppressLint("InflateParams") View root = activityInflater.inflate(R.layout.activity_details, null);

        // The categories array is indexed by the same fragment index.
        if (getActivity().getClass() == DetailsActivity.class) {
            getActivity().setTitle(getResources().getStringArray(R.array.categories)[getIndex()]);
        }

        listView = root.findViewById(R.id.lstSounds);
        listView.setEmptyView(root.findViewById(R.id.txtEmpty));

        context = getActivity();
        prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

        if (getIndex() == 0) {
            allNames = new ArrayList<>();
            rawNames = new ArrayList<>();
            allNamesUnsorted = new ArrayList<>();

            soundIndexes = new ArrayList<>();
            categoryIndexes = new ArrayList<>();

            //add sounds from each category
            Resources resources = getResources();

            // Category 0's sounds are added first, then category 1's; x is each sound's position
            // inside its own category.
            for (int i = 0; i < nameArrays.length; i++) {
                String[] names = resources.getStringArray(nameArrays[i]);
                // This local shadows the field, which is reached as this.rawNames; each category's
                // raw array must be at least as long as its name array.
                String[] rawNames = resources.getStringArray(rawNameArrays[i]);
                for (int x = 0; x < names.length; x++) {
                    allNames.add(names[x]);
                    allNamesUnsorted.add(names[x]);
                    this.rawNames.add(rawNames[x]);
                    categoryIndexes.add(i);
                    soundIndexes.add(x);
                }
            }
            // Only allNames is sorted, so the parallel lists stay aligned with each other.
            Collections.sort(allNames, comparator);
            adapter = new SoundAdapter(context, allNames);
            listView.setAdapter(adapter);
        } else if (getIndex() == 1) {
            loadFavorites();
        } else {
            // Fragment index 3 maps to category 0, 4 to category 1, and so on.
            adapter = new SoundAdapter(context, Arrays.asList(getResources().getStringArray(nameArrays[getIndex() - 3])));
            listView.setAdapter(adapter);
        }
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, final int pos, long id) {
                try {
                    // The previous player is stopped and released first, so at most one list sound
                    // plays.
                    if (player != null) {
                        player.stop();
                        player.release();
                    }
                    if (getIndex() == 0) {
                        // Maps the sorted row back to data: if "Bear" is row 0 and sits at
                        // position 7 in allNamesUnsorted, rawNames[7] names the raw resource; a
                        // name listed twice resolves to its first occurrence.
                        player = MediaPlayer.create(context, getActivity().getResources().getIdentifier(rawNames.get(allNamesUnsorted.indexOf(allNames.get(pos))), "raw", context.getPackageName()));
                    } else {
                        if (getIndex() == 1) {
                            // Row 0 is the random entry only with two or more favorites; with
                            // exactly one, row 0 is that favorite and takes the else branch.
                            if (pos <= 0 && numFavorites != 1) {
                                Random rand = new Random();
                                // Picks a slot in favoriteRawNames; the toast adds 1 for the
                                // random row, so slot 2 shows favoriteNames[3].
                                int favorite = rand.nextInt(numFavorites);
                                player = MediaPlayer.create(context, getActivity().getResources().getIdentifier(favoriteRawNames.get(favorite), "raw", context.getPackageName()));

                                if (toast != null) {
                                    toast.cancel();
                                }
                                toast = Toast.makeText(context, favoriteNames.get(favorite + 1), Toast.LENGTH_SHORT);
                                toast.show();
                            } else {
                                // signum(numFavorites - 1) is 1 with several favorites and 0 with
                                // one, so row 3 plays slot 2 when a random row exists and row 0
                                // plays slot 0 when it does not.
                                player = MediaPlayer.create(context, getActivity().getResources().getIdentifier(favoriteRawNames.get(pos - Integer.signum(numFavorites - 1)), "raw", context.getPackageName()));
                            }
                        } else {
                            player = MediaPlayer.create(context, getActivity().getResources().getIdentifier(getResources().getStringArray(rawNameArrays[getIndex() - 3])[pos], "raw", context.getPackageName()));
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        player.setAudioAttributes(audioAttributes);
                    }

                    // Both branches update the pause item and volume; only MainActivity also holds
                    // the categories fragment, whose player is stopped.
                    if (getActivity().getClass().equals(MainActivity.class)) {
                        ((MainActivity) getActivity()).playFromDetails = true;
                        MenuItem playItem = ((MainActivity) getActivity()).playItem;
                        if (playItem != null) {
                            playItem.setVisible(true);
                            playItem.setTitle(R.string.pause);
                            playItem.setIcon(getResources().getDrawable(android.R.drawable.ic_media_pause));
                        }

                        //pause sound fragment's sound so that they don't conflict
                        if (getFragmentManager().findFragmentById(R.id.fgCategories) != null) {
                            ItemsFragment fragment = (ItemsFragment) getFragmentManager().findFragmentById(R.id.fgCategories);
                            if (fragment.mediaPlayer != null && fragment.mediaPlayer.isPlaying()) {
                                fragment.mediaPlayer.stop();
                            }
                        }

                        // Host volume divided by 5: a volume of 5 plays at gain 1.0 and 2 at 0.4,
                        // while an audio-limiting restriction forces 0.1.
                        float volume = ((MainActivity) getActivity()).volume / 5f;
                        if (!ThemeLocaleUtils.isAudioLimited(context)) {
                            player.setVolume(volume, volume);
                        } else {
                            player.setVolume(0.1f, 0.1f);
                        }

                    } else {
                        MenuItem playItem = ((DetailsActivity) getActivity()).playItem;
                        if (playItem != null) {
                            playItem.setVisible(true);
                            playItem.setTitle(R.string.pause);
                            playItem.setIcon(getResources().getDrawable(android.R.drawable.ic_media_pause));
                        }

                        float volume = ((DetailsActivity) getActivity()).volume / 5f;
                        if (!ThemeLocaleUtils.isAudioLimited(context)) {
                            player.setVolume(volume, volume);
                        } else {
                            player.setVolume(0.1f, 0.1f);
                        }

                    }

                    // completionListener is assigned further down in onCreateView, before the view
                    // is returned, so it is set by the time any tap runs.
                    player.setOnCompletionListener(completionListener);
                    player.start();
                    //keep screen on while sound is playing
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                    //warn the user when the media stream is muted
                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                        Toast.makeText(context, getResources().getString(R.string.muted), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View v, final int pos, long id) {
                if (getIndex() == 0) {
                    // Turns the sorted row into the category and in-category index that
                    // openSoundInfo passes on.
                    int index = allNamesUnsorted.indexOf(allNames.get(pos));
                    openSoundInfo(categoryIndexes.get(index), soundIndexes.get(index));
                } else if (getIndex() == 1) {
                    openFavoriteInfo(pos);
                } else {
                    openCategoryInfo(pos);
                }
                return true;
            }
        });

        completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Runs only when playback reaches its end.
                if (getActivity().getClass().equals(MainActivity.class)) {
                    ((MainActivity) getActivity()).playItem.setVisible(false);
                } else {
                    ((DetailsActivity) getActivity()).playItem.setVisible(false);
                }

                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        };

        // Converts the dimension to dp and back to pixels, truncating each time: 16px at density 2
        // gives 8dp, then 16px again.
        int paddingDP = (int) (getResources().getDimension(R.dimen.smallPadding) / getResources().getDisplayMetrics().density);
        int paddingPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDP, getActivity().getResources().getDisplayMetrics());
        root.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
        scroll.addView(root);
        if (savedInstanceState != null && listView != null) {
            listView.smoothScrollToPosition(savedInstanceState.getInt("scroll"));
        }

        // Theme 3 (black) and 4 (amber) get an explicit background; other values keep the layout's
        // own.
        int theme = prefs.getInt("themeNew", 0);
        if (theme == 4) {
            scroll.setBackgroundColor(getResources().getColor(R.color.amber));
        } else if (theme == 3) {
            scroll.setBackgroundColor(getResources().getColor(android.R.color.black));
        }

        return scroll;
    }

    @Override
    public void onPause() {
        if (player != null) {
            if (getActivity().getClass().equals(MainActivity.class)) {
                ((MainActivity) getActivity()).playItem.setVisible(false);
            } else {
                ((DetailsActivity) getActivity()).playItem.setVisible(false);
            }
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            //stop sound so it doesn't keep playing when the app is minimized
            if (player.isPlaying()) {
                // stop() is called only while playing, but release() always runs and the field is
                // cleared so the next tap starts fresh.
                player.stop();
            }
            player.release();
            player = null;
        }
        super.onPause();
    }

    //sorts names ignoring case, with empty names placed last
    static class EmptyLastComparator implements Comparator<String> {
        @Override
        public int compare(String s1, String s2) {
            // With an empty operand the order is reversed, placing empty strings after non-empty
            // ones: compare("", "cat") returns "cat".compareToIgnoreCase(""), which is positive.
            if (s2.length() == 0 || s1.length() == 0) {
                return s2.compareToIgnoreCase(s1);
            }
            return s1.compareToIgnoreCase(s2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set by openFavoriteInfo, so the list is rebuilt from preferences after returning from
        // the info screen.
        if (needsRefresh) {
            loadFavorites();
            needsRefresh = false;
        }
    }

    private void loadFavorites() {
        // Stored as a count plus keys favCat<i> and favSound<i> for i from 0 to count-1, each pair
        // pointing into the category arrays.
        numFavorites = prefs.getInt("totalBookmarks", 0);
        if (numFavorites > 0) {
            favoriteNames = new ArrayList<>();
            favoriteRawNames = new ArrayList<>();

            if (numFavorites > 1) {
                //if the user has 2 or more favorites, add the "Random Favorite" button
                favoriteNames.add(getString(R.string.randomFavorite));
            }
            Resources resources = getResources();
            for (int i = 0; i < numFavorites; i++) {
                int category = prefs.getInt("favCat" + i, 0);
                int sound = prefs.getInt("favSound" + i, 0);

                String name = resources.getStringArray(nameArrays[category])[sound];
                String raw = resources.getStringArray(rawNameArrays[category])[sound];

                favoriteNames.add(name);
                favoriteRawNames.add(raw);
            }
            adapter = new SoundAdapter(context, favoriteNames);
            listView.setAdapter(adapter);
        } else if (needsRefresh) {
            listView.setAdapter(new SoundAdapter(context, new ArrayList<String>()));
        }
    }

    void openSoundInfo(int category, int sound) {
        Intent intent = new Intent(getActivity(), SoundInfoActivity.class);
        intent.putExtra("category", category);
        intent.putExtra("sound", sound);
        startActivity(intent);
    }

    void openFavoriteInfo(int pos) {
        // The random row has no info screen, so a long press on it does nothing; other rows use
        // the same signum offset as playback.
        if (pos > 0 || numFavorites == 1) {
            needsRefresh = true;
            int category = prefs.getInt("favCat" + (pos - Integer.signum(numFavorites - 1)), 0);
            int sound = prefs.getInt("favSound" + (pos - Integer.signum(numFavorites - 1)), 0);
            openSoundInfo(category, sound);
        }
    }

    void openCategoryInfo(int sound) {
        int category = getIndex() - 3;
        openSoundInfo(category, sound);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listView != null) {
            outState.putInt("scroll", listView.getFirstVisiblePosition());
        }
    }

}
