// Stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload: a
// mod's packet body, named on the wire by its Type's id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
