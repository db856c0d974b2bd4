package com.zentaza.mod.client.compat;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.client.services.PlayerAppearanceService;
import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.config.ClientConfig;

import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** The compat jobs, each through its mod's replacement in stubs/. */
class OtherModsTest {
    /**
     * Set when the class initialises, so FMLPaths already points at the temporary folder before
     * any test reaches a service that resolves game paths.
     */
    static final Path GAME = game();

    static Path game() {
        try {
            Path game = Files.createTempDirectory("zentaza-compat");
            FMLPaths.loadAbsolutePaths(game);
            return game;
        } catch (java.io.IOException e) {
            // Because game() runs from a static initialiser, this unchecked exception fails class
            // initialisation, and every test in the class fails with it.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void journeyMapShowsTheFaceOfTheModsSkin() throws Exception {
        // A 64x64 ARGB image matches the skin layout; every pixel not set below stays fully
        // transparent zero.
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        skin.setRGB(8, 8, 0xFFFF0000); // the head's top-left pixel, red
        skin.setRGB(41, 8, 0xFF0000FF); // the hat over the head's second pixel, blue
        Path file = GAME.resolve("face.png");
        ImageIO.write(skin, "png", file.toFile());
        LocalAssetManager library = LocalAssetManager.getInstance();
        // The library may have been made by another test in a folder since deleted: make its folders again.
        for (java.lang.reflect.Field folder : LocalAssetManager.class.getDeclaredFields()) {
            // trySetAccessible returns false instead of throwing, so a field that cannot be opened
            // is skipped. Only fields ending in "Dir" that hold a Path are recreated.
            if (folder.getName().endsWith("Dir") && folder.trySetAccessible() && folder.get(library) instanceof Path dir) {
                Files.createDirectories(dir);
            }
        }
        // The returned hash is the key that the "local_skin:" id below refers to.
        String hash = library.importSkin(file).hash();
        UUID player = UUID.randomUUID();
        // Applies the look as if it had arrived from the network, using the classic model and an
        // empty third argument, so the face has a mod skin to read.
        PlayerAppearanceService.getInstance().applyLookFromNetwork(player, "local_skin:" + hash, "", "classic");

        DynamicTexture face = JourneyMapPlayerFaces.face(player);
        // 8x8 head pixels scaled to 24x24, in ABGR: red at the first, the blue hat over the second.
        assertEquals(0xFF0000FF, face.getPixels().getPixelABGR(2, 2));
        assertEquals(0xFFFF0000, face.getPixels().getPixelABGR(3, 0));
        assertEquals(Identifier.fromNamespaceAndPath("zentaza", "journeymap_face/" + player), JourneyMapPlayerFaces.faceLocation(player));
        // assertSame shows that the texture manager holds this exact texture under the face
        // location.
        assertSame(face, Minecraft.getInstance().getTextureManager().getTexture(JourneyMapPlayerFaces.faceLocation(player)));
        // No look was ever applied for a fresh random UUID, so no face is built for it.
        assertNull(JourneyMapPlayerFaces.face(UUID.randomUUID()), "without a mod skin JourneyMap keeps its own face");
    }

    @Test
    void caelusDecidesWhetherACapeIsDrawn() {
        // The rule is static and global, so it is saved here and put back in finally for the tests
        // that follow.
        AccessoryCapeVisibility.Rule before = AccessoryCapeVisibility.rule();
        AvatarRenderState hidden = new AvatarRenderState();
        try {
            // An always-true rule is installed first, so if useCaelus left the rule unchanged, the
            // hidden state would be allowed and the test would fail.
            AccessoryCapeVisibility.use(wearer -> true);
            AccessoryCapeVisibility.useCaelus();
            AvatarRenderState shown = new AvatarRenderState();
            shown.showCape = true;
            // The hidden state keeps showCape as it was constructed; only the shown state sets it
            // to true.
            assertFalse(AccessoryCapeVisibility.rule().allows(hidden));
            assertTrue(AccessoryCapeVisibility.rule().allows(shown));
        } finally {
            AccessoryCapeVisibility.use(before);
        }
    }

    @Test
    void aCpmModelIsPreviewedAndWornFromTheFavourites() throws Exception {
        Path file = Files.write(GAME.resolve("hero.cpmmodel"), new byte[] {1, 2, 3});
        // The preview target is the baked player layer with the translucent entity render type.
        Model.Simple model = new Model.Simple(Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER),
                RenderTypes::entityTranslucent);
        Identifier skin = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");
        // The file is read in the background; the preview draws nothing until it is there.
        Identifier texture = null;
        // Polls every 5 ms for up to 5 seconds (5_000_000_000 ns), because bind returns null until
        // the background read has finished.
        for (long end = System.nanoTime() + 5_000_000_000L; texture == null && System.nanoTime() < end; Thread.sleep(5)) {
            texture = CpmModelPreview.bind(file, model, CpmModelPreview.Pose.STANDING, skin);
        }
        assertNotNull(texture);
        List<String> submitted = new ArrayList<>();
        // The proxy records each called method's name and returns null; the ternary exists only so
        // the add can sit in an expression lambda.
        OrderedSubmitNodeCollector collector = (OrderedSubmitNodeCollector) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {OrderedSubmitNodeCollector.class}, (proxy, method, args) -> submitted.add(method.getName()) ? null : null);
        assertTrue(CpmModelPreview.submit(collector, model, new PoseStack(), RenderTypes.entityTranslucent(texture), 15728880, 0));
        // Exactly one call, submitModel, shows that the preview drew through the given collector
        // and nothing else.
        assertEquals(List.of("submitModel"), submitted, "submitted through CPM's collector");
        CpmModelPreview.unbind();
        assertFalse(CpmModelPreview.isBound());

        UUID me = Minecraft.getInstance().getUser().getProfileId();
        ClientConfig config = ClientConfig.getInstance();
        // Metadata with hash h3r0 and type cpm_model, pointing at the three-byte file written
        // above.
        AssetMetadata hero = new AssetMetadata("h3r0", "hero", "cpm_model", file, null, false, 0, 3, null);
        try {
            // A successful activation stores the hash in the config and makes the quick-skin model
            // the owner of the CPM look for the local player.
            assertTrue(CpmModelWorkflow.activateModel(hero));
            assertEquals("h3r0", config.activeCpmModelHash);
            assertEquals(CpmLook.Owner.QUICK_SKIN_MODEL, CpmLook.owner());
            assertTrue(CPMCompatIntegration.isWearingCpmModel(me));
            AssetMetadata empty = new AssetMetadata("e", "empty", "cpm_model", Files.write(GAME.resolve("e.cpmmodel"), new byte[0]), null, false, 0, 0, null);
            // A failed activation leaves the model that was already active in place.
            assertFalse(CpmModelWorkflow.activateModel(empty), "CPM read no model");
            assertEquals("h3r0", config.activeCpmModelHash);

            // Wearing a skin releases the model: the owner becomes NONE and the model hash is
            // cleared.
            CpmModelWorkflow.activateSkin("5k1n");
            assertEquals(CpmLook.Owner.NONE, CpmLook.owner());
            assertFalse(CPMCompatIntegration.isWearingCpmModel(me));
            assertEquals("5k1n", config.activeSkinHash);
            assertEquals("", config.activeCpmModelHash);
        } finally {
            // An empty skin hash resets the config to no skin; as shown above, activating a skin
            // also clears any model.
            CpmModelWorkflow.activateSkin("");
        }
    }
}
