package com.zentaza.mod.features.gui.client.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Custom button widget for dangerous actions (like delete) with styled rendering.
 */
@OnlyIn(Dist.CLIENT)
public class DangerButton extends Button {
    
    // Red background colors
    private static final int NORMAL_BG = 0xB0AA0000;
    /**
     * Colours are ARGB; both backgrounds share alpha 0xB0, so hovering changes only the red
     * channel.
     */
    private static final int HOVER_BG = 0xB0DD0000;
    
    // Border outline color
    private static final int OUTLINE = 0x80FF0000;
    
    // Text color (white)
    private static final int TEXT_COLOR = 0xFFFFFF;
    
    public DangerButton(int x, int y, int width, int height, Component text, OnPress onPress) {
        super(Button.m_253074_(text, onPress).m_252987_(x, y, width, height));
    }
    
    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Determine background color based on hover state
        int bgColor = m_274382_() ? HOVER_BG : NORMAL_BG;
        
        // Draw background filled rectangle
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, bgColor);
        
        // Draw 1px border outline
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1, OUTLINE);
        // The bottom strip starts at height minus 1 so it stays inside the button; with height 20
        // it covers only the row at offset 19.
        graphics.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_, m_252907_() + f_93619_, OUTLINE);
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + 1, m_252907_() + f_93619_, OUTLINE);
        // The side strips span the full height, so they overlap the top and bottom strips at the
        // corners.
        graphics.m_280509_(m_252754_() + f_93618_ - 1, m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, OUTLINE);
        
        // Render centered text
        Minecraft mc = Minecraft.m_91087_();
        // Integer division rounds down, so a height of 20 gives a text offset of (20 - 8) / 2 = 6,
        // and odd heights shift the text up half a pixel.
        graphics.m_280653_(mc.f_91062_, m_6035_(), m_252754_() + f_93618_ / 2, m_252907_() + (f_93619_ - 8) / 2, TEXT_COLOR);
    }
    
    /**
     * Only respond to left-clicks
     */
    @Override
    protected boolean m_7972_(int button) {
        return button == 0;
    }
}
