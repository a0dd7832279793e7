// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import java.util.Random;

/**
 * Fork: counts the attempts of a request and hands out the delay before the next one: the base
 * delay grown by the backoff factor per retry, varied at random by the fuzz factor and capped at
 * the maximum delay. The first attempt counts as attempt 1.
 */
public class RetryCounter {

    public final int maxAttempts;
    public final long baseDelayMs;
    public final float backoffFactor;
    public final float fuzzFactor;
    public final long maxDelayMs;

    private final Random random = new Random();
    private int currentAttempt = 1;

    public RetryCounter(int maxAttempts, long baseDelayMs, float backoffFactor, float fuzzFactor, long maxDelayMs) {
        this.maxAttempts = maxAttempts;
        this.baseDelayMs = baseDelayMs;
        this.backoffFactor = backoffFactor;
        this.fuzzFactor = fuzzFactor;
        this.maxDelayMs = maxDelayMs;
    }

    /**
     * Counts one more attempt and returns the delay in ms to wait before making it, or -1 when all
     * attempts are used up.
     */
    public synchronized long attempt() {
        if (currentAttempt >= maxAttempts) {
            return -1;
        }
        int retry = currentAttempt;
        currentAttempt++;
        double delay = baseDelayMs * Math.pow(backoffFactor, retry - 1);
        double fuzz = 1 + fuzzFactor * (random.nextDouble() - 0.5);
        long delayMs = (long) (delay * fuzz);
        return Math.max(0, Math.min(delayMs, maxDelayMs));
    }

    /** The attempt being made now, from 1 to maxAttempts. */
    public synchronized int getCurrentAttempt() {
        return currentAttempt;
    }

    public synchronized boolean hasAttemptsLeft() {
        return currentAttempt < maxAttempts;
    }

    /** Starts counting over, as after a success. */
    public synchronized void reset() {
        currentAttempt = 1;
    }

    /** A new counter with the same settings and a fresh count. */
    public RetryCounter copy() {
        return new RetryCounter(maxAttempts, baseDelayMs, backoffFactor, fuzzFactor, maxDelayMs);
    }
}
