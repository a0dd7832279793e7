/*
 * Encodes and decodes the Widevine PSSH payload as a nano protocol buffer message. Parsing starts
 * from a fresh instance whose constructor calls clear, so absent fields keep their defaults;
 * mergeFrom then reads tags until the end of the input. Writing and size computation test the same
 * default conditions field by field, so the size computed beforehand matches the bytes written.
 * Field 5 has no constant and falls through to the unknown field path.
 */
package com.branovex.android.drm;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Protocol buffer messages of the Widevine PSSH data.
 */
public final class WidevineHeader {

    /**
     * Private so the outer class is never instantiated; it only groups the nested message class.
     */
    private WidevineHeader() {
    }

    /**
     * The Widevine PSSH data (the payload of a Widevine pssh box). Unset strings and byte arrays
     * are empty and are not written; unknown fields are skipped when parsing.
     * <pre>
     * 1 algorithm           enum (0 unencrypted, 1 AES-CTR)
     * 2 key_id              repeated bytes
     * 3 provider            string
     * 4 content_id          bytes
     * 6 policy              string
     * 7 crypto_period_index uint32
     * </pre>
     */
    public static final class WidevineCencHeader extends MessageNano {

        public static final int UNENCRYPTED = 0;
        public static final int AESCTR = 1;

        /**
         * Each tag is field number shifted left by 3, ORed with the wire type: field 2, length
         * delimited (2), gives 2<<3|2 = 18; field 7, varint (0), gives 7<<3|0 = 56.
         */
        private static final int TAG_ALGORITHM = 8;           // field 1, varint
        private static final int TAG_KEY_ID = 18;             // field 2, length delimited
        private static final int TAG_PROVIDER = 26;           // field 3, length delimited
        private static final int TAG_CONTENT_ID = 34;         // field 4, length delimited
        private static final int TAG_POLICY = 50;             // field 6, length delimited
        private static final int TAG_CRYPTO_PERIOD_INDEX = 56; // field 7, varint

        public int algorithm;
        public byte[][] keyId;
        public String provider;
        public byte[] contentId;
        public String policy;
        public int cryptoPeriodIndex;

        public WidevineCencHeader() {
            clear();
        }

        public WidevineCencHeader clear() {
            algorithm = UNENCRYPTED;
            // Shared empty arrays, so a cleared message writes no key ids and no content id;
            // mergeFrom replaces keyId with a new array and never writes into the shared one.
            keyId = WireFormatNano.EMPTY_BYTES_ARRAY;
            provider = "";
            contentId = WireFormatNano.EMPTY_BYTES;
            policy = "";
            cryptoPeriodIndex = 0;
            // -1 marks the size as not yet computed, so it is worked out afresh after clearing.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Fields go out in field-number order and only when they differ from their cleared
            // value; each condition here must match computeSerializedSize or the computed size and
            // the bytes written diverge.
            if (algorithm != UNENCRYPTED) {
                output.writeInt32(1, algorithm);
            }
            // Each non-null id becomes its own field-2 record, so two ids write two records; null
            // entries are skipped and take no space.
            if (keyId != null) {
                for (byte[] element : keyId) {
                    if (element != null) {
                        output.writeBytes(2, element);
                    }
                }
            }
            if (provider != null && !provider.isEmpty()) {
                output.writeString(3, provider);
            }
            if (contentId != null && contentId.length > 0) {
                output.writeBytes(4, contentId);
            }
            if (policy != null && !policy.isEmpty()) {
                output.writeString(6, policy);
            }
            if (cryptoPeriodIndex != 0) {
                output.writeUInt32(7, cryptoPeriodIndex);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Starts from the base class size and adds tag plus payload size for each field that
            // writeTo will emit.
            int size = super.computeSerializedSize();
            if (algorithm != UNENCRYPTED) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, algorithm);
            }
            if (keyId != null) {
                for (byte[] element : keyId) {
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeBytesSize(2, element);
                    }
                }
            }
            if (provider != null && !provider.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(3, provider);
            }
            if (contentId != null && contentId.length > 0) {
                size += CodedOutputByteBufferNano.computeBytesSize(4, contentId);
            }
            if (policy != null && !policy.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(6, policy);
            }
            if (cryptoPeriodIndex != 0) {
                size += CodedOutputByteBufferNano.computeUInt32Size(7, cryptoPeriodIndex);
            }
            return size;
        }

        @Override
        public WidevineCencHeader mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // readTag returns 0 at the end of the input, which the case 0 branch turns into
                // the normal return.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case TAG_ALGORITHM:
                        // Stored as read; a value other than UNENCRYPTED or AESCTR is kept
                        // unchanged.
                        algorithm = input.readInt32();
                        break;
                    case TAG_KEY_ID: {
                        // Appends to the ids read so far, as repeated fields merge.
                        int length = keyId == null ? 0 : keyId.length;
                        // Grows by one slot per id: for a third id, length is 2, the new array has
                        // 3 slots, the first 2 are copied and the new id lands at index 2.
                        byte[][] newArray = new byte[length + 1][];
                        if (length > 0) {
                            System.arraycopy(keyId, 0, newArray, 0, length);
                        }
                        newArray[length] = input.readBytes();
                        keyId = newArray;
                        break;
                    }
                    case TAG_PROVIDER:
                        provider = input.readString();
                        break;
                    case TAG_CONTENT_ID:
                        contentId = input.readBytes();
                        break;
                    case TAG_POLICY:
                        policy = input.readString();
                        break;
                    case TAG_CRYPTO_PERIOD_INDEX:
                        // Read into a signed int, so a value above Integer.MAX_VALUE shows as
                        // negative here and writeUInt32 writes it back as the same unsigned value.
                        cryptoPeriodIndex = input.readUInt32();
                        break;
                    default:
                        // Unknown tags, such as 42 for field 5, are skipped; when
                        // parseUnknownField returns false, parsing stops and keeps the fields read
                        // so far.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        /**
         * MessageNano.mergeFrom wraps the bytes and throws InvalidProtocolBufferNanoException when
         * they do not form a valid message.
         */
        public static WidevineCencHeader parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new WidevineCencHeader(), data);
        }

        /**
         * Reads from the input's current position until readTag yields 0.
         */
        public static WidevineCencHeader parseFrom(CodedInputByteBufferNano input) throws IOException {
            return new WidevineCencHeader().mergeFrom(input);
        }
    }
}
