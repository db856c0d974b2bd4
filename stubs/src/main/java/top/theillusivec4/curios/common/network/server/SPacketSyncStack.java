// Stand-in for the Curios mod's server-to-client sync of one accessory slot
// (top.theillusivec4.curios.common.network.server.SPacketSyncStack): whose slot, which slot, and
// the stack now in it. The stand-in's client keeps no copy of other entities' accessories.
package top.theillusivec4.curios.common.network.server;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.client.render.CuriosLayer;
import top.theillusivec4.curios.common.network.client.CPacketToggleRender;

public record SPacketSyncStack(int entityId, String curioId, int slotId, ItemStack stack) implements CustomPacketPayload {
    public static final Type<SPacketSyncStack> TYPE = new Type<>(Identifier.fromNamespaceAndPath("curios", "sync_stack"));
    private static final StreamCodec<ByteBuf, SPacketSyncStack> STREAM_CODEC = StreamCodec.of((buffer, sync) -> {
        byte[] id = sync.curioId().getBytes(StandardCharsets.UTF_8);
        buffer.writeInt(sync.entityId()).writeInt(id.length).writeBytes(id).writeInt(sync.slotId());
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, sync.stack());
    }, buffer -> new SPacketSyncStack(buffer.readInt(), buffer.readCharSequence(buffer.readInt(), StandardCharsets.UTF_8).toString(),
            buffer.readInt(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer)));
    private static boolean registered;

    /**
     * Stand-in only: what Curios sets up as it loads: its payloads with the loader's networking (here
     * Architectury's), and its layer on the player renderers.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        NetworkManager.registerS2CPayloadType(TYPE, STREAM_CODEC);
        CPacketToggleRender.register();
        Minecraft.getInstance().getEntityRenderDispatcher().playerRenderers().values()
                .forEach(renderer -> renderer.addLayer(new CuriosLayer<>(renderer)));
    }

    @Override
    public Type<SPacketSyncStack> type() {
        return TYPE;
    }
}
