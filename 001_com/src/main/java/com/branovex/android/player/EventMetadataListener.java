package com.branovex.android.player;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.branovex.android.player.models.mpd.EventMessage;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.metadata.Metadata;

import java.util.List;

/**
 * Turns the event messages among the player's metadata into cue events for the
 * {@link EventStreamListener}s of a {@link PlayerController}. A message starts its cue when the
 * player outputs it; the cue ends once the message's duration has elapsed. Messages of unknown
 * duration get no cue end.
 * <p>
 * The controller registers one instance while it has event stream listeners.
 */
final class EventMetadataListener implements MetadataListener {

    @NonNull
    private final PlayerController playerController;

    EventMetadataListener(@NonNull PlayerController playerController) {
        this.playerController = playerController;
    }

    @Override
    public void onMetadata(@NonNull List<Metadata.Entry> metadata) {
        for (Metadata.Entry entry : metadata) {
            if (!(entry instanceof com.google.android.exoplayer2.metadata.emsg.EventMessage)) {
                continue;
            }
            final EventMessage eventMessage =
                    convert((com.google.android.exoplayer2.metadata.emsg.EventMessage) entry);
            playerController.playerListeners.fireCueStartEvent(eventMessage);
            final long durationMs = eventMessage.getDurationMs();
            if (durationMs != C.TIME_UNSET) {
                // Measured in real time from the cue start, so a pause of the playback does not
                // delay the cue end.
                final Handler handler = playerController.getMainHandler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playerController.playerListeners.fireCueEndEvent(eventMessage);
                    }
                }, Math.max(0, durationMs));
            }
        }
    }

    @NonNull
    private static EventMessage convert(@NonNull com.google.android.exoplayer2.metadata.emsg.EventMessage exoEventMessage) {
        EventMessage.Builder builder = new EventMessage.Builder()
                .durationMs(exoEventMessage.durationMs)
                .id(exoEventMessage.id);
        if (exoEventMessage.schemeIdUri != null) {
            builder.schemeIdUri(exoEventMessage.schemeIdUri);
        }
        if (exoEventMessage.value != null) {
            builder.value(exoEventMessage.value);
        }
        if (exoEventMessage.messageData != null) {
            builder.messageData(exoEventMessage.messageData);
        }
        return builder.get();
    }
}
