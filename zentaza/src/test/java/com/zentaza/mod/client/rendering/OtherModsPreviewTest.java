/*
 * Drives the preview's helper classes against the cosmetic armor mod (CAR in the assertions),
 * Curios, NeoForge's player render events, the world-look wing dressing and the renderer pose
 * swap. The tests share the single Minecraft client. Setting its player field makes a player the
 * local one, and leave() clears that field after every test. Several tests change global state:
 * the network actions, the Disabled flag, the Curios renderer registry and the event bus. The
 * network actions and the flag are put back before the test returns.
 */
package com.zentaza.mod.client.rendering;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.client.api.ClientNetworkActions;
import com.zentaza.mod.client.api.ClientNetworkApi;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lain.mods.cos.api.CosArmorAPI;
import lain.mods.cos.api.inventory.CAStacksBase;
import lain.mods.cos.impl.client.PlayerRenderHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.client.render.CuriosLayer;

/** The preview's work with other mods, each through its replacement in stubs/. */
class OtherModsPreviewTest {
    /**
     * The helpers tell the local player's pieces from anyone else's by comparing against this
     * client's player field, as the 'Me' and 'Other' assertions show.
     */
    final Minecraft minecraft = Minecraft.getInstance();
    /**
     * JUnit builds a new instance for each test by default, so each test gets its own random UUID
     * and therefore its own cosmetic stacks.
     */
    final LocalPlayer me = player("Me");

    /**
     * Each call draws a fresh UUID, so two players with the same name still look up separate
     * cosmetic stacks.
     */
    static LocalPlayer player(String name) {
        return new LocalPlayer(new ClientLevel(), new GameProfile(UUID.randomUUID(), name));
    }

    /**
     * Runs after every test, so a local player set by one test never carries into the next through
     * the shared client.
     */
    @AfterEach
    void leave() {
        minecraft.player = null;
    }

