// Stand-in for the Curios mod's server-to-client sync of one accessory slot
// (top.theillusivec4.curios.common.network.server.SPacketSyncStack): whose slot, which slot, the
// stack now in it and whether it is shown. The client keeps its copy of the accessories of the
// entities it sees: the entity's slot takes what the server sent.
package top.theillusivec4.curios.common.network.server;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.client.render.CuriosLayer;
import top.theillusivec4.curios.common.network.client.CPacketToggleRender;

public record SPacketSyncStack(int entityId, String curioId, int slotId, ItemStack stack, boolean render) implements CustomPacketPayload {
    public static final Type<SPacketSyncStack> TYPE = new Type<>(Identifier.fromNamespaceAndPath("curios", "sync_stack"));
    private static final StreamCodec<ByteBuf, SPacketSyncStack> STREAM_CODEC = StreamCodec.of((buffer, sync) -> {
        byte[] id = sync.curioId().getBytes(StandardCharsets.UTF_8);
        buffer.writeInt(sync.entityId()).writeInt(id.length).writeBytes(id).writeInt(sync.slotId());
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, sync.stack());
        buffer.writeBoolean(sync.render());
    }, buffer -> new SPacketSyncStack(buffer.readInt(), buffer.readCharSequence(buffer.readInt(), StandardCharsets.UTF_8).toString(),
            buffer.readInt(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer), buffer.readBoolean()));
    private static boolean registered;

    /**
     * Stand-in only: what Curios sets up as it loads: its payloads with the loader's networking (here
     * Architectury's), and its layer on the player renderers.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, TYPE, STREAM_CODEC, (sync, context) -> {
            if (Minecraft.getInstance().level != null && Minecraft.getInstance().level.getEntity(sync.entityId()) instanceof LivingEntity wearer) {
                ICuriosItemHandler curios = CuriosApi.getCuriosInventory(wearer).orElseThrow();
                curios.setEquippedCurio(sync.curioId(), sync.slotId(), sync.stack());
                curios.getCurios().get(sync.curioId()).getRenders().set(sync.slotId(), sync.render());
            }
        });
        CPacketToggleRender.register();
        Minecraft.getInstance().getEntityRenderDispatcher().playerRenderers().values()
                .forEach(renderer -> renderer.addLayer(new CuriosLayer<>(renderer)));
    }

    @Override
    public Type<SPacketSyncStack> type() {
        return TYPE;
    }
}
