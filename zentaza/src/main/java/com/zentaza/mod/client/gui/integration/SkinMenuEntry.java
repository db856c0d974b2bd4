package com.zentaza.mod.client.gui.integration;

import com.zentaza.mod.client.gui.GuiCompat;
import com.zentaza.mod.client.gui.screen.PlayerSkinMenuScreen;
import com.zentaza.mod.client.gui.util.UiText;
import com.zentaza.mod.client.gui.widget.SkinBustTextures;
import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.config.ClientConfig;
import com.zentaza.mod.event.GameCallbacks;

import dev.architectury.event.events.client.ClientGuiEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The way into the skin menu from the title screen and the game menu: the player standing right of
 * the buttons in the skin they wear; a click on them opens the menu. On the title screen the
 * figure shrinks until it clears the logo, the edition label and the splash.
 */
@OnlyIn(Dist.CLIENT)
public final class SkinMenuEntry {
    /** The figure's preferred and smallest scale: its height is twice the scale. */
    private static final float PREFERRED_SCALE = 40.0F;
    private static final float MINIMUM_SCALE = 10.0F;
    /** How far right of the centre the figure stands: past the 200-wide button column. */
    private static final int OFFSET_X = 150;
    private static final int EDGE_ROOM = 30;

    private static boolean initialized;

    private SkinMenuEntry() {
    }

    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        ClientGuiEvent.INIT_POST.register((screen, access) -> GameCallbacks.guarded("add the skin menu's way in",
                () -> {
                    Figure figure = figureFor(screen);
                    if (figure != null) access.addRenderableWidget(figure);
                }));
    }

    static Figure figureFor(Screen screen) {
        int centerX = Math.min(screen.width - EDGE_ROOM, screen.width / 2 + OFFSET_X);
        if (screen instanceof TitleScreen) {
            // The feet stand level with the bottom of the title screen's last button row.
            int feetY = screen.height / 4 + 48 + 72 + 20;
            return new Figure(screen, centerX, feetY, TitleSplashClearance.clearScale(screen.width, centerX, feetY,
                    PREFERRED_SCALE, MINIMUM_SCALE, true));
        }
        if (screen instanceof PauseScreen) {
            return new Figure(screen, centerX, screen.height / 4 + 128, PREFERRED_SCALE);
        }
        return null;
    }

    /** The player in the skin worn; pressing it opens the skin menu over the screen it stands on. */
    static final class Figure extends Button {
        Figure(Screen screen, int centerX, int feetY, float scale) {
            super(centerX - (int) ((int) (2.0F * scale) * 0.6F) / 2, feetY - (int) (2.0F * scale),
                    (int) ((int) (2.0F * scale) * 0.6F), (int) (2.0F * scale), Component.translatable("zentaza.menu.skins"),
                    b -> Minecraft.getInstance().gui.setScreen(new PlayerSkinMenuScreen(screen)), DEFAULT_NARRATION);
            setTooltip(Tooltip.create(Component.translatable("zentaza.menu.skins")));
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
            ClientConfig config = ClientConfig.getInstance();
            AssetMetadata worn = config.activeSkinHash.isEmpty() ? null
                    : LocalAssetManager.getInstance().getMetadata(config.activeSkinHash);
            int scale = Math.max(1, Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
            int pixelWidth = Math.min(1024, width * scale);
            int pixelHeight = Math.min(1024, height * scale);
            Identifier body = null;
            if (worn != null) {
                // A chosen arm width wins over the file's own.
                String model = LocalAssetManager.getInstance().getSkinModelPreference(worn.hash());
                if (model == null || "auto".equalsIgnoreCase(model)) model = worn.skinModel();
                body = SkinBustTextures.getBody(worn.hash(), "slim".equals(model), pixelWidth, pixelHeight,
                        isHovered() ? 30 : 0);
            }
            if (body != null) {
                GuiCompat.blit(graphics, body, getX(), getY(), width, height, 0, 0, pixelWidth, pixelHeight,
                        pixelWidth, pixelHeight);
            } else {
                // Without a skin of the library worn, the name of the menu stands in the figure's place.
                UiText.drawCentered(graphics, Minecraft.getInstance().font, getMessage(), getX() + width / 2,
                        getY() + height / 2 - 4, isHovered() ? 0xFFFFFFFF : 0xFFB0B0B0);
            }
        }
    }
}
