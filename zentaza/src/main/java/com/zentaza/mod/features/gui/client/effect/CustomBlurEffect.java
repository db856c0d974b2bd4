/*
 * Blurs whatever the render target returned by m_91385_ already holds, writing the result back
 * into it, using two off-screen targets of the same size. applyBlur copies that target into
 * blurTarget1, then runs four rounds that each blur horizontally into blurTarget2 and vertically
 * back into blurTarget1, and finally draws blurTarget1 over the original. The two targets persist
 * between calls and are rebuilt only when the size changes. close releases them and zeroes the
 * stored size, so the next applyBlur rebuilds them.
 */
package com.zentaza.mod.features.gui.client.effect;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.zentaza.mod.ZentaZa;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

public class CustomBlurEffect {

    private final Minecraft minecraft;
    /**
     * blurTarget1 holds the first copy and each vertical result; blurTarget2 only holds the
     * intermediate horizontal result. Both are null until the first applyBlur and again after
     * close.
     */
    private RenderTarget blurTarget1;
    private RenderTarget blurTarget2;
    private int lastWidth = 0;
    private int lastHeight = 0;
    private static final int BLUR_PASSES = 4;
    /**
     * Spread in pixels between neighbouring samples, converted to texture units inside
     * drawBlurredQuad.
     */
    private static final float BLUR_RADIUS = 40.0f;


    public CustomBlurEffect() {
        this.minecraft = Minecraft.m_91087_();
    }

    /**
     * Rebuilds both targets when none exist yet or the size differs from the stored one, so a
     * resize between calls is picked up on the next call. The old targets go through m_83930_
     * before being replaced.
     */
    private void ensureTargetsReady(int width, int height) {
        if (blurTarget1 == null || lastWidth != width || lastHeight != height) {
            ZentaZa.LOGGER.info("[BLUR DEBUG] Creating/resizing render targets to {}x{}", width, height);

            if (blurTarget1 != null) {
                ZentaZa.LOGGER.info("[BLUR DEBUG] Destroying old blurTarget1");
                blurTarget1.m_83930_();
            }
            if (blurTarget2 != null) {
                ZentaZa.LOGGER.info("[BLUR DEBUG] Destroying old blurTarget2");
                blurTarget2.m_83930_();
            }

            blurTarget1 = new TextureTarget(width, height, true, Minecraft.f_91002_);
            blurTarget2 = new TextureTarget(width, height, true, Minecraft.f_91002_);
            ZentaZa.LOGGER.info("[BLUR DEBUG] Created new render targets: blurTarget1 and blurTarget2");

            lastWidth = width;
            lastHeight = height;
        } else {
            ZentaZa.LOGGER.info("[BLUR DEBUG] Render targets already ready at {}x{}", width, height);
        }
    }

    public void applyBlur() {
        ZentaZa.LOGGER.info("[BLUR DEBUG] applyBlur() called");

        int width = minecraft.m_91385_().f_83915_;
        int height = minecraft.m_91385_().f_83916_;
        ZentaZa.LOGGER.info("[BLUR DEBUG] Main render target dimensions: {}x{}", width, height);

        ensureTargetsReady(width, height);

        ZentaZa.LOGGER.info("[BLUR DEBUG] Targets ready - blurTarget1: {}, blurTarget2: {}",
            blurTarget1 != null ? blurTarget1.f_83915_ + "x" + blurTarget1.f_83916_ : "null",
            blurTarget2 != null ? blurTarget2.f_83915_ + "x" + blurTarget2.f_83916_ : "null");

        RenderTarget mainTarget = minecraft.m_91385_();
        // Both draw helpers replace the projection with their own orthographic matrix, so a copy
        // of the caller's matrix and vertex sorting is kept here and restored at the end.
        Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting savedSorting = RenderSystem.getVertexSorting();

        ZentaZa.LOGGER.info("[BLUR DEBUG] Starting blur process - {} passes, radius {}", BLUR_PASSES, BLUR_RADIUS);

        // The source is first copied unchanged into blurTarget1, so the passes read a private copy
        // rather than the target that is overwritten at the end.
        blurTarget1.m_83954_(Minecraft.f_91002_);
        blurTarget1.m_83947_(false);
        RenderSystem.setShaderTexture(0, mainTarget.m_83975_());
        drawTexturedQuad(width, height);
        ZentaZa.LOGGER.info("[BLUR DEBUG] Copied main target to blur target 1");

        // Each round goes blurTarget1 to blurTarget2 along x, then back to blurTarget1 along y, so
        // blurTarget1 always holds the latest result; 4 rounds give 8 one-axis blurs in total.
        for (int i = 0; i < BLUR_PASSES; i++) {
            ZentaZa.LOGGER.info("[BLUR DEBUG] Pass {} - Horizontal blur", i);
            blurTarget2.m_83954_(Minecraft.f_91002_);
            blurTarget2.m_83947_(false);
            RenderSystem.setShaderTexture(0, blurTarget1.m_83975_());
            
            drawBlurredQuad(width, height, BLUR_RADIUS, 0);

            ZentaZa.LOGGER.info("[BLUR DEBUG] Pass {} - Vertical blur", i);
            blurTarget1.m_83954_(Minecraft.f_91002_);
            blurTarget1.m_83947_(false);
            RenderSystem.setShaderTexture(0, blurTarget2.m_83975_());
            
            drawBlurredQuad(width, height, 0, BLUR_RADIUS);
        }

        ZentaZa.LOGGER.info("[BLUR DEBUG] Drawing final blurred result back to main target");
        mainTarget.m_83947_(false);
        RenderSystem.setShaderTexture(0, blurTarget1.m_83975_());
        drawTexturedQuad(width, height);
        ZentaZa.LOGGER.info("[BLUR DEBUG] Drew blurred texture back to main target");

        // This restores state for the caller: the main target is bound again, the viewport is full
        // size and the saved projection is back. drawTexturedQuad leaves blending off, so it is
        // re-enabled with the default function, and texture unit 0 is set to 0.
        mainTarget.m_83947_(false);
        RenderSystem.viewport(0, 0, width, height);
        RenderSystem.setProjectionMatrix(savedProjection, savedSorting);

        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderTexture(0, 0);
        
        ZentaZa.LOGGER.info("[BLUR DEBUG] applyBlur() completed successfully");
    }

