/*
 * Connects an advert session to a content player: it lazily builds an AdSession from the
 * registered providers, owns a separate ad PlayerView with an OSD overlay, and listens for the
 * session's pause and resume requests. On a pause request it saves the content player's state,
 * pauses it, removes its surface and places the ad view over the content root view. On resume it
 * removes the ad view, prepares the surface again and restarts playback when the saved state calls
 * for it. Ad start, completion and position events are forwarded to the registered AdInterface
 * listeners and to the content player's analytics session.
 */
package com.branovex.android.adverts;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller class used to connect the {@link AdInterface} APIs on the player side
 * with an Ad provider. It can be also used to create a connection between a player
 * and an arbitrary Ad Provider.
 */
public class AdController implements AdClientInterface {

    private static final String TAG = "AdController";

    /**
     * We use this workaround if the providers does not support multiple decoder instances
     * and we want to avoid player errors and use switching between single player view and
     * ad view instead.
     */
    private static final boolean WA_MULTIPLE_DECODER_INSTANCES_NOT_SUPPORTED = true;

    @Nullable
    private AdClientInterface.Listener adClientInterfaceListener;
    @Nullable
    private AdSession adSession;
    @NonNull
    private Context context;
    @NonNull
    private IPlayerView contentPlayerView;
    @NonNull
    private PlayerView adPlayerView;
    @NonNull
    private FrameLayout adOsdView;
    /**
     * Registered ad listeners; addListener keeps entries unique so each listener is notified once
     * per event.
     */
    @NonNull
    private List<AdInterface.Listener> adInterfaceListeners = new ArrayList<>(1);

    /**
     * True while adPlayerView is attached to the content root view; it guards switchToAdView and
     * switchToContentView so the view is not added twice or removed when absent.
     */
    private boolean isAdViewAdded;


    /**
     * Receives the session's requests; restoreState and currentAd only hold values between a pause
     * request and the matching resume request, which clears both.
     */
    @NonNull
    private final AdSession.Listener adSessionListener = new AdSession.Listener() {

        PlayerController.State restoreState;
        Ad currentAd;

        @Override
        public void onContentPauseRequested(@NonNull Ad ad) {
            Log.d(TAG, "onContentPauseRequested");
            // The state is captured only for a new ad, so a repeated pause request for the same ad
            // does not overwrite it with the already paused state.
            if (!ad.equals(currentAd)) {
                restoreState = contentPlayerView.getPlayerController().getPlayerState();
                currentAd = ad;
            }

            if (WA_MULTIPLE_DECODER_INSTANCES_NOT_SUPPORTED) {
                // If we are not supporting on the provider side multiple decoder instances we need to do this
                contentPlayerView.getPlayerController().pause();
                // The content player is paused and its surface removed before the ad view is
                // attached; the resume path undoes these steps in the opposite order.
                contentPlayerView.removeSurface();
                switchToAdView();
            }

            onAdStarted(ad);
        }

        @Override
        public void onContentResumeRequested() {
            Log.d(TAG, "onContentResumeRequested");

            // Listeners and analytics learn that the ad ended before the views are switched back.
            onAdCompleted();
            if (WA_MULTIPLE_DECODER_INSTANCES_NOT_SUPPORTED) {
                switchToContentView();
                contentPlayerView.prepareSurface();

                // If there was an error with the ad (currentAd == null) or we have played preroll or
                // previous state was playing then we start player again

                // We better do this to be certain of the state of the player.
                boolean restoringFromError = currentAd == null;
                // Example: a preroll has position 0, so content starts playing after it even if
                // the saved state was Idle, as it is before first playback.
                boolean restoringFromPreroll = currentAd != null && currentAd.position == 0;
                boolean restoringFromPlaying = restoreState != null && restoreState != PlayerController.State.Idle
                        && restoreState != PlayerController.State.Pausing
                        && restoreState != PlayerController.State.Finished;

                if (restoringFromError || restoringFromPreroll || restoringFromPlaying) {
                    contentPlayerView.getPlayerController().play();
                    // Example: if getPosition returns 5000000 after play, the position is set to
                    // 5001000.
                    long currentPositionUs = contentPlayerView.getPlayerController().getPosition();
                    contentPlayerView.getPlayerController().setPosition(currentPositionUs + 1000, false);
                }
            }

            // Cleanup
            currentAd = null;
            // Clearing both makes the next pause request, even for the same ad, capture a fresh
            // state.
            restoreState = null;
        }

        @Override
        public void onAdSetPlaybackPosition(long playbackPositionMs) {
            for (AdInterface.Listener listener : adInterfaceListeners) {
                listener.onAdPlaybackPositionChanged(playbackPositionMs);
            }
        }
    };

