package com.branovex.android.player;

/**
 * Information about when the catchup backend is handling the catchup.
 */
public interface CatchupListener {
    /**
     * Called when the catchup speedup starts.
     */
    void onCatchupStarted(float playbackSpeed);

    /**
     * Called when the catchup playback speed is done and the playback speed has been adjusted to its original intentions.
     */
    void onCatchupEnded();

    /**
     * The catchup manager will seek directly via the backend and it is not going to be reflected in player state callbacks
     * @param type: The catchup type (speed, seek, none)
     */
    void onCatchupSeek(CatchupConfiguration.Type type);
}
