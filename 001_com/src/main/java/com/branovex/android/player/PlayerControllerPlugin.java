package com.branovex.android.player;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.analytics.IptvAnalyticsListener;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.Collection;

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
                         PlayerConfig config);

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

        /**
         * Hands the IPTV analytics dispatcher to the plugins behind the component. Components
         * without IPTV plugins ignore it.
         */
        default void setEventDispatcher(@Nullable IptvAnalyticsListener.EventDispatcher dispatcher) {
        }

        /**
         * Hands a transfer listener for the IPTV data sources to the plugins behind the component.
         * Components without IPTV plugins ignore it.
         */
        default void setTransferListener(@Nullable TransferListener transferListener) {
        }
    }

    /**
     * Scans the views a component needs out of the player's layout and is told when the views
     * of the controller change.
     */
    interface ComponentViewListener {

        /**
         * @param viewGroup the container to search
         * @return pairs of component view id and the view found for it, or {@code null} if none
         * were found
         */
        @Nullable
        Collection<Pair<Integer, View>> scanComponentViews(@NonNull ViewGroup viewGroup);

        /**
         * Called after a component view of the controller was set or unset.
         */
        void onComponentViewsChanged(@NonNull PlayerController controller);
    }

    /**
     * A {@link Component} that shows views. The controller asks it for its views when a container
     * is scanned and tells it whenever its component views change.
     */
    interface VisualComponent extends Component, ComponentViewListener {
    }
}
