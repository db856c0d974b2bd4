/*
 * Supplies the GeckoLib cape model for a GeoPlayerEntity by answering three resource questions.
 * The geometry is always one fixed cape file. The texture is the entity's own skin location. The
 * animation file is found by passing the entity's current animation name to AnimationManager,
 * falling back to a shared idle file. The animation hooks return early on null arguments and
 * otherwise defer to GeoModel, and Molang queries are switched off entirely.
 */
package com.zentaza.mod.client.geckolib;

import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.client.AnimationManager;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class GeoCapeModel extends GeoModel<GeoPlayerEntity> {

    // Cape geometry
    private static final ResourceLocation MODEL_RESOURCE = 
        ResourceLocation.fromNamespaceAndPath("zentaza", "geo/cape.geo.json");

    // Fallback resources
    private static final ResourceLocation FALLBACK_TEXTURE = 
        ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/steve.png");

    /**
     * Used whenever the animation name is null or empty or AnimationManager has no file for it, so
     * a resource is always returned.
     */
    private static final ResourceLocation FALLBACK_ANIMATION = 
        ResourceLocation.fromNamespaceAndPath("zentaza", "animations/idle.animation.json");

    @Override
    public ResourceLocation getModelResource(GeoPlayerEntity animatable) {
        // Return cape model directly - no data modifications needed
        return MODEL_RESOURCE;
    }

    @Override
    public ResourceLocation getTextureResource(GeoPlayerEntity animatable) {
        // Return the skin texture held by the GeoPlayerEntity
        if (animatable == null) {
            // Reached only for a null animatable; a non-null entity never yields null here because
            // getSkinLocation substitutes a default skin.
            return FALLBACK_TEXTURE;
        }
        return animatable.getSkinLocation();
    }

    @Override
    public ResourceLocation getAnimationResource(GeoPlayerEntity animatable) {
        if (animatable != null) {
            String animationName = animatable.getCurrentAnimation();
            // A null or empty name falls straight to the fallback with no warning; a non-empty
            // name that AnimationManager cannot resolve logs a warning on every call before
            // falling back.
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

    /**
     * Because super is not called, none of GeoModel's default Molang query values are set for cape
     * rendering.
     */
    @Override
    public void applyMolangQueries(GeoPlayerEntity animatable, double currentTick) {
        // Intentionally empty: no Molang queries are applied for capes
    }

    @Override
    public void setCustomAnimations(GeoPlayerEntity animatable, long instanceId, AnimationState<GeoPlayerEntity> animationState) {
        // Defensive null checks
        if (animatable == null || animationState == null) {
            // Returning before super skips all custom bone processing for that frame instead of
            // failing on the null.
            return;
        }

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
