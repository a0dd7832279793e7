/*
 * Forwards component-view scanning and change notifications to a listener that may be attached
 * after the player has already asked for views. If scanComponentViews runs before any listener is
 * set, the container is remembered and null is returned. setComponentViewListener then scans that
 * container itself and pushes each found view into the player controller stored by onOpenState.
 * The listener and the container are held through weak references, so the proxy does not keep them
 * alive.
 */
package com.branovex.android.player;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.Collection;

public abstract class VisualComponentProxy implements PlayerControllerPlugin.VisualComponent {

    /**
     * Set in onOpenState and cleared in onDestroy. setComponentViewListener uses it when it
     * replays a deferred scan.
     */
    private PlayerController playerController;
    @Nullable private WeakReference<ViewGroup> pendingContainer;
    @Nullable private WeakReference<PlayerControllerPlugin.ComponentViewListener> componentsViewListener;

    @Override
    public void onDestroy(@NonNull PlayerController playerController) {
        pendingContainer = null;
        this.playerController = null;
    }

    @Override
    public void onOpenBundle(@NonNull PlayerController playerController, @NonNull Bundle bundle) {

    }

    @Override
    public void onOpenState(PlayerController playerController, PlayerConfig playerConfig) {
        this.playerController = playerController;
    }

    @Override
    public void onComponentViewsChanged(@NonNull PlayerController controller) {
        if (componentsViewListener != null && componentsViewListener.get() != null) {
            componentsViewListener.get().onComponentViewsChanged(controller);
        }
    }

    @Override
    public Collection<Pair<Integer, View>> scanComponentViews(@NonNull ViewGroup viewGroup) {
        if (componentsViewListener != null && componentsViewListener.get() != null) {
            return componentsViewListener.get().scanComponentViews(viewGroup);
        }
        // Remember the container so that a listener attached later can scan it. Only the most
        // recent container is kept.
        pendingContainer = new WeakReference<>(viewGroup);
        return null;
    }

    public void setComponentViewListener(PlayerControllerPlugin.ComponentViewListener componentViewListener) {
        if (componentViewListener != null) {
            componentsViewListener = new WeakReference<>(componentViewListener);
            if (pendingContainer != null && pendingContainer.get() != null) {
                final Collection<Pair<Integer, View>> views = componentViewListener.scanComponentViews(pendingContainer.get());
                if (views != null) {
                    for (Pair<Integer, View> pair : views) {
                        playerController.setComponentView(pair.first, pair.second);
                    }
                }
                // Clearing the pending container means each deferred scan is replayed once.
                pendingContainer = null;
            }
        } else {
            // Passing null detaches the listener but keeps any pending container for the next
            // listener.
            componentsViewListener = null;
        }
    }
}
