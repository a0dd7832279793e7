/*
 * Implements AdInterface.Listener by appending one string per ad callback to a public list, so
 * tests can compare the exact order of events with a single assertEquals.
 */
package com.branovex.android.adverts;

import com.branovex.android.player.exceptions.BranovexPlayerException;

import java.util.ArrayList;
import java.util.List;

/** Writes down each ad event it hears, as "started:<title>", "completed" and so on. */
public class RecordingAdListener implements AdInterface.Listener {

    /**
     * Kept in call order; titles are joined as-is, so a null title is recorded as "willStart:null"
     * or "started:null".
     */
    public final List<String> events = new ArrayList<>();

    @Override
    public void onAdWillStart(Ad ad) {
        events.add("willStart:" + ad.title);
    }

    @Override
    public void onAdStarted(Ad ad) {
        events.add("started:" + ad.title);
    }

    @Override
    public void onAdCompleted() {
        events.add("completed");
    }

    @Override
    public void onAdError(Ad ad, BranovexPlayerException cause) {
        // Records the error's severity and type, not the ad title.
        events.add("error:" + cause.getSeverity() + "," + cause.getType());
    }

    @Override
    public void onAdSkipped() {
        events.add("skipped");
    }

    @Override
    public void onAdPlaybackPositionChanged(long positionMs) {
    }

    @Override
    public void onAdPaused() {
        events.add("paused");
    }

    @Override
    public void onAdResumed(Ad ad) {
        events.add("resumed");
    }

    @Override
    public void onAdClicked(String clickthroughUrl) {
        events.add("clicked:" + clickthroughUrl);
    }
}