    /**
     * Draws the texture on unit 0 over the whole width x height area, with an orthographic
     * projection whose top edge is y = 0. Vertex (0, height), the screen's bottom-left, gets
     * texture coordinate (0, 0), so V runs opposite to screen y, matching OpenGL's bottom-up
     * texture rows. Blending is left disabled on return.
     */
    private void drawTexturedQuad(int width, int height) {
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        Matrix4f matrix = new Matrix4f().setOrtho(0, width, height, 0, 1000.0F, 3000.0F);
        RenderSystem.setProjectionMatrix(matrix, VertexSorting.f_276633_);

        BufferBuilder bufferBuilder = Tesselator.m_85913_().m_85915_();
        bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        bufferBuilder.m_5483_(0, height, 0.0D).m_7421_(0F, 0F).m_5752_();
        bufferBuilder.m_5483_(width, height, 0.0D).m_7421_(1F, 0F).m_5752_();
        bufferBuilder.m_5483_(width, 0, 0.0D).m_7421_(1F, 1F).m_5752_();
        bufferBuilder.m_5483_(0, 0, 0.0D).m_7421_(0F, 1F).m_5752_();
        
        BufferUploader.m_231202_(bufferBuilder.m_231175_());
        RenderSystem.disableBlend();
    }

    /**
     * Approximates a one-axis blur by drawing the source 17 times, shifted along whichever offset
     * is non-zero. Each copy is scaled by 1/17 and added to the copies before it, so the result is
     * their average.
     */
    private void drawBlurredQuad(int width, int height, float offsetX, float offsetY) {
        RenderSystem.setShader(GameRenderer::m_172817_);
        // The first copy replaces the cleared contents; blending is enabled after it.
        RenderSystem.disableBlend();
        // GL_ONE, GL_ONE
        RenderSystem.blendFunc(1, 1);

        Matrix4f matrix = new Matrix4f().setOrtho(0, width, height, 0, 1000.0F, 3000.0F);
        RenderSystem.setProjectionMatrix(matrix, VertexSorting.f_276633_);

        int samples = 9;
        // Samples run from i = -8 to 8, and the shader colour multiplies every channel of each
        // copy by 1/17, about 0.0588.
        float alpha = 1.0f / (samples * 2 - 1);
        RenderSystem.setShaderColor(alpha, alpha, alpha, alpha);

        // Converts the pixel offset to texture units: with offset 40 and width 1920 the step is
        // about 0.0208, so the outermost copies at i = ±8 shift by about ±0.167, roughly 320
        // pixels.
        float offsetXStep = offsetX / width;
        float offsetYStep = offsetY / height;

        BufferBuilder bufferBuilder = Tesselator.m_85913_().m_85915_();
        for (int i = -samples + 1; i < samples; i++) {
            float ox = i * offsetXStep;
            float oy = i * offsetYStep;
            
            // Each copy is begun and drawn on its own, so that enableBlend after the first draw
            // applies to the remaining 16.
            bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            bufferBuilder.m_5483_(0, height, 0.0D).m_7421_(0F + ox, 0F + oy).m_5752_();
            bufferBuilder.m_5483_(width, height, 0.0D).m_7421_(1F + ox, 0F + oy).m_5752_();
            bufferBuilder.m_5483_(width, 0, 0.0D).m_7421_(1F + ox, 1F + oy).m_5752_();
            bufferBuilder.m_5483_(0, 0, 0.0D).m_7421_(0F + ox, 1F + oy).m_5752_();
            
            BufferUploader.m_231202_(bufferBuilder.m_231175_());
            RenderSystem.enableBlend();
        }

        // Resets the colour multiplier, so later draws are not dimmed to 1/17.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    /**
     * Can be called repeatedly, because the null checks skip targets that were already released.
     */
    public void close() {
        if (blurTarget1 != null) {
            blurTarget1.m_83930_();
            blurTarget1 = null;
        }
        if (blurTarget2 != null) {
            blurTarget2.m_83930_();
            blurTarget2 = null;
        }
        lastWidth = 0;
        lastHeight = 0;
    }
}
