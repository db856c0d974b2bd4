// Stand-in for the Cosmetic Armor Reworked mod's slot sync
// (lain.mods.cos.impl.network.payload.PayloadSyncCosArmor): one cosmetic slot of one player, its
// "skin armour" switch and its stack, sent by the server to the players; the client keeps it in its
// copy of that player's stacks.
package lain.mods.cos.impl.network.payload;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import lain.mods.cos.api.CosArmorAPI;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public record PayloadSyncCosArmor(UUID uuid, int slot, boolean isSkinArmor, ItemStack stack) implements CustomPacketPayload {
    public static final Type<PayloadSyncCosArmor> TYPE = new Type<>(Identifier.fromNamespaceAndPath("cosmeticarmorreworked", "sync_cos_armor"));
    static final StreamCodec<ByteBuf, PayloadSyncCosArmor> STREAM_CODEC = StreamCodec.of((buffer, sync) -> {
        buffer.writeLong(sync.uuid().getMostSignificantBits()).writeLong(sync.uuid().getLeastSignificantBits());
        buffer.writeByte(sync.slot()).writeBoolean(sync.isSkinArmor());
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, sync.stack());
    }, buffer -> new PayloadSyncCosArmor(new UUID(buffer.readLong(), buffer.readLong()), buffer.readByte(), buffer.readBoolean(),
            ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer)));

    /** Registers the payload with the loader's networking (here Architectury's), with the client's handler. */
    public static void register() {
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, TYPE, STREAM_CODEC, (sync, context) -> {
            CosArmorAPI.getCAStacksClient(sync.uuid()).setStackInSlot(sync.slot(), sync.stack());
            CosArmorAPI.getCAStacksClient(sync.uuid()).setSkinArmor(sync.slot(), sync.isSkinArmor());
        });
    }

    @Override
    public Type<PayloadSyncCosArmor> type() {
        return TYPE;
    }
}
