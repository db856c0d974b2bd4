// Stand-in for Minecraft's net.minecraft.client.renderer.feature.FeatureRenderDispatcher: draws what was
// submitted to its node storage (the stand-in rasterises nothing).
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.SubmitNodeStorage;

public class FeatureRenderDispatcher {
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();

    public SubmitNodeStorage getSubmitNodeStorage() {
        return submitNodeStorage;
    }

    /** Draws every submitted node: nothing, here. */
    public void renderAllFeatures() {
    }
}