    @Test
    void cosmeticArmorIsHiddenLocallyAndShownAgain() {
        minecraft.player = me;
        ItemStack chest = new ItemStack("mod:cosmetic_chest", 1);
        // The chest goes in slot 2, and cosmeticStack(me, 0x40) returning it ties piece number
        // 0x40 to that slot.
        CAStacksBase mine = CosArmorAPI.getCAStacksClient(me.getUUID());
        mine.setStackInSlot(2, chest);
        assertSame(chest, CosmeticArmorPreview.cosmeticStack(me, 0x40));
        // Only one slot is filled, yet the count is 4, so this is not a count of filled slots.
        assertEquals(4, CosmeticArmorPreview.cosmeticsShown(me));
        assertFalse(CosmeticArmorPreview.hides(me, 0));
        assertSame(chest, CosmeticArmorPreview.cosmeticStack(me, 4), "a piece of no slot leaves CAR's support on");
        // setHidden returns false for any player that is not the client's player.
        assertFalse(CosmeticArmorPreview.setHidden(player("Other"), 4, true), "only the local player's own");

        // Disabled is a static flag, so it is set back right after the check; otherwise later
        // tests would see CAR switched off.
        PlayerRenderHandler.Disabled = true;
        assertTrue(CosmeticArmorPreview.cosmeticStack(me, 4).isEmpty(), "CAR switched off");
        PlayerRenderHandler.Disabled = false;

        // Own cosmetic pieces hidden from others are left out of CAR's draw of the local player only.
        LocalPlayer other = player("Other");
        // The other player wears the same chest in the same slot, so any difference in the draw
        // comes only from whose stacks they are.
        CosArmorAPI.getCAStacksClient(other.getUUID()).setStackInSlot(2, chest);
        // Saved so that the proxy can forward to it and the finally block can reinstall it.
        ClientNetworkActions before = ClientNetworkApi.actions();
        // The proxy answers hiddenArmorInEffect with 0x40, the same number that found slot 2, and
        // forwards every other method to the saved actions.
        ClientNetworkApi.install((ClientNetworkActions) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ClientNetworkActions.class},
                (proxy, method, args) -> method.getName().equals("hiddenArmorInEffect") ? 0x40 : method.invoke(before, args)));
        try {
            // With 0x40 in effect, the local player's slot 2 draws empty, while the other player's
            // identical slot still draws the chest.
            assertTrue(CosmeticArmorPreview.drawnCosmetic(mine, 2).isEmpty());
            assertSame(chest, CosmeticArmorPreview.drawnCosmetic(CosArmorAPI.getCAStacksClient(other.getUUID()), 2));
        } finally {
            // Reinstalled in finally, so that a failing assertion cannot leave the proxy in place
            // for later tests.
            ClientNetworkApi.install(before);
        }

        // What CAR's handler swapped for the preview's draw is put back afterwards.
        List<String> done = new ArrayList<>();
        // putBack holds a queue of undo steps for each player; the single step queued here records
        // 'put back' when it runs.
        PlayerRenderHandler.INSTANCE.putBack.put(me, new ArrayDeque<>(List.<Runnable>of(() -> done.add("put back"))));
        // wearing runs the supplier and returns its result, then runs the queued steps. List.add
        // returns true, so the supplier yields "state".
        assertEquals("state", CosmeticArmorPreview.wearing(me, () -> done.add("drawn") ? "state" : null));
        // The order is checked as well: the undo step runs after the draw, not before it.
        assertEquals(List.of("drawn", "put back"), done);
    }

    @Test
    void curiosAccessoriesAreListedFoundByNumberDrawnAndToggled() {
        LivingEntity wearer = player("Wearer");
        ItemStack hat = new ItemStack("mod:hat", 1), ring = new ItemStack("mod:ring", 1),
                spare = new ItemStack("mod:spare_ring", 1), cape = new ItemStack("mod:cape", 1);
        // The wearer's Curios handlers keyed by slot name. They are added as ring, head, back, so
        // the numbering that follows proves it goes by name and not by insertion.
        var slots = CuriosApi.getCuriosInventory(wearer).orElseThrow().getCurios();
        ICurioStacksHandler head = new ICurioStacksHandler(1), rings = new ICurioStacksHandler(2),
                back = new ICurioStacksHandler(1);
        head.getStacks().setStackInSlot(0, hat);
        rings.getStacks().setStackInSlot(0, ring);
        rings.getStacks().setStackInSlot(1, spare);
        // The spare ring stays in its slot but its render flag is off, so shown() is false for it
        // and render skips it.
        rings.getRenders().set(1, false);
        // The cape sits in the cosmetic stacks, which get no piece number, yet it is still drawn.
        back.getCosmeticStacks().setStackInSlot(0, cape);
        slots.put("ring", rings);
        slots.put("head", head);
        slots.put("back", back);
        List<ItemStack> drawn = new ArrayList<>();
        // Each item's renderer only records the stack it was given, so the drawn list shows which
        // pieces were rendered and in what order.
        for (ItemStack stack : List.of(hat, ring, spare, cape)) {
            CuriosRendererRegistry.register(stack.getItem(), (s, context, pose, renderer, buffers, light, a, b, c, d, e, f) -> drawn.add(s));
        }

        // By slot name: back (cosmetic, no number), head 256, ring 257 and 258.
        assertArrayEquals(new int[] {256, 257, 258}, CuriosPreview.pieces(wearer));
        // Numbering starts at 256 and follows slot-name order through the numbered stacks: head
        // slot 0 is 256, ring 0 is 257 and ring 1 is 258.
        assertSame(spare, CuriosPreview.stack(wearer, 258));
        assertTrue(CuriosPreview.shown(wearer, 257));
        assertFalse(CuriosPreview.shown(wearer, 258));
        assertEquals(8, CuriosPreview.covering(wearer, 8));
        assertEquals(0, CuriosPreview.covering(wearer, 4));
        // The last argument leaves out piece 257, the first ring. With the spare ring hidden, only
        // the cape and the hat remain, drawn in slot-name order: back, then head.
        CuriosPreview.render(wearer, null, null, null, 0, 257);
        assertEquals(List.of(cape, hat), drawn, "the hidden ring and the piece left out are not drawn");
        // Of the two inputs tried, only Curios's own layer type answers true.
        assertTrue(CuriosPreview.drawsInstead(new CuriosLayer<AvatarRenderState, PlayerModel>(() -> null)));
        assertFalse(CuriosPreview.drawsInstead(new Object()));

        // 259 is one past the last numbered piece, so toggle reports no change.
        assertFalse(CuriosPreview.toggle(wearer, 259), "no such piece");
    }

    @Test
    void withoutCuriosNoAccessoryIsOffered() throws Exception {
        LivingEntity wearer = player("Wearer");
        ICurioStacksHandler rings = new ICurioStacksHandler(1);
        rings.getStacks().setStackInSlot(0, new ItemStack("mod:lone_ring", 1));
        CuriosApi.getCuriosInventory(wearer).orElseThrow().getCurios().put("ring", rings);
        CuriosRendererRegistry.register(rings.getStacks().getStackInSlot(0).getItem(), (s, c, p, r, b, l, x, y, z, u, v, w) -> { });
        // This loader refuses every Curios class. It defines CuriosPreview's own classes again
        // from their bytes and leaves everything else to the parent.
        ClassLoader parent = CuriosPreview.class.getClassLoader();
        String own = CuriosPreview.class.getName();
        // CuriosPreview again, loaded where Curios's classes cannot be found.
        ClassLoader withoutCurios = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every Curios lookup fails here, just as it would if the mod were not installed.
                if (name.startsWith("top.theillusivec4.")) throw new ClassNotFoundException(name);
                // The other classes come from the parent, so both copies share LivingEntity.
                // Otherwise the getMethod lookups below, which pass the test's LivingEntity.class,
                // would not match.
                if (!name.startsWith(own)) return super.loadClass(name, resolve);
                // The lock and the findLoadedClass check keep each name defined only once, since
                // defining the same class twice in one loader throws. The prefix test also takes
                // in nested classes.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    // The bytes are read as a resource rather than loaded through the parent,
                    // because the parent's copy is the one that can see Curios.
                    try (var in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        // loadClass does not run static initializers, so any Curios lookup happens only in the
        // reflective calls below.
        Class<?> isolated = withoutCurios.loadClass(own);
        assertArrayEquals(new int[] {256}, CuriosPreview.pieces(wearer));
        // Given the same wearer, the isolated copy offers no pieces and refuses to toggle 256.
        // Because invoke would wrap a thrown error and fail the test, it also shows the copy copes
        // with the missing classes.
        assertArrayEquals(new int[0], (int[]) isolated.getMethod("pieces", LivingEntity.class).invoke(null, wearer));
        assertFalse((boolean) isolated.getMethod("toggle", LivingEntity.class, int.class).invoke(null, wearer, 256));
    }

    @Test
    void aCancelledRenderEventStillDrawsWithNoPost() {
        List<String> seen = new ArrayList<>();
        // These listeners stay on the global bus, so each one filters for this test's player to
        // ignore events fired for anyone else.
        NeoForge.EVENT_BUS.addListener(RenderPlayerEvent.Pre.class, event -> {
            if (event.getEntity() != me) return;
            seen.add("pre");
            event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener(RenderPlayerEvent.Post.class, event -> {
            if (event.getEntity() == me) seen.add("post");
        });
        AvatarRenderer renderer = new AvatarRenderer(minecraft.getEntityModels(), false);
        // around fires Pre, then runs the draw. The seen list ends at "draw", so after a cancelled
        // Pre the Post event is not fired.
        PlayerRenderEvents.around(me, renderer, new PoseStack(), null, 15728880, () -> seen.add("draw"));
        assertEquals(List.of("pre", "draw"), seen);
    }

    @Test
    void theLocalPlayerIsDressedWithTheWingsOfAnElytraPreview() {
        minecraft.player = me;
        PreviewPlayerData preview = new PreviewPlayerData();
        preview.setCape(null, null, true);
        preview.setElytraPreview(true);
        Object screen = new Object();
        AvatarRenderState state = new AvatarRenderState();
        state.id = me.getId();
        // show and beforeDraw receive the same 7 and the same screen object, which pairs this draw
        // with the preview.
        WorldLook.show(7, screen, preview);
        WorldLook.beforeDraw(7, state, screen, false);
        // Between beforeDraw and drawEnds only the local player is dressed with wings. After
        // drawEnds, not even the local player is.
        assertTrue(WorldLook.dressesWithWings(me));
        assertFalse(WorldLook.dressesWithWings(player("Other")));
        WorldLook.drawEnds();
        assertFalse(WorldLook.dressesWithWings(me));
        WorldLook.end();
    }

    @Test
    void theRenderersPoseIsRestoredAfterACapture() {
        PlayerModel preview = new PlayerModel(minecraft.getEntityModels().bakeLayer(
                net.minecraft.client.model.geom.ModelLayers.PLAYER), false);
        AvatarRenderer renderer = new AvatarRenderer(minecraft.getEntityModels(), false);
        // Giving the two models different head angles makes it visible which pose the renderer's
        // model holds.
        preview.head.xRot = 1.0F;
        renderer.getModel().head.xRot = 0.25F;
        // poseRenderer leaves the renderer's model at the preview's angle and returns a Runnable
        // that restores the old angle when run.
        Runnable restore = PreviewEquipment.poseRenderer(preview, renderer);
        assertEquals(1.0F, renderer.getModel().head.xRot);
        restore.run();
        assertEquals(0.25F, renderer.getModel().head.xRot);
    }
}
