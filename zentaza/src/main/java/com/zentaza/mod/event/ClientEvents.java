package com.zentaza.mod.event;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zentaza.mod.Config;
import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.client.ClientSkinManager;
import com.zentaza.mod.core.data.SkinData;
import com.zentaza.mod.features.appearance.client.SkinSwapper;
import com.zentaza.mod.features.command.SkinCommand;
import com.zentaza.mod.features.geckolib.client.GeckoClientEvents;
import com.zentaza.mod.features.gui.client.screen.PlayerSkinMenuScreen;
import com.zentaza.mod.features.localstorage.client.LocalAssetManager;
import com.zentaza.mod.common.data.KnownCapes;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

/**
 * Handles client-specific Forge events, such as player connections, rendering, and command registration.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "zentaza", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class ClientEvents {

    // Track whether we've already applied the skin this session
    private static boolean initialSkinAppliedThisSession = false;

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only the title and pause menus get the extra buttons.
        if (!(event.getScreen() instanceof TitleScreen) && !(event.getScreen() instanceof PauseScreen)) {
            return;
        }

        if (ZentaZa.isGeckoLibLoaded) {
            // If GeckoLib IS loaded, let GeckoClientEvents handle the buttons.
            GeckoClientEvents.onScreenInit(event);
        } else {
            // If GeckoLib IS NOT loaded, add our "missing" message.
            addGeckoLibMissingWidgets(event);
        }
    }

    /**
     * The group is two 98-wide buttons with a 4 gap, 200 wide in total, with the message centred
     * above it.
     */
    private static void addGeckoLibMissingWidgets(@NotNull ScreenEvent.Init.Post event) {
        Font font = Minecraft.m_91087_().f_91062_;
        Component message = Component.m_237113_("Requires GeckoLib for 3D Preview")
                .m_130944_(new ChatFormatting[]{ChatFormatting.YELLOW, ChatFormatting.ITALIC});

        final int changeSkinBtnWidth = 98;
        final int getGeckoBtnWidth = 98;
        final int btnHeight = 20;
        final int spacing = 4;
        final int totalWidgetWidth = changeSkinBtnWidth + spacing + getGeckoBtnWidth;
        int messageWidth = font.m_92852_(message);

        int groupX, groupY;
        int rightmostX = 0;
        int targetY = -1;

        if (event.getScreen() instanceof TitleScreen screen) {
            // A quarter of f_96544_ plus 120. With f_96544_ = 240 this is row 180. Widgets count
            // as on this row only on an exact y match.
            targetY = screen.f_96544_ / 4 + 48 + 72; // Row position on the main menu

            // Scan for other widgets' positions on the same horizontal line
            rightmostX = screen.f_96543_ / 2 + 124; // Fallback X position
            for (GuiEventListener child : event.getListenersList()) {
                if (child instanceof AbstractWidget widget && widget.m_252907_() == targetY) {
                    rightmostX = Math.max(rightmostX, widget.m_252754_() + widget.m_5711_());
                }
            }

            // Position our group to the right of all other widgets
            groupX = rightmostX + spacing;
            groupY = targetY;
        } else if (event.getScreen() instanceof PauseScreen pauseScreen) {
            // Takes the widest button, then among equal widths the one with the greatest y. On
            // screen that is the one drawn lowest.
            Button saveAndQuitButton = null;
            int maxWidth = 0;

            // First, find the widest button, which is almost certainly "Save and Quit"
            for (GuiEventListener child : event.getListenersList()) {
                if (child instanceof Button button) {
                    if (button.m_5711_() > maxWidth) {
                        maxWidth = button.m_5711_();
                    }
                }
            }

            // Then, among all widest buttons, find the one with the lowest Y-coordinate (the bottom-most)
            if (maxWidth > 0) {
                // Starting at −1 lets any button at y ≥ 0 qualify. The strict comparison keeps the
                // first one found on a tie.
                int maxY = -1;
                for (GuiEventListener child : event.getListenersList()) {
                    if (child instanceof Button button && button.m_5711_() == maxWidth && button.m_252907_() > maxY) {
                        maxY = button.m_252907_();
                        saveAndQuitButton = button;
                    }
                }
            }

            // Now, position our group relative to that "Save and Quit" button
            if (saveAndQuitButton != null) {
                targetY = saveAndQuitButton.m_252907_();
                rightmostX = saveAndQuitButton.m_252754_() + saveAndQuitButton.m_5711_();

                // Scan for other widgets on the *same line* to avoid collision
                for (GuiEventListener child : event.getListenersList()) {
                    if (child instanceof AbstractWidget widget && widget.m_252907_() == targetY) {
                        rightmostX = Math.max(rightmostX, widget.m_252754_() + widget.m_5711_());
                    }
                }

                groupX = rightmostX + spacing;
                groupY = targetY;
            } else {
                // Fallback for pause menu if finding "Save and Quit" fails
                groupX = pauseScreen.f_96543_ - totalWidgetWidth - 4;
                groupY = 4;
            }
        } else {
            return; // Not a screen we handle
        }

        // Position the message text just above the buttons' Y position
        int textY = groupY - font.f_92714_ - 2;

        // Center the text label on the same axis as the forced-size buttons.
        int textX = groupX + (totalWidgetWidth - messageWidth) / 2;

        // Only the label is skipped near the top edge. The buttons are always added.
        if (textY > 2) { // Only add if it won't go off the top edge
            event.addListener(new StringWidget(textX, textY, messageWidth, font.f_92714_, message, font));
        }

        // Position the buttons at the groupX and groupY
        event.addListener(Button.m_253074_(Component.m_237113_("Change Skin"),
                button -> Minecraft.m_91087_().m_91152_(new PlayerSkinMenuScreen(event.getScreen(), null))
        ).m_252987_(groupX, groupY, changeSkinBtnWidth, btnHeight).m_253136_());

        event.addListener(Button.m_253074_(Component.m_237113_("Get GeckoLib"),
                button -> Util.m_137581_().m_137646_("https://www.curseforge.com/minecraft/mc-mods/geckolib")
        ).m_252987_(groupX + changeSkinBtnWidth + spacing, groupY, getGeckoBtnWidth, btnHeight).m_253136_());
    }

    @SubscribeEvent
    public static void onClientDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        ZentaZa.LOGGER.info("Player disconnected, resetting session flags and clearing skin cache.");
        // Clearing the flag lets the next join apply the configured skin again.
        initialSkinAppliedThisSession = false;

        // Clear all cached skin data.
        ClientSkinManager.getInstance().clearAll();
        if (ZentaZa.isGeckoLibLoaded) {
            GeckoClientEvents.onClientDisconnect();
        }
    }

    @SubscribeEvent
    public static void onPlayerJoinWorld(EntityJoinLevelEvent event) {
        // We only care about the local client player joining a world for the first time.
        if (initialSkinAppliedThisSession || !event.getLevel().m_5776_() || !(event.getEntity() instanceof LocalPlayer player)) {
            return;
        }

        SkinData activeSkin = SkinData.fromString(Config.ACTIVE_SKIN.get());

        if (activeSkin.getUsername().isBlank()) {
            ZentaZa.LOGGER.info("No custom skin configured, using default.");
            // Marked applied so later joins in this connection skip re-reading the config.
            initialSkinAppliedThisSession = true; // Mark as applied so we don't check again
            return;
        }

        // getCapeUsername never returns null. A missing local or known cape becomes "" here, so
        // nothing is applied with a stale cape.
        String capeToApply = validateCape(activeSkin.getCapeUsername());

        ZentaZa.LOGGER.info("Player joined world. Applying initial skin: {}", activeSkin.toEncodedString());
        SkinSwapper.applySkin(activeSkin.getUsername(), capeToApply, activeSkin.getModel());
        ClientSkinManager.getInstance().applyLookLocally(activeSkin.getUsername(), capeToApply, activeSkin.getModel());

        initialSkinAppliedThisSession = true;
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        SkinCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onRenderArm(RenderArmEvent event) {
        if (ClientSkinManager.getInstance().shouldDisableSkinTransparency()) {
            return;
        }

        // Vanilla arm rendering is cancelled and the arm is redrawn here. When
        // shouldDisableSkinTransparency is true, the vanilla path is left untouched.
        event.setCanceled(true);

        RenderType renderType = RenderType.m_110470_(event.getPlayer().m_108560_());

        VertexConsumer vertexConsumer = event.getMultiBufferSource().m_6299_(renderType);

        PlayerRenderer playerRenderer = (PlayerRenderer) Minecraft.m_91087_().m_91290_().m_114382_(event.getPlayer());

        int packedLight = event.getPackedLight();
        int overlay = OverlayTexture.f_118083_;

        ModelPart leftArm = playerRenderer.m_7200_().f_102812_;
        ModelPart rightArm = playerRenderer.m_7200_().f_102811_;
        ModelPart leftSleeve = playerRenderer.m_7200_().f_103374_;
        ModelPart rightSleeve = playerRenderer.m_7200_().f_103375_;

        // Zeroes the three fields on all four parts so values left by an earlier pose don't tilt
        // the first-person arm. These are the renderer's own parts, so the zeros stay on them
        // after this event.
        leftArm.f_104203_ = 0; leftArm.f_104204_ = 0; leftArm.f_104205_ = 0;
        rightArm.f_104203_ = 0; rightArm.f_104204_ = 0; rightArm.f_104205_ = 0;
        leftSleeve.f_104203_ = 0; leftSleeve.f_104204_ = 0; leftSleeve.f_104205_ = 0;
        rightSleeve.f_104203_ = 0; rightSleeve.f_104204_ = 0; rightSleeve.f_104205_ = 0;

        // Draws only the arm on the event's side, plus its sleeve, at full colour and alpha.
        if (event.getArm() == HumanoidArm.LEFT) {
            leftArm.m_104306_(event.getPoseStack(), vertexConsumer, packedLight, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
            leftSleeve.m_104306_(event.getPoseStack(), vertexConsumer, packedLight, overlay, 1.0F, 1.0F, 1.0F, 1.0F);

        } else {
            rightArm.m_104306_(event.getPoseStack(), vertexConsumer, packedLight, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
            rightSleeve.m_104306_(event.getPoseStack(), vertexConsumer, packedLight, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Validates a cape username/key and returns a valid one to use.
     * If the cape is no longer available, an empty string is returned instead.
     * @param capeUsername The cape username/key from the config.
     * @return A valid cape username or an empty string if none is applicable.
     */
    private static String validateCape(String capeUsername) {
        // null, blank and "__NONE__" pass through unchanged, so null in gives null out.
        if (capeUsername == null || capeUsername.isBlank() || capeUsername.equals("__NONE__")) {
            return capeUsername; // Return as is (null, blank or "__NONE__")
        }

        // The text after the prefix is the key looked up in LocalAssetManager. The prefix match is
        // case-sensitive.
        if (capeUsername.startsWith("local_cape:")) {
            String hash = capeUsername.substring("local_cape:".length());
            if (!LocalAssetManager.INSTANCE.hasTexture(hash)) {
                ZentaZa.LOGGER.warn("Selected local cape not found: {}. Reverting to no cape.", capeUsername);
                return "";
            }
        } else if (capeUsername.startsWith("KNOWN_CAPE:")) {
            String id = capeUsername.substring("KNOWN_CAPE:".length());
            KnownCapes knownCape = KnownCapes.getById(id);
            // A known cape flagged isNoCape is treated the same as an unknown id.
            if (knownCape == null || knownCape.isNoCape()) {
                ZentaZa.LOGGER.warn("Selected known cape not found: {}. Reverting to no cape.", capeUsername);
                return "";
            }
        }
        // If we reach here, the cape is valid
        return capeUsername;
    }
}
