package com.zentaza.mod.client.rendering;

import com.google.common.cache.Cache;
import com.zentaza.mod.client.services.LocalHiddenArmor;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Deque;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The skin menu's view of Cosmetic Armor Reworked (CAR). CAR is optional, so its API is reached by reflection and by name;
 * when it is missing or has changed, everything here falls back to showing the armour worn.
 */
@OnlyIn(Dist.CLIENT)
public final class CosmeticArmorPreview {

    /** By name, because CAR is optional and may not be there. */
    private static final String API = "lain.mods.cos.api.CosArmorAPI";
    private static final String STACKS = "lain.mods.cos.api.inventory.CAStacksBase";
    private static final String RENDER_HANDLER =  "lain.mods.cos.impl.client.PlayerRenderHandler";
    private static final String FORGE_OBJECTS = "lain.mods.cos.impl.ModObjects";
    private static final String FORGE_PACKET  = "lain.mods.cos.impl.network.packet.PacketSetSkinArmor";
    private static final String FORK_PLATFORM = "lain.mods.cos.impl.platform.PlatformHelper";
    private static final String FORK_PAYLOAD  = "lain.mods.cos.impl.network.payload.PayloadSetSkinArmor";

    /** 0b11110000: the cosmetic pieces, each a slot bit shifted left by 4. */
    private static final int COSMETICS = 0xF0;

    @Nullable
    private static volatile Api api;
    /**
     * Sentinel compared by identity. A null api means not yet resolved, while MISSING means
     * resolved and unusable.
     */
    private static final Api MISSING = new Api(null, null, null, null, null, null);

    @Nullable
    private static volatile Sender sender;
    private static final Sender NO_SENDER = new Sender(null, null, null, null);

    private CosmeticArmorPreview() {}

    /** Runs {@code draw} for the player. */
    static void wearing(Player player, Runnable draw) {
        wearing(player, 0, draw);
    }

    /** As {@link #wearing(Player, Runnable)}, with {@code shown} the pieces the preview draws. */
    static void wearing(Player player, int shown, Runnable draw) {
        wearing(player, shown, () -> {
            draw.run();
            return null;
        });
    }

    /** As above, but returning whatever drawing does. */
    static <T> T wearing(Player player, Supplier<T> draw) {
        return wearing(player, 0, draw);
    }

    /**
     * As above, with {@code shown} the pieces the preview draws. Afterwards CAR's render handler puts back what it
     * swapped for the draw, since the preview never posts the event that would have it do so.
     */
    static <T> T wearing(Player player, int shown, Supplier<T> draw) {
        try {
            return draw.get();
        } finally {
            showWorn(player);
        }
    }

    /** The piece a value names, whether it is the bit itself or its {@code bit << 4}. */
    public static int slotOf(int piece) {
        // Values 1..15 are returned as they are. A non-zero value with bits only in 0xF0 is
        // shifted down, so 0x40 gives 4. Anything else, such as 0x120, comes back unchanged.
        return piece > 0 && piece < 16 ? piece : (piece & COSMETICS) == piece && piece != 0 ? (piece >> 4) : piece;
    }

    /** Is this one of the cosmetic pieces? */
    public static boolean isCosmetic(int piece) {
        // 0x10 is cosmetic; 0x01 and 0x110 are not.
        return piece != 0 && (piece & COSMETICS) == piece;
    }

    /** The cosmetic piece the player wears in this slot. */
    public static ItemStack cosmeticStack(@Nullable Player player, int piece) {
        int slot = slotOf(piece);
        Object stacks = slot > 0 && slot < 16 ? stacks(player) : null;
        if (stacks == null) return ItemStack.EMPTY;
        try {
            // Not drawnCosmetic: a piece hidden locally is still worn; cosmeticShown tests hiding.
            ItemStack cosmetic = (ItemStack) api.stackInSlot().invoke(stacks, slot(slot));
            return cosmetic == null ? ItemStack.EMPTY : cosmetic;
        } catch (ReflectiveOperationException | RuntimeException error) {
            fail(error);
            return ItemStack.EMPTY;
        }
    }

    /** Is the cosmetic piece drawn right now (not hidden, worn)? */
    public static boolean cosmeticShown(@Nullable Player player, int piece) {
        int slot = slotOf(piece);
        // Hiding is tested on the shifted bit, so slot 2 is checked against 0x20.
        return slot > 0 && slot < 16
                && (hiddenCosmetics() & (slot << 4)) == 0
                && !cosmeticStack(player, slot).isEmpty()
                && !hides(player, slot);
    }

    /** The pieces whose cosmetic is drawn, as slot bits. */
    public static int cosmeticsShown(@Nullable Player player) {
        int shown = 0;
        // Visits the single bits 1, 2, 4 and 8 only.
        for (int slot = 1; slot < 16; slot <<= 1) {
            if (cosmeticShown(player, slot)) {
                shown |= slot;
            }
        }
        return shown;
    }

