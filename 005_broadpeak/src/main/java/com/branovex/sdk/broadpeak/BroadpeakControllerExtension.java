package com.branovex.sdk.broadpeak;

import android.os.Bundle;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.player.AbstractPlayerControllerListener;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.AbstractVideoRendererListener;
import com.branovex.android.player.FormatChangeListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.Format;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.broadpeak.smartlib.ad.AdBreakData;
import tv.broadpeak.smartlib.ad.AdManager;

/**
 * The Broadpeak side of one PlayerController. Each open starts a streaming session for the
 * config; the request modifier hands the session URL to the player in place of the content URL,
 * and the player's states, seeks, first frame and quality switches are reported to the session.
 */
final class BroadpeakControllerExtension implements PlayerInfoApi {

	private static final String TAG = "BroadpeakExtension";

	@NonNull
	private final PlayerController playerController;
	@NonNull
	private final SessionManager sessionManager;
	@NonNull
	private final SessionRequestModifier requestModifier = new SessionRequestModifier();
	@NonNull
	private final PlayerEventListener playerEventListener = new PlayerEventListener();
	@NonNull
	private final AbstractPlayerControllerListener releaseListener = new AbstractPlayerControllerListener() {
		@Override
		public void onRelease(PlayerController controller) {
			stopCurrentSession();
		}
	};

	/**
	 * Skips and clicks on the ad go to the current session as user interactions.
	 */
	@NonNull
	private final AdApi adApi = new AdApi() {
		@Override
		public void skipAd() {
			adUserInteraction("skip");
		}

		@Override
		public void clickthrough() {
			adUserInteraction("clickthrough");
		}
	};

	private final List<AdManager.AdEventsListener> adEventsListeners = new CopyOnWriteArrayList<>();
	private final List<AdManager.AdDataListener> adDataListeners = new CopyOnWriteArrayList<>();
	/**
	 * A session takes one listener of each kind; these hand every call on to all listeners added.
	 */
	private final AdManager.AdEventsListener adEventsDispatcher = dispatcher(AdManager.AdEventsListener.class, adEventsListeners);
	private final AdManager.AdDataListener adDataDispatcher = dispatcher(AdManager.AdDataListener.class, adDataListeners);

	@Nullable
	private volatile SessionWrapper currentSession;

	BroadpeakControllerExtension(@NonNull PlayerController playerController) {
		this.playerController = playerController;
		this.sessionManager = new SessionManager(this);
		playerController.addRequestModifier(requestModifier);
		playerController.addPlayerListener(playerEventListener);
		playerController.addVideoRendererListener(playerEventListener.videoRendererListener);
		playerController.addFormatChangeListener(playerEventListener);
		playerController.addPlayerControllerListener(releaseListener);
	}

	/**
	 * A previous session is stopped first. The new session is registered at once, so the first
	 * request for the content URL waits for its session URL.
	 */
	void onOpenState(@NonNull PlayerController player, @NonNull PlayerConfig config) {
		stopCurrentSession();
		final SessionWrapper session = sessionManager.addSession(config);
		if (session != null) {
			if (BroadpeakPlugin.adTracking) {
				session.activateAdvertising();
			}
			session.setAdEventsListener(adEventsDispatcher);
			session.setAdDataListener(adDataDispatcher);
		}
		currentSession = session;
		playerEventListener.reset();
		sessionManager.onCurrentSessionChanged(session);
	}

	/**
	 * The bundle is opened as a config right after this, which starts the session.
	 */
	void onOpenBundle(@NonNull PlayerController player, @NonNull Bundle data) {
	}

	void onDestroy(@NonNull PlayerController player) {
		stopCurrentSession();
		player.removeRequestModifier(requestModifier);
		player.removePlayerListener(playerEventListener);
		player.removeVideoRendererListener(playerEventListener.videoRendererListener);
		player.removeFormatChangeListener(playerEventListener);
		player.removePlayerControllerListener(releaseListener);
		sessionManager.destroy();
	}

	private void stopCurrentSession() {
		final SessionWrapper session = currentSession;
		if (session != null) {
			currentSession = null;
			sessionManager.stopSession(session, 200);
			sessionManager.removeSession(session);
		}
	}

	@NonNull
	AdApi getAdApi() {
		return adApi;
	}

	/**
	 * The session reports its ads to the AdEventsListeners added here and keeps no ad of the
	 * SDK's model, so there is none to return.
	 */
	@Nullable
	Ad getCurrentAd() {
		return null;
	}

	@NonNull
	List<AdBreakData> getAdBreaks() {
		final SessionWrapper session = currentSession;
		return session != null ? session.getAdList() : Collections.<AdBreakData>emptyList();
	}

	void setAdParameter(@NonNull String key, @NonNull String value) {
		final SessionWrapper session = currentSession;
		if (session != null) {
			session.setAdParameter(key, value);
		}
	}

