// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: the GUI drawing target (members added as callers need them).
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    // GUI drawing: the stand-in draws nothing; only the transform stack is kept.
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack pose() {
        return pose;
    }

    /**
     * Empty, so nothing is drawn, unlike the game's class, which fills the rectangle with the
     * colour.
     */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight, int argb) {
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    public void nextStratum() {
    }

    public void blurBeforeThisStratum() {
    }
}
