// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: the old Forge message
// channel. Registered message types are kept; messages sent are kept in order, not delivered.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Class<?>, Integer> messageIds = new HashMap<>();
    private final List<Object> sent = new ArrayList<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    /**
     * Only the index is kept; the encoder, decoder and handler are dropped, so a message is never
     * encoded or handled here as it would be in Forge.
     */
    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        messageIds.put(messageType, index);
    }

    public <MSG> void sendToServer(MSG message) {
        sent.add(message);
    }

    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        sent.add(message);
    }
}
