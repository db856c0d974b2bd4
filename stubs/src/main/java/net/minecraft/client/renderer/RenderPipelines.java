// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines: the game's pipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline(Identifier.withDefaultNamespace("pipeline/gui_textured"));
    public static final RenderPipeline GUI_TEXTURED_PREMULTIPLIED_ALPHA =
            new RenderPipeline(Identifier.withDefaultNamespace("pipeline/gui_textured_premultiplied_alpha"));

    private RenderPipelines() {
    }
}
