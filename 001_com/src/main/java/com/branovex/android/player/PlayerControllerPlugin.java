package com.branovex.android.player;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * create is nullable, so callers must cope with a plugin that supplies no component for a given
 * controller.
 */
public interface PlayerControllerPlugin {

    /**
     * Creates a new {@link PlayerControllerPlugin.Component} for the given {@link PlayerController}
     */
    @Nullable
    Component create(PlayerController playerController);

    /**
     * id() returns a Class, so two components returning the same class cannot be told apart.
     */
    interface Component {

        void onOpenState(PlayerController controller,
                         PlaybackState state);

        /**
         * Called when the controller has been destroyed
         */
        void onDestroy(@NonNull PlayerController controller);

        /**
         * @return Uniquely identifies the instance
         */
        @NonNull
        Class id();

        void onOpenBundle(@NonNull PlayerController controller, @NonNull Bundle bundle);
    }
}
