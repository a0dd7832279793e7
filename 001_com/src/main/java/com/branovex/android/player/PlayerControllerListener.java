/*
 * Receives a PlayerController's release and destroy callbacks, each passing the controller itself.
 */
package com.branovex.android.player;

public interface PlayerControllerListener {

    void onRelease(PlayerController controller);

    void onDestroy(PlayerController controller);
}
