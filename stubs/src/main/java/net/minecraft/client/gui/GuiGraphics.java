// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics (older, decompiled names): the
// drawing context of screens before GuiGraphicsExtractor. It keeps the pose stack; drawing does nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource bufferSource = renderType -> new BufferBuilder();

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** bufferSource */
    public MultiBufferSource m_280091_() {
        return bufferSource;
    }

    /** flush */
    public void m_280262_() {
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** fillGradient */
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    /** renderOutline */
    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    /** enableScissor */
    public void m_280588_(int x1, int y1, int x2, int y2) {
    }

    /** disableScissor */
    public void m_280618_() {
    }

    /** drawCenteredString(Component) */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
    }

    /** drawCenteredString(String) */
    public void m_280137_(Font font, String text, int x, int y, int color) {
    }

    /** drawString(Component): the x after the text */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return x + font.width(text);
    }

    /** drawString(String): the x after the text */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return x + font.width(text);
    }

    /** blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight) */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    /** blitNineSliced */
    public void m_280027_(ResourceLocation texture, int x, int y, int width, int height, int sliceWidth,
            int sliceHeight, int uWidth, int vHeight, int u, int v) {
    }

    /** renderTooltip(lines) */
    public void m_280245_(Font font, List<FormattedCharSequence> lines, int x, int y) {
    }

    /** renderTooltip(Component) */
    public void m_280557_(Font font, Component text, int x, int y) {
    }

    /** renderTooltip(lines, image) */
    public void m_280677_(Font font, List<Component> lines, Optional<?> image, int x, int y) {
    }
}