	void adUserInteraction(@NonNull String type) {
		final SessionWrapper session = currentSession;
		if (session != null) {
			session.adUserInteraction(type);
		}
	}

	/**
	 * Without a session the player position itself is returned.
	 */
	long getPositionForBookmark() {
		final SessionWrapper session = currentSession;
		return session != null ? session.getPositionForBookmark() : getCurrentPosition();
	}

	long getPositionForPlayback(long positionMs) {
		final SessionWrapper session = currentSession;
		return session != null ? session.getPositionForPlayback(positionMs) : positionMs;
	}

	void addAdEventsListener(@NonNull AdManager.AdEventsListener listener) {
		adEventsListeners.add(listener);
	}

	void removeAdEventsListener(@NonNull AdManager.AdEventsListener listener) {
		adEventsListeners.remove(listener);
	}

	void addAdDataListener(@NonNull AdManager.AdDataListener listener) {
		adDataListeners.add(listener);
	}

	void removeAdDataListener(@NonNull AdManager.AdDataListener listener) {
		adDataListeners.remove(listener);
	}

	@Override
	public long getCurrentPosition() {
		return playerController.getPosition() / 1000;
	}

	@Override
	public long getTotalDuration() {
		return playerController.getDuration() / 1000;
	}

	@Override
	public int getCurrentBitrate() {
		final VideoTrackQuality quality = playerController.getVideoQuality();
		return quality != null ? quality.getBitrate() : 0;
	}

	@SuppressWarnings("unchecked")
	private static <T> T dispatcher(@NonNull Class<T> type, @NonNull List<T> listeners) {
		final InvocationHandler handler = (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return type.getName() + " dispatcher";
				}
			}
			for (T listener : listeners) {
				method.invoke(listener, args);
			}
			return null;
		};
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
	}

	/**
	 * Replaces a request for the content URL with the session URL, and a renewed token with the
	 * new one. A session that gives no URL fails the request.
	 */
	private final class SessionRequestModifier implements RequestModifier {

		@NonNull
		@Override
		public Request onRequest(@NonNull Request request) throws IOException {
			try {
				sessionManager.maybeUpdateUrl(request);
			} catch (BroadpeakSessionException e) {
				Log.e(TAG, "No Broadpeak session URL: " + e.getMessage());
				throw new IOException("Failed to get URL from Broadpeak", e);
			}
			return request;
		}
	}

	/**
	 * Turns the player's callbacks into the session's notifications.
	 */
	private final class PlayerEventListener extends AbstractPlayerListener implements FormatChangeListener {

		@Nullable
		private PlayerController.State previousState;
		/**
		 * Set by the end of the first stall: that one ends with the media start.
		 */
		private boolean mediaStarted;
		/**
		 * Set once the content played, so the pause of a start without auto-play is no pause.
		 */
		private boolean played;

		final AbstractVideoRendererListener videoRendererListener = new AbstractVideoRendererListener() {
			@Override
			public void onRenderedFirstFrame(Surface surface) {
				final SessionWrapper session = currentSession;
				if (session != null) {
					session.notifyFirstImage();
				}
			}
		};

		void reset() {
			previousState = null;
			mediaStarted = false;
			played = false;
		}

		@Override
		public void onStateChanged(@NonNull PlayerController.State state) {
			final SessionWrapper session = currentSession;
			final PlayerController.State previous = previousState;
			previousState = state;
			if (session == null || state == previous) {
				return;
			}
			switch (state) {
				case Buffering:
					session.notifyStallStart();
					break;
				case Playing:
					if (previous == PlayerController.State.Buffering) {
						stallEnded(session);
					} else if (previous == PlayerController.State.Pausing && played) {
						session.notifyResume();
					}
					played = true;
					break;
				case Pausing:
					if (previous == PlayerController.State.Buffering) {
						stallEnded(session);
					}
					if (played) {
						session.notifyPause();
					}
					break;
				default:
					break;
			}
		}

		private void stallEnded(@NonNull SessionWrapper session) {
			session.notifyStallEnd(!mediaStarted);
			mediaStarted = true;
		}

		@Override
		public void onSeekTo(long positionUs) {
			final SessionWrapper session = currentSession;
			if (session != null) {
				session.notifySeek(getCurrentPosition(), positionUs / 1000);
			}
		}

		@Override
		public void onVideoFormatChange(@NonNull Format format, int transitionReason, long indexPositionUs, @Nullable VideoTrackQuality videoTrackQuality) {
			final SessionWrapper session = currentSession;
			if (session != null) {
				session.notifyLayerSwitch(format.bitrate);
			}
		}

		@Override
		public void onAudioFormatChange(@NonNull Format format, int transitionReason, long indexPositionUs) {
		}

		@Override
		public void onSubtitleFormatChange(@NonNull Format format, int transitionReason, long indexPositionUs) {
		}
	}
}
