/*
 * Collects the video, audio, subtitle and thumbnail tracks of the current media, along with the
 * video quality now playing. Tracks get an index as they are added: video and subtitle tracks get
 * their position in their list, and audio tracks get a count per renderer type. setVideoFormat
 * maps a playing ExoPlayer Format back onto one of the stored qualities. Getters hand out
 * read-only lists, so list changes go through the add and update methods.
 */
package com.branovex.android.player.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;
import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PlayerModel {
    private static final String TAG = "PlayerModel";

    @NonNull
    private final List<VideoTrack> videoTracks = new ArrayList<>();
    @NonNull
    private final List<AudioTrack> audioTracks = new ArrayList<>();
    @NonNull
    private final List<SubtitleTrack> subtitleTracks = new ArrayList<>();

    @NonNull
    private final List<ThumbnailDataTrack> thumbnailDataTracks = new ArrayList<>();


    /**
     * The currently active video quality.
     */
    @Nullable
    private VideoTrackQuality currentVideoQuality;

    /**
     * The index set before adding equals the list position, so the first video track gets 0.
     */
    public void addVideoTrack(@NonNull VideoTrack videoTrack) {
        videoTrack.setTrackIndex(videoTracks.size());
        videoTracks.add(videoTrack);
    }

    public void addAudioTrack(@NonNull AudioTrack audioTrack) {
        // The index counts earlier tracks of the same type only. With two Audio tracks and one
        // DtsAudio track stored, a new Audio track gets 2 and a new DtsAudio track gets 1, so
        // audio indexes can repeat across types.
        int idx = 0;
        for (AudioTrack existing : audioTracks) {
            if (existing.getType() == audioTrack.getType()) {
                idx++;
            }
        }
        audioTrack.setTrackIndex(idx);
        audioTracks.add(audioTrack);
    }

    /**
     * Records where the track sits in the source track groups before the per-type index is
     * assigned.
     */
    public void addAudioTrack(@NonNull AudioTrack audioTrack, int groupIndex, int trackIndex, int rendererIndex) {
        audioTrack.setOriginalGroupIndex(groupIndex);
        audioTrack.setOriginalTrackIndex(trackIndex);
        addAudioTrack(audioTrack);
    }

    public void addSubtitleTrack(@NonNull SubtitleTrack subtitleTrack) {
        subtitleTrack.setTrackIndex(subtitleTracks.size());
        subtitleTracks.add(subtitleTrack);
    }

    public void addSubtitleTrack(@NonNull SubtitleTrack subtitleTrack, int groupIndex, int trackIndex, int rendererIndex) {
        subtitleTrack.setOriginalGroupIndex(groupIndex);
        subtitleTrack.setOriginalTrackIndex(trackIndex);
        addSubtitleTrack(subtitleTrack);
    }

    /**
     * Adds a new thumbnail data source to the player model.
     *
     * @param thumbnailDataTrack Thumbnail track
     */
    public void addThumbnailTrack(@NonNull ThumbnailDataTrack thumbnailDataTrack) {
        this.thumbnailDataTracks.add(thumbnailDataTrack);
    }

    /**
     * Returns all available thumbnail data sources, in the order in which they were added
     * to the player model.
     *
     * @return List of all available thumbnail tracks.
     */
    @NonNull
    public List<ThumbnailDataTrack> getThumbnailDataTracks() {
        // This is a live read-only view, so later adds and updates show through it.
        return Collections.unmodifiableList(thumbnailDataTracks);
    }

    /**
     * Replaces the embedded (non-sideloaded) thumbnail tracks of the player model.
     *
     * @param newEmbeddedTracks New embedded thumbnail tracks
     */
    public void updateEmbeddedThumbnailTracks(Collection<ThumbnailDataTrack> newEmbeddedTracks) {
        // Drops only non-sideloaded tracks and keeps sideloaded ones in their order, then appends
        // the new embedded tracks after them.
        Iterator<ThumbnailDataTrack> it = thumbnailDataTracks.iterator();
        while (it.hasNext()) {
            ThumbnailDataTrack trackToEvaluate = it.next();
            if (!trackToEvaluate.isSideloaded()) it.remove();
        }
        thumbnailDataTracks.addAll(newEmbeddedTracks);
    }

    /**
     * These views are read-only but live, so they reflect tracks added later.
     */
    public List<VideoTrack> getVideoTracks() {
        return Collections.unmodifiableList(videoTracks);
    }

    public List<AudioTrack> getAudioTracks() {
        return Collections.unmodifiableList(audioTracks);
    }

    public List<SubtitleTrack> getSubtitleTracks() {
        return Collections.unmodifiableList(subtitleTracks);
    }

    @NonNull
    public List<SubtitleTrack> getSideloadedSubtitleTracks() {
        // Builds a fresh filtered copy, unlike the other getters, so the result does not follow
        // later additions.
        ArrayList<SubtitleTrack> subs = new ArrayList<>();
        for(SubtitleTrack s: subtitleTracks) {
            if (s.getSideloaded()) {
                subs.add(s);
            }
        }
        return Collections.unmodifiableList(subs);
    }

    @Nullable
    public SubtitleTrack getSubtitleTrack(int trackIndex) {
        if (trackIndex >= 0 && trackIndex < subtitleTracks.size()) {
            return subtitleTracks.get(trackIndex);
        }

        Log.w(TAG, "Requested unknown subtitle track with index " + trackIndex);
        return null;
    }

    @Nullable
    public AudioTrack getAudioTrack(int trackIndex) {
        // Looks up by list position. Because audio indexes are counted per type, a track's own
        // index may not match its position here.
        if (trackIndex >= 0 && trackIndex < audioTracks.size()) {
            return audioTracks.get(trackIndex);
        }

        Log.w(TAG, "Requested unknown audio track with index " + trackIndex);
        return null;
    }

    @Nullable
    public VideoTrack getVideoTrack(int trackIndex) {
        if (trackIndex >= 0 && trackIndex < videoTracks.size()) {
            return videoTracks.get(trackIndex);
        }

        Log.w(TAG, "Requested unknown video track with index " + trackIndex);
        return null;
    }

    @Nullable
    public VideoTrackQuality getCurrentVideoQuality() {
        return currentVideoQuality;
    }

    @Nullable
    public VideoTrackQuality setVideoFormat(@Nullable Format format) {
        if (format == null) {
            currentVideoQuality = null;
            return null;
        }

        // Searches the tracks in the order they were added, and each track's qualities in list
        // order, taking the first match.
        for (VideoTrack videoTrack : videoTracks) {
            for (VideoTrackQuality quality : videoTrack.getQualities()) {
                if (quality.matchesFormat(format)) {
                    // We found the new matching quality
                    currentVideoQuality = quality;
                    Log.d(TAG, "Set current video quality to: " + currentVideoQuality);
                    return quality;
                }
            }
        }

        // When nothing matches, the previous current quality is kept and null is returned, so a
        // null result does not always mean the quality was cleared.
        Log.d(TAG, "Video track change triggered, but no track matches the given format");
        return null;
    }

    @Override
    public int hashCode() {
        // Only the three track lists count; thumbnail tracks and the current quality take no part
        // in hashing or equality.
        int result = 0;
        result = 31 * result + videoTracks.hashCode();
        result = 31 * result + audioTracks.hashCode();
        result = 31 * result + subtitleTracks.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final PlayerModel other = (PlayerModel) obj;

        // Comparing as arrays checks the tracks element by element in order, so the same tracks
        // added in a different order make two models unequal.
        final VideoTrack[] videoTrackArray = videoTracks.toArray(new VideoTrack[videoTracks.size()]);
        final VideoTrack[] otherVideoTrackArray = other.videoTracks.toArray(new VideoTrack[other.videoTracks.size()]);
        if (!Arrays.equals(videoTrackArray, otherVideoTrackArray)) {
            return false;
        }


        final AudioTrack[] audioTrackArray = audioTracks.toArray(new AudioTrack[audioTracks.size()]);
        final AudioTrack[] otherAudioTrackArray = other.audioTracks.toArray(new AudioTrack[other.audioTracks.size()]);
        if (!Arrays.equals(audioTrackArray, otherAudioTrackArray)) {
            return false;
        }


        final SubtitleTrack[] subtitleTrackArray = subtitleTracks.toArray(new SubtitleTrack[subtitleTracks.size()]);
        final SubtitleTrack[] otherSubtitleTrackArray = other.subtitleTracks.toArray(new SubtitleTrack[other.subtitleTracks.size()]);
        return Arrays.equals(subtitleTrackArray, otherSubtitleTrackArray);
    }
}
