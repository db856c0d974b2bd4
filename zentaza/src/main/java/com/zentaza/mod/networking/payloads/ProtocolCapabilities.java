package com.zentaza.mod.networking.payloads;

import com.zentaza.mod.networking.protocol.ProtocolCapability;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.EnumSet;
import java.util.Set;

/** A set of capabilities on the wire: a count, then each capability's name; names this side does
 *  not know are skipped, so either side may know more capabilities than the other. */
final class ProtocolCapabilities {
    /** The most names one set may carry. */
    private static final int MAX_NAMES = 64;
    private static final int MAX_NAME_LENGTH = 64;

    private ProtocolCapabilities() {
    }

    static void write(ByteBuf buffer, Set<ProtocolCapability> capabilities) {
        buffer.writeByte(capabilities.size());
        for (ProtocolCapability capability : capabilities) {
            PayloadCodecs.writeString(buffer, capability.name(), MAX_NAME_LENGTH);
        }
    }

    static Set<ProtocolCapability> read(ByteBuf buffer) {
        int count = buffer.readUnsignedByte();
        if (count > MAX_NAMES) throw new DecoderException("Too many capabilities: " + count);
        Set<ProtocolCapability> capabilities = EnumSet.noneOf(ProtocolCapability.class);
        for (int index = 0; index < count; index++) {
            String name = PayloadCodecs.readString(buffer, MAX_NAME_LENGTH);
            for (ProtocolCapability capability : ProtocolCapability.values()) {
                if (capability.name().equals(name)) capabilities.add(capability);
            }
        }
        return Set.copyOf(capabilities);
    }
}
