package com.branovex.android.player;

/**
 * {@link PlayerControllerListener} whose callbacks do nothing. Subclasses override only the ones
 * they need.
 */
public abstract class AbstractPlayerControllerListener implements PlayerControllerListener {

    @Override
    public void onRelease(PlayerController controller) {
    }

    @Override
    public void onDestroy(PlayerController controller) {
    }
}
