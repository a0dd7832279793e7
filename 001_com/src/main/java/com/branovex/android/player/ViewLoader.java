/*
 * Sends a registration request to a remote endpoint on a single background thread, and stops the
 * player when the reply rejects it. register queues a LoadRunnable, whose constructor captures
 * identifiers, the live state and the DRM settings on the caller's thread. run then loads the
 * license data, sends it as request headers along with device, plugin, content and DRM details,
 * and reads the status code. Unless the license metadata holds a true ilv flag, a 403, 404 or 412
 * reply posts a fatal exception and destroys the controller on its main handler. Other codes end
 * the task without posting an error.
 */
package com.branovex.android.player;

import android.content.ContentResolver;
import android.net.TrafficStats;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.LicenseLoader;
import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.branovex.utils.IOUtils;
import com.branovex.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final public class ViewLoader {


    private static final String TAG = "ViewLoader";
    /**
     * Playlist kinds passed to register. getPlaylistType turns them into the header values none,
     * multi and single; any other int becomes an empty string.
     */
    public static final int PLAYLIST_TYPE_NONE = 1;
    public static final int PLAYLIST_TYPE_MULTIPLAYER = 2;
    public static final int PLAYLIST_TYPE_SINGLEPLAYER = 3;

    /**
     * Source-retention IntDef: lint can flag ints other than the three constants where the
     * annotation is used, and it has no effect at runtime.
     */
    @IntDef({PLAYLIST_TYPE_NONE, PLAYLIST_TYPE_MULTIPLAYER, PLAYLIST_TYPE_SINGLEPLAYER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PlaylistType {
    }

    /**
     * No instances; the class is used only through the static register method.
     */
    private ViewLoader() {

    }

    /**
     * Zero core threads and one maximum thread with an unbounded queue, so tasks run one at a time
     * in submission order on a single worker. That worker ends after 60 seconds idle and is
     * recreated for the next submission.
     */
    private final static ExecutorService registerExecutorService = new ThreadPoolExecutor
            (0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private static final String URL_API = "https://downloads.vendor.example/r/register/";

    /**
     * Returns at once, and the request runs later on the background worker. A rejection therefore
     * reaches the app only through the controller's fatal exception callback on the main handler,
     * not through this call.
     */
    static void register(@NonNull PlayerController controller, @NonNull PlayerConfig playerConfig, int playlistType) {
         registerExecutorService.submit(new LoadRunnable(controller, playerConfig, playlistType));
    }


    /**
     * Captures what the request needs at construction, so run never reads PlayerConfig. The
     * controller is kept for its context, its main handler and destroy.
     */
    private static final class LoadRunnable implements Runnable {

        private final boolean live;
        private final int playlistType;
        private final int contentType;
        @NonNull
        private final String userId;
        @Nullable
        private final String assetId;
        @Nullable
        private final String sessionId;
        @NonNull
        private final PlayerController controller;
        @Nullable
        private final DrmConfiguration drmConfiguration;

        private LoadRunnable(@NonNull PlayerController controller, @NonNull PlayerConfig playerConfig, int playlistType) {
            String userId;
            String assetId;
            String sessionId;

            // The three identifiers come from the DRM configuration only when it is a
            // DrmTodayConfiguration; otherwise all three start as empty strings.
            DrmConfiguration drmConfig = playerConfig.drmConfiguration;
            if (drmConfig instanceof DrmTodayConfiguration) {
                DrmTodayConfiguration drmToday = (DrmTodayConfiguration) drmConfig;
                //noinspection ConstantConditions
                userId = drmToday.userId;
                assetId = drmToday.assetId;
                sessionId = drmToday.sessionId;
            } else {
                userId = "";
                assetId = "";
                sessionId = "";
            }
            // A non-empty PlayerConfig.userID takes priority over the DRM user id. For example,
            // userID "u1" replaces whatever the DRM configuration held, while a null or empty
            // userID keeps it.
            if (playerConfig.userID != null && playerConfig.userID.length() > 0) {
                userId = playerConfig.userID;
            }
            this.userId = userId;
            this.assetId = assetId;
            this.sessionId = sessionId;

            // The live state is read here, on the thread that calls register, not when the queued
            // task later runs.
            this.live = controller.isLive();
            this.contentType = playerConfig.contentType;
            this.controller = controller;
            this.drmConfiguration = drmConfig;
            this.playlistType = playlistType;
        }

        @Override
        public void run() {

            // Without a license loader, the player is stopped with reason 23 and no request is
            // sent.
            LicenseLoader licenseLoader = PlayerSDK.licenseLoader;
            if (licenseLoader == null) {
                postErrorAndDestroy(23, "Unable to access License Loader (PlayerSDK.licenseLoader is null)");
                return;
            }

            byte[] licenseData = new byte[0];
            try {
                licenseData = licenseLoader.getLicenseData();
            } catch (Exception e) {
                Log.e(TAG, "Failed to load license data: " + e.getMessage(), e);
                postErrorAndDestroy(23, "Failed to load license data: " + e.getMessage());
            }

            int responseCode = 0;
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            String body = null;
            try {

                // A missing content resolver ends the task quietly, with no error posted and no
                // request sent.
                ContentResolver contentResolver = controller.getContext().getContentResolver();
                if (contentResolver == null) {
                    Log.w(TAG, "Skipping registration, no content resolver");
                    return;
                }

                // Convert all plugins to lower case
                final Set<String> configuredPlugins = new TreeSet<>();
                // After normalising, the TreeSet sorts the ids and drops duplicates, so "My
                // Plugin" and "my plugin" both become a single "my_plugin" entry. Plugins with a
                // null id are left out.
                for (Plugin plugin : PlayerSDK.getPlugins()) {
                    if (plugin.getId() != null) {
                        configuredPlugins.add(plugin.getId().replaceAll(" ", "_").toLowerCase());
                    }
                }

                // Report only the customized native subtitles plugin when both are present
                if (configuredPlugins.contains("subtitles-native-cl")) {
                    configuredPlugins.remove("subtitles-native");
                }

                // The ids are joined with single spaces in sorted order; this stays unambiguous
                // because spaces inside each id were already turned into underscores.
                final String plugins = StringUtils.join(configuredPlugins, " ");

                // Tag this thread's traffic with its id if no tag is set yet
                int statsTag = TrafficStats.getThreadStatsTag();
                if (statsTag < 0) {
                    long threadId = Thread.currentThread().getId();
                    // Thread ids are longs, and this check keeps the int cast from wrapping to a
                    // different or negative tag.
                    if (threadId < Integer.MAX_VALUE) {
                        TrafficStats.setThreadStatsTag((int) threadId);
                    }
                }

                final String deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
                URL url = new URL(URL_API);
                connection = (HttpURLConnection) url.openConnection();
                // Five seconds to connect and twenty to read. A timeout lands in the general catch
                // below, which logs it and ends the task without posting an error.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(20000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("CL-KEY", new String(licenseData));
                connection.setRequestProperty("CL-SDK-VERSION", PlayerSDK.getVersion());
                connection.setRequestProperty("CL-USER-ID", userId);
                connection.setRequestProperty("CL-ASSET-ID", assetId);
                connection.setRequestProperty("CL-SESSION-ID", sessionId);
                // The playback type comes from the live flag captured at construction and is sent
                // as live or vod. The content type maps through getContentType, so 0 to 3 give
                // dash, hls, ss and mp4 (for example, 1 becomes hls), and any other value gives an
                // empty string.
                connection.setRequestProperty("CL-PLAYBACK-TYPE", live ? "live" : "vod");
                connection.setRequestProperty("CL-CONTENT-TYPE", getContentType(contentType));

                // Set required device info
                connection.setRequestProperty("CL-DEVICE-ID", deviceId);
                connection.setRequestProperty("CL-DEVICE-BRAND", Build.MANUFACTURER);
                connection.setRequestProperty("CL-DEVICE-MODEL", Build.MODEL);
                connection.setRequestProperty("CL-OS-FAMILY", "Android");
                connection.setRequestProperty("CL-OS-VERSION", Integer.toString(Build.VERSION.SDK_INT));

                connection.setRequestProperty("CL-PLUGINS", plugins);


                // For DRM Configuration
                connection.setRequestProperty("CL-DRM", getDrmType(drmConfiguration));
                // All DRM headers are always sent. With no DRM configuration they carry "no",
                // three empty strings and "false".
                connection.setRequestProperty("CL-DRM-CDM", getCdmType(drmConfiguration));
                connection.setRequestProperty("CL-DRM-SEC-LEVEL", getDrmSecurityLevel(drmConfiguration));
                connection.setRequestProperty("CL-DRM-OFFLINE", getDrmOfflineFlag(drmConfiguration));
                connection.setRequestProperty("CL-DRM-IP", getLicenseHost(drmConfiguration));
                connection.setRequestProperty("CL-PLAYLIST-TYPE", getPlaylistType(playlistType));


                // The companion SDK headers are added only when the static name or version is set;
                // otherwise the request omits them entirely.
                if (PlayerSDK.COMPANION_SDK_NAME != null) {
                    connection.setRequestProperty("CL-COMPANION-SDK", PlayerSDK.COMPANION_SDK_NAME);
                }

                if (PlayerSDK.COMPANION_SDK_VERSION != null) {
                    connection.setRequestProperty("CL-COMPANION-SDK-VERSION", PlayerSDK.COMPANION_SDK_VERSION);
                }

                connection.connect();
                // A status of 400 or above is read from the error stream, so the rejection text
                // lands in body; lower codes use the normal input stream.
                responseCode = connection.getResponseCode();
                if (responseCode >= 400) {
                    inputStream = connection.getErrorStream();
                } else {
                    inputStream = connection.getInputStream();
                }
                body = IOUtils.toString(inputStream);

            } catch (FileNotFoundException e) {
                // If this exception arrives before any status was read, it is treated as a 404, so
                // it still reaches the license check below; a status that was already read is
                // kept.
                if (responseCode == 0) {
                    responseCode = HttpURLConnection.HTTP_NOT_FOUND;
                }
            } catch (Exception e) {
                // Any other failure ends the task after logging, with no error posted to the
                // player.
                Log.w(TAG, "Error while registering view: " + e.getMessage(), e);
                return;
            } finally {

                // Cleanup runs on every path, including the early return inside the try, and
                // closes the stream before disconnecting.
                if (inputStream != null) {
                    IOUtils.closeQuietly(inputStream);
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            // A true ilv flag in the license metadata skips every status check, so no reply code
            // can stop playback.
            boolean ilv = getIlv(licenseData);
            if (!ilv) {

                // Check if they disallow it
                int reason = -1;
                String message = "";
                // Only 403, 404 and 412 lead to an error; any other code, such as 200 or 500,
                // returns with playback untouched. A 404 gets a fixed message, while a 403 appends
                // the response body, so body "expired" gives "Vendor Player License invalid:
                // expired". A 412 uses reason 29 instead of 23.
                switch (responseCode) {
                    case HttpURLConnection.HTTP_FORBIDDEN:
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        reason = 23;
                        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            message = "Vendor Player License invalid!";
                        } else {
                            message = "Vendor Player License invalid: " + body;
                        }
                        break;
                    case 412:
                        reason = 29;
                        message = "UserID is required for playback";
                        break;
                    default:
                        return;
                }
                postErrorAndDestroy(reason, message);
            }


        }

        /**
         * Posts to the controller's main handler, so the fatal callback and destroy run on that
         * handler's thread, in that order: listeners hear about the error before the controller is
         * torn down.
         */
        private void postErrorAndDestroy(final int reason, final String message) {
            controller.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    controller.onFatalPlayerException(new BranovexPlayerException(2,
                            reason, null, null, message));
                    controller.destroy();
                }
            });
        }

        private static String getPlaylistType(int playlistType) {
            switch (playlistType) {
                case PLAYLIST_TYPE_NONE:
                    return "none";
                case PLAYLIST_TYPE_MULTIPLAYER:
                    return "multi";
                case PLAYLIST_TYPE_SINGLEPLAYER:
                    return "single";
                default:
                    return "";
            }
        }

        /**
         * This extracts the ilv flag from the licence.
         * If the ilv flag is not set or not enabled it will be false.
         *
         * @param licenseData licence
         * @return true if ilv
         */
        private static boolean getIlv(@NonNull byte[] licenseData) {
            // Expects the license text to split into exactly three dot-separated parts. It
            // Base64-decodes the middle part as JSON and reads its boolean ilv key. Any other part
            // count, a missing key, or a decode or parse failure (which is logged) leaves the
            // result false.
            boolean ilv = false;
            try {
                Charset charset = Charset.forName("UTF-8");
                String stringLicense = new String(licenseData, charset);

                // The middle part contains the metadata
                String[] licenseParts = stringLicense.split("\\.");
                if (licenseParts.length == 3) {
                    byte[] rawMetaData = Base64.decode(licenseParts[1], Base64.DEFAULT);
                    String json = new String(rawMetaData, charset);
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("ilv")) {
                        ilv = jsonObject.getBoolean("ilv");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error reading ILV : " + e.getMessage());
            }
            return ilv;
        }


        @NonNull
        private static String getContentType(int contentType) {
            switch (contentType) {
                case 0:
                    return "dash";
                case 1:
                    return "hls";
                case 2:
                    return "ss";
                case 3:
                    return "mp4";
                default:
                    return "";
            }
        }

        /**
         * @param drmConfiguration the drm configuration which is used
         * @return A {@link androidx.annotation.NonNull} string representing the drm type
         */
        @NonNull
        private static String getDrmType(@Nullable DrmConfiguration drmConfiguration) {
            String drmType = "no";

            if (drmConfiguration != null) {
                String cdmType = getCdmType(drmConfiguration);
                if (drmConfiguration instanceof DrmTodayConfiguration || cdmType.equals("oma")) {
                    drmType = "drmtoday";
                } else {
                    drmType = "custom";
                }
            }
            return drmType;
        }

        @NonNull
        private static String getCdmType(@Nullable DrmConfiguration drmConfiguration) {
            String cdmType = "";
            if (drmConfiguration != null) {
                // Asks DrmUtils.selectBestDrm to pick from the configuration's resolved DRM list,
                // then maps the two handled systems to wv and pr. Any other choice leaves the
                // empty string.
                switch (DrmUtils.selectBestDrm(drmConfiguration.resolvedDrm())) {
                    case Widevine:
                        cdmType = "wv";
                        break;
                    case Playready:
                        cdmType = "pr";
                        break;
                    default:
                        break;
                }
            }
            return cdmType;
        }

        /**
         * @param drmConfiguration the Drm configuration
         * @return the drm security level as string
         */
        @NonNull
        private static String getDrmSecurityLevel(@Nullable DrmConfiguration drmConfiguration) {
            String drmLevel = "";
            if (drmConfiguration != null) {
                // Maps the three named security levels to L1, L2 and L3 in that order; any other
                // level, or no configuration, gives an empty string.
                switch (drmConfiguration.getSecurityLevel()) {
                    case SECURE_MEDIA_PATH:
                        drmLevel = "L1";
                        break;
                    case ROOT_OF_TRUST:
                        drmLevel = "L2";
                        break;
                    case SOFTWARE:
                        drmLevel = "L3";
                        break;
                    default:
                        break;
                }
            }
            return drmLevel;
        }

        @NonNull
        private String getDrmOfflineFlag(@Nullable DrmConfiguration drmConfiguration) {
            if (drmConfiguration != null && drmConfiguration.offlineId != null) {
                // Reports true only when the configuration has an offline id and the shared key
                // store exists and holds an entry for that id.
                if (PlayerController.getKeyStore() != null && PlayerController.getKeyStore().get(drmConfiguration.offlineId) != null) {
                    return "true";
                }
            }
            return "false";
        }

        @NonNull
        private String getLicenseHost(@Nullable DrmConfiguration drmConfiguration) {
            // Sends the configured license URL as is, or an empty string when there is no
            // configuration or no URL.
            if (drmConfiguration != null && drmConfiguration.url != null) {
                return drmConfiguration.url;
            }
            return "";
        }
    }
}
