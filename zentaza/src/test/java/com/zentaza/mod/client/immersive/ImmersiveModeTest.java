package com.zentaza.mod.client.immersive;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.zentaza.mod.client.gui.screen.PlayerSkinMenuScreen;
import com.zentaza.mod.config.ClientConfig;
import com.zentaza.mod.mixin.StandInWeave;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The menu camera through the calls the game's mixins make each frame, with the skin menu and a small menu screen. */
class ImmersiveModeTest {
    private static final float PIXELS_PER_BLOCK = 48;
    private static Minecraft minecraft;
    private static LocalPlayer player;
    private static long nanos = 1_000_000_000L;

    /** A menu of known layout: a layout with a panel on each side, a button on the left one and one below the feet. */
    static final class Menu extends Screen implements ImmersiveScreen {
        final List<String> pressed = new ArrayList<>();
        ImmersiveLayout layout;
        Runnable above;

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            if (above != null) ImmersiveMode.above(this, above);
        }

        Menu() {
            super(Component.literal("Menu"));
        }

        @Override
        protected void init() {
            layout = new ImmersiveLayout(width / 2F, height * 0.8F, PIXELS_PER_BLOCK, List.of(
                    new ImmersiveLayout.Panel(10, 20, 110, 200), new ImmersiveLayout.Panel(width - 110, 20, width - 10, 200)));
            addRenderableWidget(button("panel", 20, 100));
            addRenderableWidget(button("sheet", width / 2 - 40, 210));
        }

        private Button button(String name, int x, int y) {
            return new Button(x, y, 80, 20, Component.literal(name), b -> pressed.add(name), narration -> narration.get()) {
            };
        }

