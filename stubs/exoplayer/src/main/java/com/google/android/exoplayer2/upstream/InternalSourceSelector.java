// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Fork: picks which of several base URLs (CDNs) to load from, and learns from the load results.
 * This base form always uses the first URL and never asks for a retry.
 */
public class InternalSourceSelector {

    /** The outcome of a load from a selected base URL. */
    public enum LoadResult {
        Success,
        Error
    }

    /** Creates a selector per load sequence (manifest, DRM init data...). */
    public static class Factory {

        public InternalSourceSelector create() {
            return new InternalSourceSelector();
        }
    }

    /** Returns the base URL to load from, or null for an empty list. */
    @Nullable
    public String selectBaseUrl(List<String> baseUrls) {
        return baseUrls == null || baseUrls.isEmpty() ? null : baseUrls.get(0);
    }

    /**
     * Reports the result of loading url (a URL resolved against the selected base URL). Returns
     * whether the load should be tried again with a newly selected base URL.
     */
    public boolean onLoadResult(String url, LoadResult result) {
        return false;
    }
}
