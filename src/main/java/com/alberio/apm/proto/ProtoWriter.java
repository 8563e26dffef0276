/*
 * Encodes protobuf fields straight onto an OutputStream without buffering, so a nested message's
 * length must be known before any of its bytes are written. writeMessage therefore asks the
 * message for getSerializedSize first, and the static compute*Size methods return the byte counts
 * each write method produces so a message can sum its fields to answer that question. Every field
 * starts with a tag of the field number shifted left three bits OR the wire type, followed by the
 * payload.
 */
package com.alberio.apm.proto;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes protobuf wire format: tags and integers as varints, doubles as 64-bit little endian,
 * strings and nested messages length-delimited.
 */
public final class ProtoWriter {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    static final int WIRETYPE_VARINT = 0;
    static final int WIRETYPE_FIXED64 = 1;
    static final int WIRETYPE_LENGTH_DELIMITED = 2;

    private final OutputStream output;

    private ProtoWriter(OutputStream output) {
        this.output = output;
    }

    public static ProtoWriter newInstance(OutputStream output) {
        return new ProtoWriter(output);
    }

    public void writeTag(int fieldNumber, int wireType) throws IOException {
        // E.g. field 1, varint gives 0x08; field 2, length-delimited gives 0x12; field numbers
        // from 16 upward need a two-byte tag.
        writeRawVarint32((fieldNumber << 3) | wireType);
    }

    /**
     * A negative value is sign-extended to ten bytes, as protobuf does for int32.
     */
    public void writeInt32NoTag(int value) throws IOException {
        // Negative values go out as the sign-extended 64-bit varint, always ten bytes: -1 becomes
        // nine 0xFF bytes then 0x01.
        if (value >= 0) {
            writeRawVarint32(value);
        } else {
            writeRawVarint64(value);
        }
    }

    public void writeInt32(int fieldNumber, int value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_VARINT);
        writeInt32NoTag(value);
    }

    public void writeBool(int fieldNumber, boolean value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_VARINT);
        // One byte, 0 or 1, which is also the one-byte varint of that value.
        output.write(value ? 1 : 0);
    }

    public void writeDouble(int fieldNumber, double value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_FIXED64);
        // The raw bits are written unchanged, low byte first, which is the FIXED64 layout
        // ProtoReader.readRawLittleEndian64 reads back.
        writeRawLittleEndian64(Double.doubleToRawLongBits(value));
    }

    public void writeString(int fieldNumber, String value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_LENGTH_DELIMITED);
        // The prefix is the UTF-8 byte count, not the char count: "é" is one char but two bytes.
        byte[] bytes = value.getBytes(UTF_8);
        writeRawVarint32(bytes.length);
        output.write(bytes);
    }

    public void writeMessage(int fieldNumber, ProtoMessage value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_LENGTH_DELIMITED);
        // The size must be computed before the body since the prefix comes first; writeTo must
        // emit exactly that many bytes or ProtoReader.readMessage rejects the message.
        writeRawVarint32(value.getSerializedSize());
        value.writeTo(this);
    }

    private void writeRawVarint32(int value) throws IOException {
        // Emits 7 bits per byte with the high bit set while more follow; >>> shifts in zeros so
        // the loop ends: 300 gives 0xAC 0x02.
        while ((value & ~0x7F) != 0) {
            output.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        output.write(value);
    }

    private void writeRawVarint64(long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            // The int cast then mask keeps the low 7 bits; a negative long needs ten passes before
            // the unsigned shift clears it.
            output.write(((int) value & 0x7F) | 0x80);
            value >>>= 7;
        }
        output.write((int) value);
    }

    private void writeRawLittleEndian64(long value) throws IOException {
        for (int i = 0; i < 8; i++) {
            // The arithmetic shift is harmless because each byte is masked to 0..255.
            output.write((int) (value >> (8 * i)) & 0xFF);
        }
    }

    public static int computeTagSize(int fieldNumber) {
        return computeRawVarint32Size(fieldNumber << 3);
    }

    public static int computeInt32SizeNoTag(int value) {
        // 10 matches the sign-extended encoding writeInt32NoTag uses for negatives.
        return value >= 0 ? computeRawVarint32Size(value) : 10;
    }

    public static int computeInt32Size(int fieldNumber, int value) {
        return computeTagSize(fieldNumber) + computeInt32SizeNoTag(value);
    }

    public static int computeStringSizeNoTag(String value) {
        int length = value.getBytes(UTF_8).length;
        // Counts the prefix varint plus the UTF-8 bytes, so it matches writeString, which encodes
        // the string again.
        return computeRawVarint32Size(length) + length;
    }

    public static int computeStringSize(int fieldNumber, String value) {
        return computeTagSize(fieldNumber) + computeStringSizeNoTag(value);
    }

    public static int computeMessageSize(int fieldNumber, ProtoMessage value) {
        int size = value.getSerializedSize();
        // Tag, length prefix and body, the three parts writeMessage writes.
        return computeTagSize(fieldNumber) + computeRawVarint32Size(size) + size;
    }

    private static int computeRawVarint32Size(int value) {
        // Counts 7-bit groups: 127 needs 1 byte, 128 and 300 need 2; a negative value has the top
        // bit set and needs 5.
        if ((value & (0xFFFFFFFF << 7)) == 0) return 1;
        if ((value & (0xFFFFFFFF << 14)) == 0) return 2;
        if ((value & (0xFFFFFFFF << 21)) == 0) return 3;
        if ((value & (0xFFFFFFFF << 28)) == 0) return 4;
        return 5;
    }
}
