/*
 * Tracks media routes and attached displays so playback can decide whether a secondary display may
 * be used. A MediaRouterCallback registered through addCallback builds a DisplayInfo snapshot on
 * each route selection or change, ignoring displays with a zero size. It passes the snapshot to
 * the PlayerController only when it differs from the last one. secondaryDisplayAllowed then checks
 * such a snapshot against the bit flags of an SDK setting and the DRM configuration, and records
 * the display state in the crash log before deciding.
 */
package com.branovex.android.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaRouter;
import android.os.Build;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.hardware.display.DisplayManagerCompat;

import com.branovex.analytics.Crashlog;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.logutils.Log;

import java.util.ArrayList;
import java.util.List;

class DisplayHelper {
    private static final String TAG = "DisplayHelper";
    // User, live audio, live video and remote display route types
    private static final int TYPES = 8388615;

    /**
     * A null callback is ignored. After registering, the callback checks the currently selected
     * route right away, so the controller gets the initial display state without waiting for a
     * route event.
     */
    static void addCallback(Context context, MediaRouterCallback callback) {
        if (callback == null) {
            return;
        }
        MediaRouter mediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        mediaRouter.addCallback(TYPES, callback);
        callback.check(null);
    }

    /**
     * A null callback is ignored, as in addCallback.
     */
    static void removeCallback(Context context, @Nullable MediaRouterCallback callback) {
        if (callback == null) {
            return;
        }
        MediaRouter mediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        mediaRouter.removeCallback(callback);
    }

    static MediaRouterCallback createCallback(Context context, PlayerController
            playerController) {
        return new MediaRouterCallback(context, playerController);
    }

    /**
     * Returns true when there is no presentation display or only one display in total. Otherwise
     * the setting's bits decide: bit 8 always allows, bit 2 allows content without a DRM
     * configuration, and bit 4 allows when the snapshot is marked secure. Example: setting 6 with
     * a DRM configuration and an insecure display fails both bit 2 and bit 4, so it logs a warning
     * and returns false.
     */
    static boolean secondaryDisplayAllowed(DisplayInfo info, int secondaryDisplaySetting,
                                           DrmConfiguration drmConfiguration) {

        // Log display state
        Crashlog.set("CL-Display-Setting", secondaryDisplaySetting);
        Crashlog.set("CL-Display-Count", info.numberOfTotalDisplays);
        Crashlog.set("CL-Presentation-Display-Count", info.numberOfPresentationDisplays);
        Crashlog.set("CL-Display-Remote", info.remote);
        Crashlog.set("CL-Display-Secure", info.secure);

        if (info.numberOfPresentationDisplays == 0 || info.numberOfTotalDisplays == 1) {
            // No or no additional displays, we can use the build-in display
            return true;
        }
        // Override flag
        if ((secondaryDisplaySetting & 8) > 0) {
            return true;
        }
        // Allowed for content without DRM
        if (drmConfiguration == null &&
                (secondaryDisplaySetting & 2) > 0) {
            return true;
        }
        if ((secondaryDisplaySetting & 4) > 0 &&
                info.secure) {
            // Allow secondary display if there is an active secondary display and it is secure
            return true;
        }
        // The rejection reason goes to both the regular log and the crash log.
        String msg = "Secondary display usage not permitted!" +
                " SDK-Setting: " + secondaryDisplaySetting +
                " Number of displays: " + info.numberOfTotalDisplays +
                " Number of presentation displays: " + info.numberOfPresentationDisplays +
                " DRM-Configuration: " + (drmConfiguration != null) +
                " Display marked as secure: " + info.secure;
        Log.w(TAG, msg);
        Crashlog.log(TAG, msg);
        return false;
    }

