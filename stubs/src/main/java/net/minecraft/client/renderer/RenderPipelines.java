// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines: the game's pipelines the code and the
// stand-in draw with, and the optional ones.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline(Identifier.withDefaultNamespace("pipeline/gui_textured"));
    public static final RenderPipeline GUI_TEXTURED_PREMULTIPLIED_ALPHA =
            new RenderPipeline(Identifier.withDefaultNamespace("pipeline/gui_textured_premultiplied_alpha"));
    /** The solid entity material (block entities' sheets among them), drawn with the entity shaders. */
    public static final com.mojang.renderpearl.api.pipeline.RenderPipeline ENTITY_SOLID = com.mojang.renderpearl.api.pipeline.RenderPipeline
            .builder().withLocation(Identifier.withDefaultNamespace("pipeline/entity_solid"))
            .withVertexShader(Identifier.withDefaultNamespace("core/entity")).withFragmentShader(Identifier.withDefaultNamespace("core/entity"))
            .build();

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
