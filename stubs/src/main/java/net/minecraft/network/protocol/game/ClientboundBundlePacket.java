// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBundlePacket: packets a
// client handles together.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public class ClientboundBundlePacket implements Packet<ClientGamePacketListener> {
    private final List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ClientboundBundlePacket(Iterable<? extends Packet> packets) {
        // Any packet is accepted and cast without checking which listener it targets.
        packets.forEach(packet -> this.packets.add((Packet<? super ClientGamePacketListener>) packet));
    }

    public Iterable<Packet<? super ClientGamePacketListener>> subPackets() {
        return packets;
    }
}
