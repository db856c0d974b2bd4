// Stand-in for GeckoLib's software.bernie.geckolib.model.GeoModel: where an animatable's geometry,
// texture and animations come from.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;

public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public void applyMolangQueries(T animatable, double animTime) {
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }

    /**
     * Empty here; GeckoLib's version runs the controllers and applies the bone animations.
     */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
