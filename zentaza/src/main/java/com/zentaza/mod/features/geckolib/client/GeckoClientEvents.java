/*
 * Adds a player preview with its own controls to the title and pause screens once they finish
 * initialising. Each branch finds an anchor among the vanilla buttons and places a Change Skin
 * button beside it. It then puts a rotate button, an animation toggle and a hidden column of
 * numbered animation buttons above that button, and moves the shared PlayerWidget over the group.
 * The widget and the dropdown state live in static fields and outlive a single screen: the widget
 * is built once and reused until onClientDisconnect clears it, while the button list is rebuilt on
 * every init. toggleAnimationDropdown flips the open flag and pushes it to the toggle label and
 * every listed animation button.
 */
package com.zentaza.mod.features.geckolib.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.features.animation.client.AnimationManager;
import com.zentaza.mod.features.gui.client.screen.PlayerSkinMenuScreen;
import com.zentaza.mod.features.gui.client.widget.PlayerWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;

public class GeckoClientEvents {
	
	/**
	 * Shared by both screens and by the skin menu opened from Change Skin, so rotation or
	 * animation chosen in one screen carries over to the next; only onClientDisconnect resets it.
	 */
	@Nullable
    private static PlayerWidget playerWidget;
	private static Button changeSkinButton; 
	private static Button animationToggleButton;
	/**
	 * Holds only the buttons from the most recent init; it is cleared at the start of each init so
	 * buttons from a closed screen are no longer toggled.
	 */
	private static final List<Button> animationButtons = new ArrayList<>();
	 
