/*
 * Video view that hosts a resizable video container plus views contributed by plugin components,
 * and connects both to a PlayerController. Construction reads the surface type, builds the
 * container and, outside edit mode, attaches plugin components in elevation order. prepareSurface
 * later creates a SurfaceView or TextureView whose callbacks pass the drawing Surface to whichever
 * controller is attached, and setPlayerController wires and unwires that controller, the surface,
 * the component views and a video size listener. The size listener feeds the aspect ratio into
 * measureSize, which the container's onMeasure uses to fit, crop or stretch the video. The surface
 * type must be set before prepareSurface, and removeSurface must run before switching types.
 */
package com.branovex.android.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.sdk.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This is the player view that wraps a {@link PlayerController}. The PlayerView
 * can be used in a layout file or can be created programmatically. The interface is the
 * {@link IPlayerView}.
 * <p>
 * The PlayerView can render the media in a {@link SurfaceView} or in a {@link TextureView}.
 * Use {@link #setSurfaceType(int)} or the xml layout for setting this to {@link #SURFACE_TEXTURE_VIEW}!
 * <p>
 * Components of the {@link PlayerViewPlugin}'s are attached to this view.
 */
public class PlayerView extends FrameLayout implements IPlayerView {
    /**
     * Layout xml attribute to define the video surface type to be managed by this object instance
     */
    public static final int SURFACE_SURFACE_VIEW = 0;
    /**
     * Layout xml attribute to define the video surface type to be managed by this object instance
     */
    public static final int SURFACE_TEXTURE_VIEW = 1;
    /**
     * Scaling mode that fits the video into the view
     */
    public static final int SCALING_MODE_FIT = 0;
    /**
     * Scaling mode that crops the video to fill the view
     */
    public static final int SCALING_MODE_CROP = 1;
    /**
     * Scaling mode that stretches the video to the view's size
     */
    public static final int SCALING_MODE_STRETCH = 2;
    private static final String TAG = "PlayerView";
    /**
     * When video content doesn't match the view ratio stretch or deform the image up to this value
     * until showing colored bars.
     */
    private static final float MAX_ASPECT_RATIO_DEFORMATION_FRACTION = 0.01f;

    /**
     * Views returned by plugin components, in elevation order; filled only by init, handed to each
     * attached controller by view id, and searched by getComponentView.
     */
    private List<View> componentViews;
    /**
     * Current drawing surface, or null while none exists; forwarded to every controller that gets
     * attached.
     */
    protected Surface surface;
    /**
     * The SurfaceView or TextureView inside videoContainer; null before createSurface and after
     * removeSurface, and while set it makes createSurface a no-op.
     */
    protected View surfaceView;
    /**
     * Inner frame holding the surface view; its own onMeasure resizes it to the video's aspect
     * ratio.
     */
    @NonNull
    protected FrameLayout videoContainer;
    /**
     * May be null; getPlayerController creates one on demand, tryPlayerController does not.
     */
    @Nullable
    protected PlayerController playerController;
    @ScalingMode
    private int scalingMode = SCALING_MODE_FIT;
    /**
     * Created once during init; getComponent answers null while it is absent.
     */
    @Nullable
    private PlayerViewPluginProxy playerViewPluginProxy;
    /**
     * Display aspect ratio of the video as width over height; 0 means unknown, which makes
     * measureSize use the full view and keeps the container hidden once a surface appears.
     */
    private float videoAspectRatio;
    /**
     * Created lazily by getLifecycleDelegate and destroyed when the view leaves the window.
     */
    private PlayerViewLifecycleDelegate lifecycleDelegate;
    private @SurfaceType
    int surfaceType = SURFACE_SURFACE_VIEW;
    /**
     * Registered on each controller this view attaches and removed when that controller is
     * replaced, so only the current controller drives the aspect ratio.
     */
    private final AbstractPlayerListener videoSizeChangeListener = new AbstractPlayerListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
            // Example: 1440x1080 with pixel ratio 1.333 gives 1440 * 1.333 / 1080 = 1.78; a height
            // of 0 gives 1 instead of dividing by zero.
            PlayerView.this.setAspectRatio(height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
        }
    };
    /**
     * Read only inside setPlayerController, so it reaches a controller when that controller is
     * attached.
     */
    private boolean disableAnalytics;
    /**
     * When true, measureSize returns 0x0 and the video container collapses without changing
     * visibility.
     */
    private boolean surfaceHidden;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates a view to render the video into.
     *
     * @param context             the app's context
     * @param attrs               the view's attribute set
     * @param defStyleAttr        the default style attribute
     * @param withAnalytics       In certain custom use-cases you may not want to use any session and analytics features. In this case
     *                            pass 'false' here.
     */
    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr, boolean withAnalytics) {
        this(context, attrs, defStyleAttr);
        // Assigned after the delegated constructor has finished; this is early enough because the
        // flag is only read when a controller is attached.
        this.disableAnalytics = !withAnalytics;
    }

    /**
     * Initialize the view
     */
    private void init() {
        // Plugin components are sorted by elevation and attached in that order, and the views each
        // one adds are collected for later lookup.
        createPlayerViewPluginProxy();
        componentViews = new LinkedList<>();
        List<PlayerViewPlugin.PlayerViewComponent> components =
                new ArrayList<PlayerViewPlugin.PlayerViewComponent>(playerViewPluginProxy.getPlugins().values());
        // Ascending sort, so components with lower elevation attach first and later ones end up
        // above them in the view stack.
        Collections.sort(components, new Comparator<PlayerViewPlugin.PlayerViewComponent>() {
            @Override
            public int compare(PlayerViewPlugin.PlayerViewComponent o1, PlayerViewPlugin.PlayerViewComponent o2) {
                return o1.getViewElevation() - o2.getViewElevation();
            }
        });

        for (PlayerViewPlugin.PlayerViewComponent component : components) {
            // attachToPlayerView returns the views the component added; they are kept so each
            // controller can receive them by id.
            componentViews.addAll(component.attachToPlayerView(PlayerView.this));
        }
    }

    /**
     * Runs from both surface callbacks before the controller receives the surface; the container's
     * onMeasure makes it visible again once a ratio is known.
     */
    private void onSurfaceAvailable() {
        if (videoAspectRatio == 0) {
            // Hide the video container until the aspect ratio is known.
            videoContainer.setVisibility(INVISIBLE);
        }
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The player view always asks to fill its parent; only the inner container shrinks to the
        // video.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        // Parsed before any surface exists, so the layout's surface attribute decides which view
        // createSurface builds.
        parseAttributeSet(context, attrs);

        // Measures normally, then asks measureSize for the video box and re-measures with exact
        // specs when the box differs, so children fill the computed size.
        videoContainer = new FrameLayout(context, null, 0) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                int width = getMeasuredWidth();
                int height = getMeasuredHeight();

                Pair<Integer, Integer> dim = measureSize(width, height);
                if (width != dim.first || height != dim.second) {
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(dim.first, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(dim.second, MeasureSpec.EXACTLY));
                }
                // Reveals a container hidden by onSurfaceAvailable only after a ratio exists and
                // this measure pass has applied it.
                if (videoAspectRatio != 0 && videoContainer.getVisibility() == INVISIBLE) {
                    // Only render the video container once it's actually been resized!
                    videoContainer.setVisibility(VISIBLE);
                }
            }
        };
        // Index 0 keeps the video beneath any component views that plugins add to this layout.
        addView(videoContainer, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        );
        // In a layout editor preview, plugins are not loaded, so init is skipped and
        // componentViews stays unset.
        if (!isInEditMode()) {
            init();
        }
    }

    private void parseAttributeSet(Context context, AttributeSet attrs) {
        // The styled attributes are recycled in finally even if reading them throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PlayerView, 0, 0);
        try {
            // Without a surface attribute in the layout, a SurfaceView is used.
            surfaceType = a.getInt(R.styleable.PlayerView_surface, SURFACE_SURFACE_VIEW);
        } finally {
            a.recycle();
        }
    }

    /**
     * Creates the proxy only once, so repeated calls keep the same plugin set.
     */
    void createPlayerViewPluginProxy() {
        if (playerViewPluginProxy == null) {
            playerViewPluginProxy = PlayerViewPluginProxy.create();
        }
    }

    /**
     * Unlike the SurfaceView path, no Surface is set here; it appears only in
     * onSurfaceTextureAvailable, which may hide the container again.
     */
    private void createTextureView() {
        TextureView textureView = new TextureView(getContext(), null);
        textureView.setSurfaceTextureListener(textureListener);
        videoContainer.setVisibility(VISIBLE);
        videoContainer.addView(textureView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        );
        surfaceView = textureView;
    }


    /**
     * The holder's Surface is stored right away; surfaceCreated overwrites it once the surface is
     * actually ready.
     */
    private void createSurfaceView() {
        final SurfaceView surfaceView = new SurfaceView(getContext());
        surfaceView.getHolder().addCallback(surfaceHolderCallback);
        videoContainer.addView(surfaceView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        );
        // setSecure needs API 17; when it applies, the surface is secure unless the SDK-wide flag
        // turns that off, and a secure surface keeps the video out of screenshots and non-secure
        // displays.
        if (!isInEditMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            surfaceView.setSecure(!PlayerSDK.SECURE_SURFACE_VIEW_DISABLED);
        }
        this.surfaceView = surfaceView;
        this.surface = surfaceView.getHolder().getSurface();
    }

    /**
     * Relayout only on a real change; requestLayout on the surface view reaches the container,
     * whose onMeasure applies the new ratio.
     */
    private void setAspectRatio(float aspectRatio) {
        if (this.videoAspectRatio != aspectRatio) {
            this.videoAspectRatio = aspectRatio;
            if (surfaceView != null) {
                surfaceView.requestLayout();
            }
        }
    }

    /**
     * Takes measured pixel sizes despite the parameter names and returns the video box. Example: a
     * 1000x1000 view with ratio 1.778 deforms by 0.778 and gets height 1000 / 1.778 = 562; FIT
     * returns 1000x562, while CROP scales both sides by parentScale 0.779 to about 1779x999,
     * filling the height and overflowing the width.
     */
    public Pair<Integer, Integer> measureSize(int widthMeasureSpec, int heightMeasureSpec) {
        if (surfaceHidden) {
            return new Pair<>(0, 0);
        }

        float videoAspectRatio = this.videoAspectRatio;
        if (videoAspectRatio == 0 || scalingMode == SCALING_MODE_STRETCH) {
            return new Pair<>(widthMeasureSpec, heightMeasureSpec);
        }
        int videoWidth = widthMeasureSpec;
        int videoHeight = heightMeasureSpec;
        float viewAspectRatio = (float) videoWidth / videoHeight;
        float aspectDeformation = videoAspectRatio / viewAspectRatio - 1;
        // Differences within 1% simply use the view size, e.g. a 1.77 video in a 1.778 view
        // deforms by -0.0044 and is stretched slightly instead of showing bars.
        if (Math.abs(aspectDeformation) <= MAX_ASPECT_RATIO_DEFORMATION_FRACTION) {
            return new Pair<>(widthMeasureSpec, heightMeasureSpec);
        }
        float parentScale = 0;
        // A positive deformation means the video is wider than the view, so the width is kept and
        // the height shrinks; otherwise the height is kept and the width shrinks, e.g. ratio 1 in
        // 1600x900 gives 900x900.
        if (aspectDeformation > 0) {
            videoHeight = (int) (videoWidth / videoAspectRatio);
            parentScale = ((float) heightMeasureSpec / videoHeight) - 1;
        } else {
            videoWidth = (int) (videoHeight * videoAspectRatio);
            parentScale = ((float) widthMeasureSpec / videoWidth) - 1;
        }
        // parentScale is how much the shrunk side must grow to fill the view again; CROP scales
        // both sides by it, keeping the ratio while overflowing the other side.
        if (scalingMode == SCALING_MODE_CROP) {
            videoWidth = (int) (videoWidth + (videoWidth * parentScale));
            videoHeight = (int) (videoHeight + (videoHeight * parentScale));
        }

        return new Pair<>(videoWidth, videoHeight);
    }

    /**
     * Creating a controller here goes through setPlayerController, so a lazily created one is
     * wired exactly like one passed in.
     */
    @NonNull
    @Override
    public PlayerController getPlayerController() {
        if (playerController == null) {
            setPlayerController(new PlayerController(getContext()));
        }
        return playerController;
    }

    @Override
    public void setPlayerController(@Nullable PlayerController playerController) {
        // The old controller is unwired only when a different one (or null) is passed in: its size
        // listener, view link, surface and component views are removed.
        if (this.playerController != null && playerController != this.playerController) {
            this.playerController.removePlayerListener(videoSizeChangeListener);
            this.playerController.setPlayerView(null);
            this.playerController.setSurface(null);
            this.playerController.unsetComponentViews();
        }
        this.playerController = playerController;
        if (this.playerController != null) {
            this.playerController.setPlayerView(this);
            this.playerController.addPlayerListener(videoSizeChangeListener);
            this.playerController.setDisableAnalytics(disableAnalytics);
            // Component views are registered by their view id, the same key getComponentView
            // searches.
            for (View cv : componentViews) {
                this.playerController.setComponentView(cv.getId(), cv);
            }
            // If no surface exists yet, the surface callbacks hand it over as soon as it is
            // created.
            if (surface != null) {
                playerController.setSurface(surface);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Dropped after destroy, so a later getLifecycleDelegate builds a fresh delegate.
        if (lifecycleDelegate != null) {
            lifecycleDelegate.destroy();
            lifecycleDelegate = null;
        }
    }

    @Nullable
    @Override
    public PlayerController tryPlayerController() {
        return playerController;
    }

    @NonNull
    @Override
    public PlayerViewLifecycleDelegate getLifecycleDelegate() {
        if (lifecycleDelegate == null) {
            lifecycleDelegate = new PlayerViewLifecycleDelegate(this);
        }
        return lifecycleDelegate;
    }

    @Override
    public
    @ScalingMode
    int getScalingMode() {
        return scalingMode;
    }

    @Override
    public void setScalingMode(@ScalingMode int scalingMode) {
        // Relayout only when the mode actually changes.
        if (this.scalingMode != scalingMode) {
            this.scalingMode = scalingMode;
            if (surfaceView != null) {
                surfaceView.requestLayout();
            }
        }
    }

    /**
     * Sets the surface type to use for this video view. Note that you need to do this before calling {@link #prepareSurface()}!
     * To reset to a new surface type, call {@link #removeSurface()} to remove the current surface before calling this method!
     *
     * @param surfaceType the surface type to use
     */
    public void setSurfaceType(@SurfaceType int surfaceType) {
        // Any value other than the two surface constants throws, since createSurface only knows
        // how to build those two.
        if (surfaceType != SURFACE_SURFACE_VIEW && surfaceType != SURFACE_TEXTURE_VIEW) {
            throw new IllegalArgumentException(surfaceType + " is not a valid surface type!");
        }
        this.surfaceType = surfaceType;
    }

    protected void createSurface() {
        // Because it returns early when a surface view exists, changing the type requires
        // removeSurface first.
        if (surfaceView != null) {
            // We already have a surface!
            return;
        }
        if (surfaceType == SURFACE_TEXTURE_VIEW) {
            createTextureView();
        } else {
            createSurfaceView();
        }
    }

    @Override
    public void removeSurface() {
        if (surfaceView == null) {
            return;
        }
        if (surface != null) {
            // The controller lets go of the surface before it is released, so it never renders
            // into a released surface.
            if (playerController != null) {
                playerController.setSurface(null);
            }
            surface.release();
            surface = null;
        }
        // Callbacks are unregistered before the view is removed, so removal does not run the
        // destroy handlers again on state already cleared here.
        if (surfaceView instanceof SurfaceView) {
            ((SurfaceView) surfaceView).getHolder().removeCallback(surfaceHolderCallback);
        } else if (surfaceView instanceof TextureView) {
            ((TextureView) surfaceView).setSurfaceTextureListener(null);
        }
        videoContainer.removeView(surfaceView);
        surfaceView = null;
    }

    public void setSurfaceVisibility(boolean visible) {
        // Collapses the video through measureSize instead of changing view visibility.
        this.surfaceHidden = !visible;
        if (surfaceView != null) {
            surfaceView.requestLayout();
        }
    }

    @Override
    public void setVisible(boolean isVisible) {
        // INVISIBLE keeps the view's layout space, unlike GONE.
        setVisibility(isVisible ? VISIBLE : INVISIBLE);
    }

    @Override
    public void prepareSurface() {
        createSurface();
    }

    @NonNull
    @Override
    public ViewGroup getRootView() {
        return this;
    }

    @NonNull
    @Override
    public ViewGroup getVideoView() {
        return videoContainer;
    }

    @Nullable
    public <T> T getComponent(Class<T> componentId) {
        if (playerViewPluginProxy == null) {
            return null;
        }

        for (Map.Entry<Class, PlayerViewPlugin.PlayerViewComponent> plugin : playerViewPluginProxy.getPlugins().entrySet()) {
            Class id;
            if ((id = plugin.getValue().id()) != null && (id.equals(componentId))) {
                return (T) plugin.getValue();
            }
        }
        return null;
    }

    @Nullable
    public View getComponentView(@IdRes int viewId) {
        // Returns the first component view with that id, or null.
        for (View cv : componentViews) {
            if (cv.getId() == viewId) {
                return cv;
            }
        }
        return null;
    }

    private final SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Stored before onSurfaceAvailable and before the controller gets it, so a controller
            // attached later still finds it.
            surface = holder.getSurface();
            onSurfaceAvailable();
            if (playerController != null) {
                playerController.setSurface(holder.getSurface());
            }
        }

        @Override
        public void surfaceChanged(
                SurfaceHolder holder,
                int format,
                int width,
                int height) {
            // Don't care.
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The controller drops the surface before the field is cleared; unlike the texture
            // path, the Surface is not released here.
            if (playerController != null) {
                playerController.setSurface(null);
            }
            surface = null;
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While an ad plays and no child holds focus, this view takes focus so later key events
        // reach it; the event is still dispatched normally.
        if (playerController != null && playerController.getAdInterface().isPlaying() && getFocusedChild() == null) {
            this.requestFocus();
        }
        return super.dispatchKeyEvent(event);
    }

    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {

            // A new Surface wraps the texture; it is released in onSurfaceTextureDestroyed or
            // removeSurface.
            surface = new Surface(surfaceTexture);
            onSurfaceAvailable();
            if (playerController != null) {
                playerController.setSurface(surface);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            if (playerController != null) {
                playerController.setSurface(null);
            }

            if (surface != null) {
                surface.release();
                surface = null;
            }
            // Returning true tells TextureView to release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * Source-only marker restricting scaling mode ints to the three constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SCALING_MODE_FIT, SCALING_MODE_CROP, SCALING_MODE_STRETCH})
    public @interface ScalingMode {
    }

    /**
     * Source-only marker restricting surface type ints to the two constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SURFACE_SURFACE_VIEW, SURFACE_TEXTURE_VIEW})
    public @interface SurfaceType {
    }
}
