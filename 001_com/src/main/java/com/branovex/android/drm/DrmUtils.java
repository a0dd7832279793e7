package com.branovex.android.drm;

import android.annotation.TargetApi;
import android.media.MediaCrypto;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SimpleArrayMap;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.network.Response;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.network.UserAgent;
import com.branovex.utils.IOUtils;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Static DRM helpers. Device capabilities are computed once, cached under LOCK and never
 * refreshed.
 */
public class DrmUtils {

    private static final String TAG = DrmUtils.class.getSimpleName();

    /**
     * Filled on the first getDeviceSecurityLevel call.
     */
    private static SimpleArrayMap<Drm, SecurityLevel> deviceSecurityLevel = null;

    private static final Object LOCK = new Object();

    /**
     * Filled on the first getSupportedDRM call. Plugins registered later are not reflected.
     */
    private static List<Drm> supportedDrmCached = null;

    @NonNull
    public static Drm selectBestDrm(@Nullable Drm drm) {
        if(drm == null) {
            drm = Drm.BestAvailable;
        }

        if (drm != Drm.BestAvailable) {
            return drm;
        }
        List<Drm> supportedDrmList = getSupportedDRM();
        if(supportedDrmList.contains(Drm.Widevine)) {
            SecurityLevel wvSecurityLevel = getDeviceSecurityLevel(Drm.Widevine);
            if(wvSecurityLevel == SecurityLevel.SECURE_MEDIA_PATH) {
                // Widevine with a secure media path is preferred
                return Drm.Widevine;
            } else {
                if(supportedDrmList.contains(Drm.Playready)) {
                    // Now we need to check the PlayReady security level
                    SecurityLevel prSecurityLevel = getDeviceSecurityLevel(Drm.Playready);
                    // If either level is unknown, Widevine stays the default.
                    if(prSecurityLevel == null || wvSecurityLevel == null) {
                        return Drm.Widevine;
                    }

                    // Return the best of the two
                    return prSecurityLevel.level < wvSecurityLevel.level ? Drm.Playready : Drm.Widevine;
                }
                return Drm.Widevine;
            }
        }

        if(supportedDrmList.contains(Drm.Playready)) {
            return Drm.Playready;
        }
        // Also reached when nothing is supported, so the result may be a Drm this device lacks.
        return Drm.Oma;
    }

    public static Drm selectAudioDrm(@NonNull Drm videoDrm, @Nullable Drm audioDrm) {
        // A null audio choice inherits the video DRM.
        Drm eDrm = audioDrm != null ? audioDrm : videoDrm;
        if(eDrm == Drm.BestAvailable) {
            eDrm = selectBestDrm(eDrm);
        }

        // On Amazon Fire TV devices with PlayReady video, use Widevine or OMA for audio if available
        if(videoDrm == Drm.Playready && Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT")) {
            List<Drm> supportedDrmList = getSupportedDRM();
            // If neither alternative is supported, the earlier choice stays.
            if(supportedDrmList.contains(Drm.Widevine)) {
                eDrm = Drm.Widevine;
            } else if(supportedDrmList.contains(Drm.Oma)) {
                eDrm = Drm.Oma;
            }
        }

        return eDrm;
    }

    public static byte[] executePost(Uri uri, byte[] data, Map<String, String> requestProperties) throws IOException {
        return executePost(uri.toString(), data, requestProperties);
    }

    public static byte[] executePost(String url, byte[] data, Map<String, String> requestProperties) throws IOException {
        return executePost(url, data, requestProperties, null);
    }

