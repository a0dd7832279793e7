package com.branovex.android.player;

import com.branovex.logutils.Log;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Encoded layout, big-endian: magic int, keySetId length int, keySetId bytes, version int, four
 * longs in field order, then the flags byte.
 */
public class DrmKeyStorage {
    private static final String TAG = "DrmKeyStorage";
    public final byte[] keySetId;
    /**
     * The offset between server time and local time when we received the keys.
     */
    public final long serverToLocalOffsetMs;
    /**
     * The time when the keys expire.
     */
    public final long keyValidUntilMs;
    /**
     * The timing of the device used for synchronizing the {@link #serverToLocalOffsetMs}
     */
    public final long syncLocalTime;
    /**
     * The elapsed time based on {@link android.os.SystemClock#elapsedRealtime()} when time was synchronized.
     * This is needed as the device time could be altered by the user which does not alter the
     * {@link android.os.SystemClock#elapsedRealtime()} so it can be used as a reliable way detect time changes.
     */
    public final long syncElapsedTime;
    /**
     * Various flags that can add additional metadata to the stored key
     */
    public final byte flags;


    /**
     * 45 bytes of framing around the key set id. For example, a 16-byte keySetId encodes to 61
     * bytes.
     */
    private static final int CONTROL_BYTES_COUNT = 4 + 4 + 4 + 1 + 8 + 8 + 8 + 8;
    private static final int MAGIC = 0xCA511AB5;
    private static final int VERSION = 1;

    public DrmKeyStorage(byte[] keySetId, long serverToLocalOffsetMs, long keyValidUntilMs, long
            syncLocalTime, long syncElapsedTime, byte flags) {
        this.keySetId = keySetId;
        this.serverToLocalOffsetMs = serverToLocalOffsetMs;
        this.keyValidUntilMs = keyValidUntilMs;
        this.syncLocalTime = syncLocalTime;
        this.syncElapsedTime = syncElapsedTime;
        this.flags = flags;
    }

    public DrmKeyStorage(byte[] encoded) {
        ByteBuffer bb = ByteBuffer.wrap(encoded);
        int magic = bb.getInt();
        int keySetLength = bb.getInt();
        // Both magic and exact total length must match. Otherwise the whole array is kept as a raw
        // keySetId with the same defaults as createWithoutTimingInfo.
        if (magic != MAGIC || keySetLength + CONTROL_BYTES_COUNT != encoded.length) {
            Log.i(TAG, "Magic not found or length not matching, assuming old format");
            this.keySetId = encoded;
            this.serverToLocalOffsetMs = 0;
            // -1 marks the timing values as unknown.
            this.keyValidUntilMs = -1;
            this.syncLocalTime = -1;
            this.syncElapsedTime = -1;
            this.flags = 0;
        } else {
            this.keySetId = new byte[keySetLength];
            bb.get(keySetId);
            int version = bb.getInt();
            // Only newer versions are rejected. Older or equal versions are read with the version
            // 1 field layout.
            if (version > VERSION) {
                throw new IllegalArgumentException("Unexpected version: " + version);
            }
            this.serverToLocalOffsetMs = bb.getLong();
            this.keyValidUntilMs = bb.getLong();
            this.syncLocalTime = bb.getLong();
            this.syncElapsedTime = bb.getLong();
            this.flags = bb.get();
        }
    }

    @Override
    public String toString() {
        return "DrmKeyStorage{" +
                "keySetId=" + new BigInteger(1, keySetId).toString(16) +
                ", serverToLocalOffsetMs=" + serverToLocalOffsetMs +
                ", keyValidUntilMs=" + keyValidUntilMs +
                ", syncLocalTime=" + syncLocalTime +
                ", syncElapsedTime=" + syncElapsedTime +
                ", flags=" + new BigInteger(1, new byte[]{flags}).toString(2) +
                '}';
    }

    public byte[] encode() {
        // Write order must mirror the read order in the byte[] constructor, or stored keys will no
        // longer decode.
        ByteBuffer bb = ByteBuffer.allocate(keySetId.length + CONTROL_BYTES_COUNT)
                .putInt(MAGIC)
                .putInt(keySetId.length)
                .put(keySetId)
                .putInt(VERSION)
                .putLong(serverToLocalOffsetMs)
                .putLong(keyValidUntilMs)
                .putLong(syncLocalTime)
                .putLong(syncElapsedTime)
                .put(flags);
        return bb.array();
    }

    public static DrmKeyStorage createWithoutTimingInfo(byte[] keySetId) {
        return new DrmKeyStorage(keySetId, 0, -1, -1, -1, (byte) 0);
    }
}
