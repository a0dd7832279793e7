/*
 * Robolectric shadow of MediaCrypto whose isCryptoSchemeSupported returns true for exactly four
 * scheme UUIDs, three taken from the SDK's constants and the ClearKey one from the library's C
 * class, and false for any other UUID.
 */
package com.branovex.android.player;

import android.media.MediaCrypto;

import com.branovex.android.SdkConsts;
import com.google.android.exoplayer2.C;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The test device's content decryption modules: Widevine, PlayReady, ClearKey and WisePlay. */
@Implements(MediaCrypto.class)
public class ShadowDeviceMediaCrypto {
    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
        return SdkConsts.WIDEVINE_UUID.equals(uuid) || SdkConsts.PLAYREADY_UUID.equals(uuid)
                || C.CLEARKEY_UUID.equals(uuid) || SdkConsts.WISEPLAY_UUID.equals(uuid);
    }
}
