/*
 * Client-only image button that opens a fixed URL when clicked with the primary mouse button. The
 * constructor wires the press action to openLink and attaches the tooltip. m_87963_ paints a
 * background strip, then draws the icon texture inset inside it.
 */
package com.zentaza.mod.gui.widgets;

import com.mojang.blaze3d.systems.RenderSystem;
import com.zentaza.mod.ZentaZa;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class LinkButton extends Button {

    /**
     * Icon drawn over the button; its whole region is scaled down to the button size minus the
     * padding.
     */
    private final ResourceLocation texture;
    private final int textureWidth;
    private final int textureHeight;

    public LinkButton(int x,
                      int y,
                      int width,
                      int height,
                      ResourceLocation texture,
                      String url,
                      Component tooltip) {
        super(Button.m_253074_(Component.m_237119_(), b -> openLink(url)).m_252987_(x, y, width, height));
        this.texture = texture;
        // The icon is treated as a 256x256 image, both as the sampled region and as the full
        // texture size, so the whole image is shown.
        this.textureWidth = 256;
        this.textureHeight = 256;
        this.m_257544_(Tooltip.m_257550_(tooltip));
    }

    @Override
    public void m_87963_(GuiGraphics guiGraphics, int pMouseX, int pMouseY, float pPartialTick) {
        guiGraphics.m_280027_(f_93617_, m_252754_(), m_252907_(), m_5711_(), m_93694_(), 20, 4, 200, 20, 0, 20*3+6);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Alpha follows this.f_93625_ so the icon fades with the widget, while the colour channels
        // stay untinted.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, this.f_93625_);
        // Inset on every side: a 20x20 button at (10,10) draws a 16x16 icon at (12,12).
        int padding = 2;
        guiGraphics.m_280411_(texture, m_252754_() + padding, m_252907_() + padding, this.f_93618_ - padding * 2, this.f_93619_ - padding * 2, 0.0f, 0.0f, textureWidth, textureHeight, textureWidth, textureHeight);
    }

    private static void openLink(String url) {
        Util.m_137581_().m_137646_(url);
        ZentaZa.LOGGER.info("Opening link: {}", url);
    }

    @Override
    protected boolean m_7972_(int pButton) {
        // Only button index 0 counts as a valid click; any other index is ignored.
        return pButton == 0;
    }
}
