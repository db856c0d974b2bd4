/*
 * Tracks which armour pieces each player hides and rewrites outgoing packets so that other viewers
 * see those pieces as empty. A concurrent map from player UUID to a mask and the connection that
 * set it is the shared state. request updates the map and, when the server config allows hiding,
 * resends vanilla equipment or cosmetic state for whichever group of bits changed. filter applies
 * the map to each outbound packet per recipient, and playerLeft drops an entry only when the
 * departing connection is the one that stored it.
 */
package com.zentaza.mod.networking;

import com.mojang.datafixers.util.Pair;
import com.zentaza.mod.config.ServerConfig;
import com.zentaza.mod.networking.protocol.ProtocolCapability;
import com.zentaza.mod.networking.protocol.ProtocolProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side hidden armour. A player who hides armour pieces keeps them equipped; every other
 * viewer is sent equipment packets in which those pieces are empty.
 */
public final class ServerHiddenArmor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerHiddenArmor.class);
    /**
     * Slot order used by resend, which sends all four armour slots in one packet.
     */
    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /**
     * The connection is kept so that a leave callback can tell this session from a newer one for
     * the same UUID; the mask uses the bits given by piece in its low four bits and cosmetic
     * pieces in the next four.
     */
    private record Hidden(Object connection, int mask) {}

    /**
     * Holds only nonzero masks, because request removes the entry when the mask becomes 0; that is
     * why filter can skip all work when the map is empty.
     */
    private static final Map<UUID, Hidden> HIDDEN = new ConcurrentHashMap<>();

    private ServerHiddenArmor() {
    }

    /**
     * The payload UUID must be the sender's own, and the sender's profile must accept v2 and
     * support HIDDEN_ARMOR.
     */
    static boolean admits(ServerPlayer sender, UUID playerId) {
        return sender != null && admits(ProtocolNetwork.profile(sender), sender.getUUID(), playerId);
    }

    static boolean admitsMask(ServerPlayer sender, int mask) {
        return admitsMask(sender == null ? null : ProtocolNetwork.profile(sender), mask);
    }

    /**
     * && binds tighter than ||, so a plain valid mask passes for any profile, including null,
     * while a mask with cosmetic bits also needs the cosmetic capability.
     */
    static boolean admitsMask(ProtocolProfile profile, int mask) {
        return HiddenArmor.isValid(mask)
                || profile != null
                && profile.supports(ProtocolCapability.HIDDEN_COSMETIC_ARMOR)
                && HiddenArmor.isValidWithCosmetics(mask);
    }

    static boolean admits(ProtocolProfile profile, UUID senderId, UUID playerId) {
        return profile != null
                && ProtocolNetwork.acceptsV2(profile)
                && profile.supports(ProtocolCapability.HIDDEN_ARMOR)
                && senderId != null
                && senderId.equals(playerId);
    }

    static void request(ServerPlayer player, int mask) {
        if (player == null || !HiddenArmor.isValidWithCosmetics(mask)) {
            return;
        }
        // The map is updated even when hiding is disabled; hidden() and the filters check the
        // config on every read, so the stored mask takes effect if hiding is enabled later.
        Hidden previous = mask == 0
                ? HIDDEN.remove(player.getUUID())
                : HIDDEN.put(player.getUUID(), new Hidden(player.connection, mask));
        int before = previous == null ? 0 : previous.mask();
        // A repeated identical mask sends nothing, and neither does 0 when nothing was stored.
        if (before == mask) {
            return;
        }
        LOGGER.debug("{} hides armour pieces {}", player.getScoreboardName(), mask);
        if (!ServerConfig.getInstance().allowHiddenArmor) {
            return;
        }
        // low four bits: vanilla armour pieces; next four bits: cosmetic pieces
        if (((before ^ mask) & 0xf) != 0) {
            resend(player);
        }
        if (((before ^ mask) & 0xf0) != 0) {
            CosmeticArmorSync.resend(player);
        }
    }

    public static int hidden(UUID playerId) {
        // Reporting 0 while disabled makes the cosmetic filter treat every player as hiding
        // nothing.
        if (!ServerConfig.getInstance().allowHiddenArmor) {
            return 0;
        }
        Hidden h = HIDDEN.get(playerId);
        return h == null ? 0 : h.mask();
    }

    /**
     * Rewrites {@code packet} for one {@code recipient}: an equipment packet about a player who hides
     * pieces from this recipient loses those slots (sent as empty). The change is per recipient, so a
     * new packet is built rather than the original altered. Everything else passes through the
     * cosmetic filter.
     */
    public static Packet<?> filter(Packet<?> packet, ServerPlayer recipient) {
        // Cheap exit for the common case where no player hides anything.
        if (HIDDEN.isEmpty() || recipient == null) {
            return packet;
        }
        if (packet instanceof ClientboundSetEquipmentPacket equipment) {
            return filterEquipment(equipment, recipient);
        }
        if (packet instanceof ClientboundBundlePacket bundle) {
            return filterBundle(bundle, recipient);
        }
        return filterCosmetics(packet, recipient);
    }

    /** Strips hidden cosmetic pieces from a packet the recipient is about to receive. */
    public static Packet<?> filterCosmetics(Packet<?> packet, ServerPlayer recipient) {
        if (HIDDEN.isEmpty() || recipient == null || !ServerConfig.getInstance().allowHiddenArmor) {
            return packet;
        }
        return CosmeticArmorSync.filter(packet, recipient, ServerHiddenArmor::hidden);
    }

    private static Packet<?> filterBundle(ClientboundBundlePacket bundle, ServerPlayer recipient) {
        List<Packet> subPackets = new ArrayList<>();
        boolean changed = false;
        for (Packet<?> sub : bundle.subPackets()) {
            Packet<?> replacement = sub instanceof ClientboundSetEquipmentPacket equipment
                    ? filterEquipment(equipment, recipient)
                    : filterCosmetics(sub, recipient);
            // The filters return the same instance when they change nothing, so an identity check
            // tells whether the bundle must be rebuilt.
            changed |= replacement != sub;
            subPackets.add(replacement);
        }
        return changed ? new ClientboundBundlePacket(subPackets) : bundle;
    }

    private static Packet<?> filterEquipment(
            ClientboundSetEquipmentPacket packet, ServerPlayer recipient) {
        int entityId = packet.getEntity();
        if (entityId == recipient.getId() || !ServerConfig.getInstance().allowHiddenArmor) {
            return packet; // a player always sees their own gear
        }
        // The subject is looked up in the recipient's own level; any entity that is not a player,
        // or cannot be found there, passes through unchanged.
        Entity entity = recipient.level().getEntity(entityId);
        if (!(entity instanceof ServerPlayer subject)) {
            return packet;
        }
        Hidden h = HIDDEN.get(subject.getUUID());
        if (h == null) {
            return packet;
        }
        List<com.mojang.datafixers.util.Pair<EquipmentSlot, ItemStack>> slots = new ArrayList<>();
        boolean changed = false;
        for (var slot : packet.getSlots()) {
            // Only non-empty items in hidden slots are blanked. Slots that are already empty are
            // copied as they are, so they never force a new packet on their own.
            if (HiddenArmor.hides(h.mask(), piece(slot.getFirst())) && !slot.getSecond().isEmpty()) {
                slots.add(com.mojang.datafixers.util.Pair.of(slot.getFirst(), ItemStack.EMPTY));
                changed = true;
            } else {
                slots.add(slot);
            }
        }
        return changed ? new ClientboundSetEquipmentPacket(entityId, slots) : packet;
    }

    /** The mask bit of an armour slot, or 0 for any other slot. */
    private static int piece(EquipmentSlot slot) {
        // The bit layout is head 8, chest 4, legs 2, feet 1. For example, mask 9 hides the helmet
        // and the boots.
        if (slot == EquipmentSlot.HEAD) {
            return 8;
        }
        if (slot == EquipmentSlot.CHEST) {
            return 4;
        }
        if (slot == EquipmentSlot.LEGS) {
            return 2;
        }
        if (slot == EquipmentSlot.FEET) {
            return 1;
        }
        return 0;
    }

    /**
     * Sends the subject's current armour, as copies, to every other player in the same level, so
     * that viewers refresh after the mask changes.
     */
    private static void resend(ServerPlayer subject) {
        List<com.mojang.datafixers.util.Pair<EquipmentSlot, ItemStack>> slots = new ArrayList<>();
        for (EquipmentSlot slot : ARMOR) {
            slots.add(com.mojang.datafixers.util.Pair.of(slot, subject.getItemBySlot(slot).copy()));
        }
        ClientboundSetEquipmentPacket packet =
                new ClientboundSetEquipmentPacket(subject.getId(), slots);
        for (ServerPlayer other : ServerNicknames.server(subject).getPlayerList().getPlayers()) {
            if (other != subject && other.level() == subject.level()) {
                other.connection.send(packet);
            }
        }
    }

    static void playerLeft(UUID playerId, Object connection) {
        Hidden h = HIDDEN.get(playerId);
        if (h != null && h.connection() == connection) {
            // The two-argument remove succeeds only if the entry is still this exact Hidden, so a
            // request stored in between is kept.
            HIDDEN.remove(playerId, h);
        }
    }

    static void clear() {
        HIDDEN.clear();
    }
}
