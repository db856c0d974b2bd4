/*
 * Supplies GeckoLib with the geometry, texture and animation file used to render a cape on a
 * GeoPlayerEntity. The geometry is fixed and the texture is the entity's own skin location. The
 * animation follows the entity's current animation name, resolved through AnimationManager, and
 * drops to a shared idle file when there is no name or no matching file. Both animation hooks skip
 * the base GeckoLib work when either argument is null.
 */
package com.zentaza.mod.features.geckolib.client.model;

import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.features.animation.client.AnimationManager;
import com.zentaza.mod.features.geckolib.client.GeoPlayerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class GeoCapeModel extends GeoModel<GeoPlayerEntity> {
    
    private static final ResourceLocation MODEL_RESOURCE = 
        ResourceLocation.fromNamespaceAndPath("zentaza", "geo/cape.geo.json");
    
    private static final ResourceLocation FALLBACK_TEXTURE = 
        ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/steve.png");
    
    private static final ResourceLocation FALLBACK_ANIMATION = 
        ResourceLocation.fromNamespaceAndPath("zentaza", "animations/idle.animation.json");

    @Override
    public ResourceLocation getModelResource(GeoPlayerEntity animatable) {
        return MODEL_RESOURCE;
    }

    @Override
    public ResourceLocation getTextureResource(GeoPlayerEntity animatable) {
        // A null animatable gets the vanilla Steve texture, so GeckoLib still has a resource to
        // bind.
        if (animatable == null) {
            return FALLBACK_TEXTURE;
        }
        return animatable.getSkinLocation();
    }

    @Override
    public ResourceLocation getAnimationResource(GeoPlayerEntity animatable) {
        if (animatable != null) {
            String animationName = animatable.getCurrentAnimation();
            // A null or empty name goes straight to the idle fallback without logging; only a name
            // the manager cannot resolve logs a warning.
            if (animationName != null && !animationName.isEmpty()) {
                ResourceLocation animationFile = AnimationManager.getInstance().getAnimationFile(animationName);
                if (animationFile != null) {
                    return animationFile;
                }
                ZentaZa.LOGGER.warn("Could not find animation file for cape animation: {}. Falling back to default.", animationName);
            }
        }
        return FALLBACK_ANIMATION;
    }

    @Override
    public void applyMolangQueries(GeoPlayerEntity animatable, double currentTick) {
        // No custom queries needed for cape
    }

    @Override
    public void setCustomAnimations(GeoPlayerEntity animatable, long instanceId, AnimationState<GeoPlayerEntity> animationState) {
        // Returns before the base implementation can see a missing entity or state, and logs
        // nothing, unlike the player model's hooks.
        if (animatable == null || animationState == null) {
            return;
        }

        // Let GeckoLib handle the animation data
        super.setCustomAnimations(animatable, instanceId, animationState);
    }

    @Override
    public void handleAnimations(GeoPlayerEntity animatable, long instanceId, AnimationState<GeoPlayerEntity> animationState) {
        if (animatable == null || animationState == null) {
            return;
        }
        
        super.handleAnimations(animatable, instanceId, animationState);
    }
}
