package com.zentaza.mod.features.gui.client.util;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Gives the menus their own GUI scale while they are open, whatever the player's GUI scale
 * option is, and puts the player's scale back when they close.
 */
@OnlyIn(Dist.CLIENT)
public class GuiScaleManager {

    // The smallest scaled size the menu layouts are built for.
    private static final int MIN_MENU_WIDTH = 400;
    private static final int MIN_MENU_HEIGHT = 300;

    /**
     * The largest scale at which the scaled window is still at least 400x300, and never below 1.
     * Example: a 1920x1080 window gives min(1920 / 400, 1080 / 300) = min(4, 3) = 3.
     */
    public static int getOptimalMenuScale() {
        Window window = Minecraft.m_91087_().m_91268_();
        int scale = Math.min(window.m_85441_() / MIN_MENU_WIDTH, window.m_85442_() / MIN_MENU_HEIGHT);
        return Math.max(1, scale);
    }

    /**
     * Sets the scale and lays the open screen out again at the new scaled size.
     * @return true when the scale changed (the open screen was then initialised again), false
     * when it already was this scale.
     */
    public static boolean setMenuGuiScale(int scale) {
        Minecraft minecraft = Minecraft.m_91087_();
        Window window = minecraft.m_91268_();
        if (window.m_85449_() == scale) {
            return false;
        }
        window.m_85378_(scale);
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_6574_(minecraft, window.m_85445_(), window.m_85446_());
        }
        return true;
    }

    /**
     * Puts back the scale the player's GUI scale option gives. The screen opened next is laid out
     * at that scale.
     */
    public static void restoreOriginalGuiScale() {
        Minecraft minecraft = Minecraft.m_91087_();
        Window window = minecraft.m_91268_();
        int original = window.m_85385_(minecraft.f_91066_.m_231928_().m_231551_(), minecraft.m_91390_());
        if (window.m_85449_() != original) {
            window.m_85378_(original);
        }
    }
}
