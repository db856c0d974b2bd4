/*
 * Reaches the Curios accessories mod purely through reflection, so it can list, draw and hide a
 * player's accessories when Curios is present and does nothing otherwise. resolve() looks up the
 * needed classes, methods and constructors once and caches them in an Api record, or in the
 * MISSING sentinel. A later failure while reading or toggling also switches to MISSING and logs a
 * warning once. accessories() reads the player's slots in slot-name order, and pieces, piece and
 * render all number that list's non-cosmetic entries from FIRST_PIECE, so a piece number means the
 * same accessory across these calls while the inventory is unchanged.
 */
package com.zentaza.mod.client.rendering;

import com.zentaza.mod.client.services.LocalHiddenArmor;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Draws the Curios accessories that are shown on the player, on the preview and the stand alike, through Curios's own
 * renderer registry.
 */
@OnlyIn(Dist.CLIENT)
public final class CuriosPreview {

    /** The piece number of the first accessory; later accessories follow it. */
    public static final int FIRST_PIECE = 256;
    /** The most accessory pieces offered. */
    private static final int MAX_PIECES = 64;

    /**
     * Fully qualified name of Curios's render layer. It is compared with a layer's runtime class
     * name, so no Curios class has to be loaded for the check.
     */
    private static final String LAYER =
            "top.theillusivec4.curios.client.render.CuriosLayer";
    private static final boolean ERA = false;

    /** The reflected Curios API, or {@link #MISSING} when it cannot be used. */
    @Nullable
    private static volatile Api api;

    private CuriosPreview() {
    }

    /** Whether the accessories are drawn here instead of by the given layer: Curios's own, while its API works. */
    static boolean drawsInstead(Object layer) {
        // Once the API is absent or has failed, this returns false, leaving Curios's own layer to
        // draw the accessories.
        return api() != MISSING && LAYER.equals(layer.getClass().getName());
    }

    /**
     * Only the lower bound is checked here; piece() also rejects numbers at or above FIRST_PIECE +
     * MAX_PIECES.
     */
    public static boolean isAccessory(int piece) {
        return piece >= FIRST_PIECE;
    }

    /** The player's accessory pieces, numbered as {@link #render} numbers them, at most {@link #MAX_PIECES}. */
    public static int[] pieces(@Nullable LivingEntity player) {
        // Hidden accessories keep their number too; cosmetic stacks take none.
        int count = player == null ? 0
                : (int) Math.min(MAX_PIECES, accessories(player).stream().filter(a -> !a.cosmetic()).count());
        // Example: three non-cosmetic accessories and one cosmetic give [256, 257, 258]. With more
        // than 64 non-cosmetic ones, only 256 to 319 are returned.
        return java.util.stream.IntStream.range(FIRST_PIECE, FIRST_PIECE + count).toArray();
    }

    /**
     * An unknown or out-of-range piece gives ItemStack.EMPTY rather than null.
     */
    public static ItemStack stack(@Nullable LivingEntity player, int piece) {
        Accessory accessory = piece(player, piece);
        return accessory == null ? ItemStack.EMPTY : accessory.stack();
    }

    /**
     * False for a piece with no accessory; otherwise this is Curios's render flag for that slot
     * index.
     */
    public static boolean shown(@Nullable LivingEntity player, int piece) {
        Accessory accessory = piece(player, piece);
        return accessory != null && accessory.shown();
    }

    /** The armour piece, when a shown accessory sits in its slot; else none. */
    public static int covering(@Nullable LivingEntity player, int armorPiece) {
        // Maps the armour piece to a Curios slot name, and any other value yields 0. A cosmetic
        // stack in the matching slot always counts as shown.
        String slot = switch (armorPiece) {
            case LocalHiddenArmor.HEAD -> "head";
            case LocalHiddenArmor.CHEST -> "body";
            case LocalHiddenArmor.LEGS -> "legs";
            case LocalHiddenArmor.FEET -> "feet";
            default -> null;
        };
        if (player == null || slot == null) {
            return 0;
        }
        return accessories(player).stream().anyMatch(a -> a.shown() && a.slot().equals(slot)) ? armorPiece : 0;
    }

