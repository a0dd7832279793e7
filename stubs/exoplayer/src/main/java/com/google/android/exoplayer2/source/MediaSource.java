// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source;

import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/** A source of media: publishes a timeline and creates the periods the player reads from. */
public interface MediaSource {

    /** Receives the timelines a source publishes. */
    interface MediaSourceCaller {
        void onSourceInfoRefreshed(MediaSource source, Timeline timeline);
    }

    /** Identifies a period of a timeline, and optionally an ad within it. */
    final class MediaPeriodId {

        public final Object periodUid;
        public final int adGroupIndex;
        public final int adIndexInAdGroup;
        public final long windowSequenceNumber;
        public final int nextAdGroupIndex;

        public MediaPeriodId(Object periodUid) {
            this(periodUid, C.INDEX_UNSET);
        }

        public MediaPeriodId(Object periodUid, long windowSequenceNumber) {
            this(periodUid, C.INDEX_UNSET, C.INDEX_UNSET, windowSequenceNumber, C.INDEX_UNSET);
        }

        public MediaPeriodId(Object periodUid, long windowSequenceNumber, int nextAdGroupIndex) {
            this(periodUid, C.INDEX_UNSET, C.INDEX_UNSET, windowSequenceNumber, nextAdGroupIndex);
        }

        public MediaPeriodId(Object periodUid, int adGroupIndex, int adIndexInAdGroup,
                long windowSequenceNumber) {
            this(periodUid, adGroupIndex, adIndexInAdGroup, windowSequenceNumber, C.INDEX_UNSET);
        }

        private MediaPeriodId(Object periodUid, int adGroupIndex, int adIndexInAdGroup,
                long windowSequenceNumber, int nextAdGroupIndex) {
            this.periodUid = periodUid;
            this.adGroupIndex = adGroupIndex;
            this.adIndexInAdGroup = adIndexInAdGroup;
            this.windowSequenceNumber = windowSequenceNumber;
            this.nextAdGroupIndex = nextAdGroupIndex;
        }

        public MediaPeriodId copyWithPeriodUid(Object newPeriodUid) {
            return periodUid.equals(newPeriodUid) ? this : new MediaPeriodId(newPeriodUid,
                    adGroupIndex, adIndexInAdGroup, windowSequenceNumber, nextAdGroupIndex);
        }

        public boolean isAd() {
            return adGroupIndex != C.INDEX_UNSET;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof MediaPeriodId)) {
                return false;
            }
            MediaPeriodId other = (MediaPeriodId) obj;
            return periodUid.equals(other.periodUid) && adGroupIndex == other.adGroupIndex
                    && adIndexInAdGroup == other.adIndexInAdGroup
                    && windowSequenceNumber == other.windowSequenceNumber
                    && nextAdGroupIndex == other.nextAdGroupIndex;
        }

        @Override
        public int hashCode() {
            int result = 527 + periodUid.hashCode();
            result = 31 * result + adGroupIndex;
            result = 31 * result + adIndexInAdGroup;
            result = 31 * result + (int) windowSequenceNumber;
            result = 31 * result + nextAdGroupIndex;
            return result;
        }

        @Override
        public String toString() {
            return "MediaPeriodId(" + periodUid + ", ad " + adGroupIndex + "/" + adIndexInAdGroup + ")";
        }
    }

    /**
     * Fork hook asked when loading from a URL failed: it may hand back replacement source data
     * (another URL, extra request headers) to retry with, or null to let the error through.
     */
    abstract class SourceErrorListener {

        /** Replacement data for a failed source URL. */
        public static class SourceData {

            public final String url;
            public final Map<String, String> requestHeaders;

            public SourceData(String url) {
                this(url, null);
            }

            public SourceData(String url, @Nullable Map<String, String> requestHeaders) {
                this.url = url;
                this.requestHeaders = requestHeaders != null
                        ? Collections.unmodifiableMap(requestHeaders)
                        : Collections.<String, String>emptyMap();
            }
        }

        @Nullable
        public abstract SourceData onError(String url, Exception e, RetryCounter retryCounter);
    }

    void addEventListener(Handler handler, MediaSourceEventListener eventListener);

    void removeEventListener(MediaSourceEventListener eventListener);

    @Nullable
    default Object getTag() {
        return null;
    }

    void prepareSource(MediaSourceCaller caller, @Nullable TransferListener mediaTransferListener);

    void maybeThrowSourceInfoRefreshError() throws IOException;

    default void enable(MediaSourceCaller caller) {
    }

    MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs);

    void releasePeriod(MediaPeriod mediaPeriod);

    default void disable(MediaSourceCaller caller) {
    }

    void releaseSource(MediaSourceCaller caller);

    /**
     * Fork: the live edge in microseconds of the current period, less the live presentation
     * delay when applyOffset is set; {@link C#TIME_UNSET} when the source is not live.
     */
    default long getLiveEdge(boolean applyOffset) {
        return C.TIME_UNSET;
    }
}
