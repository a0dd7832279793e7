/*
 * Tracks, for each DRM key id, the license session it belongs to, an optional group object and its
 * current KeyStatus, and tells PlayerListeners when the set of keys or their statuses change.
 * Callers report session creation, key requests, license responses, forced statuses and session
 * closure, and each report rewrites the matching entries in keyMetadataMap. Statuses usually move
 * from Unknown to Waiting on a request, and then to Usable, NotFound, Invalid or OutputNotAllowed
 * on a response. When grouping is enabled, a session or status update on one key also spreads to
 * every key whose group object is equal to it. keySetMap links restored keyset ids to session ids
 * so that removeKeys can later drop every key of that session.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.KeyStatus;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.drm.ExoMediaDrm;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every method that reads or changes state is synchronized on this instance, and
 * fireLicenseKeysChanged is called while that lock is still held, so listeners run inside the
 * lock.
 */
final class KeyMetadataStore {

    private static final String TAG = "KeyMetadataStore";

    /**
     * Shared by all instances and writable at any time; when true, every mutator logs a full
     * toString dump, which walks every key in the map.
     */
    public static boolean DEBUG = false;

    /**
     * Mutable entry that is changed in place through map lookups, so updates need no re-put;
     * groupId is matched with equals, while sessionId is matched by content with Arrays.equals.
     */
    private static final class KeyMetadata {
        @Nullable
        Object groupId;
        @Nullable
        byte[] sessionId;
        @NonNull
        KeyStatus keyStatus;

        KeyMetadata(@Nullable Object groupId, @Nullable byte[] sessionId, @NonNull KeyStatus keyStatus) {
            this.groupId = groupId;
            this.sessionId = sessionId;
            this.keyStatus = keyStatus;
        }
    }

    /**
     * Fixed at construction; when false, group ids are still stored but never used to spread
     * sessions or statuses, and toString prints "disabled" instead of them.
     */
    private final boolean enableKeyGrouping;

    @NonNull
    private final PlayerListeners playerListeners;

    /**
     * Keyed by the UUID that DrmUtils.createUuid builds from the raw key id bytes; HashMap
     * iteration order is unspecified, and several passes below depend on which entry they reach
     * first.
     */
    @NonNull private final HashMap<UUID, KeyMetadata> keyMetadataMap;
    /**
     * Both keys and values are ByteBuffer wraps, whose equals and hashCode compare content, so a
     * freshly wrapped copy of the same keyset bytes finds the stored entry.
     */
    @NonNull private final HashMap<ByteBuffer, ByteBuffer> keySetMap;

    KeyMetadataStore(boolean enableKeyGrouping, @NonNull PlayerListeners playerListeners) {
        Log.d(TAG, "key grouping is " + (enableKeyGrouping ? "enabled" : "disabled"));
        this.enableKeyGrouping = enableKeyGrouping;
        this.playerListeners = playerListeners;

        this.keyMetadataMap = new HashMap<>();
        this.keySetMap = new HashMap<>();
    }

    @NonNull synchronized KeyStatus getKeyStatus(@NonNull UUID kid) {
        KeyMetadata keyMetadata = keyMetadataMap.get(kid);
        return keyMetadata != null ? keyMetadata.keyStatus : KeyStatus.Unknown;
    }

    /**
     * A null kid returns Unknown rather than failing, even though the parameter is annotated
     * NonNull.
     */
    @NonNull synchronized KeyStatus getKeyStatus(@NonNull byte[] kid) {
        return kid != null ? getKeyStatus(DrmUtils.createUuid(kid)) : KeyStatus.Unknown;
    }

    /**
     * Unknown and Waiting count as "no response yet"; onGroupCreatedWithKeys is the only method
     * that uses this check.
     */
    private boolean keyResponseReceived(@NonNull KeyStatus keyStatus) {
        return keyStatus == KeyStatus.Usable
        || keyStatus == KeyStatus.Invalid
        || keyStatus == KeyStatus.OutputNotAllowed
        || keyStatus == KeyStatus.NotFound;
    }

