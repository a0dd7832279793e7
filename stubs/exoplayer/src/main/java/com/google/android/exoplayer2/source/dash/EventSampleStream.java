// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.dash;

import android.os.Parcel;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.EventStream;
import com.google.android.exoplayer2.source.dash.manifest.Period;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The samples of a DASH period's metadata track: the events of the manifest's event streams at
 * their presentation times, each an {@link EventMessage} written to a parcel (the stand-in's
 * {@code MetadataRenderer} reads them back).
 */
final class EventSampleStream implements SampleStream {

    /**
     * The events of the period and of the periods after it (the stand-in plays one media period on
     * through the later periods), with their times in the period, in time order.
     */
    static List<Pair<Long, EventMessage>> eventsFrom(DashManifest manifest, int periodIndex) {
        List<Pair<Long, EventMessage>> events = new ArrayList<>();
        long periodStartMs = manifest.getPeriod(periodIndex).startMs;
        for (int p = periodIndex; p < manifest.getPeriodCount(); p++) {
            Period period = manifest.getPeriod(p);
            for (EventStream eventStream : period.eventStreams) {
                for (int i = 0; i < eventStream.events.length; i++) {
                    events.add(Pair.create((period.startMs - periodStartMs) * 1000
                            + eventStream.presentationTimesUs[i], eventStream.events[i]));
                }
            }
        }
        Collections.sort(events, (a, b) -> Long.compare(a.first, b.first));
        return events;
    }

    private final Format format;
    private final List<Pair<Long, EventMessage>> events;
    private boolean formatSent;
    private int nextIndex;

    EventSampleStream(Format format, List<Pair<Long, EventMessage>> events, long positionUs) {
        this.format = format;
        this.events = events;
        seekToUs(positionUs);
    }

    /** The next sample is the first event at or after the position. */
    void seekToUs(long positionUs) {
        nextIndex = 0;
        skipData(positionUs);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void maybeThrowError() {
    }

    @Override
    public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired) {
        if (formatRequired || !formatSent) {
            formatHolder.format = format;
            formatSent = true;
            return C.RESULT_FORMAT_READ;
        }
        if (nextIndex == events.size()) {
            return C.RESULT_NOTHING_READ;
        }
        Pair<Long, EventMessage> event = events.get(nextIndex++);
        Parcel parcel = Parcel.obtain();
        event.second.writeToParcel(parcel, 0);
        byte[] data = parcel.marshall();
        parcel.recycle();
        buffer.timeUs = event.first;
        buffer.ensureSpaceForWrite(data.length);
        buffer.data.put(data);
        return C.RESULT_BUFFER_READ;
    }

    @Override
    public int skipData(long positionUs) {
        int skipped = 0;
        while (nextIndex < events.size() && events.get(nextIndex).first < positionUs) {
            nextIndex++;
            skipped++;
        }
        return skipped;
    }
}
