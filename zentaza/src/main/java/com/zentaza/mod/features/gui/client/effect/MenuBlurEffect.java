/*
 * Runs a post-processing chain loaded from the menu_blur JSON resource over the main render
 * target, fading its strength in over 200 ms. init builds the chain at window size, then uses
 * reflection to read its list of passes, so that updateUniforms can set each pass's Progress and
 * Radius before every render. init must come before render. Calling init again closes the old
 * chain and restarts the fade, while close drops everything and makes render return at once until
 * the next init.
 */
package com.zentaza.mod.features.gui.client.effect;

import com.mojang.blaze3d.systems.RenderSystem;
import com.zentaza.mod.ZentaZa;

import java.lang.reflect.Field;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;

public class MenuBlurEffect {

    private static final ResourceLocation BLUR_SHADER = ResourceLocation.fromNamespaceAndPath("zentaza",
            "shaders/post/menu_blur.json");

    private static final int FADE_TIME_MS = 200;
    private static final int BLUR_RADIUS = 8;

    private final Minecraft minecraft;

    @Nullable
    private PostChain blurEffect;
    @Nullable
    private List<PostPass> passes;

    /**
     * -1 means no fade has started; init sets it to the current time.
     */
    private long fadeStartTime = -1;
    private boolean isActive = false;

    public MenuBlurEffect() {
        this.minecraft = Minecraft.m_91087_();
    }

    public void init() {
        if (this.blurEffect != null) {
            this.blurEffect.close();
            this.blurEffect = null;
        }

        int windowWidth = this.minecraft.m_91268_().m_85441_();
        int windowHeight = this.minecraft.m_91268_().m_85442_();

        try {
            this.blurEffect = new PostChain(
                    this.minecraft.m_91097_(),
                    this.minecraft.m_91098_(),
                    this.minecraft.m_91385_(),
                    BLUR_SHADER);
            this.blurEffect.m_110025_(windowWidth, windowHeight);

            try {
                // The field is looked up by the name f_110002_ first and by passes only if that
                // name is absent. Other reflection errors from the first attempt reach the outer
                // catch and disable the whole effect.
                Field passesField = PostChain.class.getDeclaredField("f_110002_");
                passesField.setAccessible(true);
                this.passes = (List<PostPass>) passesField.get(this.blurEffect);
            } catch (NoSuchFieldException e) {
                try {
                    Field passesField = PostChain.class.getDeclaredField("passes");
                    passesField.setAccessible(true);
                    this.passes = (List<PostPass>) passesField.get(this.blurEffect);
                } catch (Exception ex) {
                    ZentaZa.LOGGER.error("Failed to access PostChain passes field", ex);
                    this.passes = null;
                }
            }

            this.isActive = true;
            this.fadeStartTime = System.currentTimeMillis();
            ZentaZa.LOGGER.info("Menu blur effect initialized successfully");
        } catch (Exception e) {
            ZentaZa.LOGGER.error("Failed to load blur shader", e);
            this.blurEffect = null;
            this.passes = null;
            this.isActive = false;
        }
    }

    public void render(float partialTicks) {
        if (!isActive || blurEffect == null)
            return;

        // Uniforms are pushed every frame because Progress keeps changing until the fade ends.
        float progress = getFadeProgress();
        updateUniforms(progress);

        // Blending and depth testing are off while the chain processes the frame. Afterwards
        // blending is restored with the default function and the viewport is reset to the full
        // window.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();

        this.blurEffect.m_110023_(partialTicks);

        this.minecraft.m_91385_().m_83947_(false);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.viewport(0, 0, this.minecraft.m_91268_().m_85441_(), this.minecraft.m_91268_().m_85442_());
    }

    private float getFadeProgress() {
        if (fadeStartTime < 0)
            return 1.0f;

        // Linear progress is clamped to 1 and then eased: at 100 ms, 0.5 becomes 0.5 * (2 - 0.5) =
        // 0.75, and from 200 ms on it stays at 1.
        long elapsed = System.currentTimeMillis() - fadeStartTime;
        float progress = Math.min(elapsed / (float) FADE_TIME_MS, 1.0f);

        // ease-out curve
        progress = progress * (2.0f - progress);

        return progress;
    }

    private void updateUniforms(float progress) {
        if (blurEffect == null || passes == null)
            return;

        // Radius stays at 8, but it is set on every pass each frame together with Progress.
        for (PostPass pass : passes) {
            pass.m_110074_().m_108960_("Progress").m_5985_(progress);
            pass.m_110074_().m_108960_("Radius").m_5985_((float) BLUR_RADIUS);
        }
    }

    public void close() {
        if (this.blurEffect != null) {
            this.blurEffect.close();
            this.blurEffect = null;
        }
        this.passes = null;
        this.isActive = false;
        this.fadeStartTime = -1;
    }

    /**
     * Has no effect before init or after close. The chain is resized in place rather than rebuilt,
     * so the fade does not restart.
     */
    public void resize(int width, int height) {
        if (this.blurEffect != null) {
            this.blurEffect.m_110025_(width, height);
        }
    }

    public boolean isActive() {
        return this.isActive && this.blurEffect != null;
    }
}
