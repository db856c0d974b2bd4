// Stand-in for Minecraft's net.minecraft.client.renderer.PostPass (older, decompiled names): one
// pass of a post chain, with its shader effect.
package net.minecraft.client.renderer;

public class PostPass {
    private final EffectInstance effect = new EffectInstance();

    /** getEffect */
    public EffectInstance m_110074_() {
        return effect;
    }
}
