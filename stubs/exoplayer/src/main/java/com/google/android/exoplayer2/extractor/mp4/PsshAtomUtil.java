// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.extractor.mp4;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Builds and reads PSSH (protection system specific header) boxes: size, "pssh", version and
 * flags, system id, (version 1) key ids, then the system specific data.
 */
public final class PsshAtomUtil {

    private static final int TYPE_PSSH = 0x70737368; // "pssh"
    private static final int HEADER_SIZE = 28; // size, type, version+flags, system id

    private PsshAtomUtil() {
    }

    /** A version 0 box for {@code systemId} holding {@code data}. */
    public static byte[] buildPsshAtom(UUID systemId, @Nullable byte[] data) {
        return buildPsshAtom(systemId, null, data);
    }

    /** A box for {@code systemId}: version 1 when {@code keyIds} is given, else version 0. */
    public static byte[] buildPsshAtom(UUID systemId, @Nullable UUID[] keyIds,
                                       @Nullable byte[] data) {
        int dataLength = data != null ? data.length : 0;
        int size = HEADER_SIZE + 4 + dataLength;
        if (keyIds != null) {
            size += 4 + keyIds.length * 16;
        }
        ByteBuffer box = ByteBuffer.allocate(size);
        box.putInt(size);
        box.putInt(TYPE_PSSH);
        box.putInt(keyIds != null ? 0x01000000 : 0);
        box.putLong(systemId.getMostSignificantBits());
        box.putLong(systemId.getLeastSignificantBits());
        if (keyIds != null) {
            box.putInt(keyIds.length);
            for (UUID keyId : keyIds) {
                box.putLong(keyId.getMostSignificantBits());
                box.putLong(keyId.getLeastSignificantBits());
            }
        }
        box.putInt(dataLength);
        if (dataLength != 0) {
            box.put(data);
        }
        return box.array();
    }

    /** The system id of a PSSH box, or null when {@code atom} is not one. */
    @Nullable
    public static UUID parseUuid(byte[] atom) {
        Parsed parsed = parse(atom);
        return parsed == null ? null : parsed.systemId;
    }

    /** The version of a PSSH box, or -1 when {@code atom} is not one. */
    public static int parseVersion(byte[] atom) {
        Parsed parsed = parse(atom);
        return parsed == null ? -1 : parsed.version;
    }

    /**
     * The system specific data of a PSSH box, or null when {@code atom} is not one or is for
     * another system than {@code uuid} (any system when {@code uuid} is null).
     */
    @Nullable
    public static byte[] parseSchemeSpecificData(byte[] atom, @Nullable UUID uuid) {
        Parsed parsed = parse(atom);
        if (parsed == null || (uuid != null && !uuid.equals(parsed.systemId))) {
            return null;
        }
        return parsed.data;
    }

    private static final class Parsed {
        final UUID systemId;
        final int version;
        final byte[] data;

        Parsed(UUID systemId, int version, byte[] data) {
            this.systemId = systemId;
            this.version = version;
            this.data = data;
        }
    }

    @Nullable
    private static Parsed parse(@Nullable byte[] atom) {
        if (atom == null || atom.length < HEADER_SIZE + 4) {
            return null;
        }
        ByteBuffer box = ByteBuffer.wrap(atom);
        long size = box.getInt() & 0xFFFFFFFFL;
        if (size != atom.length || box.getInt() != TYPE_PSSH) {
            return null;
        }
        int version = (box.getInt() >>> 24) & 0xFF;
        if (version > 1) {
            return null;
        }
        UUID systemId = new UUID(box.getLong(), box.getLong());
        if (version == 1) {
            int keyIdCount = box.getInt();
            if (keyIdCount < 0 || box.remaining() < keyIdCount * 16L + 4) {
                return null;
            }
            box.position(box.position() + keyIdCount * 16);
        }
        int dataSize = box.getInt();
        if (dataSize < 0 || dataSize != box.remaining()) {
            return null;
        }
        byte[] data = new byte[dataSize];
        box.get(data);
        return new Parsed(systemId, version, data);
    }
}
