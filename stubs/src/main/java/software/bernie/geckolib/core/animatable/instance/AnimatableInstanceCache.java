// Stand-in for GeckoLib's software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache:
// the animation state of one animatable, with its registered controllers.
package software.bernie.geckolib.core.animatable.instance;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;

public class AnimatableInstanceCache {
    private final AnimatableManager.ControllerRegistrar controllers = new AnimatableManager.ControllerRegistrar();

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        animatable.registerControllers(controllers);
    }
}
