/*
 * Connects the player plugin framework to the hybrid-ad track renderer plugin by forwarding ad
 * player details and the ad layout context to it. Both plugins are held by weak references, so
 * each call looks the renderer plugin up and does nothing to it once it has been collected.
 * Surface toggling is posted to the main thread, and the visibility listener is told there.
 */
package com.branovex.android.hybridads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.android.tunerhal.aidl.IPlayerService;

import java.lang.ref.WeakReference;

public class HybridAdComponent implements PlayerControllerPlugin.Component {

    /**
     * Called on the main thread, right after the renderer plugin has been asked to switch
     * surfaces.
     */
    public interface AdVisibilityListener {
        /**
         * @param aBoolean => True -> When Ad is on Screen <br>
         *                 False -> When Player is on Screen
         */
        void onAdVisibilityChanged(boolean aBoolean);
    }

    private final WeakReference<HybridAdPlayerPlugin> hybridAdPlayerPluginWeakReference;
    /**
     * Each method reads this once, so a cleared reference makes forwarding calls silently do
     * nothing.
     */
    private final WeakReference<HybridAdTrackRendererPlugin> hybridAdTrackRendererPlugin;
    private AdVisibilityListener listener;

    public HybridAdComponent(HybridAdPlayerPlugin hybridAdPlayerPlugin, HybridAdTrackRendererPlugin hybridAdTrackRendererPlugin) {
        this.hybridAdPlayerPluginWeakReference = new WeakReference<>(hybridAdPlayerPlugin);
        this.hybridAdTrackRendererPlugin = new WeakReference<>(hybridAdTrackRendererPlugin);
    }

    public void setAdPlayerInfo(IPlayerService playerService, int adPlayerInstance, long splicePTS, long adDuration) {
        final HybridAdTrackRendererPlugin rendererPlugin = this.hybridAdTrackRendererPlugin.get();
        if (null != rendererPlugin) {
            rendererPlugin.setAdPlayerInfo(playerService, adPlayerInstance, splicePTS, adDuration);
        }
    }

    public void setContext(Context context, FrameLayout adLayout, AdVisibilityListener listener) {
        // The listener is kept even when the renderer plugin is already gone.
        this.listener = listener;
        final HybridAdTrackRendererPlugin rendererPlugin = this.hybridAdTrackRendererPlugin.get();
        if (null != rendererPlugin) {
            rendererPlugin.setContext(context, adLayout);
        }
    }

    /**
     * The plugin is resolved on the calling thread, while the listener is read when the runnable
     * runs. postAtFrontOfQueue puts the switch ahead of main-thread work already queued.
     */
    public void toggleToAdSurface(final boolean toggle) {
        final HybridAdTrackRendererPlugin rendererPlugin = this.hybridAdTrackRendererPlugin.get();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (rendererPlugin != null) {
                    rendererPlugin.toggleToAdSurface(toggle);
                }
                if (listener != null) {
                    listener.onAdVisibilityChanged(toggle);
                }
            }
        };
        mainHandler.postAtFrontOfQueue(myRunnable);
    }

    @Override
    public void onOpenState(final PlayerController controller, final PlayerConfig config) {

    }

    @Override
    public void onOpenBundle(@NonNull PlayerController controller, @NonNull Bundle bundle) {

    }

    @Override
    public void onDestroy(@NonNull PlayerController controller) {

    }

    @NonNull
    @Override
    public Class id() {
        // The runtime class identifies this component.
        return getClass();
    }
}
