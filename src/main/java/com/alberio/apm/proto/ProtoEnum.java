package com.alberio.apm.proto;

/**
 * Base of the protobuf enums: a wire number and its name. Each subclass keeps one shared instance
 * per number, so constants compare by reference.
 */
public abstract class ProtoEnum {
    private final int value;
    private final String name;

    protected ProtoEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * The number written on the wire.
     */
    public final int getValue() {
        return value;
    }

    /**
     * Maps a wire number back to the subclass's constant.
     */
    public abstract ProtoEnum getEnum(int id);

    @Override
    public String toString() {
        return name;
    }
}
