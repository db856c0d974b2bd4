// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderPipeline: a named way of drawing.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

// The pipelines the code draws with are renderpearl's; this older name is one of them.
public class RenderPipeline extends com.mojang.renderpearl.api.pipeline.RenderPipeline {
    private final Identifier location;

    public RenderPipeline(Identifier location) {
        super(location);
        this.location = location;
    }

    public Identifier getLocation() {
        return location;
    }
}