    /** Hides or shows an accessory through Curios's own packet. */
    public static boolean toggle(@Nullable LivingEntity player, int piece) {
        Accessory accessory = piece(player, piece);
        Api curios = api();
        if (accessory == null || curios == MISSING) {
            return false;
        }
        try {
            // The packet carries the accessory's slot name and its index within that slot.
            Object packet = curios.togglePacket().newInstance(accessory.slot(), accessory.index());
            // On Forge, the channel instance sends the packet. On NeoForge, the static
            // sendToServer takes the packet plus a varargs array, filled here with an empty array
            // of that parameter's component type.
            if (curios.forgeChannel() != null) {
                curios.forgeSend().invoke(curios.forgeChannel(), packet);
            } else {
                Object others = Array.newInstance(curios.neoSend().getParameterTypes()[1].getComponentType(), 0);
                curios.neoSend().invoke(null, packet, others);
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            fail(failure);
            return false;
        }
    }

    /** Draws the shown accessories as Curios's layer does, except the piece left out. */
    static void render(LivingEntity player, Object renderer, Object poseStack, Object buffers, int light,
            int leftOut) {
        // Example: A is non-cosmetic and shown, B is cosmetic, C is non-cosmetic and hidden, D is
        // non-cosmetic and shown, and leftOut is 258. A takes 256 and is drawn, B takes no number
        // and is drawn, C takes 257 and is skipped, and D takes 258 and is left out.
        List<Accessory> accessories = accessories(player);
        int piece = FIRST_PIECE;
        for (Accessory accessory : accessories) {
            // Cosmetic entries get 0, which is never a piece number, so they are always drawn and
            // can never be left out.
            int slotNumber = accessory.cosmetic() ? 0 : piece++;
            if (!accessory.cosmetic() && !accessory.shown()) {
                continue; // Hidden accessories still take their piece number, but draw nothing.
            }
            if (slotNumber != 0 && slotNumber == leftOut) {
                continue; // The piece left out is not drawn.
            }
            draw(player, accessory, renderer, poseStack, buffers, light);
        }
    }

    /** Draws one accessory piece; a piece without one draws nothing. */
    static void renderPiece(LivingEntity player, int piece, Object renderer, Object poseStack, Object buffers,
            int light) {
        // No shown check is made here, so the piece is drawn even when Curios has it hidden.
        Accessory accessory = piece(player, piece);
        if (accessory != null) {
            draw(player, accessory, renderer, poseStack, buffers, light);
        }
    }

    /**
     * Builds Curios's slot context for the accessory and calls its renderer, with the player's
     * tick count as the only value that changes over time. Failures here do not go through fail(),
     * so a failing renderer throws to the caller and does not disable the API.
     */
    private static void draw(LivingEntity player, Accessory accessory, Object renderer, Object poseStack,
            Object buffers, int light) {
        Api curios = api();
        try {
            Object context = curios.slotContext()
                    .newInstance(accessory.slot(), player, accessory.index(), accessory.cosmetic(), true);
            curios.render().invoke(accessory.renderer(), accessory.stack(), context, poseStack, renderer, buffers,
                    light, 0.0F, 0.0F, 1.0F, (float) player.tickCount, 0.0F, 0.0F);
        } catch (ReflectiveOperationException failure) {
            // Rethrow the renderer's own failure, unwrapped from the reflective call.
            Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof LinkageError linkage) {
                throw linkage;
            }
            throw new IllegalStateException(cause);
        }
    }

    @Nullable
    private static Accessory piece(@Nullable LivingEntity player, int piece) {
        // Rejects a null player and any number outside 256 to 319.
        if (player == null || !isAccessory(piece) || piece >= FIRST_PIECE + MAX_PIECES) {
            return null;
        }
        // Counted as render counts: non-cosmetic accessories only, from FIRST_PIECE.
        int number = FIRST_PIECE;
        // Rescans the inventory on every call. The counter advances only on non-cosmetic entries,
        // matching render().
        for (Accessory accessory : accessories(player)) {
            if (!accessory.cosmetic() && number++ == piece) {
                return accessory;
            }
        }
        return null;
    }

