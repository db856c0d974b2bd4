// Stand-in for the Curios mod's request to the server to show or hide one accessory
// (top.theillusivec4.curios.common.network.client.CPacketToggleRender).
package top.theillusivec4.curios.common.network.client;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CPacketToggleRender(String identifier, int index) implements CustomPacketPayload {
    public static final Type<CPacketToggleRender> TYPE = new Type<>(Identifier.fromNamespaceAndPath("curios", "toggle_render"));

    @Override
    public Type<CPacketToggleRender> type() {
        return TYPE;
    }
}