    // Maps keyset ids to session ids so the keys of a restored keyset can be removed later
    synchronized void onKeyRestored(@NonNull byte[] sessionId, @NonNull byte[] keySetId) {
        // A second restore with the same keyset id replaces the earlier session mapping.
        keySetMap.put(ByteBuffer.wrap(keySetId), ByteBuffer.wrap(sessionId));
    }

    /**
     * Returns null both for an unknown kid and for a known kid that has no session yet.
     */
    @Nullable synchronized byte[] getSessionId(@NonNull UUID kid) {
        KeyMetadata keyMetadata = keyMetadataMap.get(kid);
        return keyMetadata != null ? keyMetadata.sessionId : null;
    }

    // Assigns the given kids to a group, adding kids that are not known yet
    synchronized void onGroupCreatedWithKeys(@NonNull Object groupId,
                                             @NonNull UUID... kids) {
        boolean keyStatusChanged = false;

        // With grouping disabled this stays null, so any new kids are stored as Unknown with no
        // session and no notification is sent.
        byte[] sessionId = null;
        if (enableKeyGrouping) {
            // Find a key that already got a license response; new kids are then added to its
            // session and marked as not found
            for (UUID kid : kids) {
                KeyMetadata keyMetadata = keyMetadataMap.get(kid);
                if (keyMetadata != null && keyResponseReceived(keyMetadata.keyStatus)) {
                    sessionId = keyMetadata.sessionId;
                    break;
                }
            }
        }

        for (UUID kid : kids) {
            KeyMetadata keyMetadata = keyMetadataMap.get(kid);

            if (keyMetadata == null) {
                // Example: kid A is Usable in session S, and the group is created with A and a new
                // kid B; B is stored with session S as NotFound and listeners fire.
                KeyStatus keyStatus = sessionId != null ? KeyStatus.NotFound : KeyStatus.Unknown;
                keyMetadataMap.put(kid, new KeyMetadata(groupId, sessionId, keyStatus));
                if (keyStatus != KeyStatus.Unknown) {
                    keyStatusChanged = true;
                }
            }
            else {
                // An existing kid only has its group replaced; its session and status stay as they
                // are, so regrouping on its own never fires listeners.
                keyMetadata.groupId = groupId;
            }
        }

        if (DEBUG) Log.d(TAG, "addKeys, key status changed = " + keyStatusChanged + " : " + toString());

        if (keyStatusChanged) {
            playerListeners.fireLicenseKeysChanged();
        }
    }

    /**
     * Only entries whose session bytes equal the given ones are removed; keys that were never
     * bound to a session stay in the map, and no listener is notified here.
     */
    synchronized void onSessionClosed(@NonNull byte[] sessionId) {
        // Remove all keys of the closed session
        Iterator<Map.Entry<UUID, KeyMetadata>> kidIterator = keyMetadataMap.entrySet().iterator();
        while (kidIterator.hasNext()) {
            Map.Entry<UUID, KeyMetadata> entry = kidIterator.next();
            if (Arrays.equals(entry.getValue().sessionId, sessionId)) {
                kidIterator.remove();
            }
        }

        // Remove all keysets mapped to the closed session
        Iterator<Map.Entry<ByteBuffer, ByteBuffer>> kidSetIterator = keySetMap.entrySet().iterator();
        while (kidSetIterator.hasNext()) {
            Map.Entry<ByteBuffer, ByteBuffer> entry = kidSetIterator.next();
            // array() returns the full wrapped array stored by onKeyRestored, so the whole session
            // id is compared.
            if (Arrays.equals(entry.getValue().array(), sessionId)) {
                kidSetIterator.remove();
            }
        }
    }

