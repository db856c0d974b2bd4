// Stand-in for the Customizable Player Models (CPM) mod's com.tom.cpm.shared.animation.AnimationEngine:
// only its animation modes are reached.
package com.tom.cpm.shared.animation;

public final class AnimationEngine {
    private AnimationEngine() {
    }

    public enum AnimationMode {
        PLAYER
    }
}
