/*
 * Drives the skin menu through the started example host. The menu is opened by clicking the game
 * menu's figure, and skins are selected by clicking their tiles. The tests then click the pieces
 * worn on the preview and check what the host prints and what the frames draw. All tests share one
 * host, one captured output stream and one temporary game directory, set up once before any test
 * and torn down after the last one. Before each step a test notes how much output there is, so its
 * checks read only what was printed after that point.
 */
package com.zentaza.mod.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaza.mod.client.gui.screen.PlayerSkinMenuScreen;
import com.zentaza.mod.client.gui.widget.SkinListWidget;
import com.zentaza.mod.client.immersive.ImmersiveMode;
import com.zentaza.mod.client.rendering.CuriosPreview;
import com.zentaza.mod.client.rendering.PreviewArmorSilhouette;
import com.zentaza.mod.client.rendering.WorldArmor;
import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.config.ClientConfig;
import com.zentaza.mod.example.NeoForgeStart;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** The skin menu's live preview and the pieces worn on it, with the mod started as the example starts it. */
class StartedMenuJobsTest {
    /**
     * Shared by every test in the class, because the host is started only once.
     */
    @TempDir static Path game;
    /**
     * Everything the host prints lands here; shownSince reads slices of it.
     */
    static final ByteArrayOutputStream shown = new ByteArrayOutputStream();
    static NeoForgeStart host;

    @BeforeAll
    static void start() throws IOException {
        // The host prints into the captured stream with autoflush, so output can be read as soon
        // as a command returns.
        host = NeoForgeStart.start(game, new PrintStream(shown, true, StandardCharsets.UTF_8));
        // The preview on the menu, not the player in the world behind it.
        ClientConfig.getInstance().immersiveMenu = false;
    }

    @AfterAll
    static void leave() {
        host.leave();
    }

    /**
     * Gives only what was printed after the marker, which is taken from shown.size() before the
     * step under test.
     */
    static String shownSince(int from) {
        return shown.toString(StandardCharsets.UTF_8).substring(from);
    }

