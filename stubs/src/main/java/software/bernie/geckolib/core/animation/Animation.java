// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.Animation: how an animation repeats.
package software.bernie.geckolib.core.animation;

public class Animation {
    public enum LoopType {
        PLAY_ONCE,
        LOOP
    }
}