    /**
     * Filter displays that report an empty size
     */
    private static List<Display> getFilteredDisplays(Display[] displays) {
        List<Display> filtered = new ArrayList<>();
        // The same Point and Rect are reused for every display, and each size call overwrites
        // them.
        Point size = new Point();
        Rect sizeRect = new Rect();
        for (Display display : displays) {
            // getRealSize needs API 17, so older devices fall back to the display rectangle from
            // getRectSize.
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealSize(size);
                if (size.x == 0 || size.y == 0) {
                    Log.i(TAG, "Exclude Display '" + display.getName() + "' from check cause the real display size is reported as 0x0");
                    // Skip if one of the dimensions is zero
                    continue;
                }
            } else {
                display.getRectSize(sizeRect);
                if (sizeRect.width() == 0 || sizeRect.height() == 0) {
                    Log.i(TAG, "Exclude Display from check cause the display rect size is reported as " + sizeRect);
                    continue;
                }
            }
            filtered.add(display);
        }
        return filtered;
    }

    /**
     * Remembers the last snapshot so that repeated route events with unchanged display state send
     * no duplicate notifications. The controller may be null, in which case snapshots are only
     * recorded.
     */
    static class MediaRouterCallback extends MediaRouter.SimpleCallback {
        private final Context context;
        private final PlayerController playerController;
        /**
         * Stays null until the first check, so the first snapshot is always reported.
         */
        private DisplayInfo lastInfo;

        public MediaRouterCallback(@NonNull Context context, @Nullable PlayerController playerController) {
            this.context = context;
            this.playerController = playerController;
            this.lastInfo = null;
        }

        /**
         * A null route means the route currently selected for the tracked types is looked up.
         * Change detection relies on DisplayInfo.equals, so only a difference in one of its four
         * fields triggers onDisplayInfoChanged.
         */
        private void check(@Nullable MediaRouter.RouteInfo currentRoute) {
            if (currentRoute == null) {
                MediaRouter mediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
                currentRoute = mediaRouter.getSelectedRoute(TYPES);
            }
            DisplayInfo info = createInfo(currentRoute);

            if ((lastInfo == null || !lastInfo.equals(info)) && playerController != null) {
                playerController.onDisplayInfoChanged(info);
            }
            // Updated even when no controller is attached, so later changes are compared against
            // the latest state.
            lastInfo = info;
        }

        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
            // The selected route comes with the event, so the router is not queried.
            check(info);
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            // The route passed in may not be the selected one, so the selected route is looked up
            // again.
            check(null);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            // As with presentation changes, the selected route is looked up again instead of using
            // the changed route.
            check(null);
        }

        /**
         * With no route, it reports one non-remote, non-secure display and no presentation
         * displays. Otherwise it counts the filtered displays overall and in the presentation
         * category, and takes the remote flag from the route's playback type bit.
         */
        private DisplayInfo createInfo(MediaRouter.RouteInfo info) {
            if (info == null) {
                return new DisplayInfo(false, false, 1, 0);
            }
            DisplayManagerCompat displayManager = DisplayManagerCompat.getInstance(context);
            // Filter all displays with an empty size, which we can safely ignore
            List<Display> displays = DisplayHelper.getFilteredDisplays(displayManager.getDisplays());
            List<Display> presentationDisplays = DisplayHelper.getFilteredDisplays(displayManager.getDisplays(DisplayManagerCompat.DISPLAY_CATEGORY_PRESENTATION));
            int playbackType = info.getPlaybackType();
            boolean isRemote = (playbackType & MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE) != 0;
            boolean isSecure = false;
            // Display flags need API 17. Below that the snapshot is never secure, so bit 4 in
            // secondaryDisplayAllowed cannot grant access.
            if (Build.VERSION.SDK_INT >= 17) {
                isSecure = isSecureDisplay(displays);
            }
            return new DisplayInfo(isRemote, isSecure, displays.size(), presentationDisplays.size());
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        private boolean isSecureDisplay(List<Display> displays) {
            for (Display display : displays) {
                if (Build.VERSION.SDK_INT >= 17) {
                    int flags = display.getFlags();
                    boolean isSecure = (flags & Display.FLAG_SECURE) != 0;
                    boolean isProtectedBuffers = (flags & Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) != 0;
                    if (!isSecure || !isProtectedBuffers) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
