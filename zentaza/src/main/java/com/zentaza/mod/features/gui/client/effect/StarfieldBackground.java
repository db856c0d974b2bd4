/*
 * Draws 500 small white squares that drift slowly over a background fill. The star list is filled
 * with random positions, sizes, brightness values and velocities for the current width and height,
 * and refilled whenever either changes, so tick and render work in any order. tick moves each star
 * by its velocity and wraps it to the opposite edge. render draws the fill and then all stars as
 * one batch of quads.
 */
package com.zentaza.mod.features.gui.client.effect;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

public class StarfieldBackground {

    private static class Star {
        float x, y;
        float size;
        float brightness;
        /**
         * Velocity is in pixels per tick, with each component between -0.25 and 0.25.
         */
        float vx, vy;

        Star(float x, float y, float size, float brightness, float vx, float vy) {
            this.x = x;
            this.y = y;
            this.size = size;
            this.brightness = brightness;
            this.vx = vx;
            this.vy = vy;
        }
    }

    private final List<Star> stars = new ArrayList<>();
    private final Random random = new Random();

    private static final int STAR_COUNT = 500;
    private static final float SPEED = 0.5f;

    private int lastWidth = 0;
    private int lastHeight = 0;

    private void ensureStarsInitialized(int width, int height) {
        // Sizes fall in 1.0 to 3.5 and brightness in 0.3 to 1.0. On a resize the old positions are
        // discarded and a new random field is made, not a scaled copy of the old one.
        if (stars.isEmpty() || lastWidth != width || lastHeight != height) {
            stars.clear();
            for (int i = 0; i < STAR_COUNT; i++) {
                stars.add(new Star(
                        random.nextFloat() * width,
                        random.nextFloat() * height,
                        1.0f + random.nextFloat() * 2.5f,
                        0.3f + random.nextFloat() * 0.7f,
                        (-0.25f + random.nextFloat() * 0.5f),
                        (-0.25f + random.nextFloat() * 0.5f)));
            }
            lastWidth = width;
            lastHeight = height;
        }
    }

    public void tick(int width, int height) {
        ensureStarsInitialized(width, height);

        // Wrapping puts a star exactly on the opposite edge. At width 800, a star at x = 0.1 with
        // vx = -0.2 lands at -0.1 and is moved to 800.
        for (Star star : stars) {
            star.x += star.vx;
            star.y += star.vy;

            if (star.x < 0)
                star.x = width;
            if (star.x > width)
                star.x = 0;
            if (star.y < 0)
                star.y = height;
            if (star.y > height)
                star.y = 0;
        }
    }

    public void render(GuiGraphics graphics, int width, int height) {
        ensureStarsInitialized(width, height);

        graphics.m_280024_(0, 0, width, height, 0xFF1A1A1A, 0xFF0A0A0A);

        // Blending is needed for each star's alpha to show against the background.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);

        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        BufferBuilder bufferBuilder = Tesselator.m_85913_().m_85915_();

        // All 500 quads go into one buffer and are drawn with a single upload.
        bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        for (Star star : stars) {
            drawStarQuad(bufferBuilder, matrix, star, 1.0f, 1.0f);
        }

        BufferUploader.m_231202_(bufferBuilder.m_231175_());

        RenderSystem.disableBlend();
    }

    private void drawStarQuad(BufferBuilder buffer, Matrix4f matrix, Star star, float sizeMultiplier,
            float alphaMultiplier) {
        // A star of size 3 spans 1.5 pixels on each side of its centre. Brightness 0.5 gives alpha
        // (int)(0.5 * 255) = 127, packed into the top byte above white RGB.
        float halfSize = (star.size * sizeMultiplier) / 2.0f;
        int alpha = (int) (star.brightness * alphaMultiplier * 255);
        int color = (alpha << 24) | 0xFFFFFF;

        buffer.m_252986_(matrix, star.x - halfSize, star.y + halfSize, 0).m_193479_(color).m_5752_();
        buffer.m_252986_(matrix, star.x + halfSize, star.y + halfSize, 0).m_193479_(color).m_5752_();
        buffer.m_252986_(matrix, star.x + halfSize, star.y - halfSize, 0).m_193479_(color).m_5752_();
        buffer.m_252986_(matrix, star.x - halfSize, star.y - halfSize, 0).m_193479_(color).m_5752_();
    }

    /**
     * Nothing to release, since the stars live only in this object's list.
     */
    public void close() {
    }
}
