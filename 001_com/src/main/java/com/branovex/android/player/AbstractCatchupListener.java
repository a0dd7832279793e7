/*
 * Gives each catchup callback below an empty body, so a subclass overrides only the events it
 * handles.
 */
package com.branovex.android.player;

public abstract class AbstractCatchupListener implements CatchupListener {
    @Override
    public void onCatchupStarted(float speed) {

    }

    @Override
    public void onCatchupEnded() {

    }

    @Override
    public void onCatchupSeek(CatchupConfiguration.Type type) {

    }
}