    /*
     * What CAR draws from these stacks in this slot. A cosmetic armour piece hidden locally is left out, but only for the local
     * player's own stacks.
     */
    public static ItemStack drawnCosmetic(Object stacks, int slot) {
        ItemStack cosmetic;
        try {
            // api() must run first: it fills the api field that the rest of the line reads.
            cosmetic = api() == MISSING ? ItemStack.EMPTY : (ItemStack) api.stackInSlot().invoke(stacks, slot);
        } catch (ReflectiveOperationException | RuntimeException error) {
            fail(error);
            return ItemStack.EMPTY;
        }
        // Here slot is an index 0..3, not a bit, and 1 << slot + 4 parses as 1 << (slot + 4), so
        // index 2 tests 0x40.
        if (cosmetic != null && !cosmetic.isEmpty() && slot >= 0 && slot <= 3
                && (hiddenCosmetics() & 1 << slot + 4) != 0) {
            Player local = Minecraft.getInstance().player;
            // Identity against the local player's own stacks, so other players' cosmetics stay
            // drawn.
            return local != null && stacks == stacks(local) ? ItemStack.EMPTY : cosmetic;
        }
        // A null from the reflective call is treated as no piece.
        return cosmetic == null ? ItemStack.EMPTY : cosmetic;
    }

    /** Is the cosmetic piece hidden from the drawn player? */
    public static boolean hides(@Nullable Player player, int piece) {
        int slot = slotOf(piece);
        Object stacks = slot > 0 && slot < 16 ? stacks(player) : null;
        if (stacks == null) return false;
        try {
            // CAR's "skin armour" switch of the slot hides its cosmetic piece.
            return (boolean) api.isSkinArmor().invoke(stacks, slot(slot));
        } catch (ReflectiveOperationException | RuntimeException error) {
            fail(error);
            return false;
        }
    }

    /** The locally hidden pieces, confined to cosmetics. */
    private static int hiddenCosmetics() { return LocalHiddenArmor.inEffect() & COSMETICS; }

    /** Hides the piece, or shows it again. */
    public static boolean toggle(@Nullable Player player, int piece) {
        return setHidden(player, piece, !hides(player, piece));
    }

    /**
     * Hides the piece (false: shows it) for the local player, in CAR's stacks and on the server. True when the request
     * was sent.
     */
    public static boolean setHidden(@Nullable Player player, int piece, boolean hide) {
        int slot = slotOf(piece);
        if (player == null || player != Minecraft.getInstance().player || slot <= 0 || slot >= 16) return false;
        Sender send = sender();
        Object stacks = send == NO_SENDER ? null : stacks(player);
        if (stacks == null) return false;
        try {
            int index = slot(slot);
            send.setSkinArmor().invoke(stacks, index, hide);
            send.send().invoke(send.target(), send.packet().newInstance(index, hide));
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Given up on like a failed lookup, so only this first failure is logged.
            sender = NO_SENDER;
            ZentaZaInfo.LOGGER.warn("The skin menu cannot hide Cosmetic Armor Reworked's armour", error);
            return false;
        }
    }

    /** Runs the put-back actions CAR's render handler has queued for this player. */
    public static void showWorn(@Nullable Player player) {
        Api api = api();
        // No put-back queue was found, so there is nothing to run.
        if (player == null || api.putBackOf() == null) {
            return;
        }
        try {
            // getIfPresent gives null for a player with nothing queued, which fails the
            // instanceof. poll empties the queue, so each action runs once, and entries that are
            // not Runnable are dropped.
            if (api.putBackOf().invoke(api.putBack(), player) instanceof Deque<?> details) for (Object detail; (detail = details.poll()) != null; ) if (detail instanceof Runnable undo) undo.run();
        } catch (ReflectiveOperationException | RuntimeException error) {
            fail(error);
        }
    }

    /** The index of the lowest slot bit of this piece. */
    private static int slot(int piece) { return Integer.numberOfTrailingZeros(piece & 0x0F); }

    /** The player's cosmetic armour stacks, unless CAR is missing or disabled. */
    @Nullable
    private static Object stacks(@Nullable Player player) {
        Api api = api();
        if (api == MISSING || player == null) return null;
        try {
            // A static field, hence the null receiver. While CAR's rendering is switched off,
            // there are no stacks.
            if (api.disabled() != null && api.disabled().getBoolean(null))  return null;
            return api.stacksOf().invoke(null, player.getUUID());
        } catch (ReflectiveOperationException | RuntimeException error) {
            fail(error);
            return null;
        }
    }

    /**
     * Resolved lazily. Two threads may both resolve, and the last write stays.
     */
    private static Api api() {
        Api resolved = api;
        if (resolved == null) {
            resolved = resolve();
            api = resolved;
        }
        return resolved;
    }

