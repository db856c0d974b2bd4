// Stand-in for the Curios mod's request to the server to show or hide one accessory
// (top.theillusivec4.curios.common.network.client.CPacketToggleRender): the server flips the sender's
// render flag of that slot and tells the clients.
package top.theillusivec4.curios.common.network.client;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public record CPacketToggleRender(String identifier, int index) implements CustomPacketPayload {
    public static final Type<CPacketToggleRender> TYPE = new Type<>(Identifier.fromNamespaceAndPath("curios", "toggle_render"));
    private static final StreamCodec<ByteBuf, CPacketToggleRender> STREAM_CODEC = StreamCodec.of((buffer, toggle) -> {
        byte[] id = toggle.identifier().getBytes(StandardCharsets.UTF_8);
        buffer.writeInt(id.length).writeBytes(id).writeInt(toggle.index());
    }, buffer -> new CPacketToggleRender(buffer.readCharSequence(buffer.readInt(), StandardCharsets.UTF_8).toString(), buffer.readInt()));

    /** Stand-in only: registers the payload with the server's handler, as Curios does when it loads. */
    public static void register() {
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, TYPE, STREAM_CODEC, (toggle, context) -> {
            ICurioStacksHandler slots = CuriosApi.getCuriosInventory(context.getPlayer()).orElseThrow().getCurios().get(toggle.identifier());
            List<Boolean> renders = slots == null ? List.of() : slots.getRenders();
            if (toggle.index() >= 0 && toggle.index() < renders.size()) {
                renders.set(toggle.index(), !renders.get(toggle.index()));
                CuriosApi.getCuriosInventory(context.getPlayer()).orElseThrow().sync(toggle.identifier(), toggle.index());
            }
        });
    }

    @Override
    public Type<CPacketToggleRender> type() {
        return TYPE;
    }
}
