// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines: the game's pipelines, and the optional ones.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline(Identifier.withDefaultNamespace("pipeline/gui_textured"));
    public static final RenderPipeline GUI_TEXTURED_PREMULTIPLIED_ALPHA =
            new RenderPipeline(Identifier.withDefaultNamespace("pipeline/gui_textured_premultiplied_alpha"));

    /** Stand-in only: what mods' mixins inject at optionalPipelines' return (set by the test weave): given the list, the one returned. */
    public static volatile java.util.function.UnaryOperator<java.util.List<com.mojang.renderpearl.api.pipeline.RenderPipeline>> optionalPipelinesReturn =
            pipelines -> pipelines;

    private RenderPipelines() {
    }

    /** The pipelines compiled ahead besides the game's own: none in the stand-in's game. */
    public static java.util.List<com.mojang.renderpearl.api.pipeline.RenderPipeline> optionalPipelines() {
        return optionalPipelinesReturn.apply(java.util.List.of());
    }
}