    // Called when a new session with given kids is created, adds kids if new and associates them
    // with the given session
    synchronized void onSessionCreatedWithKeys(@NonNull byte[] sessionId,
                                               @NonNull UUID... kids) {
        boolean keyStatusChanged = false;
        // Ends up as the group of the last already-known kid in argument order, which can be null
        // even if an earlier kid had a group.
        Object groupId = null;

        for (UUID kid : kids) {
            KeyMetadata keyMetadata = keyMetadataMap.get(kid);
            if (keyMetadata != null) {
                keyMetadata.sessionId = sessionId;
                groupId = keyMetadata.groupId;
            }
            else {
                // A new kid fires listeners even though its status is only Unknown, because the
                // set of known keys grew.
                keyMetadataMap.put(kid, new KeyMetadata(null, sessionId, KeyStatus.Unknown));
                keyStatusChanged = true;
            }
        }

        // When grouping is enabled, move all kids of the same group to this session
        if (enableKeyGrouping && groupId != null) {
            // Moves only the session of each group member; statuses are left unchanged.
            Iterator<Map.Entry<UUID, KeyMetadata>> kidIterator = keyMetadataMap.entrySet().iterator();
            while (kidIterator.hasNext()) {
                Map.Entry<UUID, KeyMetadata> entry = kidIterator.next();
                if (entry.getValue().groupId != null && groupId.equals(entry.getValue().groupId)
                        && !Arrays.equals(entry.getValue().sessionId, sessionId)) {
                    if (DEBUG) Log.d(TAG, "Key group, updated session id from " + DrmUtils.bytesToString(entry.getValue().sessionId) + " to " + DrmUtils.bytesToString(sessionId) + ", KID = " + entry.getKey());
                    entry.getValue().sessionId = sessionId;
                }
            }
        }

        if (DEBUG) Log.d(TAG, "onSessionCreatedWithKeys, key status changed = " + keyStatusChanged + " : " + toString());

        if (keyStatusChanged) {
            playerListeners.fireLicenseKeysChanged();
        }
    }

    /**
     * Marks each listed kid and, with grouping, every key of its group as Waiting, while leaving
     * Usable keys as they are. Listeners fire only when some key enters Waiting from another
     * status: NotFound → Waiting fires, Waiting → Waiting does not, and a Usable key does not
     * change.
     */
    synchronized void onKeyRequestWithKeys(@NonNull byte[] sessionId, @NonNull UUID... kids) {
        boolean keyStatusChanged = false;

        for (UUID kid : kids) {
            KeyMetadata keyMetadata = keyMetadataMap.get(kid);

            if (keyMetadata != null) {
                keyMetadata.sessionId = sessionId;

                if (!keyStatusChanged && keyMetadata.keyStatus != KeyStatus.Usable) {
                    keyStatusChanged = keyMetadata.keyStatus != KeyStatus.Waiting;
                }

                if (keyMetadata.keyStatus != KeyStatus.Usable) {
                    keyMetadata.keyStatus = KeyStatus.Waiting;
                }

                // The scan includes the key itself. Group members become Waiting but keep their
                // own session ids, unlike in onSessionCreatedWithKeys.
                if (enableKeyGrouping && keyMetadata.groupId != null) {
                    Iterator<Map.Entry<UUID, KeyMetadata>> kidIterator = keyMetadataMap.entrySet().iterator();
                    while (kidIterator.hasNext()) {
                        KeyMetadata currentKeyMetadata = kidIterator.next().getValue();
                        if (currentKeyMetadata.groupId == null || !keyMetadata.groupId.equals(currentKeyMetadata.groupId)) {
                            continue;
                        }

                        if (!keyStatusChanged && currentKeyMetadata.keyStatus != KeyStatus.Usable) {
                            keyStatusChanged = currentKeyMetadata.keyStatus != KeyStatus.Waiting;
                        }

                        if (currentKeyMetadata.keyStatus != KeyStatus.Usable) {
                            currentKeyMetadata.keyStatus = KeyStatus.Waiting;
                        }
                    }
                }
            } else {
                // A previously unseen kid is stored directly as Waiting under this session, with
                // no group.
                keyMetadataMap.put(kid, new KeyMetadata(null, sessionId, KeyStatus.Waiting));
                keyStatusChanged = true;
            }
        }

        if (DEBUG) Log.d(TAG, "onKeyRequestWithKeys, key status changed = " + keyStatusChanged + " : " + toString());

        if (keyStatusChanged) {
            playerListeners.fireLicenseKeysChanged();
        }
    }