    /**
     * Builds the ad player view with a black background and nests the full-size OSD frame inside
     * it, so attaching adPlayerView also shows the OSD.
     */
    public AdController(@NonNull final Context context, @NonNull final IPlayerView contentPlayerView) {
        this.contentPlayerView = contentPlayerView;
        this.context = context;
        adPlayerView = new PlayerView(context, null, 0, false);
        adPlayerView.setSurfaceType(1);
        adPlayerView.setBackgroundColor(Color.BLACK);
        adOsdView = new FrameLayout(context);
        adOsdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        adPlayerView.addView(adOsdView);
    }

    /**
     * Stops the session's lifecycle only if a session was created; the session object itself is
     * kept.
     */
    public void release() {
        if (adSession != null) {
            adSession.lifecycleStop();
        }
    }

    @Override
    public void setClientListener(@Nullable AdClientInterface.Listener listener) {
        this.adClientInterfaceListener = listener;
    }

    @Override
    @Nullable
    public AdClientInterface.Listener getClientListener() {
        return adClientInterfaceListener;
    }

    /**
     * Called from the pause request path; listeners are notified before adStart is reported, and
     * analytics is skipped when the content player has no analytics session.
     */
    public void onAdStarted(@NonNull final Ad ad) {
        for (AdInterface.Listener listener : adInterfaceListeners) {
            listener.onAdStarted(ad);
        }

        AnalyticsSession analyticsSession = contentPlayerView.getPlayerController().getAnalyticsSession();
        if (analyticsSession != null) {
            analyticsSession.adStart(ad);
        }
    }

    /**
     * Called from the resume path; it mirrors onAdStarted, reporting adStop instead.
     */
    public void onAdCompleted() {
        for (AdInterface.Listener listener : adInterfaceListeners) {
            listener.onAdCompleted();
        }

        AnalyticsSession analyticsSession = contentPlayerView.getPlayerController().getAnalyticsSession();
        if (analyticsSession != null) {
            analyticsSession.adStop();
        }
    }

    public void adSetPlaybackPosition(long playbackPositionMs) {
        for (AdInterface.Listener listener : adInterfaceListeners) {
            listener.onAdPlaybackPositionChanged(playbackPositionMs);
        }
    }

    /**
     * getAdSession creates the session on first use, so this check can trigger provider creation;
     * it is false when no provider yields a session.
     */
    public boolean isPlaying() {
        return getAdSession() != null && getAdSession().isPlaying();
    }

    @NonNull
    public View getOsdView() {
        return adOsdView;
    }

    @NonNull
    public IPlayerView getPlayerView() {
        return adPlayerView;
    }

    public void addListener(@NonNull AdInterface.Listener listener) {
        if (!adInterfaceListeners.contains(listener)) {
            adInterfaceListeners.add(listener);
        }
    }

    public void removeListener(@NonNull AdInterface.Listener listener) {
        adInterfaceListeners.remove(listener);
    }

/// Ad session handling ///

    @Nullable
    public AdSession getAdSession() {
        // The session is created lazily; when no provider yields one the field stays null and
        // creation is tried again on the next call. The controller's listener is attached once,
        // right after creation.
        if (adSession == null) {
            adSession = AdSessionProxy.create(context, adPlayerView, adOsdView, contentPlayerView);
            if (adSession != null) {
                adSession.addListener(adSessionListener);
            }
        }
        return adSession;
    }

    /**
     * Switches view to the AD view.
     */
    public void switchToAdView() {
        if (!isAdViewAdded) {
            // Android throws when adding a view that already has a parent, which the flag
            // prevents; the ad view fills the content root and is centered.
            contentPlayerView.getRootView().addView(adPlayerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            isAdViewAdded = true;
        }

    }

    /**
     * Switches view to the Content view.
     */
    public void switchToContentView() {
        if (isAdViewAdded) {
            contentPlayerView.getRootView().removeView(adPlayerView);
            isAdViewAdded = false;
        }
    }

/// Getters and Setters ///

    public boolean isLoaded() {
        // With no session yet this reports true; otherwise it defers to the session.
        return adSession == null || adSession.isLoaded();
    }

    public boolean isInAdView() {
        return isAdViewAdded;
    }
}
