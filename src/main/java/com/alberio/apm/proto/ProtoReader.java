/*
 * Reads protobuf wire format from an InputStream, counting consumed bytes in position and bounding
 * the current nested message with limit. A message's mergeFrom pulls tags with readTag, reads each
 * known field with the typed readers and passes unknown ones to skipField. readMessage narrows
 * limit to the nested length for the duration of the inner merge, then checks the inner message
 * used exactly that many bytes before restoring the outer limit. Every raw read goes through
 * readRawByte or readRawBytes, which check both limit and end of stream, so short input raises
 * IOException rather than returning partial data.
 */
package com.alberio.apm.proto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads protobuf wire format from a stream. Nested messages are read within their length: there
 * readTag returns 0 at the end of the message, as it does at the end of the stream.
 */
public final class ProtoReader {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final int WIRETYPE_VARINT = 0;
    private static final int WIRETYPE_FIXED64 = 1;
    private static final int WIRETYPE_LENGTH_DELIMITED = 2;
    private static final int WIRETYPE_START_GROUP = 3;
    private static final int WIRETYPE_END_GROUP = 4;
    private static final int WIRETYPE_FIXED32 = 5;

    private final InputStream input;
    // bytes read so far, and the position where the current message ends
    private int position;
    /**
     * Integer.MAX_VALUE is the "no enclosing message" sentinel; readTag uses it to tell a clean
     * end of stream (tag 0) from a stream that ends inside a nested message (truncated).
     */
    private int limit = Integer.MAX_VALUE;

    private ProtoReader(InputStream input) {
        this.input = input;
    }

    public static ProtoReader newInstance(InputStream input) {
        return new ProtoReader(input);
    }

    /**
     * The next field's tag, or 0 at the end of the stream or of the current message.
     */
    public int readTag() throws IOException {
        // At the current message's end, 0 is returned without touching the stream, so a nested
        // mergeFrom stops exactly at its length and the parent's next field stays unread.
        if (position == limit) {
            return 0;
        }
        int first = input.read();
        if (first == -1) {
            // A nested limit is active, so the outer length promised more bytes than the stream
            // holds.
            if (limit != Integer.MAX_VALUE) {
                throw new IOException("truncated message");
            }
            return 0;
        }
        // The first byte is read directly rather than through readRawByte so that -1 can mean a
        // clean end, and position is advanced here by hand to keep the count in step.
        position++;
        int tag = (int) readRawVarint64(first);
        // Field number 0 is invalid unless the whole tag is 0: byte 0x05 gives field 0, wire type
        // 5, and is rejected, while 0x08 is field 1, varint.
        if ((tag >>> 3) == 0 && tag != 0) {
            throw new IOException("invalid tag: " + tag);
        }
        return tag;
    }

    /**
     * Skips the field whose tag was just read. Returns false for an end-group tag, which ends the
     * enclosing group.
     */
    public boolean skipField(int tag) throws IOException {
        // The low three bits are the wire type, e.g. tag 0x12 is field 2, type 2, so a varint
        // length follows and that many bytes are skipped.
        switch (tag & 0x7) {
            case WIRETYPE_VARINT:
                // The varint is read and discarded; readRawVarint64 needs its first byte passed
                // in.
                readRawVarint64(readRawByte());
                return true;
            case WIRETYPE_FIXED64:
                skipRawBytes(8);
                return true;
            case WIRETYPE_LENGTH_DELIMITED:
                skipRawBytes(readLength());
                return true;
            // Skips nested fields until skipField meets an end-group tag (returns false) or input
            // ends; the last tag must be end-group for the same field, e.g. start tag 0x0B must
            // close with 0x0C.
            case WIRETYPE_START_GROUP: {
                int field;
                do {
                    field = readTag();
                } while (field != 0 && skipField(field));
                if (field != (((tag >>> 3) << 3) | WIRETYPE_END_GROUP)) {
                    throw new IOException("unterminated group");
                }
                return true;
            }
            case WIRETYPE_END_GROUP:
                // False stops the start-group loop above, which then checks the field number
                // matches.
                return false;
            case WIRETYPE_FIXED32:
                skipRawBytes(4);
                return true;
            default:
                throw new IOException("invalid wire type: " + (tag & 0x7));
        }
    }

