package com.branovex.android.network;

import android.os.Build;
import android.provider.Settings;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.logutils.Log;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is only for creating User-Agent strings used by the SDK by default and
 * can be used to generate them by apps if needed.
 */
public class UserAgent {

    private static final String BRANOVEX_SDK = "branoVexAndroidSDK";
    private static final String SEPARATOR = " ";
    /**
     * Joins key and value, for example "Api/29".
     */
    private static final String EQUAL = "/";

    private static final String API_LEVEL = "Api";
    private static final String MODEL = "Model";
    private static final String DEVICE_ID = "Device";
    private static final String UNAVAILABLE = "UNAVAILABLE";

    /**
     * Constant used as a flag for the model field in the User-Agent.
     */
    public static final int FLAG_ENABLE_MODEL = 1;

    /**
     * Constant used as a flag for the api level field in the User-Agent.
     */
    public static final int FLAG_ENABLE_API_LEVEL = 2;

    /**
     * Flag used for the Exoplayer version field in the User-Agent
     */
    public static final int FLAG_ENABLE_EXO_VERSION = 1 << 2;

    /**
     * Flag for the deviceId field in the User-Agent, disabled by default.
     */
    public static final int FLAG_ENABLE_DEVICE_ID = 1 << 3;

    /**
     * Read on every generation, so changing it affects all later User-Agent strings.
     */
    public static boolean  STRIP_NON_ASCII_CHARACTERS = true;

    @Documented
    @IntDef(flag = true,
            value = {
                    FLAG_ENABLE_MODEL,
                    FLAG_ENABLE_API_LEVEL,
                    FLAG_ENABLE_EXO_VERSION,
                    FLAG_ENABLE_DEVICE_ID
            })
    @Retention(RetentionPolicy.SOURCE)
    public @interface UserAgentFlags {
    }

    /**
     * Default is 1 | 2 | 4 = 7: model, API level and ExoPlayer version. The device id bit is off.
     */
    private static @UserAgentFlags int enabledFields = FLAG_ENABLE_MODEL | FLAG_ENABLE_API_LEVEL | FLAG_ENABLE_EXO_VERSION;

    @Nullable
    private static String prefix = null;

    @Nullable
    private static String overrideValue = null;

    private static final String TAG = "UserAgent";
    /**
     * HashMap iteration order is unspecified, so the order of extra tokens in the string is not
     * fixed.
     */
    private static final Map<String, String> EXTRA_VALUES = new HashMap<>();

    /**
     * Allows you to register custom key/values to be passed as part of the User-Agent.
     * <p>
     * No spaces are allowed in the key name. If the key contains a space, the space will be replaced by "_".
     * </p>
     * <p>
     * No spaces are allowed in the value. If the value contains a space, the space will be replaced by "_".
     * </p>
     */
    public static void register(@NonNull String key, @NonNull String value) {
        // Checked explicitly because @NonNull is not enforced at runtime. A null value removes the
        // key instead of storing it.
        if (key == null) {
            throw new NullPointerException("NULL key can not be registered");
        }

        if (value != null) {
            EXTRA_VALUES.put(key, value);
        } else {
            // Remove the key if a null value is registered
            if (EXTRA_VALUES.containsKey(key)) {
                EXTRA_VALUES.remove(key);
            }
        }
    }

    /**
     * Allows for modifying the enabled fields used when generating the User-Agent.
     */
    public static void setFields(@UserAgentFlags int enabledFields) {
        // Also reached from enableFields and disableFields, so the message is logged whenever the
        // device id bit ends up set.
        if ((enabledFields & FLAG_ENABLE_DEVICE_ID) != 0) {
            Log.i(TAG, "DEVICE_ID is enabled to be reported as part of the SDK User-Agent");
        }

        UserAgent.enabledFields = enabledFields;
    }