    /**
     * A null list skips the first pass, so only the session-wide and group-wide NotFound passes
     * run.
     */
    synchronized void onKeyResponseWithKeys(@NonNull byte[] sessionId,
                                            @Nullable List<UUID> kids) {
        boolean keyStatusChanged = false;

        if (kids != null) {
            for (UUID kid : kids) {
                KeyMetadata keyMetadata = keyMetadataMap.get(kid);
                if (keyMetadata != null) {
                    keyMetadata.sessionId = sessionId;
                    if (!keyStatusChanged) {
                        keyStatusChanged = keyMetadata.keyStatus != KeyStatus.Usable;
                    }
                    keyMetadata.keyStatus = KeyStatus.Usable;
                } else {
                    keyMetadataMap.put(kid, new KeyMetadata(null, sessionId, KeyStatus.Usable));
                    keyStatusChanged = true;
                }
            }
        }

        // Keys of this session that are not usable after the response are marked as not found
        Iterator<Map.Entry<UUID, KeyMetadata>> itr = keyMetadataMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<UUID, KeyMetadata> entry = itr.next();
            // After the first pass every listed kid is Usable, so only unlisted keys of the
            // session are hit. Example: session S holds A and B, and the response lists only A, so
            // A becomes Usable and B becomes NotFound.
            if (entry.getValue().sessionId != null && Arrays.equals(sessionId, entry.getValue()
                    .sessionId)
            && entry.getValue().keyStatus != KeyStatus.Usable) {
                if (!keyStatusChanged) {
                    keyStatusChanged = entry.getValue().keyStatus != KeyStatus.NotFound;
                }
                entry.getValue().keyStatus = KeyStatus.NotFound;
            }
        }

