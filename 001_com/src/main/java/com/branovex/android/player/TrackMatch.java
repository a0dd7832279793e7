package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.Track;
import com.branovex.android.player.models.VideoTrack;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Picks the track in a list that best resembles a given one, trying exact equality first and then
 * field-by-field matching.
 */
class TrackMatch {
    /**
     * Find a track which shares as much meta data as possible with the given trackToMatch
     * according to the given Matchers.
     * <p>
     * The matchers are applied in the given order. Each matcher narrows down the remaining
     * tracks unless it would leave no track, in which case it is skipped (or, if it must match,
     * no track is returned).
     *
     * @param matchers     The matchers specifying which fields must match and in which order the fields
     *                     are prioritized
     * @param tracks       The tracks where to search in
     * @param trackToMatch The track which we want to find a close enough match in the track list
     * @param <T>          The type of track
     * @return The best match, null if no match could be found
     */
    @Nullable
    static <T extends Track> T getBestTrackMatch(@NonNull List<Matcher<T>> matchers, @NonNull List<T> tracks,
                                                 @NonNull T trackToMatch) {
        // An empty list gives null whatever the matchers are. Otherwise the result is null only
        // when a mustMatch matcher leaves no track.
        if (tracks.size() == 0) {
            return null;
        }
        // take all tracks
        LinkedList<T> matchingTracks = new LinkedList<>(tracks);
        // return this value if matchers are empty or no match can be found
        T bestMatch = tracks.get(0);

        for (Matcher<T> tm : matchers) {
            Object cmp = tm.getMatchFieldValue(trackToMatch);
            // A null field on the target skips the matcher entirely, even one that must match.
            if (null == cmp) {
                continue;
            }
            // keep current state
            LinkedList<T> previousList = new LinkedList<>(matchingTracks);
            // filter for current matcher
            final Iterator<T> iterator = matchingTracks.iterator();
            while (iterator.hasNext()) {
                T t = iterator.next();
                // A candidate whose field is null never equals a non-null target value, so it is
                // dropped. Field values need value-based equals.
                if (!cmp.equals(tm.getMatchFieldValue(t))) {
                    iterator.remove();
                }
            }

            // Surviving tracks keep their input order, so the earliest listed track wins ties.
            // Example: tracks A(en, x), B(de, x), C(en, y) and target (en, y). Language leaves A
            // and C, and the next matcher leaves C.
            if (matchingTracks.size() >= 1) {
                // take first entry as best one
                bestMatch = matchingTracks.get(0);
            } else if (tm.mustMatch()) {
                // no match
                return null;
            } else {
                // restore state before filtering to try next matcher
                matchingTracks = previousList;
            }
        }
        return bestMatch;
    }

    @Nullable
    static SubtitleTrack getBestSubtitleTrackMatch(@NonNull List<SubtitleTrack> subtitleTracks,
                                                   @NonNull SubtitleTrack trackToMatch) {
        // first try a direct match
        for (SubtitleTrack subtitleTrack : subtitleTracks) {
            if (subtitleTrack.equals(trackToMatch)) {
                return subtitleTrack;
            }
        }
        // Language must match, so a subtitle in another language is never returned. Mime type and
        // format only break ties among same-language tracks.
        return getBestTrackMatch(Arrays.asList(new Matcher<SubtitleTrack>() {
            @Override
            public Object getMatchFieldValue(SubtitleTrack track) {
                return track.getLanguage();
            }

            @Override
            public boolean mustMatch() {
                return true;
            }
        }, new Matcher<SubtitleTrack>() {
            @Override
            public Object getMatchFieldValue(SubtitleTrack track) {
                return track.getMimeType();
            }

            @Override
            public boolean mustMatch() {
                return false;
            }
        }, new Matcher<SubtitleTrack>() {
            @Override
            public Object getMatchFieldValue(SubtitleTrack track) {
                return track.getFormat();
            }

            @Override
            public boolean mustMatch() {
                return false;
            }
        }), subtitleTracks, trackToMatch);
    }

    @Nullable
    static AudioTrack getBestAudioTrackMatch(@NonNull List<AudioTrack> audioTracks,
                                             @NonNull AudioTrack trackToMatch) {
        // first try a direct match
        for (AudioTrack audioTrack : audioTracks) {
            if (audioTrack.equals(trackToMatch)) {
                return audioTrack;
            }
        }
        // Neither matcher is mandatory, so a non-empty list always yields a track. If nothing
        // matches, that track is the first one.
        return getBestTrackMatch(Arrays.asList(new Matcher<AudioTrack>() {
            @Override
            public Object getMatchFieldValue(AudioTrack track) {
                return track.getLanguage();
            }

            @Override
            public boolean mustMatch() {
                return false;
            }
        }, new Matcher<AudioTrack>() {
            @Override
            public Object getMatchFieldValue(AudioTrack track) {
                return track.getCodecs();
            }

            @Override
            public boolean mustMatch() {
                return false;
            }
        }), audioTracks, trackToMatch);
    }

    @Nullable
    static VideoTrack getBestVideoTrackMatch(@NonNull List<VideoTrack> videoTracks,
                                             @NonNull VideoTrack trackToMatch) {
        // first try a direct match
        for (VideoTrack videoTrack : videoTracks) {
            if (videoTrack.equals(trackToMatch)) {
                return videoTrack;
            }
        }
        // Video has no field matching, so anything but an equal track gives null.
        return null;
    }

    /**
     * Values are compared with equals. A null value skips the matcher when it comes from the
     * target and counts as a mismatch when it comes from a candidate.
     */
    interface Matcher<T extends Track> {

        Object getMatchFieldValue(T track);

        boolean mustMatch();
    }
}
