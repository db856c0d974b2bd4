package com.zentaza.mod.client.gui.integration;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.zentaza.mod.ZentaZaClient;
import com.zentaza.mod.client.gui.screen.PlayerSkinMenuScreen;
import com.zentaza.mod.client.gui.screen.UploadScreen;
import com.zentaza.mod.client.immersive.ImmersiveMode;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The way into the skin menu and the menu's look as the player meets them, set going by ZentaZaClient: the figure
 *  on the title screen, the menu's own GUI scale and its background blur. */
class SkinMenuEntryTest {
    @TempDir static Path root;
    static final Minecraft minecraft = Minecraft.getInstance();

    /** A drawing target that counts the blur requests. */
    static final class Strata extends GuiGraphicsExtractor {
        int blurs;

        @Override
        public void blurBeforeThisStratum() {
            blurs++;
        }
    }

    @BeforeAll
    static void wire() {
        FMLPaths.loadAbsolutePaths(root);
        ZentaZaClient.init();
        // The player chose GUI scale 1.
        minecraft.options.guiScale().set(1);
        minecraft.getWindow().setGuiScale(1);
    }

    static AbstractWidget figure(Screen screen) {
        String name = Component.translatable("zentaza.menu.skins").getString();
        return screen.children().stream().filter(w -> w.getMessage().getString().equals(name)).findFirst().orElseThrow();
    }

    static int blurs(Screen screen) {
        Strata strata = new Strata();
        screen.extractRenderState(strata, -1, -1, 0);
        return strata.blurs;
    }

    @Test
    void onACrowdedTitleScreenTheFigureShrinksClearOfTheLogoAndTheSplash() {
        Screen pause = new PauseScreen(true);
        pause.init(minecraft, 240, 100);
        assertEquals(80, figure(pause).getHeight());
        Screen title = new TitleScreen();
        title.init(minecraft, 240, 100);
        AbstractWidget figure = figure(title);
        // The logo alone leaves room for the whole figure; the splash over its columns makes it smaller, feet kept.
        assertTrue(figure.getHeight() < 80);
        assertEquals(165, figure.getY() + figure.getHeight());
        assertTrue(figure.getY() >= TitleSplashClearance.obstacleBottom(240, figure.getX(), figure.getX() + figure.getWidth(),
                true) + TitleSplashClearance.MARGIN);
    }

    @Test
    void theMenuRunsAtItsOwnGuiScaleAndBlursWhatLiesBehindItOnce() {
        minecraft.gui.setScreen(new TitleScreen());
        AbstractWidget figure = figure(minecraft.gui.screen());
        MouseButtonEvent click = new MouseButtonEvent(figure.getX() + 5, figure.getY() + 5, new MouseButtonInfo(1, 0));
        minecraft.gui.screen().mouseClicked(click, false);
        PlayerSkinMenuScreen menu = assertInstanceOf(PlayerSkinMenuScreen.class, minecraft.gui.screen());
        assertEquals(2, minecraft.getWindow().getGuiScale());
        assertEquals(427, menu.width);
        assertEquals(1, blurs(menu));

        // A dialog keeps the menu's scale; the menu drawn behind it does not blur a second time.
        minecraft.gui.setScreen(new UploadScreen(menu));
        assertEquals(427, minecraft.gui.screen().width);
        assertEquals(1, blurs(minecraft.gui.screen()));
        minecraft.gui.screen().onClose();
        minecraft.gui.screen().onClose();
        assertEquals(1, minecraft.getWindow().getGuiScale());
        assertEquals(854, assertInstanceOf(TitleScreen.class, minecraft.gui.screen()).width);

        // In a world the menu opens immersive and draws nothing blurred.
        minecraft.level = new ClientLevel();
        minecraft.player = new LocalPlayer(minecraft.level, new GameProfile(UUID.randomUUID(), "Steve"));
        minecraft.gui.setScreen(menu);
        ImmersiveMode.beginFrame(1, System.nanoTime());
        assertTrue(ImmersiveMode.active());
        assertEquals(0, blurs(menu));
        minecraft.gui.setScreen(null);
        minecraft.level = null;
        minecraft.player = null;
        ImmersiveMode.beginFrame(1, System.nanoTime());
    }
}
