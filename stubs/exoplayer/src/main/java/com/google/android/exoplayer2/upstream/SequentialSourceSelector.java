// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Fork: uses the base URLs in order. A failed load moves on to the next URL and asks for a retry
 * until every URL has failed once; a success clears the failures.
 */
public class SequentialSourceSelector extends InternalSourceSelector {

    /** Creates sequential selectors. */
    public static class Factory extends InternalSourceSelector.Factory {

        private final boolean restartAfterAllFailed;

        /**
         * @param restartAfterAllFailed whether, after every URL has failed, the next selection
         *     starts over at the first URL (otherwise it stays on the last one tried).
         */
        public Factory(boolean restartAfterAllFailed) {
            this.restartAfterAllFailed = restartAfterAllFailed;
        }

        @Override
        public SequentialSourceSelector create() {
            return new SequentialSourceSelector(restartAfterAllFailed);
        }
    }

    private final boolean restartAfterAllFailed;
    private List<String> baseUrls = new ArrayList<>();
    private int index;
    private int failures;

    public SequentialSourceSelector(boolean restartAfterAllFailed) {
        this.restartAfterAllFailed = restartAfterAllFailed;
    }

    @Override
    @Nullable
    public synchronized String selectBaseUrl(List<String> baseUrls) {
        if (baseUrls == null || baseUrls.isEmpty()) {
            return null;
        }
        if (!this.baseUrls.equals(baseUrls)) {
            this.baseUrls = new ArrayList<>(baseUrls);
            index = 0;
            failures = 0;
        }
        return this.baseUrls.get(index);
    }

    @Override
    public synchronized boolean onLoadResult(String url, LoadResult result) {
        if (result == LoadResult.Success) {
            failures = 0;
            return false;
        }
        if (baseUrls.isEmpty()) {
            return false;
        }
        failures++;
        if (failures < baseUrls.size()) {
            index = (index + 1) % baseUrls.size();
            return true;
        }
        failures = 0;
        if (restartAfterAllFailed) {
            index = 0;
        }
        return false;
    }
}
