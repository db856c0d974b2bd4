package com.zentaza.mod.features.geckolib.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zentaza.mod.features.animation.client.AnimatedTextureManager;
import com.zentaza.mod.features.geckolib.client.GeoPlayerEntity;
import com.zentaza.mod.features.geckolib.client.model.GeoCapeModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoObjectRenderer;

/**
 * Renders the cape, swapping in the current frame of an animated texture when the cape id has one.
 */
public class GeoCapeRenderer extends GeoObjectRenderer<GeoPlayerEntity> {
    
    public GeoCapeRenderer() {
        super(new GeoCapeModel());
    }
    
    @Override
    public void defaultRender(PoseStack poseStack, GeoPlayerEntity animatable, MultiBufferSource bufferSource, RenderType renderType, VertexConsumer buffer, float yaw, float partialTick, int packedLight) {
        
        if (animatable == null) {
            return;
        }
        
        // Check if cape animation is active
        String baseAnimationId = animatable.getCapeId();
        ResourceLocation frameTexture = null;
        
        // Needs both a non-null id and a registered animation. Otherwise frameTexture stays null
        // and the caller's render type and buffer are used unchanged.
        if (baseAnimationId != null && AnimatedTextureManager.hasAnimation(baseAnimationId)) {
            frameTexture = AnimatedTextureManager.getCurrentFrameTexture(baseAnimationId);
        }
        
        // If we have an animated cape texture, use a different render type and buffer
        if (frameTexture != null) {
            // Create a new render type with the animated frame texture
            RenderType animatedRenderType = RenderType.m_110470_(frameTexture);
            // The buffer is requested for animatedRenderType, so the vertices are drawn with the
            // frame texture rather than the one passed in.
            VertexConsumer animatedBuffer = bufferSource.m_6299_(animatedRenderType);
            
            // Render with the animated render type and buffer
            super.defaultRender(poseStack, animatable, bufferSource, animatedRenderType, animatedBuffer, yaw, partialTick, packedLight);
        } else {
            // No animation, use default rendering
            super.defaultRender(poseStack, animatable, bufferSource, renderType, buffer, yaw, partialTick, packedLight);
        }
    }
}
