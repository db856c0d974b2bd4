package com.zentaza.mod.features.gui.client.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Custom button widget with a dark background and light outline.
 */
@OnlyIn(Dist.CLIENT)
public class StyledButton extends Button {
    
    // Background colors (RGB with alpha)
    // Normal state: slightly transparent dark gray (more transparent)
    private static final int NORMAL_BG = 0xB0000000;
    // Hover state: less transparent dark gray (more opaque)
    private static final int HOVER_BG = 0xC0202020;
    
    // Outline color: slightly lighter than background (very light gray)
    private static final int OUTLINE = 0x80FFFFFF;
    
    // Text color (white)
    private static final int TEXT_COLOR = 0xFFFFFF;
    
    public StyledButton(int x, int y, int width, int height, Component text, OnPress onPress) {
        super(Button.m_253074_(text, onPress).m_252987_(x, y, width, height));
    }
    
    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The client instance is needed only for its font in the text draw at the end.
        Minecraft mc = Minecraft.m_91087_();
        
        // Determine background color based on hover state
        int bgColor = (m_274382_() && f_93623_) ? HOVER_BG : NORMAL_BG;
        // The hover colour needs both hover and f_93623_. When f_93623_ is false, this replaces
        // whatever was picked above, hovered or not.
        if (!f_93623_) {
            // Lighter when disabled
            bgColor = 0x80000000;
        }
        
        // Draw background filled rectangle
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, bgColor);
        
        // Draw 1px border outline (fainter when disabled)
        int outlineColor = f_93623_ ? OUTLINE : 0x40FFFFFF;
        // Top border
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1, outlineColor);
        // Bottom border
        graphics.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_, m_252907_() + f_93619_, outlineColor);
        // Left border
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + 1, m_252907_() + f_93619_, outlineColor);
        // Right border
        graphics.m_280509_(m_252754_() + f_93618_ - 1, m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, outlineColor);
        
        // Render centered text (using default Minecraft text drawing)
        int textColor = f_93623_ ? TEXT_COLOR : 0x666666;
        // The text is centred horizontally. With height 20 it sits (20 - 8) / 2 = 6 pixels below
        // the top, and odd heights round down.
        graphics.m_280653_(mc.f_91062_, m_6035_(), m_252754_() + f_93618_ / 2, m_252907_() + (f_93619_ - 8) / 2, textColor);
    }
    
    /**
     * Only respond to left-clicks
     */
    @Override
    protected boolean m_7972_(int button) {
        return button == 0;
    }
}
