package com.zentaza.mod.features.gui.client.widget;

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

/**
 * A button widget that displays a texture and opens a URL.
 */
@OnlyIn(Dist.CLIENT)
public class LinkButton extends Button {

    private final ResourceLocation texture;
    private final int textureWidth;
    private final int textureHeight;

    /**
     * Creates a new LinkButton
     *
     * @param x              Button X position
     * @param y              Button Y position
     * @param w              Button width
     * @param h              Button height
     * @param texture        Texture to display
     * @param url            URL to open when clicked
     * @param tooltip        Tooltip text
     */
    public LinkButton(int x, int y, int w, int h, ResourceLocation texture, String url, Component tooltip) {
        // The label is empty, and the press handler ignores its argument and opens the url
        // captured by this constructor.
        super(Button.m_253074_(Component.m_237119_(), (button) -> openLink(url))
                .m_252987_(x, y, w, h));
        
        this.texture = texture;
        // The source size is fixed at 256 by 256 whatever the texture file is, so the full 256x256
        // region from the top-left corner is drawn.
        this.textureWidth = 256;
        this.textureHeight = 256;
        this.m_257544_(Tooltip.m_257550_(tooltip));
    }

    /**
     * Renders the button with texture and visual effects
     */
    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw the standard button background
        graphics.m_280027_(f_93617_, this.m_252754_(), this.m_252907_(), this.m_5711_(), this.m_93694_(), 20, 4, 200, 20, 0, 46 + 20);
        // Enable blending for transparency effects
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Blending and shader colour are set before the texture draw so that its alpha follows
        // f_93625_.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, this.f_93625_);
        
        // With padding 2, a 20x20 button draws the texture into a 16x16 area inset 2 pixels on
        // each side.
        int padding = 2;
        
        // Render the texture scaled to fit the button
        graphics.m_280411_(this.texture, this.m_252754_() + padding, this.m_252907_() + padding, 
                      this.f_93618_ - padding * 2, this.f_93619_ - padding * 2,
                      0.0F, 0.0F, 
                      this.textureWidth, this.textureHeight,
                      this.textureWidth, this.textureHeight);
        
    }

    /**
     * Opens the specified URL in the default browser
     */
    private static void openLink(String url) {
        // The message is logged only after the open call returns, so nothing is logged if that
        // call throws.
        Util.m_137581_().m_137646_(url);
        ZentaZa.LOGGER.info("Opening link: {}", url);
    }

    /**
     * Only respond to left-clicks
     */
    @Override
    protected boolean m_7972_(int button) {
        return button == 0;
    }
}
