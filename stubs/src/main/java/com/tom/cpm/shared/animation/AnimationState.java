// Stand-in for the Customizable Player Models (CPM) mod's com.tom.cpm.shared.animation.AnimationState:
// the pose a model is animated in.
package com.tom.cpm.shared.animation;

public class AnimationState {
    public float moveAmountZ;
    public boolean riding;
    public boolean inGui;
}
