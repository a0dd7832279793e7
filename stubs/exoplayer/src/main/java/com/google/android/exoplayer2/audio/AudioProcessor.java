// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.audio;

/** Processes PCM audio before it reaches the audio track (no processor runs in this stand-in). */
public interface AudioProcessor {
}
