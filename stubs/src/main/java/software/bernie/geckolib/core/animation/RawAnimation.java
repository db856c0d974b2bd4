// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.RawAnimation: a chain of named animations.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<String> stages = new ArrayList<>();

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    /**
     * Drops the loop type and keeps only the name.
     */
    public RawAnimation then(String animationName, Animation.LoopType loopType) {
        stages.add(animationName);
        return this;
    }
}