    /**
     * The player's accessories that have a renderer, by slot name: a slot's cosmetic stack if it has one, else its real
     * stack.
     */
    private static List<Accessory> accessories(LivingEntity player) {
        Api curios = api();
        if (curios == MISSING) {
            return Collections.emptyList();
        }
        try {
            // getCuriosInventory is static, hence the null receiver.
            Object inventory = curios.inventory().invoke(null, player);
            // The inventory is either an Optional or a value that resolves to one.
            Optional<?> handler = inventory instanceof Optional<?> optional
                    ? optional
                    : (Optional<?>) inventory.getClass().getMethod("resolve").invoke(inventory);
            if (handler.isEmpty()) {
                return Collections.emptyList();
            }
            // Copying into a TreeMap orders the slots by name, which keeps the piece numbering
            // independent of the iteration order of Curios's own map.
            Map<String, ?> curiosBySlot = new TreeMap<>((Map<String, ?>) curios.curios().invoke(handler.get()));
            List<Accessory> accessories = new ArrayList<>();
            for (Map.Entry<String, ?> entry : curiosBySlot.entrySet()) {
                Object handlerOfSlot = entry.getValue();
                Object stacks = curios.stacks().invoke(handlerOfSlot);
                Object cosmetics = curios.cosmetics().invoke(handlerOfSlot);
                // The render flags may be fewer than the slots; a slot without a flag counts as
                // hidden.
                List<Boolean> renders = (List<Boolean>) curios.renders().invoke(handlerOfSlot);
                int slots = (int) curios.slots().invoke(stacks);
                for (int i = 0; i < slots; i++) {
                    boolean shown = renders.size() > i && Boolean.TRUE.equals(renders.get(i));
                    ItemStack stack = (ItemStack) curios.stackInSlot().invoke(cosmetics, i);
                    // A non-empty cosmetic stack takes precedence over the real stack and marks
                    // the entry cosmetic.
                    boolean cosmetic = !stack.isEmpty();
                    if (!cosmetic) {
                        stack = (ItemStack) curios.stackInSlot().invoke(stacks, i);
                    }
                    if (stack.isEmpty()) {
                        continue;
                    }
                    // Items with no registered renderer are left out entirely, so they neither
                    // draw nor take a piece number.
                    Optional<?> renderer = (Optional<?>) curios.renderer().invoke(null, stack.getItem());
                    if (renderer.isPresent()) {
                        // Cosmetic entries are stored as shown, whatever their render flag.
                        accessories.add(new Accessory(entry.getKey(), i, stack, cosmetic, cosmetic || shown,
                                renderer.get()));
                    }
                }
            }
            return accessories;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // A failure part-way through discards everything read so far and disables the API.
            fail(failure);
            return Collections.emptyList();
        }
    }

    /**
     * Resolves on first use and caches the result in the volatile field. MISSING is cached too, so
     * an absent Curios is probed only once.
     */
    private static Api api() {
        Api resolved = api;
        if (resolved == null) {
            resolved = resolve();
            api = resolved;
        }
        return resolved;
    }

    /**
     * Warns only on the first failure, since later calls find MISSING already set.
     */
    private static void fail(Throwable error) {
        if (api != MISSING) {
            api = MISSING;
            ZentaZaInfo.LOGGER.warn(
                    "The skin menu cannot hide Curios accessories; it draws them as Curios does", error);
        }
    }