        @Override
        public ImmersiveLayout immersiveLayout() {
            return layout;
        }
    }

    @BeforeAll
    static void inWorld() {
        minecraft = Minecraft.getInstance();
        ClientLevel level = new ClientLevel();
        player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Steve"));
        player.setPos(0.5, 64, 0.5);
        minecraft.level = level;
        minecraft.player = player;
        ClientConfig.getInstance().immersiveMenu = true;
        StandInWeave.apply(); // the screen mixin draws the picture and what goes above it
    }

    @AfterAll
    static void leaveWorld() {
        minecraft.player = null;
        minecraft.level = null;
    }

    /** Frames as the game runs them: the frame begins, then the camera is placed from the player's eyes. */
    private static ImmersiveMode.Camera frames(int count) {
        ImmersiveMode.Camera camera = null;
        for (int i = 0; i < count; i++) {
            nanos += 16_666_667L;
            ImmersiveMode.beginFrame(1, nanos);
            camera = ImmersiveMode.place(player.getX(), player.getY() + player.getEyeHeight(), player.getZ(), 0, 0, false);
        }
        return camera;
    }

    private static Menu open() {
        Menu menu = new Menu();
        minecraft.gui.setScreen(menu);
        frames(120);
        return menu;
    }

    @AfterEach
    void close() {
        minecraft.gui.setScreen(null);
        frames(60);
        assertFalse(ImmersiveMode.running());
        ClientConfig.getInstance().immersiveMenu = true;
    }

    private static float guiPerWindow() {
        return (float) minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
    }

    /** Where the settled camera shows a canvas point of a part: the rest view, panels fully tilted. */
    private static float[] shown(Menu menu, int part, float x, float y) {
        float depth = menu.height / (2 * PIXELS_PER_BLOCK * (float) Math.tan(Math.toRadians(25)));
        ImmersiveFrame rest = new ImmersiveFrame(menu.width, menu.height, 50, depth, 1 / PIXELS_PER_BLOCK,
                new Matrix4f(), menu.layout.panels(), 1);
        float[] out = new float[2];
        assertTrue(rest.project(part, x, y, out));
        return out;
    }

    /** The cursor moved to a GUI point; returns where the screen is told it is, in GUI units. */
    private static double[] pointAt(float guiX, float guiY, boolean pressed) {
        double[] position = {guiX / guiPerWindow(), guiY / guiPerWindow()};
        ImmersiveMode.cursorMoved(position, pressed);
        return new double[] {position[0] * guiPerWindow(), position[1] * guiPerWindow()};
    }

    @Test
    void opensWithTheMenuInAWorldAndClosesWithIt() {
        ClientConfig.getInstance().immersiveMenu = false;
        minecraft.gui.setScreen(new PlayerSkinMenuScreen(null));
        frames(3);
        assertFalse(ImmersiveMode.running());

        ClientConfig.getInstance().immersiveMenu = true;
        PlayerSkinMenuScreen menu = new PlayerSkinMenuScreen(null);
        minecraft.gui.setScreen(menu);
        frames(120);
        assertTrue(ImmersiveMode.active());
        assertTrue(minecraft.gui.hud.isHidden());
        assertTrue(ImmersiveMode.captures(menu));
        assertEquals(1, ImmersiveMode.settle());
        // The rest field of view shows PIXELS_PER_BLOCK GUI pixels a block at the sheet.
        assertEquals(50, ImmersiveMode.fov(70), 0.01);

        minecraft.gui.setScreen(null);
        frames(60);
        assertFalse(ImmersiveMode.running());
        assertFalse(minecraft.gui.hud.isHidden());
        assertEquals(70, ImmersiveMode.fov(70));
    }

    @Test
    void draggingOrbitsTheCameraAroundThePlayer() {
        open();
        ImmersiveMode.Camera before = frames(1);
        // Facing yaw 0 the rest camera stands on the far side, looking back at the player.
        assertEquals(180, Math.floorMod(Math.round(before.yaw()), 360));
        assertTrue(before.z() > player.getZ() + 3);

        ImmersiveOrbit orbit = new ImmersiveOrbit();
        assertTrue(orbit.press());
        pointAt(50 + (float) ImmersiveMode.realMouseX(), (float) ImmersiveMode.realMouseY(), true);
        assertTrue(orbit.drag());
        assertEquals(40, ImmersiveMode.orbit(), 0.01);
        assertTrue(orbit.release());
        assertFalse(orbit.drag());

        ImmersiveMode.Camera after = frames(60);
        assertEquals(220, Math.floorMod(Math.round(after.yaw()), 360));
        double away = Math.hypot(before.x() - player.getX(), before.z() - player.getZ());
        assertEquals(away, Math.hypot(after.x() - player.getX(), after.z() - player.getZ()), 0.01);
        assertTrue(after.x() < player.getX() - 1);
    }

    @Test
    void aClickOnATiltedPanelLandsOnItsWidget() {
        Menu menu = open();
        // The panel button's centre is shown elsewhere than where it lies on the canvas.
        float[] seen = shown(menu, 0, 60, 110);
        assertTrue(Math.abs(seen[0] - 60) > 3);

        double[] told = pointAt(seen[0], seen[1], false);
        assertEquals(60, told[0], 0.5);
        assertEquals(110, told[1], 0.5);
        assertTrue(menu.mouseClicked(new MouseButtonEvent(told[0], told[1], new MouseButtonInfo(1, 0)), false));
        // The sheet outside the panels lies where the screen is.
        double[] sheet = pointAt(menu.width / 2F, 220, false);
        assertEquals(menu.width / 2F, sheet[0], 0.5);
        assertTrue(menu.mouseClicked(new MouseButtonEvent(sheet[0], sheet[1], new MouseButtonInfo(1, 0)), false));
        assertEquals(List.of("panel", "sheet"), menu.pressed);

        // Beside the canvas there is nothing: the cursor is parked far away.
        assertTrue(pointAt(-40, 100, false)[0] < -1000);
        // A held button stays on its panel's plane past the panel's edge.
        pointAt(seen[0], seen[1], false);
        double[] dragged = pointAt(shown(menu, 0, 130, 110)[0], seen[1], true);
        assertEquals(130, dragged[0], 0.5);
    }

    @Test
    void drawLaysThePictureOnThePanelsAndTheAboveContentAtTheCursor() {
        Menu menu = open();
        GuiRenderState state = minecraft.gameRenderer.gameRenderState().guiRenderState;
        state.reset();
        float[] seen = shown(menu, 0, 60, 110);
        double[] told = pointAt(seen[0], seen[1], false);

        // The screen queues a drawing above the picture as it draws; the screen mixin draws it
        // after the picture is captured, moved by the cursor's offset from its panel point.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        List<Vector2f> aboveAt = new ArrayList<>();
        menu.above = () -> aboveAt.add(graphics.pose().transformPosition(new Vector2f()));
        menu.extractRenderStateWithTooltipAndSubtitles(graphics, (int) told[0], (int) told[1], 1);
        assertEquals(1, aboveAt.size());
        assertEquals(seen[0] - told[0], aboveAt.get(0).x, 0.5);
        assertEquals(seen[1] - told[1], aboveAt.get(0).y, 0.5);
        // The picture is laid on the panels: one mesh with the captured texture.
        assertEquals(1, state.elements().size());
        assertSame(ImmersiveSurface.picture().getColorTexture(), state.elements().getFirst().textureSetup().texture().texture());

        // Once a frame: a second draw adds nothing until the next frame begins.
        ImmersiveMode.drawOverlay();
        assertEquals(1, state.elements().size());
        frames(1);
        ImmersiveMode.drawOverlay();
        assertEquals(2, state.elements().size());
        state.reset();
    }
}