    /**
     * Reads a length-delimited message into the given one.
     */
    public void readMessage(ProtoMessage message) throws IOException {
        int length = readLength();
        int oldLimit = limit;
        // E.g. position 10 and length 5 give limit 15; a negative sum means int overflow, and a
        // value past oldLimit means the inner message claims more bytes than its parent has left.
        int newLimit = position + length;
        if (newLimit < 0 || newLimit > oldLimit) {
            throw new IOException("truncated message");
        }
        limit = newLimit;
        message.mergeFrom(this);
        // If mergeFrom returns before its limit, the remaining bytes would be misread as parent
        // fields, so this mismatch is an error.
        if (position != newLimit) {
            throw new IOException("message did not end at its length");
        }
        limit = oldLimit;
    }

    public String readString() throws IOException {
        int length = readLength();
        byte[] bytes = new byte[length];
        readRawBytes(bytes);
        // Bytes are decoded as UTF-8, the same charset ProtoWriter encodes with.
        return new String(bytes, UTF_8);
    }

    public int readInt32() throws IOException {
        // int32 is a 64-bit varint on the wire; the cast keeps the low 32 bits, so -1 written as
        // ten bytes (all 64 bits set) comes back as -1.
        return (int) readRawVarint64(readRawByte());
    }

    public boolean readBool() throws IOException {
        return readRawVarint64(readRawByte()) != 0;
    }

    public long readRawLittleEndian64() throws IOException {
        long result = 0;
        for (int i = 0; i < 8; i++) {
            // Byte i fills bits 8i to 8i+7: first byte 0x01 with seven zero bytes gives 1.
            result |= ((long) readRawByte() & 0xFF) << (8 * i);
        }
        return result;
    }

    private int readLength() throws IOException {
        long length = readRawVarint64(readRawByte());
        // A varint with bit 63 set reads as negative; both checks keep the length usable as an
        // array size and int position offset.
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new IOException("invalid length: " + length);
        }
        return (int) length;
    }

    // continues a varint whose first byte is given
    private long readRawVarint64(int first) throws IOException {
        // Each byte gives 7 low bits, lowest group first, and its high bit says another follows:
        // 0xAC 0x02 gives 0x2C | (0x02 << 7) = 300.
        long result = first & 0x7F;
        int b = first;
        int shift = 7;
        while ((b & 0x80) != 0) {
            // Shift reaches 70 only on an eleventh byte, so at most ten bytes, enough for 64 bits,
            // are accepted.
            if (shift >= 64) {
                throw new IOException("malformed varint");
            }
            b = readRawByte();
            result |= (long) (b & 0x7F) << shift;
            shift += 7;
        }
        return result;
    }

    private int readRawByte() throws IOException {
        // Checking the limit first keeps a nested message from reading into its parent's following
        // fields.
        if (position == limit) {
            throw new IOException("truncated message");
        }
        int b = input.read();
        if (b == -1) {
            throw new IOException("truncated message");
        }
        position++;
        return b;
    }

    private void readRawBytes(byte[] bytes) throws IOException {
        // The whole run is checked against limit before reading; the loop is needed because
        // InputStream.read may return fewer bytes than asked.
        if (position + bytes.length > limit) {
            throw new IOException("truncated message");
        }
        int off = 0;
        while (off < bytes.length) {
            int n = input.read(bytes, off, bytes.length - off);
            if (n == -1) {
                throw new IOException("truncated message");
            }
            off += n;
        }
        position += bytes.length;
    }

    private void skipRawBytes(int count) throws IOException {
        // Skipping reads into a throwaway array, so the same limit and end-of-stream checks apply
        // as for real reads.
        readRawBytes(new byte[count]);
    }
}
