/*
 * Lets the quality list of a VideoTrack change after creation. After every add or remove, each
 * quality's track index is kept equal to its list position.
 */
package com.branovex.android.player.models;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MutableVideoTrack extends VideoTrack {
    public MutableVideoTrack(long durationUs) {
        super(durationUs);
    }

    public MutableVideoTrack() {
        super();
    }

    public void addQuality(@NonNull VideoTrackQuality quality) {
        qualities.add(quality);
        // Sorting can move existing entries, so every index is rewritten, not just the new one.
        Collections.sort(qualities);

        for (int i = 0; i < qualities.size(); i++) {
            qualities.get(i).setTrackIndex(i);
        }
    }

    public void removeQuality(int qualityIndex) {
        qualities.remove(qualityIndex);

        int i = 0;
        for (VideoTrackQuality quality : qualities) {
            quality.setTrackIndex(i++);
        }
    }

    public void removeQuality(@NonNull VideoTrackQuality quality) {
        removeQuality(qualities.indexOf(quality));
    }

    @Override
    public List<VideoTrackQuality> getQualities() {
        // Returns a read-only copy, so later adds and removes do not show in lists already handed
        // out.
        return Collections.unmodifiableList(new ArrayList<>(qualities));
    }
}
