// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.util;

/** Reads bits, most significant first, from a byte array. */
public final class ParsableBitArray {

    public byte[] data;

    private int byteOffset;
    private int bitOffset;
    private int byteLimit;

    public ParsableBitArray() {
        this(new byte[0]);
    }

    public ParsableBitArray(byte[] data) {
        this(data, data.length);
    }

    public ParsableBitArray(byte[] data, int limit) {
        this.data = data;
        this.byteLimit = limit;
    }

    public void reset(byte[] data) {
        reset(data, data.length);
    }

    public void reset(ParsableByteArray parsableByteArray) {
        reset(parsableByteArray.data, parsableByteArray.limit());
        setPosition(parsableByteArray.getPosition() * 8);
    }

    public void reset(byte[] data, int limit) {
        this.data = data;
        byteOffset = 0;
        bitOffset = 0;
        byteLimit = limit;
    }

    public int bitsLeft() {
        return (byteLimit - byteOffset) * 8 - bitOffset;
    }

    public int getPosition() {
        return byteOffset * 8 + bitOffset;
    }

    /** The byte position; the reader must be byte aligned. */
    public int getBytePosition() {
        if (bitOffset != 0) {
            throw new IllegalStateException("not byte aligned");
        }
        return byteOffset;
    }

    public void setPosition(int position) {
        byteOffset = position / 8;
        bitOffset = position - (byteOffset * 8);
        checkOffset();
    }

    public void skipBit() {
        skipBits(1);
    }

    public void skipBits(int numBits) {
        int numBytes = numBits / 8;
        byteOffset += numBytes;
        bitOffset += numBits - (numBytes * 8);
        if (bitOffset > 7) {
            byteOffset++;
            bitOffset -= 8;
        }
        checkOffset();
    }

    public boolean readBit() {
        boolean value = (data[byteOffset] & (0x80 >> bitOffset)) != 0;
        skipBit();
        return value;
    }

    /** Reads up to 32 bits as an int. */
    public int readBits(int numBits) {
        int value = 0;
        for (int i = 0; i < numBits; i++) {
            value = (value << 1) | (readBit() ? 1 : 0);
        }
        return value;
    }

    /** Reads up to 64 bits as a long. */
    public long readBitsToLong(int numBits) {
        long value = 0;
        for (int i = 0; i < numBits; i++) {
            value = (value << 1) | (readBit() ? 1 : 0);
        }
        return value;
    }

    /** Reads numBits bits into buffer from offset, filling whole bytes then the leftover high bits. */
    public void readBits(byte[] buffer, int offset, int numBits) {
        int fullBytes = numBits / 8;
        for (int i = 0; i < fullBytes; i++) {
            buffer[offset + i] = (byte) readBits(8);
        }
        int rest = numBits - fullBytes * 8;
        if (rest > 0) {
            int index = offset + fullBytes;
            int mask = 0xFF >> rest;
            buffer[index] = (byte) ((buffer[index] & mask) | (readBits(rest) << (8 - rest)));
        }
    }

    public void byteAlign() {
        if (bitOffset != 0) {
            bitOffset = 0;
            byteOffset++;
            checkOffset();
        }
    }

    /** Reads whole bytes; the reader must be byte aligned. */
    public void readBytes(byte[] buffer, int offset, int length) {
        if (bitOffset != 0) {
            throw new IllegalStateException("not byte aligned");
        }
        System.arraycopy(data, byteOffset, buffer, offset, length);
        byteOffset += length;
        checkOffset();
    }

    public void skipBytes(int length) {
        if (bitOffset != 0) {
            throw new IllegalStateException("not byte aligned");
        }
        byteOffset += length;
        checkOffset();
    }

    private void checkOffset() {
        if (byteOffset < 0 || (byteOffset > byteLimit || (byteOffset == byteLimit && bitOffset != 0))) {
            throw new IllegalStateException("position out of range");
        }
    }
}