    /**
     * Writes a 64 by 64 skin picture into the game directory, imports it into the local library
     * and returns the content hash that the menu's tiles are keyed by.
     */
    static String skin(String name, int shade) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // Pixel p sits at column p % 64 and row p / 64, and the shade shifted into the green byte
        // sets the two skins apart: at pixel 0 shade 1 gives 0x000100 and shade 2 gives 0x000200,
        // so the imported files hash differently.
        for (int p = 0; p < 64 * 64; p++) image.setRGB(p % 64, p / 64, 0xFF000000 | shade << 8 | p);
        Path file = game.resolve(name + ".png");
        ImageIO.write(image, "png", file.toFile());
        return LocalAssetManager.getInstance().importSkin(file).hash();
    }

    static void click(double x, double y) {
        // Clicks go through the host's command line, in GUI coordinates, like any other scripted
        // input.
        host.handle("!click " + x + " " + y);
    }

    /** The menu, opened from the game menu's figure. */
    static PlayerSkinMenuScreen openMenu() {
        // The menu is reached through the pause screen's button whose label matches the translated
        // "zentaza.menu.skins" text.
        host.minecraft.gui.setScreen(new PauseScreen(true));
        AbstractWidget figure = host.minecraft.gui.screen().children().stream()
                .filter(w -> w.getMessage().getString().equals(Component.translatable("zentaza.menu.skins").getString())).findFirst().orElseThrow();
        // Clicks the button's centre, then ticks once so the screen change takes effect before the
        // type is checked.
        click(figure.getX() + figure.getWidth() / 2.0, figure.getY() + figure.getHeight() / 2.0);
        host.tick(1);
        return assertInstanceOf(PlayerSkinMenuScreen.class, host.minecraft.gui.screen());
    }

    /**
     * Clicks the tile showing the skin with this hash, so that hash must be in the list.
     */
    static void clickTile(String hash) {
        SkinListWidget list = (SkinListWidget) host.minecraft.gui.screen().children().stream()
                .filter(w -> w instanceof SkinListWidget).findFirst().orElseThrow();
        int index = list.children().stream().map(e -> e.getMetadata().hash()).toList().indexOf(hash);
        int step = list.entryTileSize() + SkinListWidget.GAP;
        // Tiles are laid out three per row, each a tile size plus the gap apart. For index 4 that
        // is column 1 and row 1, so the click lands 10 units inside the tile at x + step and y +
        // step.
        click(list.getX() + index % 3 * step + 10, list.getY() + index / 3 * step + 10);
    }

    @Test
    void thePreviewDrawsTheSelectedSkinLiveAndPlaysTheSwapWhenAnotherIsSelected() throws IOException {
        String aaron = skin("Aaron", 1);
        String abby = skin("Abby", 2);
        // The preview's pose, as other mods' render events around its draw see it.
        List<Matrix4f> drawn = new ArrayList<>();
        // Copies each pose matrix when the event fires, because the stack's matrix object is read
        // again later, after further draws.
        NeoForge.EVENT_BUS.addListener(RenderPlayerEvent.Pre.class, event -> drawn.add(new Matrix4f(event.getPoseStack().last().pose())));
        openMenu();
        clickTile(aaron);
        // The pose drawn once the first skin is selected is the resting one; later draws are
        // compared against it.
        Matrix4f still = drawn.getLast();
        int from = drawn.size();
        clickTile(abby);
        host.tick(10);
        // Within ten ticks of choosing the second skin, at least one draw must differ from the
        // resting pose by more than 1e-4.
        assertTrue(drawn.subList(from, drawn.size()).stream().anyMatch(pose -> !pose.equals(still, 1e-4F)), "the figure hops, twirls or shakes");
        host.tick(40);
        // After forty more ticks the latest draw is back at the resting pose.
        assertTrue(drawn.getLast().equals(still, 1e-4F), "and stands still again");
        // Closing the menu leaves the next test to open its own.
        host.minecraft.gui.setScreen(null);
    }

    /** Where a worn piece is drawn on the preview, once a frame drew the menu. */
    static float[] onPreview(int piece) {
        // The silhouette is looked up by piece number and only exists once a frame has drawn that
        // piece on the preview.
        PreviewArmorSilhouette silhouette = PreviewArmorSilhouette.of(piece);
        assertNotNull(silhouette, "piece " + piece + " is drawn");
        return silhouette.center();
    }

    /** The single white pixels the open screen draws with the pointer at a point (the outline's, the icons'). */
    static int outlined(float[] at) {
        // A one-element array so the anonymous extractor can count into it.
        int[] pixels = {0};
        host.minecraft.gui.screen().extractRenderState(new GuiGraphicsExtractor() {
            @Override
            public void fill(int x0, int y0, int x1, int y1, int argb) {
                // Counts only fills exactly one pixel wide and one high in opaque white.
                if (x1 - x0 == 1 && y1 - y0 == 1 && argb == 0xFFFFFFFF) pixels[0]++;
            }
        }, (int) at[0], (int) at[1], 0);
        return pixels[0];
    }

    @Test
    void aClickOnAPieceOnThePreviewHidesItFromOthersAndASecondShowsIt() throws IOException {
        host.handle("!join Bob");
        host.handle("!equip Player head minecraft:iron_helmet");
        host.handle("!equip Player chest minecraft:iron_chestplate");
        host.handle("!equip Player cosmetic:chest minecraft:golden_chestplate");
        // Curios sends the ring to my client, and the example registers its renderer as the ring's mod would.
        host.handle("!equip Player curios:ring mod:ring");
        openMenu();

        // The helmet: outlined under the pointer, then hidden from Bob and shown again.
        float[] helmet = onPreview(8);
        // Compared with the pointer at (1, 1), away from the figure, more single white pixels show
        // while the pointer is over the helmet.
        assertTrue(outlined(helmet) > outlined(new float[] {1, 1}));
        int from = shown.size();
        // Two ticks let the visibility payload reach the server and the gear update reach Bob.
        click(helmet[0], helmet[1]);
        host.tick(2);
        host.handle("!gear Player");
        // The helmet is piece 8 on the preview, and the same 8 appears as the hidden value sent to
        // the server.
        assertTrue(shownSince(from).contains("ArmorVisibilityPayload[playerId=" + host.me.getUUID() + ", hidden=8]"), shownSince(from));
        // (?s) lets .* span lines, while [^\n]* keeps "head empty" on the same line as Bob's gear
        // report.
        assertTrue(shownSince(from).matches("(?s).*Bob's client was sent Player's gear: [^\\n]*head empty.*"), shownSince(from));
        from = shown.size();
        click(helmet[0], helmet[1]);
        host.tick(2);
        host.handle("!gear Player");
        // The second click sends hidden=0, and Bob's gear shows the iron helmet again.
        assertTrue(shownSince(from).contains("hidden=0]") && shownSince(from).contains("head 1 minecraft:iron_helmet"), shownSince(from));

        // The cosmetic chestplate over the armour: through Cosmetic Armor Reworked's own switch.
        float[] cosmetic = onPreview(0x40);
        from = shown.size();
        click(cosmetic[0], cosmetic[1]);
        // Checked straight after the click, with no tick in between.
        assertTrue(shownSince(from).contains("server -> Bob: PayloadSyncCosArmor[uuid=" + host.me.getUUID() + ", slot=2, isSkinArmor=true"),
                shownSince(from));
        click(cosmetic[0], cosmetic[1]);
        // The marker is not moved, so this reads both clicks' output and finds the second one's
        // isSkinArmor=false.
        assertTrue(shownSince(from).contains("slot=2, isSkinArmor=false"), shownSince(from));

        // The ring: through Curios's own packet; its sync tells the clients, and Bob's no longer draws it.
        float[] ring = onPreview(CuriosPreview.FIRST_PIECE);
        // The server's render flags for the ring slot are fetched once and read again after each
        // click.
        List<Boolean> shownOnServer = CuriosApi.getCuriosInventory(host.me).orElseThrow().getCurios().get("ring").getRenders();
        from = shown.size();
        click(ring[0], ring[1]);
        host.tick(1);
        host.handle("!gear Player");
        assertFalse(shownOnServer.get(0));
        assertFalse(CuriosPreview.shown(host.minecraft.player, CuriosPreview.FIRST_PIECE));
        // The client sends Curios's toggle packet for ring index 0, and the gear report marks the
        // ring as hidden.
        assertTrue(shownSince(from).contains("Player -> server: CPacketToggleRender[identifier=ring, index=0]")
                && shownSince(from).contains("curios:ring 1 mod:ring (hidden)"), shownSince(from));
        from = shown.size();
        click(ring[0], ring[1]);
        host.tick(1);
        host.handle("!gear Player");
        assertTrue(shownOnServer.get(0));
        assertTrue(CuriosPreview.shown(host.minecraft.player, CuriosPreview.FIRST_PIECE));
        assertTrue(shownSince(from).contains("curios:ring 1 mod:ring") && !shownSince(from).contains("(hidden)"), shownSince(from));
        // Beside the figure, a click sends nothing.
        from = shown.size();
        // Sixty GUI units left of the ring is beside the figure.
        click(ring[0] - 60, ring[1]);
        assertFalse(shownSince(from).contains("CPacketToggleRender"), shownSince(from));

        // Where the server does not allow hiding armour, the click says so.
        Path serverConfig = FMLPaths.CONFIGDIR.get().resolve("zentaza-server.json");
        // The server config file is written before the world is left and played again, so the new
        // world sees it.
        Files.writeString(serverConfig, "{\"allowHiddenArmor\": false}");
        try {
            host.handle("!title");
            host.handle("!play");
            host.handle("!equip Player head minecraft:iron_helmet");
            openMenu();
            from = shown.size();
            helmet = onPreview(8);
            click(helmet[0], helmet[1]);
            host.tick(1);
            // The refusal reaches the player as a toast with the translated not-allowed text.
            assertTrue(shownSince(from).contains("Player's toast: " + Component.translatable("zentaza.armor_hiding.not_allowed").getString()),
                    shownSince(from));
        } finally {
            // Deleting the file and restarting the world leaves later work with a server started
            // without it.
            Files.delete(serverConfig);
            host.handle("!title");
            host.handle("!play");
        }
    }

    /** Where the last frame drew an item at my feet, on the screen; null where it drew none. */
    static float[] atMyFeet(String item) {
        // Among the last frame's draws for my player, keeps the first one drawn in the GUI display
        // context whose texture is that item's item texture.
        SubmitNodeStorage.Submitted drawn = host.minecraft.levelRenderer.lastDrawn.get(host.minecraft.player.getId()).submitted.stream()
                .filter(d -> d.drawn() == ItemDisplayContext.GUI && d.renderType().texture().orElseThrow().getPath().equals("textures/item/" + item + ".png"))
                .findFirst().orElse(null);
        if (drawn == null) return null;
        Vec3 camera = host.minecraft.gameRenderer.mainCamera().position();
        // The draw's translation is taken relative to the camera; subtracting the player's offset
        // from the camera makes it relative to the player. For example, with the camera at (0, 0,
        // 3), the player at the origin and a translation of (0, -0.9, -3), the result is (0, -0.9,
        // 0).
        Vector3f at = drawn.pose().getTranslation(new Vector3f()).sub((float) (host.minecraft.player.getX() - camera.x),
                (float) (host.minecraft.player.getY() - camera.y), (float) (host.minecraft.player.getZ() - camera.z));
        return WorldArmor.toGui(at.x, at.y, at.z);
    }

    @Test
    void inImmersiveModeAHiddenPieceLiesAtMyFeetWhereAClickShowsItAgainAndDraggingTurnsTheView() {
        // Immersive mode draws the player in the world, not on the menu preview; the finally block
        // sets it back to off.
        ClientConfig.getInstance().immersiveMenu = true;
        try {
            host.handle("!join Cid");
            host.handle("!equip Player head minecraft:iron_helmet");
            PlayerSkinMenuScreen menu = openMenu();
            // Twenty ticks of frames let the immersive view settle before the first check.
            host.tick(20);
            assertNull(atMyFeet("iron_helmet"), "worn, the helmet is on my head");

            // A click on the helmet on my head hides it from Cid, and it drops to my feet.
            float[] worn = onPreview(8);
            int from = shown.size();
            click(worn[0], worn[1]);
            // Twenty-five ticks give the hidden helmet time to come down to my feet.
            host.tick(25);
            host.handle("!gear Player");
            assertTrue(shownSince(from).contains("ArmorVisibilityPayload[playerId=" + host.me.getUUID() + ", hidden=8]")
                    && shownSince(from).matches("(?s).*Cid's client was sent Player's gear: [^\\n]*head empty.*"), shownSince(from));
            float[] parked = atMyFeet("iron_helmet");
            assertNotNull(parked, "the helmet lies at my feet");

            // A click on it there shows it again, and it rises back onto me.
            from = shown.size();
            // Clicking where the parked helmet is drawn on screen shows it again.
            click(parked[0], parked[1]);
            host.tick(10);
            host.handle("!gear Player");
            assertTrue(shownSince(from).contains("hidden=0]") && shownSince(from).contains("head 1 minecraft:iron_helmet"), shownSince(from));
            assertNull(atMyFeet("iron_helmet"));

            // Dragging beside me turns the view: 0.8 degrees a GUI unit.
            click(menu.width - 20, menu.height / 2.0);
            // Screen pixels per GUI unit. With a 1920-pixel window and a menu 480 units wide, that
            // is 4.
            double pixels = (double) host.minecraft.getWindow().getScreenWidth() / menu.width;
            host.minecraft.mouseHandler.onButton(1, 1);
            // Moves to 10 units past the right edge, a delta of 30 units scaled to pixels. At 0.8
            // degrees a unit, 30 units give 24 degrees of orbit.
            host.minecraft.mouseHandler.onMove(host.minecraft.getWindow().handle(), (menu.width + 10) * pixels, menu.height / 2.0 * pixels, 30 * pixels, 0);
            host.minecraft.mouseHandler.onButton(1, 0);
            assertEquals(24, ImmersiveMode.orbit(), 0.01);
        } finally {
            host.minecraft.gui.setScreen(null);
            ClientConfig.getInstance().immersiveMenu = false;
            // Frames after closing let immersive mode wind down before other tests run.
            host.tick(20);
        }
    }
}
