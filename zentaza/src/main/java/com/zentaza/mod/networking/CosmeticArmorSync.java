package com.zentaza.mod.networking;

import com.zentaza.mod.platform.ZentaZaInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps Cosmetic Armor Reworked's synced pieces from players they are hidden from. Each sync payload
 * carries one slot of one player.
 *
 * <p>The payload is referenced by name and read through its record accessors, so nothing here
 * links against Cosmetic Armor Reworked. A payload that is replaced is rebuilt with its own
 * constructor and an empty cosmetic.</p>
 */
final class CosmeticArmorSync {

    /**
     * Classes are matched by name only, so this class never loads them directly.
     */
    private static final String PAYLOAD = "lain.mods.cos.impl.network.payload.PayloadSyncCosArmor";
    private static final String API = "lain.mods.cos.api.CosArmorAPI";
    private static final String OBJECTS = "lain.mods.cos.impl.ModObjects";
    /** CosArmor's four slots, one packet per slot. */
    private static final int SLOTS = 4;

    /**
     * @param player is the accessor of the payload's player {@link UUID}
     * @param slot is the accessor of the payload's slot index
     * @param hidden is the accessor of the payload's boolean component
     * @param create rebuilds the payload with an empty cosmetic
     */
    private record Sync(Method player, Method slot, Method hidden, Constructor<?> create) {
    }

    /**
     * Marker for a payload that could not be read. Once it is cached, filter passes every packet
     * through unchanged.
     */
    private static final Sync UNKNOWN = new Sync(null, null, null, null);

    /**
     * null means not resolved yet. Two threads resolving at the same time reach the same result,
     * and the last write wins.
     */
    @Nullable
    private static volatile Sync sync;

    /**
     * Once set, resend does nothing for the rest of the run.
     */
    private static volatile boolean resendFailed;

    private CosmeticArmorSync() {
    }

    /**
     * Replaces a cosmetic armor sync about another player, whose cosmetic in that slot is hidden
     * from the recipient, with one carrying an empty stack, and touches no other packet.
     */
    static Packet<?> filter(Packet<?> packet, ServerPlayer recipient, ToIntFunction<UUID> hidden) {
        if (!(packet instanceof ClientboundCustomPayloadPacket custom)) return packet;
        Object payload = custom.payload();
        if (payload == null || !PAYLOAD.equals(payload.getClass().getName())) return packet;
        // The first payload class seen fixes the cached layout; later calls return that cache and
        // ignore the class.
        Sync fields = sync(payload.getClass());
        if (fields == UNKNOWN) return packet;
        try {
            UUID player = (UUID) fields.player().invoke(payload);
            int slot = ((Number) fields.slot().invoke(payload)).intValue();
            // A player's own sync, or one with no player, is never changed.
            if (player == null || player.equals(recipient.getUUID())) return packet;
            // Only the four armor slots have a cosmetic bit in the mask.
            if (slot < 0 || slot >= SLOTS) return packet;
            // The mask read is the subject's. For slot 2 the bit checked is cosmetic(1 << 2) =
            // cosmetic(4) = 64.
            if (!HiddenArmor.hides(hidden.applyAsInt(player), HiddenArmor.cosmetic(1 << slot))) return packet;
            // Keeps the player, the slot and the boolean component, and swaps in only the empty
            // stack.
            Object without = fields.create().newInstance(
                    player, slot, fields.hidden().invoke(payload), ItemStack.EMPTY);
            return new ClientboundCustomPayloadPacket((CustomPacketPayload) without);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // Any failure stops filtering for the rest of the run, and this packet goes out
            // unchanged.
            sync = UNKNOWN;
            ZentaZaInfo.LOGGER.warn(
                    "Quick Skin cannot hide Cosmetic Armor Reworked's pieces from other players", error);
            return packet;
        }
    }

    /**
     * Has Cosmetic Armor Reworked announce every slot of the subject again, so that trackers get
     * the pieces as they are hidden now. Gives up for good after the first failure.
     */
    static void resend(ServerPlayer subject) {
        if (resendFailed) return;
        ClassLoader loader = CosmeticArmorSync.class.getClassLoader();
        try {
            Class<?> api;
            try {
                // initialize = false looks the class up without running its static initializer.
                // When the mod is absent this returns without setting resendFailed.
                api = Class.forName(API, false, loader);
            } catch (ClassNotFoundException absent) {
                return;
            }
            UUID player = subject.getUUID();
            // getCAStacks is static, so it is invoked with a null receiver.
            Object inventory = api.getMethod("getCAStacks", UUID.class).invoke(null, player);
            Object manager = Class.forName(OBJECTS, false, loader).getField("invMan").get(null);
            // Looks up onInventoryChanged(UUID, inventory, int) on the manager or its superclasses.
            Method changed = null;
            // The search stops at the first class that declares a match, and within that class the
            // last match wins. The second parameter is checked against the actual inventory
            // because its type is not linked here.
            for (Class<?> type = manager.getClass(); type != null && changed == null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (!method.getName().equals("onInventoryChanged")
                            || method.getParameterCount() != 3
                            || method.getParameterTypes()[0] != UUID.class
                            || method.getParameterTypes()[2] != int.class
                            || !method.getParameterTypes()[1].isInstance(inventory)) continue;
                    changed = method;
                }
            }
            if (changed == null) throw new NoSuchMethodException("onInventoryChanged");
            // The method may not be public.
            changed.setAccessible(true);
            // One call per slot, matching one sync packet per slot.
            for (int slot = 0; slot < SLOTS; slot++) {
                changed.invoke(manager, player, inventory, slot);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            resendFailed = true;
            ZentaZaInfo.LOGGER.warn(
                    "Quick Skin cannot have Cosmetic Armor Reworked show other players what a player hides now",
                    error);
        }
    }

    /**
     * The result is cached after the first call, including UNKNOWN, so a failed lookup is logged
     * only once.
     */
    private static Sync sync(Class<?> type) {
        Sync resolved = sync;
        if (resolved != null) return resolved;
        try {
            // getRecordComponents returns null for a class that is not a record.
            RecordComponent[] components = type.getRecordComponents();
            if (components == null || components.length != 4
                    || components[0].getType() != UUID.class
                    || components[1].getType() != int.class
                    || components[2].getType() != boolean.class
                    || components[3].getType() != ItemStack.class) {
                // Thrown into its own catch, so a wrong layout shares the log and UNKNOWN path.
                throw new NoSuchMethodException(type.getName() + " is not (UUID, int, boolean, ItemStack)");
            }
            // The canonical constructor, taking the components in record order.
            Constructor<?> create = type.getDeclaredConstructor(
                    UUID.class, int.class, boolean.class, ItemStack.class);
            create.setAccessible(true);
            resolved = new Sync(components[0].getAccessor(), components[1].getAccessor(),
                    components[2].getAccessor(), create);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            ZentaZaInfo.LOGGER.warn(
                    "Quick Skin cannot hide Cosmetic Armor Reworked's pieces from other players", error);
            resolved = UNKNOWN;
        }
        sync = resolved;
        return resolved;
    }
}
