// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

import java.util.concurrent.TimeoutException;

/**
 * A message to a {@link Target} (usually a renderer), delivered on the player's playback thread
 * once sent. The sender may block until the target has handled it.
 */
public final class PlayerMessage {

    /** Receives messages. */
    public interface Target {
        void handleMessage(int messageType, @Nullable Object payload) throws ExoPlaybackException;
    }

    /** Hands sent messages to the thread that delivers them. */
    public interface Sender {
        void sendMessage(PlayerMessage message);
    }

    private final Sender sender;
    private final Target target;
    private int type;
    @Nullable
    private Object payload;
    private boolean isSent;
    private boolean isDelivered;
    private boolean isProcessed;
    private boolean isCanceled;

    public PlayerMessage(Sender sender, Target target) {
        this.sender = sender;
        this.target = target;
    }

    public Target getTarget() {
        return target;
    }

    public PlayerMessage setType(int messageType) {
        checkNotSent();
        this.type = messageType;
        return this;
    }

    public int getType() {
        return type;
    }

    public PlayerMessage setPayload(@Nullable Object payload) {
        checkNotSent();
        this.payload = payload;
        return this;
    }

    @Nullable
    public Object getPayload() {
        return payload;
    }

    public PlayerMessage send() {
        checkNotSent();
        isSent = true;
        sender.sendMessage(this);
        return this;
    }

    public synchronized PlayerMessage cancel() {
        isCanceled = true;
        markAsProcessed(false);
        return this;
    }

    public synchronized boolean isCanceled() {
        return isCanceled;
    }

    /** Waits until the message was handled (true) or dropped (false). */
    public synchronized boolean blockUntilDelivered() throws InterruptedException {
        if (!isSent) {
            throw new IllegalStateException("not sent");
        }
        while (!isProcessed) {
            wait();
        }
        return isDelivered;
    }

    /** Like {@link #blockUntilDelivered()}, but gives up after the timeout. */
    public synchronized boolean blockUntilDelivered(long timeoutMs)
            throws InterruptedException, TimeoutException {
        if (!isSent) {
            throw new IllegalStateException("not sent");
        }
        // Real time, not the (possibly faked) Android clock.
        long deadlineNs = System.nanoTime() + timeoutMs * 1000000L;
        long remainingMs = timeoutMs;
        while (!isProcessed && remainingMs > 0) {
            wait(remainingMs);
            remainingMs = (deadlineNs - System.nanoTime()) / 1000000L;
        }
        if (!isProcessed) {
            throw new TimeoutException("Message delivery timed out.");
        }
        return isDelivered;
    }

    /** Called by the player once the message was handled or dropped. */
    public synchronized void markAsProcessed(boolean isDelivered) {
        this.isDelivered |= isDelivered;
        this.isProcessed = true;
        notifyAll();
    }

    private void checkNotSent() {
        if (isSent) {
            throw new IllegalStateException("already sent");
        }
    }
}