        if (enableKeyGrouping) {
            Object groupId = null;
            // Without a kid list, the group is taken from the first key of this session in map
            // order that has a non-null group.
            if (kids == null) {
                itr = keyMetadataMap.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<UUID, KeyMetadata> entry = itr.next();
                    if (entry.getValue().sessionId != null && Arrays.equals(sessionId, entry.getValue().sessionId)) {
                        groupId = entry.getValue().groupId;
                        if (groupId != null) {
                            break;
                        }
                    }
                }
            } else {
                // Stops at the first listed kid with a non-null group; only that one group is
                // handled.
                for (int i = 0; i < kids.size() && groupId == null; i++) {
                    KeyMetadata keyMetadata = keyMetadataMap.get(kids.get(i));
                    if (keyMetadata != null) {
                        groupId = keyMetadata.groupId;
                    }
                }
            }
            if (groupId != null) {
                itr = keyMetadataMap.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<UUID, KeyMetadata> entry = itr.next();
                    // Keys of the group that are bound to other sessions also become NotFound
                    // unless they are Usable.
                    if (entry.getValue().groupId != null && groupId.equals(entry.getValue().groupId)) {
                        if (entry.getValue().keyStatus != KeyStatus.Usable) {
                            if (!keyStatusChanged) {
                                keyStatusChanged = entry.getValue().keyStatus != KeyStatus.NotFound;
                            }
                            entry.getValue().keyStatus = KeyStatus.NotFound;
                        }
                    }
                }
            }
        }

        if (DEBUG) Log.d(TAG, "onKeyResponseWithKeys, key status changed = " + keyStatusChanged + " : " + toString());

        if (keyStatusChanged) {
            playerListeners.fireLicenseKeysChanged();
        }
    }

    /**
     * Maps the status code of each reported key: 0 becomes Usable, 2 becomes OutputNotAllowed and
     * any other code becomes Invalid. The key is then bound to this session, and listeners fire
     * only when some status actually differs.
     */
    synchronized void onKeyResponseWithKeyInfo(@NonNull byte[] sessionId,
                                               @NonNull List<ExoMediaDrm.KeyStatus> exoKeyInformation) {
        boolean keyStatusChanged = false;

        for (ExoMediaDrm.KeyStatus exoKeyStatus : exoKeyInformation) {
            KeyStatus keyStatus;
            int statusCode = exoKeyStatus.getStatusCode();
            if (statusCode == 0) {
                keyStatus = KeyStatus.Usable;
            }
            else if (statusCode == 2) {
                keyStatus = KeyStatus.OutputNotAllowed;
            }
            else {
                keyStatus = KeyStatus.Invalid;
            }

            // Reported key ids are converted to UUIDs the same way as in getKeyStatus, so both
            // paths reach the same entries.
            KeyMetadata keyMetadata = keyMetadataMap.get(DrmUtils.createUuid(exoKeyStatus.getKeyId()));
            if (keyMetadata != null) {
                keyMetadata.sessionId = sessionId;
                if (!keyStatusChanged) {
                    keyStatusChanged = keyMetadata.keyStatus != keyStatus;
                }
                keyMetadata.keyStatus = keyStatus;
            } else {
                keyMetadataMap.put(DrmUtils.createUuid(exoKeyStatus.getKeyId()), new KeyMetadata(null, sessionId, keyStatus));
                keyStatusChanged = true;
            }
        }

        Iterator<Map.Entry<UUID, KeyMetadata>> itr = keyMetadataMap.entrySet().iterator();
        Object groupId = null;

        while (itr.hasNext()) {
            Map.Entry<UUID, KeyMetadata> entry = itr.next();
            // If a key of the session of the current license response has no key status yet,
            // we assume it is not available
            if (entry.getValue().sessionId != null && Arrays.equals(sessionId, entry.getValue().sessionId)) {
                // Only the first non-null group found in map order is remembered; if the session
                // spans several groups, the others are not handled by the group pass.
                if (groupId == null) {
                    groupId = entry.getValue().groupId;
                }
                // Keys that already have a definite answer (Usable, Invalid, OutputNotAllowed) are
                // kept; Unknown, Waiting and NotFound all end as NotFound.
                if (entry.getValue().keyStatus != KeyStatus.Usable && entry.getValue().keyStatus != KeyStatus.Invalid && entry.getValue().keyStatus != KeyStatus.OutputNotAllowed) {
                    if (!keyStatusChanged) {
                        keyStatusChanged = entry.getValue().keyStatus != KeyStatus.NotFound;
                    }
                    entry.getValue().keyStatus = KeyStatus.NotFound;
                }
            }
        }

        // If a key of the same group has no key status yet, we assume it is not available
        if (enableKeyGrouping && groupId != null) {
            itr = keyMetadataMap.entrySet().iterator();

            while (itr.hasNext()) {
                Map.Entry<UUID, KeyMetadata> entry = itr.next();
                if (entry.getValue().groupId != null && groupId.equals(entry.getValue().groupId)) {
                    if (entry.getValue().keyStatus != KeyStatus.Usable && entry.getValue().keyStatus != KeyStatus.Invalid && entry.getValue().keyStatus != KeyStatus.OutputNotAllowed) {
                        if (!keyStatusChanged) {
                            keyStatusChanged = entry.getValue().keyStatus != KeyStatus.NotFound;
                        }
                        entry.getValue().keyStatus = KeyStatus.NotFound;
                    }
                }
            }
        }

        if (DEBUG) Log.d(TAG, "onKeyResponseWithKeyInfo, key status changed = " + keyStatusChanged + " : " + toString());

        if (keyStatusChanged) {
            playerListeners.fireLicenseKeysChanged();
        }
    }

    synchronized void onKeyResponseWithNoInfo(@NonNull byte[] sessionId) {
        // Every matched key is overwritten with Usable, including keys that were NotFound or
        // Invalid before.
        KeyStatus keyStatus = KeyStatus.Usable;

        boolean keyStatusChanged = false;
        Iterator<Map.Entry<UUID, KeyMetadata>> itr = keyMetadataMap.entrySet().iterator();
        Object groupId = null;

        while (itr.hasNext()) {
            Map.Entry<UUID, KeyMetadata> entry = itr.next();
            // Without key information, all keys of the session are assumed to be usable
            if (entry.getValue().sessionId != null && Arrays.equals(sessionId, entry.getValue().sessionId)) {
                if (groupId == null) {
                    groupId = entry.getValue().groupId;
                }
                if (!keyStatusChanged) {
                    keyStatusChanged = entry.getValue().keyStatus != keyStatus;
                }
                entry.getValue().keyStatus = keyStatus;
            }
        }

        // The same applies to all keys of the same group
        if (enableKeyGrouping && groupId != null) {
            itr = keyMetadataMap.entrySet().iterator();

            while (itr.hasNext()) {
                Map.Entry<UUID, KeyMetadata> entry = itr.next();
                if (entry.getValue().groupId != null && groupId.equals(entry.getValue().groupId)) {
                    if (!keyStatusChanged) {
                        keyStatusChanged = entry.getValue().keyStatus != keyStatus;
                    }
                    entry.getValue().keyStatus = keyStatus;
                }
            }
        }

        if (DEBUG) Log.d(TAG, "onKeyResponseWithNoInfo, key status changed = " + keyStatusChanged + " : " + toString());

        if (keyStatusChanged) {
            playerListeners.fireLicenseKeysChanged();
        }
    }

    /**
     * Returns the same flag that decides whether listeners were notified, so the caller can tell
     * whether anything changed.
     */
    synchronized boolean onForceKeyStatus(@NonNull byte[] sessionId,
                                          @NonNull KeyStatus keyStatus) {
        boolean keyStatusChanged = false;

        Iterator<Map.Entry<UUID, KeyMetadata>> itr = keyMetadataMap.entrySet().iterator();
        Object groupId = null;

        while (itr.hasNext()) {
            Map.Entry<UUID, KeyMetadata> entry = itr.next();
            // Force the status on all keys of the session, except keys that are not found or
            // not playable
            if (entry.getValue().sessionId != null && Arrays.equals(sessionId, entry.getValue().sessionId)) {
                if (groupId == null) {
                    groupId = entry.getValue().groupId;
                }
                // NotFound, Invalid and OutputNotAllowed are final here and are never overwritten
                // by a forced status, so forcing Usable cannot revive a key that was missing or
                // rejected.
                if (entry.getValue().keyStatus != KeyStatus.NotFound && entry.getValue().keyStatus != KeyStatus.Invalid && entry.getValue().keyStatus != KeyStatus.OutputNotAllowed) {
                    if (!keyStatusChanged) {
                        keyStatusChanged = entry.getValue().keyStatus != keyStatus;
                    }
                    entry.getValue().keyStatus = keyStatus;
                }
            }
        }

        // The same applies to all keys of the same group
        if (enableKeyGrouping && groupId != null) {
            itr = keyMetadataMap.entrySet().iterator();

            while (itr.hasNext()) {
                Map.Entry<UUID, KeyMetadata> entry = itr.next();
                if (entry.getValue().groupId != null && groupId.equals(entry.getValue().groupId)) {
                    if (entry.getValue().keyStatus != KeyStatus.NotFound && entry.getValue().keyStatus != KeyStatus.Invalid && entry.getValue().keyStatus != KeyStatus.OutputNotAllowed) {
                        if (!keyStatusChanged) {
                            keyStatusChanged = entry.getValue().keyStatus != keyStatus;
                        }
                        entry.getValue().keyStatus = keyStatus;
                    }
                }
            }
        }

        if (DEBUG) Log.d(TAG, "onKeyStatusChanged (all in session), key status changed = " + keyStatusChanged + " : " + toString());

        if (keyStatusChanged) {
            playerListeners.fireLicenseKeysChanged();
        }

        return keyStatusChanged;
    }

    /**
     * The session id is used only when the kid is new; an existing key keeps its session, and no
     * grouping spread is done for this single key.
     */
    synchronized boolean onForceKeyStatus(@NonNull byte[] sessionId,
                             @NonNull byte[] kid,
                             @NonNull KeyStatus keyStatus) {
        boolean keyStatusChanged = false;

        UUID kidUUID = DrmUtils.createUuid(kid);
        KeyMetadata keyMetadata = keyMetadataMap.get(kidUUID);
        if (keyMetadata != null) {
            if (!keyStatusChanged) {
                keyStatusChanged = keyMetadata.keyStatus != keyStatus;
            }
            keyMetadata.keyStatus = keyStatus;
        } else {
            keyMetadataMap.put(kidUUID, new KeyMetadata(null, sessionId, keyStatus));
            keyStatusChanged = true;
        }

        if (DEBUG) Log.d(TAG, "onKeyStatusChanged (one in session), key status changed = " + keyStatusChanged + " : " + toString());

        if (keyStatusChanged) {
            playerListeners.fireLicenseKeysChanged();
        }

        return keyStatusChanged;
    }

    /**
     * Looks up the session restored under this keyset id; an unknown keyset changes nothing. The
     * keyset mapping itself stays until onSessionClosed or clear.
     */
    synchronized void removeKeys(@NonNull byte[] keySetId) {
        boolean keyStatusChanged = false;

        //noinspection SuspiciousMethodCalls
        ByteBuffer sessionId = keySetMap.get(ByteBuffer.wrap(keySetId));

        if (sessionId != null) {
            Iterator<Map.Entry<UUID, KeyMetadata>> itr = keyMetadataMap.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<UUID, KeyMetadata> entry = itr.next();
                // Keys without a session never match, because Arrays.equals of a non-null array
                // with null is false; removing any key counts as a change.
                if (Arrays.equals(sessionId.array(), entry.getValue().sessionId)) {
                    keyStatusChanged = true;
                    itr.remove();
                }
            }
        }

        if (DEBUG) Log.d(TAG, "removeKeys, key status changed = " + keyStatusChanged + " : " + toString());

        if (keyStatusChanged) {
            playerListeners.fireLicenseKeysChanged();
        }
    }

    /**
     * The keyset map is always emptied, but listeners fire only if at least one key was present.
     */
    synchronized void clear() {
        keySetMap.clear();
        if (!keyMetadataMap.isEmpty()) {
            keyMetadataMap.clear();

            if (DEBUG) Log.d(TAG, "clear: " + toString());

            playerListeners.fireLicenseKeysChanged();
        }
    }

    @Override
    public synchronized @NonNull String toString() {
        if (keyMetadataMap.entrySet().isEmpty()) {
            return "empty";
        } else {
            String result = "";
            Iterator<Map.Entry<UUID, KeyMetadata>> itr = keyMetadataMap.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<UUID, KeyMetadata> entry = itr.next();
                result += "\nKID = " + entry.getKey()
                + ", Status = " + entry.getValue().keyStatus
                + ", Group = " + (enableKeyGrouping ? entry.getValue().groupId : "disabled")
                + ", Session = " + DrmUtils.bytesToString(entry.getValue().sessionId);
            }
            return result;
        }
    }
}
