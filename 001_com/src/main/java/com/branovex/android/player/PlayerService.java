package com.branovex.android.player;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

/**
 * Keeps at most one controller alive in the foreground while no view holds it. Views hand the
 * controller over through the Binder, and get it back through Binder.init.
 */
public class PlayerService extends Service {
    private static final String TAG = "PlayerService";

    private PlayerController backgroundedController;
    @Nullable
    private NotificationHandler notificationHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "Created PlayerService [" + PlayerService.this.hashCode() + "]");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "Destroyed PlayerService [" + PlayerService.this.hashCode() + "]");
        stopForeground(true);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Binding to player service");
        return new Binder();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A handler that returns true for an intent destroys the backgrounded controller and stops
        // the service, removing the notification.
        if (notificationHandler != null && notificationHandler.onIntent(intent)) {
            dispose(true);
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * The service is started before going to the foreground, so it keeps running after the views
     * unbind; a service that is only bound stops once its last client leaves. The controller is
     * flagged as backgrounded before either step.
     */
    private void background(PlayerController player, int notificationId, Notification notification, @Nullable NotificationHandler notificationHandler) {
        if (this.backgroundedController != null && this.backgroundedController != player) {
            this.backgroundedController.destroy();
        }
        if (this.notificationHandler != null && this.notificationHandler != notificationHandler) {
            this.notificationHandler.release();
        }
        this.backgroundedController = player;
        this.notificationHandler = notificationHandler;
        player.setBackgrounded(true);
        Intent intent = new Intent(getApplicationContext(), PlayerService.class);
        startService(intent);
        startForeground(notificationId, notification);
    }

    /**
     * Also works when no controller is backgrounded: the service still leaves the foreground and
     * stops itself.
     */
    private void dispose(boolean removeNotification) {
        if (backgroundedController != null) {
            backgroundedController.destroy();
            backgroundedController = null;
        }
        stopForeground(removeNotification);
        stopSelf();
    }

    public class Binder extends android.os.Binder {

        /**
         * Initializes a player view. If the player was running in the background
         * reconnects the new player view with the backgrounded player.
         *
         * @param player the player view
         * @return true, if the player is fetched from the background handler
         * otherwise false
         */
        public boolean init(@NonNull IPlayerView player) {
            // Captured before the field is cleared below, so the return value and the surface step
            // still know about the handover.
            boolean hadPlayerInBackground = backgroundedController != null;

            if (backgroundedController != null) {
                Log.i(TAG, "Reconnecting to background player");
                player.setPlayerController(backgroundedController);
                backgroundedController.setBackgrounded(false);
                backgroundedController = null;
            }

            // A surface is prepared only when a backgrounded controller was handed to the view.
            if (hadPlayerInBackground) {
                player.prepareSurface();
            }

            // The handler is released whether or not a controller was reconnected, and is not
            // consulted again.
            if (notificationHandler != null) {
                notificationHandler.release();
                notificationHandler = null;
            }

            // The service stops in every case, since the view now owns the controller or none
            // exists.
            stopForeground(true);
            stopSelf();
            return hadPlayerInBackground;
        }

        /**
         * @param player         the player view
         * @param callDelegate unbind the player and release it.
         */
        public void release(@NonNull IPlayerView player, boolean callDelegate) {
            // The delegate is called with false here, while the background handover calls it with
            // true.
            if (callDelegate) {
                player.getLifecycleDelegate().releasePlayer(false);
            }
            player.setPlayerController(null);
        }

        /**
         * @param player         the player view
         * @param id             the notification id
         * @param notification   the notification to display
         * @param callDelegate release the player?
         */
        public void releaseToBackground(@NonNull IPlayerView player, int id, @NonNull Notification notification, boolean callDelegate) {
            releaseToBackground(player, id, notification, callDelegate, null);
        }

        /**
         * @param player               the player view
         * @param id                   the notification id
         * @param notification         the notification to display
         * @param callDelegate       release the player?
         * @param notificationHandler a notification handler which will be notified of certain intents
         */
        public void releaseToBackground(@NonNull IPlayerView player, int id, @NonNull Notification notification, boolean callDelegate, @Nullable NotificationHandler notificationHandler) {
            // Runs before the view's controller is cleared below, because it reads that controller
            // from the view.
            PlayerService.this.background(player.getPlayerController(), id, notification, notificationHandler);
            if (callDelegate) {
                player.getLifecycleDelegate().releasePlayer(true);
            }
            player.setPlayerController(null);
        }

        /**
         * Kills the background player (if present) including its notification.
         *
         * @param removeNotification remove the notification?
         */
        public void killBackgroundPlayer(boolean removeNotification) {
            // Destroys the backgrounded controller, if any, and stops the service.
            PlayerService.this.dispose(removeNotification);
        }
    }

    public interface NotificationHandler {
        /**
         * Called by the service when an interesting notification was received.
         *
         * @param intent the original intent.
         * @return true, if we should terminate otherwise false
         */
        boolean onIntent(@NonNull Intent intent);

        /**
         * Called whenever the background player was reconnected to a player view.
         */
        void release();
    }
}