    /**
     * Combines the current enabled fields with new fields(bit OR).
     */
    public static void enableFields(@UserAgentFlags int enabledFields) {
        setFields(UserAgent.enabledFields | enabledFields);
    }

    /**
     * Disables the enabled fields that match the provided flags.
     */
    public static void disableFields(@UserAgentFlags int disabledFields) {
        setFields(UserAgent.enabledFields & ~disabledFields);
    }

    /**
     * Returns the current enabled fields.
     */
    public static @UserAgentFlags
    int getEnabledFields() {
        return enabledFields;
    }

    @Override
    public String toString() {
        // All state is static, so every instance returns the same string.
        if (overrideValue != null) {
            return overrideValue;
        } else {
            return generateUserAgent();
        }
    }

    /**
     * Allows you to modify the prefix value used when generating the User-Agent.
     */
    public static void setPrefix(@Nullable String prefix) {
        UserAgent.prefix = prefix;
    }

    /**
     * If not null, then this value is used as the User-Agent.
     * Set this one to null if you want to switch back to default
     * value generated and based on the prefix value and enabled fields.
     */
    public static void setOverrideValue(@Nullable String overrideValue) {
        UserAgent.overrideValue = overrideValue;
    }

    private @NonNull
    String generateUserAgent() {
        StringBuilder keyBuilder = new StringBuilder();

        if ((enabledFields & FLAG_ENABLE_MODEL) != 0) {
            keyBuilder.append(model());
        }

        if ((enabledFields & FLAG_ENABLE_API_LEVEL) != 0) {
            keyBuilder.append(apiVersion());
        }

        if ((enabledFields & FLAG_ENABLE_EXO_VERSION) != 0) {
            keyBuilder.append(exoVersion());
        }

        if ((enabledFields & FLAG_ENABLE_DEVICE_ID) != 0) {
            keyBuilder.append(deviceId());
        }

        for (Map.Entry<String, String> info : EXTRA_VALUES.entrySet()) {
            keyBuilder.append(encode(info.getKey(), info.getValue()));
        }

        // generate the actual user-agent
        String prefix = UserAgent.prefix != null ? UserAgent.prefix : versionName();
        // Each token ends with a space, and trim drops the last one. The default prefix gives
        // "branoVexAndroidSDK/4.4.5 (Model/X_Y Api/29 ExoPlayerLib/2.11.7)". A custom prefix is
        // used verbatim, with no space added.
        String userAgent = prefix + "(" + keyBuilder.toString().trim() + ")";
        if (STRIP_NON_ASCII_CHARACTERS) {
            // Drops every character outside printable ASCII 0x20–0x7E, such as non-ASCII model
            // names. This runs after encode, so spaces have already become "_".
            userAgent = userAgent.replaceAll("[^\\x20-\\x7E]", "");
        }
        return userAgent;
    }

    private String encode(String key, String value) {
        // Only spaces are replaced. "/", "(" and ")" in a key or value pass through unchanged.
        return key.replaceAll(" ", "_") + EQUAL + value.replaceAll(" ", "_") + SEPARATOR;
    }

    private String versionName() {
        return encode(UserAgent.BRANOVEX_SDK, "4.4.5");
    }

    private String exoVersion() {
        return encode(EXO_VERSION, "2.11.7");
    }

    private String deviceId() {
        try {
            // A null ANDROID_ID makes encode throw on value.replaceAll. That failure is caught
            // below as well, so any failure reports UNAVAILABLE.
            String android_id = Settings.Secure.getString(PlayerSDK.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return encode(DEVICE_ID, android_id);
        } catch (Throwable t) {
            return encode(DEVICE_ID, UNAVAILABLE);
        }
    }

    private String model() {
        return encode(MODEL, Build.MODEL);
    }

    private String apiVersion() {
        return encode(API_LEVEL, Integer.toString(Build.VERSION.SDK_INT));
    }
    private static final String EXO_VERSION = "ExoPlayerLib";
}
