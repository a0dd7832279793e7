/*
 * Holds the inputs and outputs of one ABR decision as mutable fields, with no checks between them.
 * Formats only grow, through addFormat, and are read back through a read-only view or a count.
 * Every other value is a plain field with a getter and setter. Indices, counters and times start
 * at 0, flags at false and the trigger reason at null, while playback speed and download time
 * factor start at 1. Nothing here runs in a required order; the class stores whatever the caller
 * sets last.
 */
package com.branovex.abr.gen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The player state that {@link CommonAbr} decides on. The caller fills it before each call; the
 * algorithm reads it and writes back the trigger reason and the abort count.
 * <p>
 * Indices count the formats in the order they were added, which callers keep lowest bitrate
 * first. Times are in milliseconds.
 */
public class State {

    /**
     * Final and only ever appended to, so an index handed out earlier keeps pointing at the same
     * format; there is no way to remove or reorder entries.
     */
    private final List<Format> formats = new ArrayList<>();

    /**
     * The setters store any int as given; nothing here checks an index against getFormatCount(),
     * so with 3 formats a value of 5 is kept as is.
     */
    private int currentBitrateIdx;
    private int previousBitrateIdx;
    private int qualitySwitchCount;
    private int evaluationCounter;
    private int abortedDownloadCount;
    /**
     * Stays null until something calls setTriggerReason; a fresh State reports null.
     */
    private String triggerReason;

    private boolean isSeeking;
    private boolean isPlaying;
    /**
     * Both factors start at 1 instead of Java's 0 default for float fields, so a caller that never
     * sets them reads 1 rather than 0.
     */
    private float playbackSpeed = 1f;
    private float downloadTimeFactor = 1f;
    /**
     * All durations and timestamps below are plain longs in milliseconds with no range checks, so
     * negative values are stored unchanged.
     */
    private long maxBufferSizeMs;
    private long safeBufferSizeMs;
    private long seekRangeEndMs;
    private long chunkLengthMs;
    private long nowMs;
    private long playheadMs;
    /**
     * The current and last buffer sizes are separate fields; this class never copies one into the
     * other, so the caller must update both.
     */
    private long currentBufferSizeMs;
    private long lastBufferSizeMs;
    private long lastSegmentDownloadMs;

    public State() {
    }

    /**
     * Appends a format. Null formats are ignored.
     */
    public void addFormat(Format format) {
        // A null is dropped silently, so the count does not grow and the formats added after it
        // keep consecutive indices.
        if (format != null) {
            formats.add(format);
        }
    }

    /**
     * @return the formats in the order they were added; the list can not be modified
     */
    public List<Format> getFormats() {
        // A view backed by the internal list, so formats added later show through it; calls that
        // try to change it throw UnsupportedOperationException.
        return Collections.unmodifiableList(formats);
    }

    public int getFormatCount() {
        // Counts only non-null formats, so valid indices run from 0 to this value minus 1; with no
        // formats it is 0 and no index is valid.
        return formats.size();
    }

    public int getCurrentBitrateIdx() {
        return currentBitrateIdx;
    }

    public void setCurrentBitrateIdx(int currentBitrateIdx) {
        this.currentBitrateIdx = currentBitrateIdx;
    }

    public int getPreviousBitrateIdx() {
        return previousBitrateIdx;
    }

    public void setPreviousBitrateIdx(int previousBitrateIdx) {
        this.previousBitrateIdx = previousBitrateIdx;
    }

    public int getQualitySwitchCount() {
        return qualitySwitchCount;
    }

    public void setQualitySwitchCount(int qualitySwitchCount) {
        this.qualitySwitchCount = qualitySwitchCount;
    }

    public int getEvaluationCounter() {
        return evaluationCounter;
    }

    public void setEvaluationCounter(int evaluationCounter) {
        this.evaluationCounter = evaluationCounter;
    }

    public int getAbortedDownloadCount() {
        return abortedDownloadCount;
    }

    public void setAbortedDownloadCount(int abortedDownloadCount) {
        this.abortedDownloadCount = abortedDownloadCount;
    }

    /**
     * @return why the last evaluate or abortDownload chose its index, or null if abortDownload
     * found no reason to abort
     */
    public String getTriggerReason() {
        return triggerReason;
    }

    public void setTriggerReason(String triggerReason) {
        this.triggerReason = triggerReason;
    }

    public boolean getIsSeeking() {
        return isSeeking;
    }

    public void setIsSeeking(boolean isSeeking) {
        this.isSeeking = isSeeking;
    }

    public boolean getIsPlaying() {
        return isPlaying;
    }

    public void setIsPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public void setPlaybackSpeed(float playbackSpeed) {
        this.playbackSpeed = playbackSpeed;
    }

    public float getDownloadTimeFactor() {
        return downloadTimeFactor;
    }

    public void setDownloadTimeFactor(float downloadTimeFactor) {
        this.downloadTimeFactor = downloadTimeFactor;
    }

    public long getMaxBufferSizeMs() {
        return maxBufferSizeMs;
    }

    public void setMaxBufferSizeMs(long maxBufferSizeMs) {
        this.maxBufferSizeMs = maxBufferSizeMs;
    }

    public long getSafeBufferSizeMs() {
        return safeBufferSizeMs;
    }

    public void setSafeBufferSizeMs(long safeBufferSizeMs) {
        this.safeBufferSizeMs = safeBufferSizeMs;
    }

    public long getSeekRangeEndMs() {
        return seekRangeEndMs;
    }

    public void setSeekRangeEndMs(long seekRangeEndMs) {
        this.seekRangeEndMs = seekRangeEndMs;
    }

    public long getChunkLengthMs() {
        return chunkLengthMs;
    }

    public void setChunkLengthMs(long chunkLengthMs) {
        this.chunkLengthMs = chunkLengthMs;
    }

    public long getNowMs() {
        return nowMs;
    }

    public void setNowMs(long nowMs) {
        this.nowMs = nowMs;
    }

    public long getPlayheadMs() {
        return playheadMs;
    }

    public void setPlayheadMs(long playheadMs) {
        this.playheadMs = playheadMs;
    }

    public long getCurrentBufferSizeMs() {
        return currentBufferSizeMs;
    }

    public void setCurrentBufferSizeMs(long currentBufferSizeMs) {
        this.currentBufferSizeMs = currentBufferSizeMs;
    }

    public long getLastBufferSizeMs() {
        return lastBufferSizeMs;
    }

    public void setLastBufferSizeMs(long lastBufferSizeMs) {
        this.lastBufferSizeMs = lastBufferSizeMs;
    }

    public long getLastSegmentDownloadMs() {
        return lastSegmentDownloadMs;
    }

    public void setLastSegmentDownloadMs(long lastSegmentDownloadMs) {
        this.lastSegmentDownloadMs = lastSegmentDownloadMs;
    }
}