	private static boolean isAnimationDropdownOpen = false;

    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof TitleScreen titleScreen) {
            // Created lazily at position zero; the real position is set at the end of this branch,
            // once the Change Skin button exists.
            if (playerWidget == null) {
                playerWidget = new PlayerWidget(0, 0, 144, 144, Component.m_237113_(""));
            }
            animationButtons.clear();
            isAnimationDropdownOpen = false;
            ImageButton accessibilityButton = null;
            // The row the icon buttons are expected on. With a screen height of 240 this is 60 +
            // 48 + 72 = 180.
            int vanillaButtonsY = titleScreen.f_96544_ / 4 + 48 + 72;

            // Locate the rightmost 20x20 icon button on the vanilla button row
            for (GuiEventListener listener : event.getListenersList()) {
                if (listener instanceof ImageButton imgButton) {
                    if (imgButton.m_252907_() == vanillaButtonsY && imgButton.m_252754_() > titleScreen.f_96543_ / 2 && imgButton.m_93694_() == 20 && imgButton.m_5711_() == 20) {
                        // The strict comparison keeps the first of two candidates at the same
                        // position.
                        if (accessibilityButton == null || imgButton.m_252754_() > accessibilityButton.m_252754_()) {
                            accessibilityButton = imgButton;
                        }
                    }
                }
            }

            int buttonX, buttonY;
            final int changeSkinButtonWidth = 98;
            final int rotateButtonWidth = 20;
            final int animToggleWidth = 20;
            final int spacing = 4;

            // Placed 4 pixels right of the found icon button. Without one it uses a spot from the
            // screen size: width 427 and height 240 give x = 213 + 128 = 341 and y = 60 + 132 =
            // 192.
            if (accessibilityButton != null) {
                buttonX = accessibilityButton.m_252754_() + accessibilityButton.m_5711_() + spacing;
                buttonY = accessibilityButton.m_252907_();
            } else {
                buttonX = titleScreen.f_96543_ / 2 + 104 + 24;
                buttonY = titleScreen.f_96544_ / 4 + 48 + 72 + 12;
            }

            changeSkinButton = Button.m_253074_(Component.m_237113_("Change Skin!"), (p) -> Minecraft.m_91087_().m_91152_(new PlayerSkinMenuScreen(titleScreen, playerWidget)))
                    .m_252987_(buttonX, buttonY, changeSkinButtonWidth, 20)
                    .m_253136_();
            event.addListener(changeSkinButton);

            final int smallButtonHeight = 20;
            // The small buttons sit 24 pixels (20 high plus a 4 gap) above Change Skin; the toggle
            // shares its left edge and the rotate button its right edge.
            final int smallButtonY = changeSkinButton.m_252907_() - smallButtonHeight - spacing;
            final int animToggleX = changeSkinButton.m_252754_();

            animationToggleButton = Button.m_253074_(Component.m_237113_(">"), (p) -> toggleAnimationDropdown())
                    .m_252987_(animToggleX, smallButtonY, animToggleWidth, 20)
                    .m_253136_();
            event.addListener(animationToggleButton);

            // With the 98-wide Change Skin button, this puts the rotate button 78 pixels right of
            // that button's left edge, flush with its right side.
            final int rotateButtonX = changeSkinButton.m_252754_() + changeSkinButton.m_5711_() - rotateButtonWidth;
            final Button rotateButton = new Button(rotateButtonX, smallButtonY, rotateButtonWidth, smallButtonHeight, Component.m_237113_("↺"),
                    (p) -> {
                        if (playerWidget != null) playerWidget.toggleRotation();
                    }, Supplier::get
            ) {
                // Draws the label itself, scaled 2.8 times around an anchor at 1/1.8 of the width
                // and a quarter of the height; for a 20 by 20 button that is about 11.1 and 5
                // pixels in. The text is offset by half its width and by half of pFont.f_92710_ so
                // it centres on that anchor.
                @Override
                public void m_280139_(GuiGraphics pGuiGraphics, Font pFont, int pColor) {
                    Component message = this.m_6035_();
                    PoseStack poseStack = pGuiGraphics.m_280168_();
                    poseStack.m_85836_();

                    float scale = 2.8F;
                    int textWidth = pFont.m_92852_(message);
                    float scaledX = this.m_252754_() + this.m_5711_() / 1.8f;
                    float scaledY = this.m_252907_() + this.m_93694_() / 4.0f;

                    poseStack.m_252880_(scaledX, scaledY, 0.0F);
                    poseStack.m_85841_(scale, scale, 1.0F);
                    pGuiGraphics.m_280430_(pFont, message, (int) (-textWidth / 2.0f), (int) (-pFont.f_92710_ / 2.0f + 1.0f), pColor);

                    poseStack.m_85849_();
                }
            };
            rotateButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Rotate Preview")));
            event.addListener(rotateButton);

            List<String> availableAnimations = AnimationManager.getInstance().getAvailableAnimations();
            // Each animation gets a numbered button in a column above the toggle, 22 pixels apart:
            // the first sits 22 above it and the third 66. Choosing one sets the widget's
            // animation and closes the dropdown.
            for (int i = 0; i < availableAnimations.size(); i++) {
                final String animName = availableAnimations.get(i);
                final int index = i;
                Button animButton = Button.m_253074_(Component.m_237113_(String.valueOf(index + 1)), (p) -> {
                            if (playerWidget != null) playerWidget.setAnimation(animName);
                            toggleAnimationDropdown();
                        })
                        .m_252987_(animToggleX, smallButtonY - ((i + 1) * (smallButtonHeight + 2)), animToggleWidth, 20)
                        .m_253136_();
                // Both flags start false, and updateAnimationDropdownState later sets them to the
                // open state.
                animButton.f_93624_ = false;
                animButton.f_93623_ = false;
                animationButtons.add(animButton);
                event.addListener(animButton);
            }

            final int offsetX = 0;
            // The preview sits 82 pixels above Change Skin here and 85 on the pause screen,
            // aligned with its left edge.
            final int offsetY = -82;
            int widgetX = changeSkinButton.m_252754_() + offsetX;
            int widgetY = changeSkinButton.m_252907_() + offsetY;
            playerWidget.m_252865_(widgetX);
            playerWidget.m_253211_(widgetY);
            // Old model buttons are cleared first because the widget is reused across inits; the
            // widget is then added to this screen's listeners again.
            playerWidget.clearModelButtons();
            playerWidget.setChangeSkinButton(changeSkinButton);
            event.addListener(playerWidget);

        } else if (event.getScreen() instanceof PauseScreen pauseScreen) {
            if (playerWidget == null) {
                playerWidget = new PlayerWidget(0, 0, 144, 144, Component.m_237113_(""));
            }
            animationButtons.clear();
            isAnimationDropdownOpen = false;
            int buttonX = 0, buttonY = 0;
            boolean customPosFound = false;

            // The widest, lowest button is taken as the save-and-quit button
            Button saveAndQuitButton = null;
            // Two passes: the first finds the greatest button width, and the second keeps the
            // lowest button of that width. With no buttons maxWidth stays 0 and nothing is chosen.
            int maxWidth = 0;
            for(GuiEventListener listener : event.getListenersList()) {
                if (listener instanceof Button button && button.m_5711_() > maxWidth) maxWidth = button.m_5711_();
            }
            if(maxWidth > 0) {
                int maxY = -1;
                for(GuiEventListener listener : event.getListenersList()) {
                    if (listener instanceof Button button && button.m_5711_() == maxWidth) {
                        // The strict comparison keeps the first of equally low buttons.
                        if (button.m_252907_() > maxY) {
                            maxY = button.m_252907_();
                            saveAndQuitButton = button;
                        }
                    }
                }
            }
            if(saveAndQuitButton != null) {
                buttonX = saveAndQuitButton.m_252754_() + saveAndQuitButton.m_5711_() + 4;
                buttonY = saveAndQuitButton.m_252907_();
                customPosFound = true;
            }
            if(!customPosFound) {
                final int fallbackButtonWidth = 90;
                final int fallbackAnimToggleWidth = 20;
                final int rightMargin = 4;
                final int topMargin = 4;
                // Top-right fallback, low enough that the preview, small buttons and dropdown above
                // Change Skin stay on screen. A width of 427 gives 427 - 4 - 20 - 4 - 90 = 309.
                buttonX = pauseScreen.f_96543_ - rightMargin - fallbackAnimToggleWidth - 4 - fallbackButtonWidth;
                // The column needs 22 pixels per animation plus 24 for the toggle row, with 85 as
                // the floor. Three animations give 24 + 66 = 90, so Change Skin sits at y 94; with
                // two, the floor wins and y is 89.
                int dropdownHeight = AnimationManager.getInstance().getAvailableAnimations().size() * (20 + 2);
                buttonY = topMargin + Math.max(85, 20 + 4 + dropdownHeight);
            }

            final int changeSkinButtonWidth = 98;
            final int rotateButtonWidth = 20;
            final int animToggleWidth = 20;
            final int spacing = 4;

            changeSkinButton = Button.m_253074_(Component.m_237113_("Change Skin!"), (p) -> Minecraft.m_91087_().m_91152_(new PlayerSkinMenuScreen(pauseScreen, playerWidget)))
                    .m_252987_(buttonX, buttonY, changeSkinButtonWidth, 20)
                    .m_253136_();
            event.addListener(changeSkinButton);

            final int smallButtonHeight = 20;
            final int smallButtonY = changeSkinButton.m_252907_() - smallButtonHeight - spacing;

            // When this call returns true, no toggle or animation buttons are added here, so
            // animationButtons stays empty and only Change Skin, rotate and the preview are added.
            if (!Minecraft.m_91087_().m_257720_()) {
                final int animToggleX = changeSkinButton.m_252754_();
                animationToggleButton = Button.m_253074_(Component.m_237113_(">"), (p) -> toggleAnimationDropdown())
                        .m_252987_(animToggleX, smallButtonY, animToggleWidth, 20)
                        .m_253136_();
                event.addListener(animationToggleButton);

                List<String> availableAnimations = AnimationManager.getInstance().getAvailableAnimations();
                for (int i = 0; i < availableAnimations.size(); i++) {
                    final String animName = availableAnimations.get(i);
                    final int index = i;
                    Button animButton = Button.m_253074_(Component.m_237113_(String.valueOf(index + 1)), (p) -> {
                                if (playerWidget != null) playerWidget.setAnimation(animName);
                                toggleAnimationDropdown();
                            })
                            .m_252987_(animToggleX, smallButtonY - ((i + 1) * (smallButtonHeight + 2)), animToggleWidth, 20)
                            .m_253136_();
                    animButton.f_93624_ = false;
                    animButton.f_93623_ = false;
                    animationButtons.add(animButton);
                    event.addListener(animButton);
                }
            }

            final int rotateButtonX = changeSkinButton.m_252754_() + changeSkinButton.m_5711_() - rotateButtonWidth;
            final Button rotateButton = new Button(rotateButtonX, smallButtonY, rotateButtonWidth, smallButtonHeight, Component.m_237113_("↺"),
                    (p) -> {
                        if (playerWidget != null) playerWidget.toggleRotation();
                    }, Supplier::get
            ) {
                @Override
                public void m_280139_(GuiGraphics pGuiGraphics, Font pFont, int pColor) {
                    Component message = this.m_6035_();
                    PoseStack poseStack = pGuiGraphics.m_280168_();
                    poseStack.m_85836_();

                    float scale = 2.8F;
                    int textWidth = pFont.m_92852_(message);
                    float scaledX = this.m_252754_() + this.m_5711_() / 1.8f;
                    float scaledY = this.m_252907_() + this.m_93694_() / 4.0f;

                    poseStack.m_252880_(scaledX, scaledY, 0.0F);
                    poseStack.m_85841_(scale, scale, 1.0F);
                    pGuiGraphics.m_280430_(pFont, message, (int) (-textWidth / 2.0f), (int) (-pFont.f_92710_ / 2.0f + 1.0f), pColor);

                    poseStack.m_85849_();
                }
            };
            rotateButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Rotate Preview")));
            event.addListener(rotateButton);

            final int offsetX = 0;
            final int offsetY = -85;
            int widgetX = changeSkinButton.m_252754_() + offsetX;
            int widgetY = changeSkinButton.m_252907_() + offsetY;
            playerWidget.m_252865_(widgetX);
            playerWidget.m_253211_(widgetY);
            playerWidget.clearModelButtons();
            playerWidget.setChangeSkinButton(changeSkinButton);
            event.addListener(playerWidget);
        }
    }
    /**
     * Keeps the text after the last dot, so animation.player.wave becomes wave; a name without a
     * dot is returned unchanged.
     */
    private static String getShortAnimName(String fullAnimName) {
        if (fullAnimName.contains(".")) return fullAnimName.substring(fullAnimName.lastIndexOf('.') + 1);
        return fullAnimName;
    }

    private static void toggleAnimationDropdown() {
        isAnimationDropdownOpen = !isAnimationDropdownOpen;
        updateAnimationDropdownState();
    }

    private static void updateAnimationDropdownState() {
        // The toggle shows × while open and > while closed; both flags of every listed button are
        // set to the open state together.
        if (animationToggleButton != null) animationToggleButton.m_93666_(Component.m_237113_(isAnimationDropdownOpen ? "×" : ">"));
        for (Button button : animationButtons) {
            button.f_93624_ = isAnimationDropdownOpen;
            button.f_93623_ = isAnimationDropdownOpen;
        }
    }

    /**
     * Dropping the widget makes the next screen init build a new one; the button list is emptied
     * and the dropdown marked closed.
     */
    public static void onClientDisconnect() {
        playerWidget = null;
        isAnimationDropdownOpen = false;
        animationButtons.clear();
    }
}