    /**
     * POSTs data and returns the whole response body. responseHeaders is filled only on success.
     * The connection is disconnected on every path.
     */
    public static byte[] executePost(String url, byte[] data, Map<String, String>requestProperties, @Nullable Map<String, List<String>> responseHeaders) throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");
            // With null data, output is not enabled and no body is written.
            urlConnection.setDoOutput(data != null);
            urlConnection.setDoInput(true);
            // Set before the caller's properties, so a "User-Agent" entry in requestProperties
            // replaces it.
            urlConnection.setRequestProperty("User-Agent", new UserAgent().toString());
            if(requestProperties != null) {
                for(Map.Entry<String, String> propery : requestProperties.entrySet()) {
                    urlConnection.setRequestProperty(propery.getKey(), propery.getValue());
                }
            }
            if(data != null) {
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(data);
                out.close();
            }
            // Try to read from the input stream. This is not nice. When IOExceptions are thrown
            // for status code != 20x the exception itself contains not a single detail about the
            // thrown error...
            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                if(responseHeaders != null) {
                    responseHeaders.putAll(urlConnection.getHeaderFields());
                }
                return IOUtils.toByteArray(in);
            } catch (IOException e) {
                // On the error path, the status, error body and headers go to
                // DrmTodayException.create. The result becomes the cause of a new IOException, so
                // callers reach it through getCause().
                IOException toThrow = e;
                InputStream errorStream = urlConnection.getErrorStream();
                if(errorStream == null) {
                    throw e;
                }
                String errorMsg = IOUtils.toString(new BufferedInputStream(errorStream));
                Map<String, List<String>> respHeaders= urlConnection.getHeaderFields();
                int responseCode = urlConnection.getResponseCode();
                DrmTodayException error = DrmTodayException.create(responseCode, errorMsg, respHeaders);
                if(error != null) {
                    toThrow = new IOException(error);
                }
                Log.e(TAG, "Drm error: " + urlConnection.getResponseCode() + ", message: " + errorMsg);

                throw toThrow;
            }
        } finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * The key ID is used both as key ID and as content ID, with policy "default". merchant becomes
     * the provider.
     */
    public static byte[] generateWidvineCencHeader(UUID cencKeyId, String merchant) {
        byte[] keyIdBytes = DrmUtils.getBytes(cencKeyId);
        return generateWidvineCencHeader(keyIdBytes, merchant, keyIdBytes, "default");
    }

    public static UUID cencFromPlayreadyKID(String base64KID) {
        // Flag 0 is Base64.DEFAULT.
        byte[] playreadyKID = Base64.decode(base64KID, 0);

        if(playreadyKID.length != 16) {
            throw new IllegalArgumentException("Expected a byte array of length 16 after decoding KID!. Got "
                    + playreadyKID.length + " bytes!");
        }

        byte[] cenc = playreadyToCenc(playreadyKID);
        return createUuid(cenc);
    }

    public static UUID cencFromPlayreadyKID(byte[] playreadyKID) {
        // No length check here: fewer than 16 bytes makes the copy in playreadyToCenc throw, and
        // bytes beyond 16 are ignored.
        byte[] cenc = playreadyToCenc(playreadyKID);
        return createUuid(cenc);
    }

    public static UUID getKIDFromPlayreadySchemeData(String base64SchemeData) {
        byte[] playreadySchemeData = Base64.decode(base64SchemeData, 0);
        return getKIDFromPlayreadySchemeData(playreadySchemeData);
    }

    public static UUID getKIDFromPlayreadySchemeData(byte[] playreadySchemeData) {
        //
        // The PlayReadySchemeData looks like this:
        //
        // UINT32 : Length of whole PlayReady scheme data. Should be the same length as the numBytes parameter.
        // UINT16 : Record count
        //   [RECORD]
        // UINT16 : Record type (1 == Xml based header)
        // UINT16 : Header Length
        // CHAR[] : Header data
        //

        ByteBuffer bb = ByteBuffer.wrap(playreadySchemeData);
        bb.order(ByteOrder.LITTLE_ENDIAN); // PlayReady scheme data is little endian

        // The first 4 bytes must equal the whole array length, otherwise IllegalArgumentException.
        int dataLength = bb.getInt();
        if(dataLength != playreadySchemeData.length) {
            throw new IllegalArgumentException("Data length and expected length do not match: " + playreadySchemeData.length + " != " + dataLength);
        }

        short recordCount = bb.getShort();

        for(int recordInd = 0; recordInd < recordCount; recordInd++) {
            // getChar reads the type and length as unsigned 16-bit values.
            char recordType = bb.getChar();
            // The first type-1 record decides the result. Null is returned only if none is found.
            if(recordType == 1) {
                char headerLength = bb.getChar();

                // PlayReady Headers are UTF-16 encoded
                StringBuilder headerStringBuilder = new StringBuilder();
                // headerLength counts bytes, so n characters have headerLength 2n. Only the low
                // byte of each unit is kept, so only single-byte characters come through intact.
                for(int headerByteInd = 0; headerByteInd < headerLength; headerByteInd += 2) {
                    headerStringBuilder.append((char) bb.get());
                    bb.get(); // UTF-16 will have double length and must remove every second byte
                }
                String headerXml = headerStringBuilder.toString();

                // Very naive approach to parse the base64 encoded KID
                String base64KID = headerXml.substring(headerXml.indexOf("<KID>") + 5, headerXml.indexOf("</KID>"));
                return cencFromPlayreadyKID(base64KID);
            } else {
                char recordLength = bb.getChar();
                bb.position(bb.position() + recordLength);
            }
        }
        return null;
    }

    public static byte[] generateWidvineCencHeader(byte[] keyId, String widevineProviderId, byte[] widevineContentId, String widevinePolicy) {
        WidevineHeader.WidevineCencHeader header = new WidevineHeader.WidevineCencHeader();
        header.algorithm = 1;
        header.policy = widevinePolicy;
        header.contentId = widevineContentId;
        header.provider = widevineProviderId;
        // Exactly one key ID is written.
        header.keyId =  new byte[1][];
        header.keyId[0] = keyId;
        return MessageNano.toByteArray(header);
    }

    @Nullable
    public static byte[] generatePlayreadyHeader(@NonNull byte[] cencHeader, @NonNull String laUrl) {
        try {
            // Null is returned when the bytes do not parse as this message.
            WidevineHeader.WidevineCencHeader widevineHeader = WidevineHeader.WidevineCencHeader.parseFrom(cencHeader);
            return generatePlayreadyHeader(widevineHeader, laUrl);
        } catch (InvalidProtocolBufferNanoException e) {
            Log.w(TAG, "Unable to read Widevine PSSH Header!");
        }
        return null;
    }

    @Nullable
    public static byte[] extractPsshData(@NonNull UUID drmScheme, byte[] pssh) {
        if(pssh == null) return null;
        if(drmScheme == null) {
            throw new NullPointerException("DRM scheme can not be null!");
        }
        byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(pssh, drmScheme);
        // With no matching PSSH box, the input is returned as-is and treated as raw scheme data.
        if(psshData == null) {
            psshData = pssh;
        }
        return psshData;
    }

    public static byte[] getBytes(UUID uuid) {
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        byte[] buffer = new byte[16];

        for (int i = 0; i < 8; i++) {
            // Big-endian: byte 0 takes the top 8 bits of msb (shift 56), byte 7 the lowest (shift
            // 0).
            buffer[i] = (byte) (msb >>> 8 * (7 - i));
        }
        for (int i = 8; i < 16; i++) {
            buffer[i] = (byte) (lsb >>> 8 * (7 - i));
        }

        return buffer;
    }

    public static UUID createUuid(@NonNull String base64Uuid) {
        return createUuid(Base64.decode(base64Uuid, Base64.DEFAULT));
    }

    public static UUID createUuid(byte[] cenc) {
        // Reads the first 16 bytes big-endian. Fewer throws BufferUnderflowException, and extra
        // bytes are ignored.
        ByteBuffer bb = ByteBuffer.wrap(cenc);
        long msl = bb.getLong();
        long lsl = bb.getLong();
        return new UUID(msl, lsl);
    }

    @Nullable
    public static SecurityLevel getDeviceSecurityLevel(@NonNull Drm drm) {
        // isDrmSupported below takes LOCK again on the same thread, which Java monitors allow.
        synchronized (LOCK) {
            if(deviceSecurityLevel   == null) {
                deviceSecurityLevel = new SimpleArrayMap<Drm, SecurityLevel>(3);

                if(isDrmSupported(Drm.Oma)) {
                    // Oma is always recorded as software-only.
                    deviceSecurityLevel.put(Drm.Oma, SecurityLevel.SOFTWARE);
                }
                if(Build.VERSION.SDK_INT >= 18) {
                    // Runs after the Oma entry and before the device override below, so that
                    // override wins for Playready.
                    DrmUtilsV18.initSecurityLevelsV18(deviceSecurityLevel);
                }

                // Amazon Fire TV devices are treated as having PlayReady with a secure media path
                if(Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT")) {
                    deviceSecurityLevel.put(Drm.Playready, SecurityLevel.SECURE_MEDIA_PATH);
                }
            }
            return deviceSecurityLevel.get(drm);
        }
    }

    public static List<Drm> getSupportedDRM() {
        synchronized (LOCK) {
            if(supportedDrmCached == null) {
                supportedDrmCached = new ArrayList<Drm>();

                // Both MediaCrypto schemes are only considered from API 18.
                if(Build.VERSION.SDK_INT >= 18 && MediaCrypto.isCryptoSchemeSupported(SdkConsts.WIDEVINE_UUID)) {
                    supportedDrmCached.add(Drm.Widevine);
                }

                if(Build.VERSION.SDK_INT >= 18 && MediaCrypto.isCryptoSchemeSupported(SdkConsts.PLAYREADY_UUID)) {
                    supportedDrmCached.add(Drm.Playready);
                }

                if(Build.VERSION.SDK_INT >= 18 && MediaCrypto.isCryptoSchemeSupported(com.google.android.exoplayer2.C.CLEARKEY_UUID)) {
                    supportedDrmCached.add(Drm.Clearkey);
                }

                if(Build.VERSION.SDK_INT >= 18 && MediaCrypto.isCryptoSchemeSupported(SdkConsts.WISEPLAY_UUID)) {
                    supportedDrmCached.add(Drm.Wiseplay);
                }

                if(PlayerSDK.isPluginRegistered(Drm.Oma)) {
                    supportedDrmCached.add(Drm.Oma);
                }
            }

            // Return a wrapper over the internal list so that the caller can not modify it
            return Collections.unmodifiableList(supportedDrmCached);
        }
    }

    public static boolean isDrmSupported(Drm drm) {
        List<Drm> supportedDrmList = getSupportedDRM();
        return supportedDrmList.contains(drm);
    }

    /**
     * Tries to parse out the KeyID from a given Widevine (protobuf) header.
     *
     * @param widevineHeader The raw bytes.
     * @return The {@link java.util.UUID} or null if no KeyID was found.
     */
    @Nullable
    public static UUID getKIDFromWidevineHeader(byte[] widevineHeader) {
        try {
            WidevineHeader.WidevineCencHeader wv = WidevineHeader.WidevineCencHeader.parseFrom(widevineHeader);
            if(wv.keyId != null && wv.keyId.length > 0) {
                return DrmUtils.createUuid(wv.keyId[0]);
            }
        } catch (InvalidProtocolBufferNanoException e) {
           Log.e(TAG, "Unable to parse Widevine header from given data!");
        }
        return null;
    }

    public static boolean isWidevineHeader(byte[] schemeData) {
        try {
            WidevineHeader.WidevineCencHeader wv = WidevineHeader.WidevineCencHeader.parseFrom(schemeData);
            // True whenever the bytes parse as this message. No field has to be present.
            return wv != null;
        } catch (InvalidProtocolBufferNanoException e) {
            return false;
        }
    }

    public static boolean isPlayreadyHeader(byte[] schemeData) {
        try {
            // Any exception, including a length mismatch or a missing KID tag, yields false.
            UUID prKID = DrmUtils.getKIDFromPlayreadySchemeData(schemeData);
            return prKID != null;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Generates a PlayReady Header from the given Widevine header.
     *
     * @param widevineHeader The Widevine header containing the KID
     * @param laUrl Url of the License Server
     * @return A byte array containing the PlayReady header or null if artifacts are missing.
     */
    @Nullable
    static byte[] generatePlayreadyHeader(@NonNull WidevineHeader.WidevineCencHeader widevineHeader, @NonNull String laUrl) {
        // A null result tells callers a Playready header cannot be built without a key ID.
        if(widevineHeader.keyId == null || widevineHeader.keyId.length == 0) {
            Log.e(TAG, "No KeyID found in Widevine header! Can not create Playready Header");
            return null;
        }
        if(widevineHeader.keyId.length > 1) {
            Log.w(TAG, "More than one KeyID found in Widevine Header! Using only the first one!");
        }

        byte[] cenc = widevineHeader.keyId[0];
        // The same byte swap converts a CENC key ID into the Playready byte order.
        byte[] playreadyCenc = playreadyToCenc(cenc);

        //
        // The PlayReady header made up like this:
        //
        // UINT32 -> Length of whole header
        // UINT16 -> Record Count
        //    [RECORD]
        // UINT16 -> Record Type
        // UINT16 -> Record Length
        //   (UTF-16 encoded XML data)
        //

        String playreadyHeaderBodyTemplate = "<WRMHEADER xmlns=\"http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader\" version=\"4.0.0.0\"><DATA><PROTECTINFO><KEYLEN>16</KEYLEN><ALGID>AESCTR</ALGID></PROTECTINFO><KID>%s</KID><LA_URL>%s</LA_URL></DATA></WRMHEADER>";
        String playreadyHeaderBody = String.format(playreadyHeaderBodyTemplate, Base64.encodeToString(playreadyCenc, Base64.NO_WRAP), laUrl);
        // Each byte becomes one little-endian UTF-16 unit with a zero high byte, so the text must
        // use single-byte characters.
        byte[] headerBytes = playreadyHeaderBody.getBytes();

        int recordLength = headerBytes.length;
        int recordCount = 1;
        int recordTypeLength = 2;
        int recordTypeXml = 1;

        // Worked example: a 300-byte XML body gives 4 + 2 + 2 + 2 + 600 = 610 bytes, and 610 is
        // written as the first field.
        int headerLength =
                4 // Header length
                + 2 // Record Count
                + recordTypeLength
                + 2 // 2 byte record length
                + (recordLength * 2);

        ByteBuffer bb = ByteBuffer.allocate(headerLength);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(headerLength);
        bb.putShort((short) recordCount);
        bb.putShort((short) recordTypeXml);
        // Record length is in bytes, twice the character count.
        bb.putShort((short) (recordLength * 2));

        // Write each byte as a little endian UTF-16 code unit
        for(int i = 0; i < headerBytes.length; i++) {
            bb.put(headerBytes[i]);
            bb.put((byte) 0);
        }
        return bb.array();
    }

    @TargetApi(18)
    public static BranovexMediaDrm createMediaDrm(UUID drmSchemeUuid) throws UnsupportedSchemeException, UnsupportedDrmException {
        return createMediaDrm(drmSchemeUuid, false);
    }

    /**
     * @param forceWidevineL3 force the Widevine security level to L3 for this instance, as
     *                        PlayerSDK.FORCE_WIDEVINE_L3 does for all of them
     */
    @TargetApi(18)
    public static BranovexMediaDrm createMediaDrm(UUID drmSchemeUuid, boolean forceWidevineL3) throws UnsupportedSchemeException, UnsupportedDrmException {
        BranovexMediaDrm mediaDrm = BranovexMediaDrm.newInstance(drmSchemeUuid);
        // Optionally force the Widevine security level to L3
        if(SdkConsts.WIDEVINE_UUID.equals(drmSchemeUuid) && (forceWidevineL3 || PlayerSDK.FORCE_WIDEVINE_L3)) {
            try {
                mediaDrm.setPropertyString("securityLevel", "L3");
            } catch(Exception any) {
                Log.e(TAG, "Unable to force Widevine L3: " + any.getMessage());
                // Try to recreate the BranovexMediaDrm because it might be in a undefined/invalid state after the failing
                // operation "setPropertyString()"
                mediaDrm = BranovexMediaDrm.newInstance(drmSchemeUuid);
            }
        }
        return mediaDrm;
    }

    /**
     * Reverses the first three fields (4, 2 and 2 bytes) and leaves bytes 8 to 15 alone. Example:
     * 33 22 11 00 55 44 77 66 becomes 00 11 22 33 44 55 66 77. Applying it twice gives the input
     * back.
     */
    private static byte[] playreadyToCenc(byte[] playreadyKID) {
        byte[] cenc = new byte[16];
        System.arraycopy(playreadyKID, 0, cenc, 0, 16);

        // PlayReady number is little endian so we have to convert it to big endian when creating the UUID
        cenc[0] = playreadyKID[3];
        cenc[1] = playreadyKID[2];
        cenc[2] = playreadyKID[1];
        cenc[3] = playreadyKID[0];

        cenc[4] = playreadyKID[5];
        cenc[5] = playreadyKID[4];

        cenc[6] = playreadyKID[7];
        cenc[7] = playreadyKID[6];
        return cenc;
    }

    /**
     * Like {@link #selectAudioDrm(Drm, Drm)}, but never returns a system in excludedDrms: an
     * excluded choice is replaced by the video DRM, or, if that is excluded too, by the best
     * system left.
     *
     * @return the audio DRM, or null if every supported system is excluded
     */
    @Nullable
    public static Drm selectAudioDrm(@NonNull Drm videoDrm, @Nullable Drm audioDrm, @Nullable Set<Drm> excludedDrms) {
        Drm eDrm = selectAudioDrm(videoDrm, audioDrm);
        if (excludedDrms == null || !excludedDrms.contains(eDrm)) {
            return eDrm;
        }
        if (videoDrm != Drm.BestAvailable && !excludedDrms.contains(videoDrm)) {
            return videoDrm;
        }
        return selectBestDrmExcluded(excludedDrms);
    }

    /**
     * Picks the best supported DRM like {@link #selectBestDrm(Drm)} with BestAvailable, leaving
     * out the given systems.
     *
     * @return the best system left, or null if none is supported
     */
    @Nullable
    public static Drm selectBestDrmExcluded(@Nullable Set<Drm> excludedDrms) {
        List<Drm> candidates = new ArrayList<Drm>(getSupportedDRM());
        if (excludedDrms != null) {
            candidates.removeAll(excludedDrms);
        }
        if (candidates.isEmpty()) {
            return null;
        }
        boolean widevine = candidates.contains(Drm.Widevine);
        boolean playready = candidates.contains(Drm.Playready);
        if (widevine && playready) {
            SecurityLevel wvSecurityLevel = getDeviceSecurityLevel(Drm.Widevine);
            SecurityLevel prSecurityLevel = getDeviceSecurityLevel(Drm.Playready);
            // Same rule as selectBestDrm: Widevine unless PlayReady is known to be more secure.
            if (wvSecurityLevel != null && prSecurityLevel != null && wvSecurityLevel != SecurityLevel.SECURE_MEDIA_PATH
                    && prSecurityLevel.level < wvSecurityLevel.level) {
                return Drm.Playready;
            }
            return Drm.Widevine;
        }
        if (widevine) {
            return Drm.Widevine;
        }
        if (playready) {
            return Drm.Playready;
        }
        return candidates.get(0);
    }

    /**
     * @return true if a key in this status can not decrypt: Invalid, OutputNotAllowed or
     * NotFound. Unknown and Waiting keys may still become usable.
     */
    public static boolean isDisabled(@Nullable KeyStatus keyStatus) {
        return keyStatus == KeyStatus.Invalid
                || keyStatus == KeyStatus.OutputNotAllowed
                || keyStatus == KeyStatus.NotFound;
    }

    /**
     * @param drm the DRM of the track, null for clear content, which is never disabled
     */
    public static boolean isDisabled(@Nullable Drm drm, @Nullable KeyStatus keyStatus) {
        return drm != null && isDisabled(keyStatus);
    }

    /**
     * Formats bytes such as a DRM session id as lower case hex, for logs. Null gives "null".
     */
    @NonNull
    public static String bytesToString(@Nullable byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16));
            builder.append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }

    /**
     * Builds Widevine PSSH data for one key. Empty strings and an empty content id are left out
     * of the header.
     */
    public static byte[] generateWidvineCencHeader(@NonNull UUID keyId, @Nullable byte[] widevineContentId, @Nullable String widevineProviderId, @Nullable String widevinePolicy) {
        return generateWidvineCencHeader(getBytes(keyId), widevineProviderId, widevineContentId, widevinePolicy);
    }

    /**
     * Builds WisePlay PSSH data from Widevine PSSH data: a UTF-8 JSON object with "version",
     * "kids" (the Base64 key ids), "contentID" (Base64, the Widevine content id or else the first
     * key id) and "licenseURL".
     *
     * @return the header, or null if the Widevine data can not be read or holds no key id
     */
    @Nullable
    public static byte[] generateWiseplayHeader(@NonNull byte[] widevineHeader, @NonNull String laUrl) {
        try {
            WidevineHeader.WidevineCencHeader header = WidevineHeader.WidevineCencHeader.parseFrom(widevineHeader);
            if (header.keyId == null || header.keyId.length == 0) {
                Log.e(TAG, "No KeyID found in Widevine header! Can not create Wiseplay Header");
                return null;
            }
            JSONArray kids = new JSONArray();
            for (byte[] kid : header.keyId) {
                kids.put(Base64.encodeToString(kid, Base64.NO_WRAP));
            }
            byte[] contentId = header.contentId != null && header.contentId.length > 0 ? header.contentId : header.keyId[0];
            JSONObject json = new JSONObject();
            json.put("version", "V1.0");
            json.put("kids", kids);
            json.put("contentID", Base64.encodeToString(contentId, Base64.NO_WRAP));
            json.put("licenseURL", laUrl);
            return json.toString().getBytes("UTF-8");
        } catch (InvalidProtocolBufferNanoException e) {
            Log.w(TAG, "Unable to read Widevine PSSH Header!");
        } catch (JSONException | IOException e) {
            Log.e(TAG, "Unable to create Wiseplay Header: " + e.getMessage());
        }
        return null;
    }

    /**
     * Reads the first key id of Widevine scheme data: from the Widevine PSSH data of its box
     * (or of the data itself when it is not a box), else from the key ids of the box or the
     * manifest.
     *
     * @return the key id, or null if none is found
     */
    @Nullable
    public static UUID getKIDFromWidevineSchemeData(@NonNull DrmInitData.SchemeData schemeData) {
        if (schemeData.data != null) {
            byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(schemeData.data, SdkConsts.WIDEVINE_UUID);
            UUID kid = getKIDFromWidevineHeader(psshData != null ? psshData : schemeData.data);
            if (kid != null) {
                return kid;
            }
        }
        if (schemeData.keyIds != null && schemeData.keyIds.length > 0) {
            return schemeData.keyIds[0];
        }
        return null;
    }

    /**
     * Reads the key id of PlayReady scheme data, whose box holds the PlayReady object.
     *
     * @return the key id, or null if none is found or the data can not be read
     */
    @Nullable
    public static UUID getKIDFromPlayreadySchemeData(@NonNull DrmInitData.SchemeData schemeData) {
        if (schemeData.data != null) {
            byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(schemeData.data, SdkConsts.PLAYREADY_UUID);
            try {
                UUID kid = getKIDFromPlayreadySchemeData(psshData != null ? psshData : schemeData.data);
                if (kid != null) {
                    return kid;
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "Unable to read PlayReady header: " + e.getMessage());
            }
        }
        if (schemeData.keyIds != null && schemeData.keyIds.length > 0) {
            return schemeData.keyIds[0];
        }
        return null;
    }

    /**
     * The DRMtoday dashboard is served from the licence server's host. The result ends with "/",
     * ready for the merchant path the callers append. Null or unparsable urls give "".
     */
    @NonNull
    public static String getDrmTodayDashboardUrl(@Nullable String licenseUrl) {
        if (licenseUrl == null) {
            return "";
        }
        Uri uri = Uri.parse(licenseUrl);
        if (uri.getScheme() == null || uri.getHost() == null) {
            return "";
        }
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "") + "/";
    }

    /**
     * @return the first value of the DRMtoday request id header (name compared ignoring case),
     * which identifies the request in the DRMtoday dashboard, or null
     */
    @Nullable
    public static String getDrmTodayIdFromResponseHeader(@Nullable Map<String, List<String>> responseHeaders) {
        if (responseHeaders == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
            if (DRMTODAY_REQUEST_ID_HEADER.equalsIgnoreCase(entry.getKey())
                    && entry.getValue() != null && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }

    private static final String DRMTODAY_REQUEST_ID_HEADER = "x-dt-request-id";

    /**
     * POSTs data and returns the response body with the HTTP status code.
     *
     * @param responseHeaders      if not null, receives the response headers, also of a failed request
     * @param connectionTimeoutMs  connect timeout, 0 or less keeps the platform default
     * @param readTimeoutMs        read timeout, 0 or less keeps the platform default
     * @param acquisitionTimeoutMs the most time the whole request may take, 0 or less for no limit
     * @param sslSocketFactory     used for https urls when not null
     * @throws HttpExecutorException if the server answers with a status outside 2xx
     * @throws java.io.FileNotFoundException on a 404 that carries no DRMtoday response code
     * @throws IOException           on connection errors and timeouts
     */
    @NonNull
    public static Pair<byte[], Integer> executePost(@NonNull String url, @Nullable byte[] data,
                                                    @Nullable Map<String, String> requestProperties,
                                                    @Nullable HashMap<String, List<String>> responseHeaders,
                                                    int connectionTimeoutMs, int readTimeoutMs, int acquisitionTimeoutMs,
                                                    @Nullable SSLSocketFactory sslSocketFactory) throws IOException {
        final long deadlineMs = acquisitionTimeoutMs > 0 ? android.os.SystemClock.elapsedRealtime() + acquisitionTimeoutMs : Long.MAX_VALUE;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            if (sslSocketFactory != null && urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslSocketFactory);
            }
            // The acquisition timeout also bounds each wait for the server.
            if (connectionTimeoutMs > 0 || acquisitionTimeoutMs > 0) {
                urlConnection.setConnectTimeout(boundTimeout(connectionTimeoutMs, acquisitionTimeoutMs));
            }
            if (readTimeoutMs > 0 || acquisitionTimeoutMs > 0) {
                urlConnection.setReadTimeout(boundTimeout(readTimeoutMs, acquisitionTimeoutMs));
            }
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(data != null);
            urlConnection.setDoInput(true);
            // As in the other executePost, the caller's properties may replace the User-Agent.
            urlConnection.setRequestProperty("User-Agent", new UserAgent().toString());
            if (requestProperties != null) {
                for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                    urlConnection.setRequestProperty(property.getKey(), property.getValue());
                }
            }
            if (data != null) {
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(data);
                out.close();
            }
            checkDeadline(deadlineMs, acquisitionTimeoutMs);

            final int responseCode = urlConnection.getResponseCode();
            if (responseHeaders != null) {
                responseHeaders.putAll(urlConnection.getHeaderFields());
            }
            if (responseCode < 200 || responseCode > 299) {
                InputStream errorStream = urlConnection.getErrorStream();
                String errorBody = null;
                if (errorStream != null) {
                    try {
                        errorBody = new String(readBody(errorStream, deadlineMs, acquisitionTimeoutMs), "UTF-8");
                    } catch (IOException e) {
                        Log.w(TAG, "Unable to read error response: " + e.getMessage());
                    }
                }
                Log.e(TAG, "Drm error: " + responseCode + ", message: " + errorBody);
                // A 404 without a DRMtoday response code fails as HttpURLConnection does, so the
                // callers' "License Key not found" branch gets it.
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND && DrmTodayResponseCode.create(urlConnection.getHeaderFields()) == null) {
                    throw new java.io.FileNotFoundException(url);
                }
                throw new HttpExecutorException(responseCode, urlConnection.getResponseMessage(), errorBody,
                        new HashMap<String, List<String>>(urlConnection.getHeaderFields()));
            }
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            return new Pair<>(readBody(in, deadlineMs, acquisitionTimeoutMs), responseCode);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * POSTs data like {@link #executePost(String, byte[], Map, HashMap, int, int, int, SSLSocketFactory)}
     * and runs the response modifiers on a successful response, in list order, each on the
     * previous result; a modifier returning null is skipped. The response handed to them carries
     * the given type and network tag.
     *
     * @param responseHeaders if not null, receives the response headers as the modifiers left them
     * @return the response body as the modifiers left it, never null
     */
    @NonNull
    public static byte[] executeModifierPost(@NonNull String url, @Nullable byte[] data,
                                             @Nullable Map<String, String> requestProperties,
                                             @Nullable HashMap<String, List<String>> responseHeaders,
                                             int connectionTimeoutMs, int readTimeoutMs, int acquisitionTimeoutMs,
                                             @Nullable SSLSocketFactory sslSocketFactory,
                                             @Nullable List<ResponseModifier> responseModifiers,
                                             int responseType, @Nullable Object networkTag) throws IOException {
        final HashMap<String, List<String>> headers = new HashMap<>();
        Pair<byte[], Integer> result;
        try {
            result = executePost(url, data, requestProperties, headers, connectionTimeoutMs, readTimeoutMs,
                    acquisitionTimeoutMs, sslSocketFactory);
        } finally {
            if (responseHeaders != null) {
                responseHeaders.putAll(headers);
            }
        }
        if (responseModifiers == null || responseModifiers.isEmpty()) {
            return result.first;
        }
        Response response = new Response(responseType, Uri.parse(url), headers, result.second, result.first);
        for (ResponseModifier modifier : responseModifiers) {
            response.setTag(networkTag);
            Response modified = modifier.onResponse(response);
            if (modified != null) {
                response = modified;
            }
        }
        if (responseHeaders != null) {
            responseHeaders.clear();
            responseHeaders.putAll(response.headers);
        }
        byte[] body = response.getData();
        return body != null ? body : new byte[0];
    }

    private static byte[] readBody(@NonNull InputStream in, long deadlineMs, int acquisitionTimeoutMs) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                checkDeadline(deadlineMs, acquisitionTimeoutMs);
            }
            return out.toByteArray();
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private static int boundTimeout(int timeoutMs, int acquisitionTimeoutMs) {
        if (acquisitionTimeoutMs <= 0) {
            return timeoutMs;
        }
        return timeoutMs > 0 ? Math.min(timeoutMs, acquisitionTimeoutMs) : acquisitionTimeoutMs;
    }

    private static void checkDeadline(long deadlineMs, int acquisitionTimeoutMs) throws SocketTimeoutException {
        if (android.os.SystemClock.elapsedRealtime() > deadlineMs) {
            throw new SocketTimeoutException("License acquisition took longer than " + acquisitionTimeoutMs + " ms");
        }
    }

    /**
     * An HTTP request of the DRM helpers was answered with a status outside 2xx. The response
     * headers are kept so that DrmTodayException can read the server's error code and message.
     */
    public static class HttpExecutorException extends IOException {
        public final int responseCode;
        @Nullable
        public final String responseBody;
        @NonNull
        public final Map<String, List<String>> responseHeaders;

        public HttpExecutorException(int responseCode, @Nullable String responseMessage, @Nullable String responseBody,
                                     @Nullable Map<String, List<String>> responseHeaders) {
            super("HTTP " + responseCode + (responseMessage != null ? " " + responseMessage : ""));
            this.responseCode = responseCode;
            this.responseBody = responseBody;
            this.responseHeaders = responseHeaders != null ? responseHeaders : Collections.<String, List<String>>emptyMap();
        }
    }
}
