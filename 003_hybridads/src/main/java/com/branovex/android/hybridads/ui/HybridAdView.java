/*
 * Stacks two views in a caller-supplied container: a TextureView used as a backdrop that is
 * painted black or transparent, and a translucent SurfaceView whose Surface is captured by the
 * holder callback and returned by getAdSurface. hidePlayerView(true) marks the ad as started and
 * paints the backdrop black. hidePlayerView(false) clears the backdrop and removes both views, so
 * later calls no longer draw anything.
 */
package com.branovex.android.hybridads.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.branovex.logutils.Log;

public class HybridAdView {

    private static final String TAG = "HybridAdView";

    private final FrameLayout adContainer;
    private final Context context;
    private boolean isAdStarted;
    private Surface adSurface;
    private SurfaceView adView;
    private TextureView mAdGroundView;


    public HybridAdView(Context context, FrameLayout adContainer) {
        this.context = context;
        this.mAdGroundView = new TextureView(context);
        this.adContainer = adContainer;
        adContainer.addView(mAdGroundView);
        this.adView = new SurfaceView(context);
        adView.getHolder().addCallback(new AdSurfaceHolderCallback());
        adView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // The size is read only once, here; a container that has not been laid out yet reports 0
        // for both.
        int width = adContainer.getWidth();
        int height = adContainer.getHeight();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width,
                height - 1); //subtract 1 pixel
        adView.setLayoutParams(layoutParams);
        // With both flags false, the surface sits behind the window and shows only where the
        // window above it is transparent.
        adView.setZOrderMediaOverlay(false);
        adView.setZOrderOnTop(false);
        adContainer.addView(adView);

    }

    public boolean isAdStarted() {
        return isAdStarted;
    }

    public void hidePlayerView(boolean hidePlayerFrame) {
        Log.d(TAG, "Muting Main Video " + hidePlayerFrame);
        if (hidePlayerFrame) {
            isAdStarted = true;
        }
        if (mAdGroundView != null) {
            // This returns null while the texture's surface is not available. The early return
            // also skips the teardown below, so a false call made then leaves both views attached.
            Canvas canvas = mAdGroundView.lockCanvas(null);
            if (canvas == null) {
                Log.w(TAG, "onMuteMainVideo: failed to lock canvas");
                return;
            }
            // black hides the player frame, transparent shows it again
            int color = hidePlayerFrame ? Color.BLACK : Color.TRANSPARENT;
            canvas.drawColor(color);
            mAdGroundView.unlockCanvasAndPost(canvas);
        }
        // Teardown drops the view references, so a later hidePlayerView call finds both null.
        if (!hidePlayerFrame) {
            isAdStarted = false;
            if (adView != null) {
                adContainer.removeView(adView);
                adView = null;
            }
            if (mAdGroundView != null) {
                adContainer.removeView(mAdGroundView);
                mAdGroundView = null;
            }
        }
    }

    public Surface getAdSurface() {
        return adSurface;
    }

    class AdSurfaceHolderCallback implements SurfaceHolder.Callback2 {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            // The surface is kept for callers of getAdSurface, which return null before creation
            // and after destruction.
            adSurface = holder.getSurface();
            Log.d(TAG, "surfaceCreated: " + holder.getSurface() + " ID = " + adSurface.toString());
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            Log.i(TAG, "surfaceChanged, format:" + format + ",width:" + width + ",height:" + height);
            adSurface = holder.getSurface();
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed");
            adSurface = null;
        }

        @Override
        public void surfaceRedrawNeeded(@NonNull SurfaceHolder holder) {
            Log.d(TAG, "surfaceRedrawNeeded");

        }
    }

}
