package com.zentaza.mod.client.geckolib;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zentaza.mod.client.AnimatedTextureManager;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoObjectRenderer;

/**
 * GeckoLib renderer for cape system.
 * Handles cape-specific rendering with animated texture support.
 */
public class GeoCapeRenderer extends GeoObjectRenderer<GeoPlayerEntity> {

    public GeoCapeRenderer() {
        super(new GeoCapeModel());
    }

    /**
     * Without a frame, the caller's render type and buffer are used unchanged.
     */
    @Override
    public void defaultRender(PoseStack poseStack, GeoPlayerEntity animatable, MultiBufferSource bufferSource, 
                              RenderType renderType, VertexConsumer buffer, float yaw, float partialTick, int packedLight) {
        
        if (animatable == null) return;

        // Check for animated cape textures using simple ID lookup
        String baseAnimationId = animatable.getCapeId();
        ResourceLocation frameTexture = null;
            
        // A null cape ID never reaches AnimatedTextureManager. An ID with no registered animation,
        // or a null frame, falls through to normal rendering.
        if (baseAnimationId != null && AnimatedTextureManager.hasAnimation(baseAnimationId)) {
            frameTexture = AnimatedTextureManager.getCurrentFrameTexture(baseAnimationId);
        }
        
        // The buffer is fetched from bufferSource for the same render type it is passed with, so
        // the texture and buffer stay paired. Passing the original buffer here would draw with the
        // caller's texture.
        if (frameTexture != null) {
            // Create a new render type with the frame texture
            RenderType animatedRenderType = RenderType.m_110470_(frameTexture);
            
            // Get a new buffer with the animated render type
            VertexConsumer animatedBuffer = bufferSource.m_6299_(animatedRenderType);
            
            // Render with animated texture
            super.defaultRender(poseStack, animatable, bufferSource, animatedRenderType, animatedBuffer, yaw, partialTick, packedLight);
        } else {
            // Normal rendering with the texture supplied by the model
            super.defaultRender(poseStack, animatable, bufferSource, renderType, buffer, yaw, partialTick, packedLight);
        }
    }
}
