/*
 * Lists sound names in single-line rows and turns a sound name into a drawable id: it scans
 * pipe-separated blocks for the name and then looks up the block's first field as a field of
 * R.drawable by reflection.
 */
package com.norriren.animalsounds;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows sound names on the framework's plain list row. imageResourceFor maps a sound name to its
 * picture through the imageBlocks array, whose items read "drawable_name|Sound Name|...".
 */
class SoundAdapter extends ArrayAdapter<String> {

    SoundAdapter(Context context, List<String> names) {
        super(context, android.R.layout.simple_list_item_1, names);
    }

    /**
     * @return the drawable id of the first block naming the sound, or 0 when no block names it
     */
    static int imageResourceFor(String name, String[] imageBlocks) {
        for (String block : imageBlocks) {
            String[] parts = block.split("\\|");
            // The loop starts at 1 so that the drawable name at index 0 is never matched as a
            // sound name.
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].equals(name)) {
                    try {
                        // If a block matches but its drawable field does not exist, the method
                        // returns 0 at once and does not try any later block.
                        return R.drawable.class.getField(parts[0]).getInt(null);
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }
}