    /** Gives up on CAR's API after a reflective call failed, warning once. */
    private static void fail(Throwable error) {
        // After this, api is never null again, so api() does not resolve anew. Only the first
        // failure is logged.
        if (api != MISSING) {
            api = MISSING;
            ZentaZaInfo.LOGGER.warn("The skin menu cannot show Cosmetic Armor Reworked's armour; it shows the armour worn", error);
        }
    }

    private static Api resolve() {
        ClassLoader loader = CosmeticArmorPreview.class.getClassLoader();
        try {
            // Lookups pass false so that finding a class does not initialise it.
            Class<?> apiClass = Class.forName(API, false, loader), stacks = Class.forName(STACKS, false, loader);

            // Best effort, and independent of the rest: the render handler's switch and put-back queue.
            Field disabled = null;
            Object putBack = null;
            Method putBackOf = null;
            try {
                Class<?> handler = Class.forName(RENDER_HANDLER, false, loader);
                disabled = handler.getField("Disabled");
                // The queue is only sought on an enum handler, read from its first constant.
                // Otherwise putBack stays null.
                Object instance = handler.isEnum() ? handler.getEnumConstants()[0] : null;
                for (Field field : handler.getDeclaredFields()) {
                    // Takes an instance Cache field whose generic type mentions Deque. If several
                    // match, the last one wins.
                    if (instance != null && !Modifier.isStatic(field.getModifiers()) && Cache.class.isAssignableFrom(field.getType()) && field.getGenericType().getTypeName().contains("Deque")) {
                        field.setAccessible(true);
                        putBack = field.get(instance);
                        putBackOf = Cache.class.getMethod("getIfPresent", Object.class);
                    }
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}

            // putBackOf is kept only with a queue, so a null putBackOf means no put-back.
            return new Api(apiClass.getMethod("getCAStacksClient", UUID.class),
                           stacks.getMethod("getStackInSlot", int.class), stacks.getMethod("isSkinArmor", int.class),
                           disabled, putBack, putBack == null ? null : putBackOf);
        } catch (ClassNotFoundException absent) {
            return MISSING;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException changed) {
            ZentaZaInfo.LOGGER.warn("The skin menu cannot show Cosmetic Armor Reworked's armour; it shows the armour worn", changed);
            return MISSING;
        }
    }

    /** CAR's API as resolved by reflection. */
    private record Api(Method stacksOf, Method stackInSlot, Method isSkinArmor, @Nullable Field disabled, @Nullable Object putBack, @Nullable Method putBackOf) {}

    /** The means to tell the server which pieces are hidden, resolved once. */
    private static Sender sender() {
        // NO_SENDER is cached too, so a failed lookup is not retried.
        Sender resolved = sender;
        if (resolved == null) {
            resolved = resolveSender();
            sender = resolved;
        }
        return resolved;
    }

    private static Sender resolveSender() {
        ClassLoader loader = CosmeticArmorPreview.class.getClassLoader();
        try {
            Method setSkinArmor = Class.forName(STACKS, false, loader).getMethod("setSkinArmor", int.class, boolean.class);
            try {
                // A ClassNotFoundException for either the payload or the platform class falls back
                // to the Forge packet. A missing constructor does not: it reaches the outer catch.
                Constructor<?> payload = Class.forName(FORK_PAYLOAD, false, loader).getConstructor(int.class, boolean.class);
                return new Sender(setSkinArmor, payload, null, staticSend(Class.forName(FORK_PLATFORM, false, loader)));
            } /*
               * No payload class: fall back to the Forge packet and its network channel.
               */
            catch (ClassNotFoundException original) {
                Constructor<?> packet = Class.forName(FORGE_PACKET, false, loader).getConstructor(int.class, boolean.class);
                Object network = Class.forName(FORGE_OBJECTS, false, loader).getField("network").get(null);
                for (Method method : network.getClass().getMethods()) {
                    // For a constructor, getDeclaringClass is the packet class itself. The
                    // parameter must accept it.
                    if (method.getName().equals("sendToServer") && method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(packet.getDeclaringClass())) {
                        return new Sender(setSkinArmor, packet, network, method);
                    }
                }
                // Reaches the outer catch: logged once, and NO_SENDER is cached.
                throw new NoSuchMethodException("sendToServer");
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException changed) {
            ZentaZaInfo.LOGGER.warn("The skin menu cannot hide Cosmetic Armor Reworked's armour", changed);
            return NO_SENDER;
        }
    }

    private static Method staticSend(Class<?> platform) throws NoSuchMethodException {
        for (Method method : platform.getMethods()) {
            // The first static one-argument sendToServer is used, in whatever order getMethods
            // returns.
            if (method.getName().equals("sendToServer") && method.getParameterCount() == 1 && Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        throw new NoSuchMethodException("sendToServer");
    }

    /**
     * target is null when send is static.
     */
    private record Sender(Method setSkinArmor, Constructor<?> packet, @Nullable Object target, Method send) {

        @Nullable
        public Object target() { return target; }
    }
}
