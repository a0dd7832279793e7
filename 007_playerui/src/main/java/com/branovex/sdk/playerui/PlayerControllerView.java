/*
 * Renders a playback control bar that mirrors and drives a bound PlayerController. Buttons, a seek
 * bar, time labels and a speed label are looked up by id from an inflatable layout. Clicks, media
 * keys, D-pad keys, and taps or flings on the player's root view become controller calls such as
 * play, pause, seek, speed changes and playlist navigation. bind registers player,
 * track-selection, ad and optionally timeline and playlist listeners, whose callbacks feed
 * updateStateAndPosition, updatePlaybackPosition and setEnabled to keep the widgets in step with
 * the player. The controller, player view, playlist and seek-bar listener are held through weak
 * references, and a VisibilityController shows and hides the bar, with interactionStarted and
 * interactionStopped bracketing each user action.
 */
package com.branovex.sdk.playerui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GestureDetectorCompat;

import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.Playlist;
import com.branovex.android.player.SingleControllerPlaylist;
import com.branovex.android.player.TimelineChangedListener;
import com.branovex.android.player.TrackSelectionListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.Timeline;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.player.models.hls.HlsDateRange;
import com.branovex.android.views.PlayerViewProvider;
import com.branovex.logutils.Log;
import com.branovex.sdk.playerui.dialogs.AudioTrackSelectionDialogFragment;
import com.branovex.sdk.playerui.dialogs.ScalingModeSelectionDialogFragment;
import com.branovex.sdk.playerui.dialogs.SubtitleSelectionDialogFragment;
import com.branovex.sdk.playerui.dialogs.VideoQualitySelectionDialogFragment;
import com.branovex.sdk.playerui.dialogs.VideoTrackAndQuality;
import com.branovex.sdk.playerui.dialogs.VideoTrackSelectionDialogFragment;
import com.branovex.android.subtitles.SubtitlesStyle;
import com.branovex.utils.Codecs;
import com.branovex.utils.Converter;
import com.branovex.utils.LanguageUtils;
import com.branovex.utils.StringUtils;
import com.branovex.utils.TimeUtils;
import com.google.android.exoplayer2.ExoPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A view that based on {@link LinearLayout} which is used to display various controls.
 * The defaults are inflated per default, but a custom layout can be specified via {@link PlayerControllerView#setControllerLayoutId(int)}.
 * In order to link the view with the required {@link PlayerController} you must use a {@link #bind(PlayerController)} method.
 * The binding is required to trigger actions on the controlled object.
 */
public class PlayerControllerView extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Log tag passed to Log.e when a dialog cannot be shown.
     */
    private static final String TAG = "PlayerControlsView";

    /**
     * Hook applied in onProgressChanged to every scrubbed target; whatever it returns is both what
     * the time labels show and what setPosition later receives on release.
     */
    public interface PositionAdjuster {
        long getAdjustedPositionUs(long currentPositionUs);
    }

    /**
     * Receives visibility values from setVisibility, and only when the value really changes.
     */
    public interface Listener {
        void onVisibilityChanged(int visibility);
    }

    /**
     * Looked up by id in initializeViews and replaced on every re-inflation; null when the layout
     * lacks the id, so each use checks for null. The same holds for all view fields below.
     */
    @SuppressWarnings({"UnusedAssignment", "FieldCanBeLocal"})
    @Nullable
    protected TextView currentTime = null;
    @SuppressWarnings({"UnusedAssignment", "FieldCanBeLocal"})
    @Nullable
    protected TextView totalTime = null;

    /**
     * Tinted by applyColorState and wired to onClick only when it is an ImageView or present at
     * all; enabled and focusable state follows setEnabled.
     */
    @SuppressWarnings({"UnusedAssignment", "FieldCanBeLocal"})
    @Nullable
    protected View rewind = null;
    @SuppressWarnings({"UnusedAssignment", "FieldCanBeLocal"})
    @Nullable
    protected View forward = null;
    @SuppressWarnings({"UnusedAssignment", "FieldCanBeLocal"})
    @Nullable
    protected View skipForward = null;
    @SuppressWarnings({"UnusedAssignment", "FieldCanBeLocal"})
    @Nullable
    protected View skipBackward = null;
    @SuppressWarnings({"UnusedAssignment", "FieldCanBeLocal"})
    @Nullable
    protected View playPause = null;
    @SuppressWarnings({"UnusedAssignment", "FieldCanBeLocal"})
    @Nullable
    protected View next = null;
    @SuppressWarnings({"UnusedAssignment", "FieldCanBeLocal"})
    @Nullable
    protected View previous = null;

    /**
     * Drives scrubbing via the OnSeekBarChangeListener methods; when it is a MarkedSeekBar it also
     * shows interstitial marks from updateSeekbarMarks.
     */
    @SuppressWarnings({"UnusedAssignment", "FieldCanBeLocal"})
    @Nullable
    protected SeekBar seekBar = null;
    /**
     * Shows the speed as a whole-number multiplier; hidden at normal speed by showSpeed.
     */
    @SuppressWarnings({"UnusedAssignment", "FieldCanBeLocal"})
    @Nullable
    protected TextView speedTextField = null;

    /**
     * Opens either the track-and-quality dialog or the quality dialog, depending on
     * allowMultiTrackVideoSelection.
     */
    @SuppressWarnings({"UnusedAssignment", "FieldCanBeLocal"})
    @Nullable
    protected View settingsVideoQuality = null;
    @SuppressWarnings({"UnusedAssignment", "FieldCanBeLocal"})
    @Nullable
    protected View settingsAudioTracks = null;
    @SuppressWarnings({"UnusedAssignment", "FieldCanBeLocal"})
    @Nullable
    protected View settingsSubtitleTracks = null;
    @SuppressWarnings({"UnusedAssignment", "FieldCanBeLocal"})
    @Nullable
    protected View settingsScale = null;

    /**
     * Color state list resource read only in initializeViews, so a new value takes effect on the
     * next inflation.
     */
    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
    @ColorRes
    protected int colorStateList = R.color.presto_controls_button_state_colors;

    /**
     * Weak so this view never keeps the controller alive; null before the first bind and cleared,
     * not nulled, by unbind.
     */
    @Nullable
    private WeakReference<PlayerController> controllerRef;

    /**
     * Set by bind from the playlist argument, which may wrap null; next, previous and flings do
     * nothing without it.
     */
    @Nullable
    private WeakReference<Playlist> playlistControllerRef;

    /**
     * Non-null, if the view was bound using a {@link IPlayerView}.
     * Null otherwise.
     */
    @Nullable
    private WeakReference<IPlayerView> viewRef;

    /**
     * Seek window reported by onSeekRangeChanged, in milliseconds; -1 until the first report. It
     * maps the seek bar only when the duration is negative.
     */
    private long seekRangeStartMs = -1;
    private long seekRangeEndMs = -1;


    /**
     * A flag which is used to determine if the player is in the process of tracking the seekbar position with a finger.
     */
    private boolean trackingSeekBar = false;

    /**
     * The position in microseconds to seek to once tracking of the seekbar stops.
     */
    private long seekToPosition;

    /**
     * Weak reference, so the caller must hold the listener strongly; unbind clears it.
     */
    @Nullable
    private WeakReference<SeekBarListener> seekBarListener;

    /**
     * Read by the default converters each time they run, so a change shows in the next dialog
     * opened.
     */
    private boolean showExtendedTrackInfo;

    /**
     * When true the video button opens the track-and-quality dialog, setEnabled checks the video
     * track list, and onVideoTrackChanged returns early.
     */
    private boolean allowMultiTrackVideoSelection;

    /**
     * Gates the subtitle bottom-margin update in setTranslationY.
     */
    private boolean animateSubtitleMargins;

    /**
     * Refreshed only in onSeekRangeChanged; when true, the total time label gets a "Live " prefix.
     */
    private boolean isLiveStream;

    /**
     * A layout that will be inflated when the view is initialized.
     */
    @LayoutRes
    private int controllerLayoutId = R.layout.cl_player_controller_view;

    /**
     * The state of the player.
     */
    private PlayerController.State currentPlayerState = PlayerController.State.Idle;

    /**
     * Skip step in milliseconds, 10,000 by default; seekForward and seekBackward multiply it by
     * 1000 as an int, so keep it at or below 2,147,483 ms to stay in range.
     */
    private int skipIncreaseMs = 1000 * 10;
    private int skipDecreaseMs = 1000 * 10;

    /**
     * Copy-on-write so a listener can add or remove listeners while fireVisibilityChangedEvent
     * iterates.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    /**
     * Assigned in the constructor before initializeViews; used by key, click, tap and ad handling
     * to show, hide and time the bar.
     */
    @NonNull
    private VisibilityController visibilityController;

    /**
     * Cleared while an ad plays so the root view's touch listener consumes nothing; restored when
     * the ad completes or is skipped.
     */
    private boolean handleTouchEvents = true;

    /**
     * When false, taps and flings only show the bar and never hide it.
     */
    private boolean enableTouchToggle = true;

    private PositionAdjuster positionAdjuster;

    /**
     * Player callbacks that keep the bar in sync; bind adds it and unbind removes it.
     */
    private final PlayerListener playerListener = new AbstractPlayerListener() {
        @Override
        public void onStateChanged(@NonNull PlayerController.State playerState) {
            // While the user drags the thumb, state changes are ignored entirely, so
            // currentPlayerState is also not updated until the next callback after release.
            if (trackingSeekBar || controllerRef == null || controllerRef.get() == null) {
                return;
            }
            PlayerController controller = controllerRef.get();

            // The controller is passed along because updateStateAndPosition reads position and
            // duration from it.
            updateStateAndPosition(playerState, controller);

        }

        // Stores the new window before recomputing the marks, because the marks depend on the
        // current duration.
        @Override
        public void onSeekRangeChanged(long seekRangeStartMs, long seekRangeEndMs) {
            PlayerControllerView.this.seekRangeStartMs = seekRangeStartMs;
            PlayerControllerView.this.seekRangeEndMs = seekRangeEndMs;

            final PlayerController controller;
            if (controllerRef != null) {
                controller = controllerRef.get();
            } else {
                controller = null;
            }

            // update live stream flag
            isLiveStream = controller != null && controller.isLive();

            updateSeekbarMarks();
        }

        // The millisecond argument is ignored; position and duration are re-read from the
        // controller so both are in the units updatePlaybackPosition expects.
        @Override
        public void onPlaybackPositionChanged(long playbackPositionMs) {
            if (trackingSeekBar || controllerRef == null || controllerRef.get() == null) {
                return;
            }
            PlayerController controller = controllerRef.get();

            updatePlaybackPosition(controller.getPosition(), controller.getDuration());
        }

        // Re-enabling recomputes the settings buttons against the track lists of the new model.
        @Override
        public void onPlayerModelChanged() {
            setEnabled(true);
        }

        // Keeps the speed label correct when speed changes from outside this view.
        @Override
        public void onSpeedChanged(float speed) {
            showSpeed(speed);
        }
    };


    /**
     * Only video track changes are acted on; quality, audio and subtitle changes are ignored.
     */
    private final TrackSelectionListener trackSelectionListener = new TrackSelectionListener() {

        @Override
        public void onVideoQualitySelectionChanged(@NonNull VideoTrackQuality selectedQuality, int trigger, @Nullable String reason, long time, long range) {
            // ignored, we'll track the complete video track
        }

        // In multi-track mode setEnabled already judges the button by the track list, so this
        // quality-based update is skipped.
        @Override
        public void onVideoTrackChanged(@Nullable VideoTrack videoTrack) {
            if (allowMultiTrackVideoSelection) {
                return;
            }
            PlayerController pc = null;
            if (controllerRef != null) {
                pc = controllerRef.get();
            }
            // Skipped while an ad plays so the button stays disabled as onAdStarted left it.
            if (pc != null && !pc.getAdInterface().isPlaying()) {
                boolean enabled = videoTrack != null;
                if (settingsVideoQuality != null) {
                    // Enabled only when a track is selected and at least one quality exists; &
                    // evaluates both sides.
                    settingsVideoQuality.setEnabled(enabled & pc.getVideoQualities().size() > 0);
                    settingsVideoQuality.setFocusable(enabled & pc.getVideoQualities().size() > 0);
                }
            }
        }

        @Override
        public void onAudioTrackChanged(@Nullable AudioTrack audioTrack) {
            // ignored
        }

        @Override
        public void onSubtitleTrackChanged(@Nullable SubtitleTrack subtitleTrack) {
            // ignored
        }
    };

    /**
     * Disables the bar and touch handling for the length of an ad and restores the earlier
     * visibility afterwards.
     */
    private AdInterface.Listener adListener = new AdInterface.Listener() {
        // Whether the bar was visible when the ad started; decides if onAdCompleted shows it
        // again.
        private boolean wasVisible;

        @Override
        public void onAdWillStart(@NonNull Ad ad) {
            // no op
        }

        @Override
        public void onAdStarted(@NonNull Ad ad) {
            // Capture visibility before hiding, otherwise wasVisible would always read false.
            setEnabled(false);
            wasVisible = visibilityController.isVisible();
            // Stops the root view touch listener from toggling the bar over the ad.
            handleTouchEvents = false;
            visibilityController.hide(false);
        }

        // Shows the bar again only if it was visible before the ad, and then focuses play/pause.
        @Override
        public void onAdCompleted() {
            setEnabled(true);
            handleTouchEvents = true;
            if (wasVisible) {
                showControlsAndFocus(false);
            }
        }

        @Override
        public void onAdError(Ad ad, BranovexPlayerException e) {
            // no op
        }

        // A skipped ad restores the bar exactly as a completed one does.
        @Override
        public void onAdSkipped() {
            onAdCompleted();
        }

        @Override
        public void onAdPlaybackPositionChanged(long playbackPositionMs) {
            // no op
        }

        @Override
        public void onAdPaused() {
            // no op
        }

        @Override
        public void onAdResumed(Ad ad) {
            // no op
        }

        @Override
        public void onAdClicked(String url) {
            // no op
        }
    };
    /**
     * Interstitial start offsets in microseconds relative to the window start; null when none are
     * known.
     */
    @Nullable
    private List<Long> interstitialRanges;

    /**
     * Updates the seekbar marks for every interstitial prerolls we see.
     */
    private final TimelineChangedListener timelineChangedListener  = new TimelineChangedListener() {
        // Rebuilds interstitialRanges from the current period's HLS date ranges and redraws the
        // seek bar marks.
        @Override
        public void onTimelineChanged(Timeline timeline) {
            // Reset first so ranges from a previous timeline never leak into the new list.
            interstitialRanges = null;
            final ExoPlayer player = controllerRef.get().getPlayer();
            if (player == null) {
                return;
            }
            // The period index comes from the ExoPlayer instance; an index outside the timeline's
            // period count aborts the rebuild.
            final int index = player.getCurrentPeriodIndex();
            if (index < 0 || index >= timeline.getPeriodCount()) {
                return;
            }
            final Timeline.Period period = timeline.getPeriod(index);
            if (period == null) {
                return;
            }
            // The owning window supplies the start time used to make each interstitial offset
            // relative.
            final Timeline.Window window = timeline.getWindow(period.getWindowIndex());
            if (window == null) {
                return;
            }
            // Example: a window starting at 1,000,000 ms becomes 1,000,000,000 µs, so a date range
            // starting at 1,030,000,000 µs gives an offset of 30,000,000 µs.
            long windowStartTimeUs = TimeUtils.ms2us(window.getWindowStartTimeMs());
            for (HlsDateRange hlsDateRange: period.getDateRanges()) {
                // Only date ranges with this class name become marks.
                if ("com.apple.hls.interstitial".equals(hlsDateRange.className)) {
                    // add an interstitial slot relative to the window start
                    final long time = hlsDateRange.startTimeUs - windowStartTimeUs;
                    // Offsets before the window start are dropped.
                    if (time >= 0) {
                        if (interstitialRanges == null) {
                            interstitialRanges = new ArrayList<>();
                        }
                        interstitialRanges.add(time);
                    }
                }
            }
            updateSeekbarMarks();
        }
    };

    /**
     * A PlaylistListener which resets the previous ad marks when the playlist item changes.
     */
    private final SingleControllerPlaylist.PlaylistListener itemChangeListener = new SingleControllerPlaylist.AbstractPlaylistListener() {
        // On a new playlist item the old interstitial marks are cleared at once, before any
        // timeline for the new item arrives.
        @Override
        public void onItemChange(@NonNull PlayerConfig item) {
            interstitialRanges = null;
            updateSeekbarMarks();
        }
    };

    /**
     * Turns interstitial offsets into fractions of the duration for a MarkedSeekBar; any other
     * seek bar type is left alone.
     */
    private void updateSeekbarMarks() {
        if (!(seekBar instanceof MarkedSeekBar)) {
            return;
        }
        final MarkedSeekBar markedSeekBar = (MarkedSeekBar) seekBar;

        // creates new marks
        final List<Float> marks = new ArrayList<>();
        // Without ranges, or with a duration of zero or less, an empty list is passed, which
        // replaces any earlier marks.
        if (interstitialRanges != null && !interstitialRanges.isEmpty()) {
            final PlayerController playerController = this.controllerRef.get();
            if (playerController != null) {
                long duration = playerController.getDuration();
                if (duration > 0) {
                    for (Long interstitialRange : interstitialRanges) {
                        // Example: an offset of 30,000,000 µs in a 120,000,000 µs duration gives a
                        // mark at 0.25.
                        marks.add( (float) interstitialRange/duration);
                    }
                }
            }
        }

        markedSeekBar.setMarks(marks);
    }

    /**
     * Shows the bar and moves focus to play/pause so D-pad users land on a usable control.
     */
    public void showControlsAndFocus(boolean userInteraction) {
        visibilityController.show(userInteraction);
        if (playPause != null) {
            playPause.requestFocus();
        }
    }

    /**
     * Default representation of a subtitle track. The current default is the label of the track.
     *
     * @see #setSubtitleTrackConverter(Converter)
     */
    private Converter<SubtitleTrack, String> subtitleTrackConverter = new Converter<SubtitleTrack, String>() {
        // Null means the "off" entry in the dialog and is labelled "Disable".
        @Nullable
        @Override
        public String convert(@Nullable SubtitleTrack source) {
            if (source == null) {
                return "Disable";
            }
            // With extended info the MIME type follows the label, separated by a comma.
            return showExtendedTrackInfo ? source.getLabel() + ", " + source.getMimeType() : source.getLabel();
        }
    };

    /**
     * Default representation of a video track. The current default is the label of the track plus the bitrate if set.
     *
     * @see #setVideoTrackConverter(Converter)
     */
    private Converter<VideoTrackQuality, String> videoTrackConverter = new Converter<VideoTrackQuality, String>() {
        // Null stands for automatic quality selection and is labelled "Auto".
        @Nullable
        @Override
        public String convert(@Nullable VideoTrackQuality source) {
            if (source == null) {
                return "Auto";
            }
            // Without a positive bitrate, or without extended info, the plain label is used.
            if (source.getBitrate() <= 0 || !showExtendedTrackInfo) {
                return source.getLabel();
            }
            // Example: label "720p" with bitrate 2,500,000 gives "720p @ 2500kbps", plus " : Key
            // is " and the status when a DRM key status is present.
            return source.getLabel() + " @ " + source.getBitrate() / 1000 + "kbps" + (source.getDrmKeyStatus() != null ? " : Key is " + source.getDrmKeyStatus() : "");
        }
    };

    /**
     * Default representation of a video track and quality. The current default is the label of the quality plus the bitrate if set.
     *
     * @see #setVideoTrackAndQualityConverter(Converter)
     */
    private Converter<VideoTrackAndQuality, String> videoTrackAndQualityConverter = new Converter<VideoTrackAndQuality, String>() {
        // Labels entries of the multi-track dialog; a missing pair or a missing track both read
        // "Disable".
        @Nullable
        @Override
        public String convert(@Nullable VideoTrackAndQuality source) {
            if (source == null) {
                return "Disable";
            }
            final VideoTrack track = source.getTrack();
            final VideoTrackQuality quality = source.getQuality();

            if (track == null) {
                return "Disable";
            }
            // A track without a quality is labelled with its index and "Auto", e.g. "Track 1
            // Auto".
            if (quality == null) {
                return "Track " + track.getTrackIndex() + " Auto";
            }

            if (quality.getBitrate() <= 0 || !showExtendedTrackInfo) {
                return quality.getLabel();
            }
            return quality.getLabel() + " @ " + quality.getBitrate() / 1000 + "kbps" + (quality.getDrmKeyStatus() != null ? " : Key is " + quality.getDrmKeyStatus() : "");
        }
    };


    /**
     * Default representation of a audio track. The current default is a string built using audio track information like bitrate and mime type.
     *
     * @see #setAudioTrackConverter(Converter)
     */
    private Converter<AudioTrack, String> audioTrackConverter = new Converter<AudioTrack, String>() {
        // Null, the "off" entry, is labelled "Disable".
        @Nullable
        @Override
        public String convert(@Nullable AudioTrack source) {
            if (source == null) {
                return "Disable";
            }
            String label = null;

            // Builds a comma-joined label from name, display language, codec name or else MIME
            // type, and bitrate, skipping absent parts; with none present it returns null.
            if (showExtendedTrackInfo) {
                if (source.getName() != null) {
                    label = source.getName();
                }

                if (source.getLanguage() != null) {
                    // getDisplayLanguage uses the device's default locale, so the language name is
                    // localised.
                    final Locale locale = LanguageUtils.fromString(source.getLanguage());
                    label = label != null ? label + ", " + locale.getDisplayLanguage() : locale.getDisplayLanguage();
                }

                // A codec string takes precedence; the MIME type is used only when codecs are
                // absent and the MIME type is non-empty.
                if (source.getCodecs() != null) {
                    label = label != null ? label + ", " + Codecs.getCodecName(source.getCodecs()) : Codecs.getCodecName(source.getCodecs());
                } else {
                    String mimeType = source.getMimeType();
                    if (mimeType != null && !mimeType.isEmpty()) {
                        label = label != null ? label + ", " + mimeType : mimeType;
                    }
                }

                // Example: name "Main", no language or codecs, MIME "audio/mp4", bitrate 128000
                // gives "Main, audio/mp4, 128000 bps".
                if (source.getBitrate() > 0) {
                    label = label != null ? label + ", " + String.valueOf(source.getBitrate()) + " bps" : String.valueOf(source.getBitrate()) + " bps";
                }
            } else {
                label = source.getLabel();
            }

            return label;
        }
    };


    /**
     * Default scaling-mode labels come from the dialog's own converter.
     */
    private Converter<Integer, String> scalingModeConverter = new ScalingModeSelectionDialogFragment.ScalingModeConverter();

    /**
     * Code-created views use the default layout and the visibility controller's own defaults.
     */
    public PlayerControllerView(Context context) {
        this(context, null);
    }

    public PlayerControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads layout and visibility settings from XML attributes, installs a
     * DefaultVisibilityController and inflates the controls.
     */
    public PlayerControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Local variable configured first and only then installed, so the field is set before
        // initializeViews runs.
        DefaultVisibilityController visibilityController = new DefaultVisibilityController(this);

        if (attrs != null) {

            // Field initializers have already run, so these attribute values override them; each
            // getter falls back to the same default when the attribute is absent.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PlayerControllerView, 0, 0);
            controllerLayoutId = a.getResourceId(R.styleable.PlayerControllerView_controller_layout_id, R.layout.cl_player_controller_view);

            enableTouchToggle = a.getBoolean(R.styleable.PlayerControllerView_toggle_visibility, true);
            // Defaults: auto-hide on, 5000 ms delay, 200 ms animation, animation on, bottom
            // position.
            visibilityController.setAutoHideEnabled(a.getBoolean(R.styleable.PlayerControllerView_auto_hide, true));
            visibilityController.setAutoHideDelayMs(a.getInt(R.styleable.PlayerControllerView_auto_hide_delay, 5000));
            visibilityController.setAnimationDurationMs(a.getInt(R.styleable.PlayerControllerView_animation_duration, 200));
            visibilityController.setAnimationEnabled(a.getBoolean(R.styleable.PlayerControllerView_animation_enabled, true));
            visibilityController.setViewPosition(a.getInt(R.styleable.PlayerControllerView_animation_view_position, Gravity.BOTTOM));
            // TypedArray must be recycled after reading.
            a.recycle();
        }
        setVisibilityController(visibilityController);
        // Inflation comes after the layout id is resolved so a custom layout from XML is used.
        initializeViews(context);
    }

    /**
     * Null and duplicates are ignored, so each listener is notified at most once per change.
     */
    public void addListener(Listener listener) {
        if (listener == null) {
            return;
        }
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * Pass null to use scrubbed targets unchanged.
     */
    public void setPositionAdjuster(@Nullable PositionAdjuster positionAdjuster) {
        this.positionAdjuster = positionAdjuster;
    }

    /**
     * Runs synchronously on the caller's thread.
     */
    protected void fireVisibilityChangedEvent(int visibility) {
        for (Listener l : listeners) {
            l.onVisibilityChanged(visibility);
        }
    }

    /**
     * Compares with the previous value so repeated calls with the same visibility fire no event.
     */
    @Override
    public void setVisibility(int visibility) {
        final int oldValue = getVisibility();

        super.setVisibility(visibility);

        if (oldValue != visibility) {
            fireVisibilityChangedEvent(visibility);
        }
    }

    /**
     * Re-inflates at once; all view fields are re-looked up and the controls are disabled until
     * the next state callback or setEnabled(true).
     */
    public void setControllerLayoutId(@LayoutRes int controllerLayoutId) {
        this.controllerLayoutId = controllerLayoutId;

        // renew initialization
        initializeViews(getContext());
        requestLayout();
    }

    /**
     * Milliseconds per skip-forward press; see skipIncreaseMs for the range.
     */
    public void setSkipIncreaseMs(int increaseMs) {
        this.skipIncreaseMs = increaseMs;
    }

    /**
     * Milliseconds per skip-back press; negated before the seek.
     */
    public void setSkipDecreaseMs(int decreaseMs) {
        this.skipDecreaseMs = decreaseMs;
    }

    /**
     * Customizes the way subtitle objects are converted in labels for the UI. Default is to show the subtitle label.
     *
     * @param subtitleTrackConverter Converter instance to change the default behavior
     */
    public void setSubtitleTrackConverter(@NonNull Converter<SubtitleTrack, String> subtitleTrackConverter) {
        this.subtitleTrackConverter = subtitleTrackConverter;
    }

    /**
     * Customizes the way video track objects are converted in labels for the UI. Default is to show the video track label
     * and the bitrate, if set, in kbps.
     *
     * @param videoTrackConverter Converter instance to change the default behavior
     */
    public void setVideoTrackConverter(@NonNull Converter<VideoTrackQuality, String> videoTrackConverter) {
        this.videoTrackConverter = videoTrackConverter;
    }

    /**
     * Customizes the way video track and quality objects are converted in labels for the UI. Default is to show the
     * quality label and the bitrate, if set, in kbps.
     *
     * @param videoTrackAndQualityConverter Converter instance to change the default behavior.
     */
    public void setVideoTrackAndQualityConverter(@NonNull Converter<VideoTrackAndQuality, String> videoTrackAndQualityConverter) {
        this.videoTrackAndQualityConverter = videoTrackAndQualityConverter;
    }

    /**
     * Customizes the way audio track objects are converted in labels for the UI.
     *
     * @param audioTrackConverter Converter instance to change the default behavior.
     */
    public void setAudioTrackConverter(Converter<AudioTrack, String> audioTrackConverter) {
        this.audioTrackConverter = audioTrackConverter;
    }

    /**
     * Customizes the way scaling mode are converted in labels for the UI.
     *
     * @param scalingModeConverter Converter instance to change the default behavior.
     */
    public void setScalingModeConverter(Converter<Integer, String> scalingModeConverter) {
        this.scalingModeConverter = scalingModeConverter;
    }


    /**
     * Shows extended label information to the UI.
     *
     * @param showExtendedTrackInfo True, to show extended information. False to show just the label
     */
    public void showExtendedTrackInfo(boolean showExtendedTrackInfo) {
        this.showExtendedTrackInfo = showExtendedTrackInfo;
    }


    /**
     * Allows to select a video track independently of its quality.
     *
     * @param allowMultiTrackVideoSelection True to allow multiple video track selection. False to use the default behavior.
     */
    public void allowMultiTrackVideoSelection(boolean allowMultiTrackVideoSelection) {
        this.allowMultiTrackVideoSelection = allowMultiTrackVideoSelection;
    }


    /**
     * Only takes effect on later setTranslationY calls and needs a bound controller with a
     * subtitle style.
     */
    public void setAnimateSubtitleMargins(boolean animateSubtitleMargins) {
        this.animateSubtitleMargins = animateSubtitleMargins;
    }

    public VisibilityController getVisibilityController() {
        return visibilityController;
    }

    /**
     * The new controller replaces the old one without copying its settings.
     */
    public void setVisibilityController(@NonNull VisibilityController visibilityController) {
        this.visibilityController = visibilityController;
    }

    /**
     * Replaces all child views with a fresh inflation of controllerLayoutId and rebinds every view
     * field.
     */
    protected void initializeViews(Context context) {
        // Removing children first keeps a second call from stacking two layouts.
        removeAllViews();

        // Inflates directly into this view, so the layout's root becomes a child here.
        inflate(context, controllerLayoutId, this);

        currentTime = (TextView) findViewById(R.id.presto_current_time);
        totalTime = (TextView) findViewById(R.id.presto_total_time);

        seekBar = (SeekBar) findViewById(R.id.presto_seek_bar);

        rewind = findViewById(R.id.presto_rewind_button);
        forward = findViewById(R.id.presto_fastforward_button);
        skipForward = findViewById(R.id.presto_skip_forward_button);
        skipBackward = findViewById(R.id.presto_skip_back_button);
        playPause = findViewById(R.id.presto_play_pause_button);
        next = findViewById(R.id.presto_next_button);
        previous = findViewById(R.id.presto_previous_button);

        settingsVideoQuality = findViewById(R.id.presto_select_video_button);
        settingsAudioTracks = findViewById(R.id.presto_select_audio_button);
        settingsSubtitleTracks = findViewById(R.id.presto_select_subtitle_button);
        settingsScale = findViewById(R.id.presto_select_scale_button);

        speedTextField = (TextView) findViewById(R.id.presto_playback_speed_text);

        // update tint list of the inflated drawables. This is the only way to
        // get this working on older devices.
        applyColorState(rewind, forward,
                skipForward, skipBackward,
                playPause, next, previous,
                settingsAudioTracks, settingsVideoQuality,
                settingsSubtitleTracks, settingsScale);

        // Time labels and the seek bar are made non-focusable so D-pad focus moves only among the
        // buttons.
        if (currentTime != null) {
            currentTime.setFocusable(false);
            currentTime.setFocusableInTouchMode(false);
        }

        if (totalTime != null) {
            totalTime.setFocusable(false);
            totalTime.setFocusableInTouchMode(false);
        }

        if (seekBar != null) {
            seekBar.setFocusable(false);
            seekBar.setFocusableInTouchMode(false);
        }


        // Every button shares the single onClick handler, which dispatches on view id.
        attachClickListener(playPause, rewind, forward, skipBackward, skipForward, next, previous,
                settingsAudioTracks, settingsVideoQuality, settingsSubtitleTracks, settingsScale);

        // This view receives all seek bar callbacks and does the scrubbing itself.
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(this);
        }

        // initially disable all UI elements
        setEnabled(false);

        // prevents clicks to fall through
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // no-op
            }
        });
    }

    /**
     * bind calls unbind, which clears this reference, so set the listener after binding.
     */
    public void setSeekBarListener(@Nullable SeekBarListener seekBarListener) {
        // The old reference is cleared so a stale listener is not reached through a leftover
        // reference.
        if (this.seekBarListener != null) {
            this.seekBarListener.clear();
        }
        this.seekBarListener = new WeakReference<>(seekBarListener);
    }

    /**
     * The playlist is the controller itself when it implements Playlist, otherwise none.
     */
    public void bind(@NonNull IPlayerView playerView) {
        PlayerController playerController = playerView.getPlayerController();
        Playlist playlist = playerController instanceof Playlist ? (Playlist)playerController : null;
        bind(playerController, playerView, playlist);
    }

    /**
     * Lets a separate playlist drive next, previous and fling navigation.
     */
    public void bind(@NonNull IPlayerView playerView, @NonNull Playlist playlist) {
        bind(playerView.getPlayerController(), playerView, playlist);
    }

    /**
     * Binds without a player view, so no touch listener is installed and dialogs need the context
     * to be a PlayerViewProvider.
     */
    public void bind(@NonNull PlayerController playerController) {
        final Playlist playlist = playerController instanceof Playlist ? (Playlist)playerController : null;
        bind(playerController, null, playlist);
    }

    /**
     * Central bind: detaches from any previous controller, registers listeners on the new one and
     * syncs the widgets to its current state.
     */
    public void bind(@NonNull PlayerController playerController, @Nullable IPlayerView playerView, @Nullable Playlist playlist) {
        // Unbinding first keeps a rebind from leaving listeners on the old controller.
        unbind();

        // Only a weak reference is kept; the caller must keep the controller alive.
        controllerRef = new WeakReference<>(playerController);
        controllerRef.get().addPlayerListener(playerListener);
        controllerRef.get().addTrackSelectionListener(trackSelectionListener);

        // Taps and flings are detected on the player's root view, not on this bar.
        if (playerView != null) {
            viewRef = new WeakReference<>(playerView);
            final View view = playerView.getRootView();
            final GestureDetectorCompat touchDetector = new GestureDetectorCompat(view.getContext(), new TapGestureListener());

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // During an ad handleTouchEvents is false and the event is not consumed.
                    return handleTouchEvents && touchDetector.onTouchEvent(event);
                }
            });
        }

        // Always assigned, even when playlist is null, so stale playlists from an earlier bind are
        // dropped.
        playlistControllerRef = new WeakReference<>(playlist);

        // Ad listener lets the bar disable itself while ads play.
        playerController.getAdInterface().addAdListener(adListener);

        // Interstitial marks are tracked only when the experimental HLS flag is on.
        if (PlayerSDK.EXPERIMENTAL.enableHlsInterstitials) {
            playerController.addTimelineChangedListener(timelineChangedListener);
            if (playerController instanceof SingleControllerPlaylist) {
                ((SingleControllerPlaylist) playerController).addPlaylistListener(itemChangeListener);
            }
        }

        // update state & layout
        updateStateAndPosition(playerController.getPlayerState(), playerController);
        showSpeed(playerController.getSpeed());
    }

    /**
     * Removes every listener bind added and clears all weak references.
     */
    public void unbind() {
        // Removal is skipped if the controller was already collected, since there is nothing left
        // to detach from.
        if (controllerRef != null && controllerRef.get() != null) {
            final PlayerController playerController = controllerRef.get();
            playerController.removePlayerListener(playerListener);
            playerController.removeTrackSelectionListener(trackSelectionListener);
            playerController.getAdInterface().removeAdListener(adListener);
            // The flag is read again here, so removal matches registration only if the flag has
            // not changed since bind.
            if (PlayerSDK.EXPERIMENTAL.enableHlsInterstitials) {
                playerController.removeTimelineChangedListener(timelineChangedListener);
                if (playerController instanceof SingleControllerPlaylist) {
                    ((SingleControllerPlaylist) playerController).removePlaylistListener(itemChangeListener);
                }
            }
        }
        // References are cleared rather than nulled, so later checks must test get() as well.
        if (controllerRef != null) {
            controllerRef.clear();
        }
        if (viewRef != null) {
            viewRef.clear();
        }

        if (playlistControllerRef != null) {
            playlistControllerRef.clear();
        }

        if (seekBarListener != null) {
            seekBarListener.clear();
        }
    }

    /**
     * Tries to obtain the {@link IPlayerView} to display dialogs via this view.
     * Can return null.
     */
    @Nullable
    protected IPlayerView getPlayerView() {
        // A context that is a PlayerViewProvider wins over the view given to bind.
        if (getContext() instanceof PlayerViewProvider) {
            return ((PlayerViewProvider) getContext()).getPlayerView();
        } else if (viewRef != null) {
            return viewRef.get();
        }
        return null;
    }

    /**
     * Dialogs use the platform fragment manager of the hosting Activity.
     */
    @Nullable
    protected FragmentManager getFragmentManager() {
        // A context that is not an Activity yields null, and each dialog method then logs and
        // returns.
        try {
            // try to get FragmentMgr from Activity
            return ((Activity) getContext()).getFragmentManager();
        } catch (ClassCastException ex) {
            return null;
        }
    }

    /**
     * Records the new state and updates play/pause selection, position and enabled state; the
     * switch decides which of these each state touches.
     */
    private void updateStateAndPosition(@NonNull PlayerController.State playerState, PlayerController controller) {

        // The previous state is kept because Buffering decides enablement from it.
        PlayerController.State lastState = currentPlayerState;
        currentPlayerState = playerState;

        // Idle and Preparing disable the bar; Playing enables it; Pausing and Finished leave
        // enablement as it was.
        switch (playerState) {
            case Idle:
                setEnabled(false);
                break;
            case Preparing:
                setEnabled(false);
                break;
            case Playing:
                if (playPause != null) {
                    playPause.setSelected(false);
                }
                updatePlaybackPosition(controller.getPosition(), controller.getDuration());
                setEnabled(true);
                break;
            case Buffering:
                updatePlaybackPosition(controller.getPosition(), controller.getDuration());
                // Buffering after Playing, Pausing or Finished keeps controls enabled; after Idle,
                // Preparing or another Buffering it disables them.
                setEnabled(lastState != null && lastState != PlayerController.State.Buffering && lastState != PlayerController.State.Idle && lastState != PlayerController.State.Preparing);
                break;
            // Selected play/pause means "paused", so the button can show a play icon.
            case Pausing:
                if (playPause != null) {
                    playPause.setSelected(true);
                }
                updatePlaybackPosition(controller.getPosition(), controller.getDuration());
                break;
            // Finished keeps the last shown position; togglePlayPause restarts from zero from
            // here.
            case Finished:
                if (playPause != null) {
                    playPause.setSelected(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tints ImageView drawables with the colorStateList through DrawableCompat; other view types
     * and nulls are skipped.
     */
    protected void applyColorState(View... views) {
        ColorStateList stateColors = getResources().getColorStateList(colorStateList);
        for (View view : views) {
            if (view != null && view instanceof ImageView) {
                ImageView image = (ImageView) view;
                // Wrapping is what lets setTintList work on the drawable; the wrapped drawable
                // must be set back on the image.
                Drawable wrapped = DrawableCompat.wrap(image.getDrawable());
                DrawableCompat.setTintList(wrapped, stateColors);
                image.setImageDrawable(wrapped);
            }
        }
    }


    /**
     * Null entries are skipped, so layouts may omit any button.
     */
    protected void attachClickListener(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * Applies the flag to every control, but settings buttons also need the bound controller to
     * report matching tracks.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // With no controller bound the settings buttons simply follow the flag.
        PlayerController pc = null;

        if (controllerRef != null) {
            pc = controllerRef.get();
        }

        if (playPause != null) {
            playPause.setEnabled(enabled);
            playPause.setFocusable(enabled);
        }

        if (rewind != null) {
            rewind.setEnabled(enabled);
            rewind.setFocusable(enabled);
        }

        if (forward != null) {
            forward.setEnabled(enabled);
            forward.setFocusable(enabled);
        }

        if (skipBackward != null) {
            skipBackward.setEnabled(enabled);
            skipBackward.setFocusable(enabled);
        }

        if (skipForward != null) {
            skipForward.setEnabled(enabled);
            skipForward.setFocusable(enabled);
        }

        if (settingsAudioTracks != null) {
            // & evaluates both sides, so the track list is queried even when disabling.
            settingsAudioTracks.setEnabled(enabled & (pc == null || pc.getAudioTracks().size() > 0));
            settingsAudioTracks.setFocusable(enabled & (pc == null || pc.getAudioTracks().size() > 0));
        }

        if (settingsVideoQuality != null) {
            // Multi-track mode needs video tracks; otherwise qualities of the current track are
            // required.
            if (allowMultiTrackVideoSelection) {
                settingsVideoQuality.setEnabled(enabled & (pc == null || pc.getVideoTracks().size() > 0));
                settingsVideoQuality.setFocusable(enabled & (pc == null || pc.getVideoTracks().size() > 0));
            } else {
                settingsVideoQuality.setEnabled(enabled & (pc == null || pc.getVideoQualities().size() > 0));
                settingsVideoQuality.setFocusable(enabled & (pc == null || pc.getVideoQualities().size() > 0));
            }
        }

        if (settingsSubtitleTracks != null) {
            settingsSubtitleTracks.setEnabled(enabled & (pc == null || pc.getSubtitleTracks().size() > 0));
            settingsSubtitleTracks.setFocusable(enabled & (pc == null || pc.getSubtitleTracks().size() > 0));
        }

        // Scaling is always available when the bar is enabled.
        if (settingsScale != null) {
            settingsScale.setEnabled(enabled);
            settingsScale.setFocusable(enabled);
        }

        // The seek bar is non-focusable, so only its enabled state changes.
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }

    }

    /**
     * Media and navigation keys are tried first; any handled key also shows the bar.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;

        // Brackets the key handling so the visibility controller knows a user is interacting.
        visibilityController.interactionStarted();

        // Short-circuit: a key consumed as a media key is not passed on to focused children.
        handled = dispatchMediaKeyEvent(event) || super.dispatchKeyEvent(event);

        if (handled) {
            visibilityController.show(true);
        }

        // Always reached, even when the key was not handled.
        visibilityController.interactionStopped();

        return handled;
    }

    /**
     * Maps hardware and remote keys to controller and playlist calls; only ACTION_DOWN is handled,
     * so key-up events return false.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        if (controllerRef == null || controllerRef.get() == null) {
            return false;
        }
        final boolean handled;
        int keyCode = event.getKeyCode();
        final PlayerController pc = controllerRef.get();
        final Playlist playlist = playlistControllerRef != null ? playlistControllerRef.get() : null;

        // Returns false without a bound controller so the default key handling can still run.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {


            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    togglePlayPause(pc);
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    pc.play();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    pc.pause();
                    handled = true;
                    break;
                // R1 and L1 gamepad buttons double as next and previous.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_BUTTON_R1:
                    // The key is consumed even without a playlist, so it does not reach other
                    // views.
                    if (playlist != null) {
                        playlist.nextItem();
                    }
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_BUTTON_L1:
                    if (playlist != null) {
                        playlist.previousItem();
                    }
                    handled = true;
                    break;
                // Fast-forward and rewind keys change playback speed, not position.
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    increaseSpeed(pc);
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    decreaseSpeed(pc);
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_CAPTIONS:
                    showSubtitleSelection();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                    showAudioSelection();
                    handled = true;
                    break;
                // Up and down are consumed only when the bar is hidden: the first press reveals it
                // and focuses play/pause, later presses move focus normally.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (!visibilityController.isVisible()) {
                        showControlsAndFocus(true);
                        handled = true;
                    } else {
                        handled = false;
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Dispatches button clicks by view id; nothing happens without a bound controller.
     */
    @Override
    public void onClick(View v) {
        if (controllerRef == null || controllerRef.get() == null) {
            return;
        }
        // Brackets the action so the bar does not auto-hide while it runs.
        visibilityController.interactionStarted();

        PlayerController pc = controllerRef.get();
        final Playlist playlist = playlistControllerRef != null ? playlistControllerRef.get() : null;

        int id = v.getId();
        if (id == R.id.presto_play_pause_button) {
            togglePlayPause(pc);
        } else if (id == R.id.presto_skip_back_button) {
            seekBackward(pc);
        } else if (id == R.id.presto_skip_forward_button) {
            seekForward(pc);
        } else if (id == R.id.presto_fastforward_button) {
            increaseSpeed(pc);
        } else if (id == R.id.presto_rewind_button) {
            decreaseSpeed(pc);
        } else if (id == R.id.presto_select_video_button) {
            showVideoQualitySelection();
        } else if (id == R.id.presto_select_audio_button) {
            showAudioSelection();
        } else if (id == R.id.presto_select_subtitle_button) {
            showSubtitleSelection();
        } else if (id == R.id.presto_select_scale_button) {
            showScaleSelection();
        } else if (id == R.id.presto_next_button && playlist != null) {
            playlist.nextItem();
        } else if (id == R.id.presto_previous_button && playlist != null) {
            playlist.previousItem();
        }

        visibilityController.interactionStopped();
    }

    /**
     * When subtitle margin animation is on, pushes the subtitles up or down with the bar before
     * applying the translation.
     */
    @Override
    public void setTranslationY(float translationY) {
        if (animateSubtitleMargins && controllerRef != null) {
            PlayerController pc = controllerRef.get();
            if (pc != null) {
                SubtitlesStyle subtitlesStyle = pc.getSubtitlesStyle();
                if (subtitlesStyle != null) {
                    // Fixed extra gap, in pixels like getHeight, added above the bar.
                    final int extraPadding = 100;
                    // Example: height 200 and translation 0 give -(200 + 100 - 0) / 2 = -150;
                    // translation 200 gives -(100) / 2 = -50.
                    int bottomMargin = - (getHeight() + extraPadding - (int)translationY) / 2;
                    // A copy of the current style with only the bottom margin changed is set back
                    // on the controller.
                    pc.setSubtitlesStyle(SubtitlesStyle.Builder.create(subtitlesStyle).bottomMargin(bottomMargin).get());
                }
            }
        }
        // The translation is applied after the subtitle style so both use the same value.
        super.setTranslationY(translationY);
    }

    /**
     * Shows a subtitle track selection dialog.
     */
    public void showSubtitleSelection() {
        // Without a player view the dialog cannot reach the controller, so the request is logged
        // and dropped.
        final IPlayerView playerView = getPlayerView();
        if (playerView == null) {
            Log.e(TAG, "Unable to resolve the Player View. Default dialogs can not be used!");
            return;
        }
        // getFragmentManager returns null for non-Activity contexts.
        final FragmentManager fm =  getFragmentManager();
        if (fm == null) {
            Log.e(TAG, "Unable to get fragment manager! Please provide a FragmentManager explicitly to show dialogs!");
            return;
        }
        SubtitleSelectionDialogFragment f = SubtitleSelectionDialogFragment.newInstance(
                playerView,
                getResources().getString(R.string.presto_controls_subtitle_selection_dialog_title),
                true, subtitleTrackConverter);
        f.show(fm, "select_subtitle");
    }

    /**
     * Shows a video track quality selection.
     */
    public void showVideoQualitySelection() {
        final IPlayerView playerView = getPlayerView();
        if (playerView == null) {
            Log.e(TAG, "Unable to resolve the Player View. Default dialogs can not be used!");
            return;
        }
        final FragmentManager fm =  getFragmentManager();
        if (fm == null) {
            Log.e(TAG, "Unable to get fragment manager! Please provide a FragmentManager explicitly to show dialogs!");
            return;
        }

        // Multi-track mode lists track-and-quality pairs; otherwise qualities of the current track
        // are shown.
        if (allowMultiTrackVideoSelection) {
            DialogFragment f = VideoTrackSelectionDialogFragment.newInstance(playerView,
                    getResources().getString(R.string.presto_controls_video_selection_dialog_title),
                    true, videoTrackAndQualityConverter);
            f.show(fm, "select_video");
        } else {
            // Without a selected video track no dialog is shown and nothing is logged.
            final VideoTrack videoTrack = playerView.getPlayerController().getVideoTrack();
            if (videoTrack != null) {
                DialogFragment f = VideoQualitySelectionDialogFragment.newInstance(playerView,
                        getResources().getString(R.string.presto_controls_quality_selection_dialog_title),
                        true, videoTrackConverter);
                f.show(fm, "qualities");
            }
        }
    }

    /**
     * Shows an audio track selection dialog.
     */
    public void showAudioSelection() {
        final IPlayerView playerView = getPlayerView();
        if (playerView == null) {
            Log.e(TAG, "Unable to resolve the Player View. Default dialogs can not be used!");
            return;
        }
        final FragmentManager fm =  getFragmentManager();
        if (fm == null) {
            Log.e(TAG, "Unable to get fragment manager! Please provide a FragmentManager explicitly to show dialogs!");
            return;
        }
        // Any exception while building or showing the dialog is logged instead of propagated.
        try {
            AudioTrackSelectionDialogFragment f = AudioTrackSelectionDialogFragment
                    .newInstance(playerView,
                            getResources().getString(R.string.presto_controls_language_selection_dialog_title),
                            true, true,
                            audioTrackConverter);
            f.show(fm, "select_audio");
        } catch (Exception e) {
            Log.e(TAG, "Error while preparing audio selection dialog: " + e.getMessage(), e);
        }
    }

    /**
     * Shows a scaling mode selection dialog.
     */
    public void showScaleSelection() {
        final IPlayerView playerView = getPlayerView();
        if (playerView == null) {
            Log.e(TAG, "Unable to resolve the Player View. Default dialogs can not be used!");
            return;
        }
        final FragmentManager fm =  getFragmentManager();
        if (fm == null) {
            Log.e(TAG, "Unable to get fragment manager! Please provide a FragmentManager explicitly to show dialogs!");
            return;
        }
        // Uses scalingModeConverter for labels, with no extra flags.
        ScalingModeSelectionDialogFragment f = ScalingModeSelectionDialogFragment.newInstance(playerView,
                getResources().getString(R.string.presto_controls_scaling_selection_dialog_title),
                scalingModeConverter);
        f.show(fm, "select_scale");
    }


    /**
     * Seeks relative to the current position; the millisecond step times 1000 matches the
     * microsecond positions used elsewhere here.
     */
    private void seekForward(PlayerController controller) {
        if (controller != null) {
            // Example: the default 10,000 ms becomes 10,000,000.
            controller.seekWith(skipIncreaseMs * 1000);
        }
    }

    /**
     * Negated step, e.g. -10,000,000 for the default.
     */
    private void seekBackward(PlayerController controller) {
        if (controller != null) {
            controller.seekWith(-skipDecreaseMs * 1000);
        }
    }

    /**
     * Steps speed up by one, treating -1 as the step below 1, so speed 0 is skipped: -2 → -1 → 1 →
     * 2.
     */
    private void increaseSpeed(PlayerController controller) {
        if (controller != null) {
            float speed = controller.getSpeed();
            // Exact float comparison works because speeds here only move in whole steps.
            if (speed == -1.0f) {
                speed = 1.0f;
            } else {
                speed++;
            }
            controller.setSpeed(speed);
            // Reads the speed back so the label shows what the controller accepted.
            showSpeed(controller.getSpeed());
        }
    }

    /**
     * Steps speed down by one, jumping from 1 straight to -1: 2 → 1 → -1 → -2.
     */
    private void decreaseSpeed(PlayerController controller) {
        if (controller != null) {
            float speed = controller.getSpeed();
            if (speed == 1.0f) {
                speed = -1.0f;
            } else {
                speed--;
            }
            controller.setSpeed(speed);
            showSpeed(controller.getSpeed());
        }
    }

    /**
     * Normal speed hides the label; any other speed shows it as a whole-number multiplier.
     */
    private void showSpeed(float speed) {
        if (speedTextField != null) {
            // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift.
            if (speed == 1.0f) {
                speedTextField.setText("");
                speedTextField.setVisibility(View.INVISIBLE);
            } else {
                speedTextField.setVisibility(View.VISIBLE);
                // Example: 2.0 shows "2x" and -1.0 shows "-1x".
                speedTextField.setText(StringUtils.format(Locale.ENGLISH, "%.0fx", speed));
            }
        }
    }

    /**
     * Pauses when playing; otherwise plays, first rewinding to zero if playback had finished.
     */
    private void togglePlayPause(PlayerController pc) {
        if (pc.isPlaying()) {
            pc.pause();
        } else {
            // Restarting from zero makes play after Finished replay the media.
            if (pc.getPlayerState() == PlayerController.State.Finished) {
                pc.setPosition(0);
            }
            pc.play();
        }
    }


    /**
     * Updates the seekbar position and the time labels to show the {@code position} given.
     *
     * @param position   The position the player is currently at, in microseconds.
     * @param durationUs The duration of the media.
     */
    @SuppressLint("SetTextI18n")
    private void updatePlaybackPosition(long position, long durationUs) {
        // Only Playing, Pausing and Finished write real times; Preparing and Idle show an
        // unknown-time text; Buffering leaves the labels as they are.
        if ((currentPlayerState == PlayerController.State.Playing) || (currentPlayerState == PlayerController.State.Pausing) || (currentPlayerState == PlayerController.State.Finished)) {
            // Whole seconds for the labels; the conversion truncates fractions.
            long durationS = TimeUnit.SECONDS.convert(durationUs, TimeUnit.MICROSECONDS);
            long positionS = TimeUnit.SECONDS.convert(position, TimeUnit.MICROSECONDS);
            if (currentTime != null) {
                currentTime.setText(StringUtils.stringForTime(((int) positionS), true));
            }
            if (totalTime != null) {
                totalTime.setText((isLiveStream ? "Live " : "") + StringUtils.stringForTime(((int) durationS), true));
            }
        } else if (currentPlayerState == PlayerController.State.Preparing || currentPlayerState == PlayerController.State.Idle) {
            // Both labels get the same unknown-time string.
            String defaultText = getResources().getString(R.string.presto_controls_text_unknown_time);

            if (totalTime != null) {
                totalTime.setText(defaultText);
            }

            if (currentTime != null) {
                currentTime.setText(defaultText);

            }
        }

        // The seek bar is updated in every state, but never while the user is dragging it.
        if (seekBar != null) {

            // A positive duration or a known seek window is needed to compute a ratio.
            if (!trackingSeekBar && (durationUs > 0 || seekRangeEndMs > 0)) {

                float ratio;

                // A non-negative duration maps position over the duration; a negative one maps it
                // over the seek window.
                if (durationUs >= 0) {
                    // Example: 30,000,000 µs of 120,000,000 µs gives 0.25.
                    ratio = position / (float)durationUs;

                    if (controllerRef != null) {
                        final PlayerController playerController = controllerRef.get();
                        // The pre-buffer time is shown as secondary progress only when positive.
                        long bufferPosition = playerController.getPreBufferTime();
                        if (bufferPosition > 0) {
                            float bufferRatio = bufferPosition / (float) durationUs;
                            // Example: max 1000 with 60,000,000 µs buffered of 120,000,000 µs sets
                            // secondary progress to 500.
                            int secondaryProgressPosition = (int) (seekBar.getMax() * bufferRatio);
                            seekBar.setSecondaryProgress(secondaryProgressPosition);
                        }
                    }
                } else {
                    // Window bounds are milliseconds, so they are scaled by 1000 to match the
                    // microsecond position.
                    final long seekRangeUs = (seekRangeEndMs - seekRangeStartMs) * 1000;
                    // Example: window 10,000 to 70,000 ms and position 40,000,000 µs give
                    // (40,000,000 - 10,000,000) / 60,000,000 = 0.5.
                    ratio = (position - seekRangeStartMs * 1000) / (float)seekRangeUs;
                }

                // Rounded up, so 0.25 of max 1000 is 250 and any non-zero fraction moves the
                // thumb.
                int progressPosition = (int) Math.ceil(seekBar.getMax() * ratio);
                seekBar.setProgress(progressPosition);

            }

        }

    }

    /**
     * Turns a user drag into a seek target and previews it; the seek itself waits for
     * onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls from updatePlaybackPosition arrive with fromUser false
        // and are ignored here.
        if (controllerRef == null || controllerRef.get() == null || !fromUser) {
            return;
        }

        PlayerController controller = controllerRef.get();
        // Duration is re-read on each move so the mapping follows the current media.
        long durationUs = controller.getDuration();
        if (durationUs > 0 || seekRangeEndMs > 0) {
            // Inverse of the mapping in updatePlaybackPosition, so thumb and target agree.
            final double ratio = (double) progress / seekBar.getMax();
            // Example: progress 500 of 1000 with duration 120,000,000 µs gives 60,000,000 µs.
            if (durationUs >= 0) {
                seekToPosition = (long) (ratio * durationUs);
            } else {
                // Example: ratio 0.5 in a 10,000 to 70,000 ms window gives (10,000 + 30,000) ×
                // 1000 = 40,000,000 µs.
                seekToPosition = (seekRangeStartMs + (long) ((seekRangeEndMs - seekRangeStartMs) * ratio)) * 1000;
            }
            // The adjusted value is what the labels preview and what release seeks to.
            if (positionAdjuster != null) {
                seekToPosition = positionAdjuster.getAdjustedPositionUs(seekToPosition);
            }
            // Updates the labels; the seek bar itself is left alone because trackingSeekBar is
            // set.
            updatePlaybackPosition(seekToPosition, durationUs);

            // The scrub fraction passed on is the raw progress, not the adjusted target.
            if (seekBarListener != null && seekBarListener.get() != null) {
                seekBarListener.get().onSeekbarScrubbed(seekToPosition, (double) progress / (double) seekBar.getMax());
            }
        }
    }

    /**
     * Marks the start of a drag so player callbacks stop moving the thumb.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        trackingSeekBar = true;
        if (controllerRef != null && controllerRef.get() != null) {
            // Seeds the target with the current position so a touch without movement seeks in
            // place.
            seekToPosition = controllerRef.get().getPosition();
        }

        // Matched by interactionStopped in onStopTrackingTouch.
        visibilityController.interactionStarted();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Clearing the flag lets player callbacks move the thumb again. The seek uses the last
        // target computed in onProgressChanged, or the position at touch start if there was none.
        trackingSeekBar = false;
        if (controllerRef != null && controllerRef.get() != null) {
            controllerRef.get().setPosition(seekToPosition);
        }

        // Ends the interaction begun in onStartTrackingTouch.
        visibilityController.interactionStopped();

        // Notified after the seek has been requested.
        if (seekBarListener != null && seekBarListener.get() != null) {
            seekBarListener.get().onSeekbarReleased();
        }
    }


    /**
     * Public lookup for child views of the inflated layout, e.g. custom buttons.
     */
    public View find(int id) {
        return findViewById(id);
    }

    /**
     * Interprets touches on the player's root view: taps toggle the bar, horizontal flings change
     * playlist items.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum horizontal travel in pixels for a fling to count as a swipe.
         */
        private static final int SWIPE_THRESHOLD = 100;
        /**
         * Minimum horizontal velocity, in pixels per second, for a swipe.
         */
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down is required for the detector to report taps and flings for
            // the gesture.
            return true;
        }

        /**
         * Confirmed single taps only, so the first tap of a double tap does not toggle.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggleVisibility();
            return true;
        }

        /**
         * Handles a horizontal swipe as playlist navigation; any other fling toggles the bar.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            // Without a playlist every fling just toggles visibility.
            if (playlistControllerRef != null && playlistControllerRef.get() != null) {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Only mostly-horizontal movements are considered.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Example: moving from x 500 to x 300 gives diffX -200, past the threshold, so
                    // with velocity above 100 it is a swipe.
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        // Swiping right goes to the previous item, swiping left to the next.
                        if (diffX > 0) {
                            playlistControllerRef.get().previousItem();
                        } else {
                            playlistControllerRef.get().nextItem();
                        }
                        result = true;
                    }
                }
            }

            // A fling that was not a swipe acts like a tap.
            if (!result) {
                toggleVisibility();
            }

            // Always consumed so the event does not reach views below.
            return true;
        }

    }

    /**
     * With touch toggling off, taps can only show the bar, which also restarts its visibility
     * handling.
     */
    private void toggleVisibility() {
        if (!enableTouchToggle) {
            getVisibilityController().show(true);
        } else if (getVisibilityController().isVisible()) {
            getVisibilityController().hide(true);
        } else {
            getVisibilityController().show(true);
        }
    }


    /**
     * Receives scrubbing progress during a drag and a release notice at its end.
     */
    public interface SeekBarListener {
        /**
         * Gets the adjusted seek target computed in onProgressChanged, the same value later passed
         * to setPosition, and progress divided by the seek bar maximum.
         */
        void onSeekbarScrubbed(long ms, double scrubPercent);

        /**
         * Called after the seek has been requested on release.
         */
        void onSeekbarReleased();
    }

}
