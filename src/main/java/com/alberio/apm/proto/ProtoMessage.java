package com.alberio.apm.proto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base of the protobuf messages. A message made with the type name is mutable; one made with the
 * no-argument constructor is a shared default instance, and its setters throw.
 */
public abstract class ProtoMessage {
    private final String typeName;

    protected ProtoMessage() {
        this.typeName = null;
    }

    protected ProtoMessage(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Called before every change. Default instances are read-only.
     */
    protected final void onModify() {
        if (typeName == null) {
            throw new UnsupportedOperationException("default instance is read-only");
        }
    }

    /**
     * True when every required field is set.
     */
    public abstract boolean isInitialized();

    /**
     * Writes the fields in ascending field number, without a length prefix.
     */
    public abstract void writeTo(ProtoWriter output) throws IOException;

    /**
     * Number of bytes writeTo writes.
     */
    public abstract int getSerializedSize();

    public abstract ProtoMessage newInstance();

    /**
     * Reads fields until the end of input (or of the enclosing length) and merges them in.
     */
    public abstract void mergeFrom(ProtoReader input) throws IOException;

    /**
     * The message in protobuf wire format.
     */
    public final byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(getSerializedSize());
        try {
            writeTo(ProtoWriter.newInstance(out));
        } catch (IOException e) {
            // a ByteArrayOutputStream does not throw
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return typeName == null ? getClass().getName() : typeName;
    }
}
