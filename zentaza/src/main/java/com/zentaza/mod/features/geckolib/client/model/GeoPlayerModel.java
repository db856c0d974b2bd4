/*
 * Supplies GeckoLib with the geometry, skin texture and animation file for a GeoPlayerEntity's
 * body. The slim geometry is chosen when the entity's model name is "slim" in any letter case, and
 * the standard geometry otherwise. Animation lookup works the same way as in the cape model: the
 * current animation name is resolved through AnimationManager, with the shared idle file as the
 * fallback. Before each call into the base animation hooks, ensureRequiredData fills in entity
 * model data and a tick when they are absent. Any exception from that step or from GeckoLib is
 * logged and swallowed, so rendering continues.
 */
package com.zentaza.mod.features.geckolib.client.model;

import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.features.animation.client.AnimationManager;
import com.zentaza.mod.features.geckolib.client.GeoPlayerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class GeoPlayerModel extends GeoModel<GeoPlayerEntity> {
    
    private static final ResourceLocation FALLBACK_ANIMATION = 
        ResourceLocation.fromNamespaceAndPath("zentaza", "animations/idle.animation.json");
    
    @Override
    public ResourceLocation getModelResource(GeoPlayerEntity animatable) {
        // Calling equalsIgnoreCase on the literal tolerates a null model name: "Slim" or "SLIM"
        // select player_slim.geo.json, while null or "default" select player.geo.json.
        if (animatable != null && "slim".equalsIgnoreCase(animatable.getModelName())) {
            return ResourceLocation.fromNamespaceAndPath("zentaza", "geo/player_slim.geo.json");
        }
        return ResourceLocation.fromNamespaceAndPath("zentaza", "geo/player.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(GeoPlayerEntity animatable) {
        if (animatable == null) {
            // Unlike the cape model, a null entity here is logged as an error before the Steve
            // texture is returned.
            ZentaZa.LOGGER.error("GeoPlayerEntity is null in getTextureResource!");
            return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/steve.png");
        }
        return animatable.getSkinLocation();
    }

    @Override
    public ResourceLocation getAnimationResource(GeoPlayerEntity animatable) {
        if (animatable != null) {
            // Get the current animation from the entity using GeoPlayerEntity's method
            String animationName = animatable.getCurrentAnimation();
            if (animationName != null && !animationName.isEmpty()) {
                // Get the animation file from the manager
                ResourceLocation animationFile = AnimationManager.getInstance().getAnimationFile(animationName);
                if (animationFile != null) {
                    return animationFile;
                } else {
                    ZentaZa.LOGGER.warn("Could not find animation file for animation: {}. Falling back to default.", animationName);
                }
            }
        }
        return FALLBACK_ANIMATION;
    }

    @Override
    public void setCustomAnimations(GeoPlayerEntity animatable, long instanceId, AnimationState<GeoPlayerEntity> animationState) {
        if (animatable == null || animationState == null) {
            // Logs which arguments were present as booleans rather than the objects themselves,
            // e.g. "animatable: true, animationState: false".
            ZentaZa.LOGGER.error("Null parameters in setCustomAnimations - animatable: {}, animationState: {}", 
                animatable != null, animationState != null);
            return;
        }
        
        try {
            // Ensure all required data is present before calling super
            ensureRequiredData(animationState, animatable);
            super.setCustomAnimations(animatable, instanceId, animationState);
        } catch (Exception e) {
            ZentaZa.LOGGER.error("Error in setCustomAnimations", e);
        }
    }

    @Override
    public void applyMolangQueries(GeoPlayerEntity animatable, double currentTick) {
        // Only logs on null; with a non-null entity the method does nothing, so this model sets no
        // Molang query values.
        if (animatable == null) {
            ZentaZa.LOGGER.error("Animatable is null in applyMolangQueries!");
            return;
        }
        // No custom queries needed for player model
    }

    @Override
    public void handleAnimations(GeoPlayerEntity animatable, long instanceId, AnimationState<GeoPlayerEntity> animationState) {
        if (animatable == null || animationState == null) {
            ZentaZa.LOGGER.error("Null parameters in handleAnimations - animatable: {}, animationState: {}", 
                animatable != null, animationState != null);
            return;
        }
        
        try {
            // Ensure all required data is present before calling super
            ensureRequiredData(animationState, animatable);
            super.handleAnimations(animatable, instanceId, animationState);
        } catch (Exception e) {
            ZentaZa.LOGGER.error("Error in handleAnimations", e);
        }
    }

    /**
     * Ensures all required data is present before GeckoLib tries to access it
     */
    private void ensureRequiredData(AnimationState<GeoPlayerEntity> animationState, GeoPlayerEntity animatable) {
        // Ensure ENTITY_MODEL_DATA is set
        if (animationState.getData(DataTickets.ENTITY_MODEL_DATA) == null) {
            // The default EntityModelData has both flags false and both floats 0.0f, and it is
            // written only when the state holds no value, so data GeckoLib already set is left
            // untouched.
            animationState.setData(DataTickets.ENTITY_MODEL_DATA, 
                new EntityModelData(false, false, 0.0f, 0.0f));
        }
        
        // Ensure TICK is set
        if (animationState.getData(DataTickets.TICK) == null) {
            // The tick comes from the entity's own getTick, called with a null argument.
            animationState.setData(DataTickets.TICK, animatable.getTick(null));
        }
        
        // Ensure ENTITY is set (even if null)
        if (animationState.getData(DataTickets.ENTITY) == null) {
            animationState.setData(DataTickets.ENTITY, null);
        }
    }
}
