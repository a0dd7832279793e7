package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdInterface;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.Timeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps an internal "relevant" list of Period IDs, and listens for Timeline changes to determine
 * whether the new Period is an ad
 *
 */
class PeriodAdListener implements TimelineListener {

    private static final String TAG = "PeriodAdListener";

    // The mapping between ad Period Ids and their position
    @NonNull
    private HashMap<Object, Integer> adIdToPostionMap;

    @NonNull
    private PeriodInfoProvider periodInfoProvider;

    @NonNull
    private AdInterface adInterface;

    @Nullable
    private Ad currentAd;

    PeriodAdListener(@NonNull AdInterface adInterface, @NonNull PeriodInfoProvider periodInfoProvider) {
        this.adInterface = adInterface;
        this.periodInfoProvider = periodInfoProvider;
        adIdToPostionMap = new HashMap<Object, Integer>();
    }

    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, Object manifest) {
        // The map is rebuilt from scratch on each timeline change. Positions are 0 for ads before
        // any content, 1 for ads after content, and 2 for trailing ads. For example, [ad A,
        // content, ad B, content, ad C, ad D] gives A=0, B=1, C=2, D=2.
        adIdToPostionMap.clear();
        Timeline.Period period;
        // Whether a non-ad period has been seen in the timeline
        boolean isContentStarted = false;
        // Number of adjacent ads after the last content period
        int adjacentPreviousCount = 0;
        // Ids of the adjacent ads after the last content period, in timeline order
        List<Object> trailingAdIds = new ArrayList<Object>();

        for(int i = 0; i < timeline.getPeriodCount(); i++) {
            period = new Timeline.Period();
            // Passing true fills period.id, which is the map key.
            timeline.getPeriod(i, period, true);
            @Nullable PeriodInfoProvider.PeriodInfo info = periodInfoProvider.getPeriodInfo(period);
            // An ad period with a null id counts as content here: it starts content and resets the
            // trailing count.
            if(info != null && info.isAd && period.id != null) {
                adIdToPostionMap.put(period.id, (isContentStarted) ? 1 : 0);
                if(isContentStarted) {
                    adjacentPreviousCount++;
                    trailingAdIds.add(period.id);
                }
            }
            else {
                if(!isContentStarted) {
                    isContentStarted = true;
                }
                // Reset the postroll count
                adjacentPreviousCount = 0;
                trailingAdIds.clear();
            }
        }

        // Mark the trailing ads, those after the last content period, with position 2
        if(adjacentPreviousCount > 0) {
            // This walks the trailing ads in timeline order, whatever the order of their ids.
            for(Object adId : trailingAdIds) {
                adIdToPostionMap.put(adId, 2);
                if (--adjacentPreviousCount == 0) {
                    break;
                }
            }
        }

    }

    @Override
    public void onPeriodChanged(@Nullable Timeline.Period period) {

        // Any running ad is completed on every period change, before the new period is checked.
        // Back-to-back ads therefore each get a complete followed by a start.
        if(currentAd != null) {
            Log.d(TAG, "Complete the current ad");
            adInterface.adCompleted();
            currentAd = null;
        }

        if(period == null) {
            Log.d(TAG, "No more periods");
            return;
        }

        // Check the period Id
        if(period.id == null) {
            Log.d(TAG, "Period Id is null, ignoring the period");
            // Ignore
            return;
        }

        Integer adPosition = adIdToPostionMap.get(period.id);
        if(adPosition != null) {
            // Notify the ad
            currentAd = new Ad();
            currentAd.id = period.id.toString();
            currentAd.playerType = 1;
            currentAd.streamType = 0;
            currentAd.durationMs = period.getDurationMs();
            currentAd.positionMs = period.getPositionInWindowMs();
            // This carries the 0/1/2 position computed in onTimelineChanged.
            currentAd.position = adPosition;
            adInterface.adStarted(currentAd);
        } else {
            Log.d(TAG, "Ignoring the non-ads period with Id " + period.id.toString());
        }
    }
}