    /**
     * Classes are loaded with initialize set to false, so probing runs none of Curios's static
     * initialisers.
     */
    private static Api resolve() {
        try {
            ClassLoader loader = CuriosPreview.class.getClassLoader();
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi", false, loader);
            Class<?> itemHandler = Class.forName(
                    "top.theillusivec4.curios.api.type.capability.ICuriosItemHandler", false, loader);
            Class<?> stacksHandler = Class.forName(
                    "top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler", false, loader);
            Class<?> dynamicHandler = Class.forName(
                    "top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler", false, loader);
            Class<?> registry = Class.forName(
                    "top.theillusivec4.curios.api.client.CuriosRendererRegistry", false, loader);
            Class<?> curioRenderer = Class.forName(
                    "top.theillusivec4.curios.api.client.ICurioRenderer", false, loader);
            Class<?> slotContext = Class.forName(
                    "top.theillusivec4.curios.api.SlotContext", false, loader);
            Class<?> toggle = Class.forName(
                    "top.theillusivec4.curios.common.network.client.CPacketToggleRender", false, loader);
            // The render overload is picked by its arity.
            Method render = null;
            for (Method method : curioRenderer.getMethods()) {
                if (method.getName().equals("render") && method.getParameterCount() == 12) {
                    render = method;
                }
            }
            if (render == null) {
                return MISSING;
            }
            Object forgeChannel = null;
            Method forgeSend = null;
            Method neoSend = null;
            // Forge path: a static INSTANCE channel whose class has sendToServer(Object).
            try {
                Class<?> network = Class.forName(
                        "top.theillusivec4.curios.common.network.NetworkHandler", false, loader);
                Field instance = network.getField("INSTANCE");
                forgeChannel = instance.get(null);
                forgeSend = forgeChannel == null ? null : forgeChannel.getClass()
                        .getMethod("sendToServer", Object.class);
            } catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException notForge) {
                forgeChannel = null;
            }
            // NeoForge path, taken when no Forge channel and send method were found: a static
            // two-parameter sendToServer on PacketDistributor.
            if (forgeChannel == null || forgeSend == null) {
                forgeChannel = null;
                // If this class is absent as well, the outer ClassNotFoundException branch returns
                // MISSING without a warning.
                Class<?> distributor = Class.forName(
                        "net.neoforged.neoforge.network.PacketDistributor", false, loader);
                for (Method method : distributor.getMethods()) {
                    if (method.getName().equals("sendToServer")
                            && method.getParameterCount() == 2) {
                        neoSend = method;
                    }
                }
                if (neoSend == null) {
                    return MISSING;
                }
            }
            return new Api(curiosApi.getMethod("getCuriosInventory", LivingEntity.class),
                    itemHandler.getMethod("getCurios"), stacksHandler.getMethod("getStacks"),
                    stacksHandler.getMethod("getCosmeticStacks"), stacksHandler.getMethod("getRenders"),
                    dynamicHandler.getMethod("getSlots"), dynamicHandler.getMethod("getStackInSlot", int.class),
                    registry.getMethod("getRenderer", Item.class), render,
                    slotContext.getConstructor(String.class, LivingEntity.class, int.class, boolean.class,
                            boolean.class), toggle.getConstructor(String.class, int.class),
                    forgeChannel, forgeSend, neoSend);
        } catch (ClassNotFoundException absent) {
            // Curios is not installed.
            return MISSING;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError changed) {
            // Curios is there, but its API is not the one expected.
            ZentaZaInfo.LOGGER.warn(
                    "The skin menu cannot hide Curios accessories; it draws them as Curios does", changed);
            return MISSING;
        }
    }

    /**
     * Sentinel for an unusable API, compared by identity.
     */
    private static final Api MISSING = new Api(null, null, null, null, null, null, null, null,
            null, null, null, null, null, null);

    /**
     * One displayed Curios stack: its slot name, its index within that slot, the stack drawn,
     * whether it came from the cosmetic stacks, whether it is drawn, and its Curios renderer.
     */
    record Accessory(String slot, int index, ItemStack stack, boolean cosmetic, boolean shown,
                     Object renderer) {
    }

    /**
     * Reflected Curios members. resolve() fills either forgeChannel and forgeSend or neoSend, and
     * leaves the other path null.
     */
    private record Api(Method inventory, Method curios, Method stacks, Method cosmetics, Method renders, Method slots,
                       Method stackInSlot, Method renderer, Method render, Constructor<?> slotContext,
                       Constructor<?> togglePacket, @Nullable Object forgeChannel, @Nullable Method forgeSend,
                       @Nullable Method neoSend) {
    }
}
