package com.zentaza.mod.client.geckolib;

import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.client.AnimationManager;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * Body model for a GeoPlayerEntity, choosing slim or default geometry from its model name.
 */
public class GeoPlayerModel extends GeoModel<GeoPlayerEntity> {

    // Fallback animation resource
    private static final ResourceLocation FALLBACK_ANIMATION = 
        ResourceLocation.fromNamespaceAndPath("zentaza", "animations/idle.animation.json");

    @Override
    public ResourceLocation getModelResource(GeoPlayerEntity animatable) {
        // A null entity, null name or any name other than "slim" (case-insensitive) selects
        // player.geo.json.
        if (animatable != null && "slim".equalsIgnoreCase(animatable.getModelName())) {
            return ResourceLocation.fromNamespaceAndPath("zentaza", "geo/player_slim.geo.json");
        }
        return ResourceLocation.fromNamespaceAndPath("zentaza", "geo/player.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(GeoPlayerEntity animatable) {
        // Add null safety
        if (animatable == null) {
            ZentaZa.LOGGER.error("GeoPlayerEntity is null in getTextureResource!");
            // Same fallback texture as GeoCapeModel.
            return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/steve.png");
        }
        return animatable.getSkinLocation();
    }

    /**
     * Gets the animation resource for the specified animatable.
     * Uses the current animation name to look up the animation file.
     *
     * @param animatable The animatable to get the animation for
     * @return ResourceLocation for the animation file
     */
    @Override
    public ResourceLocation getAnimationResource(GeoPlayerEntity animatable) {
        if (animatable != null) {
            String animationName = animatable.getCurrentAnimation();
            // Null or empty names fall back silently. An unknown name logs a warning on every
            // resolution.
            if (animationName != null && !animationName.isEmpty()) {
                ResourceLocation animationFile = AnimationManager.getInstance().getAnimationFile(animationName);
                if (animationFile != null) {
                    return animationFile;
                }
                ZentaZa.LOGGER.warn("Could not find animation file for animation: {}. Falling back to default.", animationName);
            }
        }
        
        // Fallback to idle animation
        return FALLBACK_ANIMATION;
    }

    @Override
    public void setCustomAnimations(GeoPlayerEntity animatable, long instanceId, AnimationState<GeoPlayerEntity> animationState) {
        if (animatable == null || animationState == null) {
            ZentaZa.LOGGER.error("Null parameters in setCustomAnimations - animatable: {}, animationState: {}", 
                                 animatable != null, animationState != null);
            return;
        }
        
        // Ensure animation data tickets are properly set before parent processing
        try {
            // Exceptions from filling tickets or from GeckoLib are logged and swallowed, so they
            // do not propagate into rendering.
            ensureRequiredData(animationState, animatable);
            super.setCustomAnimations(animatable, instanceId, animationState);
        } catch (Exception e) {
            ZentaZa.LOGGER.error("Error in setCustomAnimations", e);
        }
    }

    /**
     * super is not called, so no Molang queries from the parent are applied for this model.
     */
    @Override
    public void applyMolangQueries(GeoPlayerEntity animatable, double currentTick) {
        if (animatable == null) {
            ZentaZa.LOGGER.error("Animatable is null in applyMolangQueries!");
            return;
        }
        
    }

    @Override
    public void handleAnimations(GeoPlayerEntity animatable, long instanceId, AnimationState<GeoPlayerEntity> animationState) {
        // Additional safety check before handling animations
        if (animatable == null || animationState == null) {
            ZentaZa.LOGGER.error("Null parameters in handleAnimations - animatable: {}, animationState: {}", 
                                 animatable != null, animationState != null);
            return;
        }
        
        // Tickets are filled first because GeckoLib reads them during animation handling.
        try {
            // Ensure data tickets are set before GeckoLib tries to use them
            ensureRequiredData(animationState, animatable);
            super.handleAnimations(animatable, instanceId, animationState);
        } catch (Exception e) {
            ZentaZa.LOGGER.error("Error in handleAnimations", e);
        }
    }
    
    /**
     * Ensures all required animation data tickets are set to prevent crashes
     */
    private void ensureRequiredData(AnimationState<GeoPlayerEntity> animationState, GeoPlayerEntity animatable) {
        // Set ENTITY_MODEL_DATA if not already set
        if (animationState.getData(DataTickets.ENTITY_MODEL_DATA) == null) {
            // Only missing tickets are filled, so values already set by the entity's animation
            // predicate are kept.
            animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(false, false, 0.0f, 0.0f));
        }
        
        // Set TICK if not already set  
        if (animationState.getData(DataTickets.TICK) == null) {
            // Uses the same clock as the entity's own getTick.
            animationState.setData(DataTickets.TICK, animatable.getTick(null));
        }
        
        // Set ENTITY if not already set (can be null for our custom entity)
        if (animationState.getData(DataTickets.ENTITY) == null) {
            animationState.setData(DataTickets.ENTITY, null);
        }
    }
}
