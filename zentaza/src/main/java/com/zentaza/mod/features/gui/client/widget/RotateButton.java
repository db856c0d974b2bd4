package com.zentaza.mod.features.gui.client.widget;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Custom button widget with a dark background and light outline for the rotate action.
 */
@OnlyIn(Dist.CLIENT)
public class RotateButton extends Button {
    
    // Background colors (RGB with alpha)
    // Normal state: slightly transparent dark gray (more transparent)
    private static final int NORMAL_BG = 0xB0000000;
    // Hover state: less transparent dark gray (more opaque)
    private static final int HOVER_BG = 0xC0202020;
    
    // Outline color: slightly lighter than background (very light gray)
    private static final int OUTLINE = 0x80FFFFFF;
    
    // Text color (white)
    private static final int TEXT_COLOR = 0xFFFFFF;
    
    public RotateButton(int x, int y, int size, OnPress onPress) {
        // The button is square, size by size, and its label is a single arrow glyph.
        super(x, y, size, size, Component.m_237113_("\u21BA"), onPress, Button.f_252438_);
    }
    
    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        
        // Determine background color based on hover state
        int bgColor = m_274382_() ? HOVER_BG : NORMAL_BG;
        
        // Draw background filled rectangle
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, bgColor);
        
        // Draw 1px border outline
        // Top border
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1, OUTLINE);
        // Bottom border
        graphics.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_, m_252907_() + f_93619_, OUTLINE);
        // Left border
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + 1, m_252907_() + f_93619_, OUTLINE);
        // Right border
        graphics.m_280509_(m_252754_() + f_93618_ - 1, m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, OUTLINE);
        
        // Render the scaled rotate glyph
        this.m_280139_(graphics, mc.f_91062_, TEXT_COLOR);
    }

    @Override
    public void m_280139_(GuiGraphics pGuiGraphics, Font pFont, int pColor) {
        Component message = this.m_6035_();
        
        // Push the matrix to apply transformations
        PoseStack poseStack = pGuiGraphics.m_280168_();
        // This push must pair with the pop at the end. There is no early return in between, so
        // later widgets never inherit the translate and scale.
        poseStack.m_85836_();
        
        // Calculate scale factor
        float scale = 2.8f;
        // The width is measured unscaled, so on screen the glyph is 2.8 times wider than this
        // value.
        float textWidth = pFont.m_92852_(message);
        
        // Translate to the anchor point of the glyph
        float x = m_252754_() + f_93618_ / 1.8f;
        float y = m_252907_() + f_93619_ / 4f;
        poseStack.m_252880_(x, y, 0.0F);
        
        // Scale around the anchor point
        poseStack.m_85841_(scale, scale, 1.0f);
        
        // Offsets are in scaled units, so the glyph is centred horizontally on the anchor. -9 / 2f
        // + 1 is -3.5, truncated to -3, which is about -8.4 pixels after scaling.
        pGuiGraphics.m_280430_(pFont, message, (int)(-textWidth / 2f), (int)(-9 / 2f + 1F), pColor);
        
        // Restore original matrix
        poseStack.m_85849_();
    }
    
    /**
     * Only respond to left-clicks
     */
    @Override
    protected boolean m_7972_(int button) {
        return button == 0;
    }
}
