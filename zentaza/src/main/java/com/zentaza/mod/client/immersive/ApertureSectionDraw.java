package com.zentaza.mod.client.immersive;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

/**
 * Draws the aperture opening's terrain sections - the ground surface and the
 * cut faces - with the block atlas and the terrain pipeline's depth test.
 * While a shader pack is active they are skipped in the world pass and
 * {@link #finishWorld} draws them in a pass of their own.
 */
public final class ApertureSectionDraw {
    /** Ground surface pipeline; writes depth. */
    private static RenderPipeline floors;
    /** Cut-face pipeline; tests depth but does not write it. */
    private static RenderPipeline caps;

    /** Uploaded vertex data for the ground surface and the cut faces. */
    private static GpuBuffer groundBuffer;
    private static GpuBuffer sectionBuffer;

    /** Set once the sections are drawn; reset on each upload. */
    private static boolean drawn;

    private ApertureSectionDraw() {
    }

    /**
     * Builds both pipelines from the first vanilla terrain pipeline, taking
     * over its depth test.
     */
    static void register(RenderPipeline terrain) {
        // Only the first pipeline in the "minecraft" namespace is used; later calls return once
        // floors is set.
        if (floors != null || !terrain.getLocation().getNamespace().equals("minecraft")) {
            return;
        }
        floors = pipeline(terrain, true);
        caps = pipeline(terrain, false);
    }

    static void addPrograms(List<RenderPipeline> programs) {
        // caps is always set together with floors, so checking floors covers both.
        if (floors != null) {
            programs.add(floors);
            programs.add(caps);
        }
    }

    private static RenderPipeline pipeline(RenderPipeline terrain, boolean floor) {
        String name = floor ? "floor" : "cut";
        Identifier id = Identifier.fromNamespaceAndPath("zentaza", "aperture/" + name);
        Identifier shader = Identifier.fromNamespaceAndPath("zentaza", "core/aperture_section_gpu");
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(id)
                .withVertexShader(shader)
                .withFragmentShader(shader)
                .withCull(false);
        builder.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withUniform("ZentaZaAperture", UniformType.UNIFORM_BUFFER)
                        .build())
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES);
        // The floor writes depth; the cut faces only test it.
        builder.withDepthStencilState(new DepthStencilState(
                terrain.getDepthStencilState().depthTest(), floor));
        builder.withColorTargetState(ColorTargetState.DEFAULT);
        return builder.build();
    }

    /** Uploads both surfaces and resets the once-per-frame flag. */
    static void upload() {
        // Lets the sections be drawn again after each upload.
        drawn = false;
        groundBuffer = upload(ApertureSections.ground, groundBuffer);
        sectionBuffer = upload(ApertureSections.section, sectionBuffer);
    }

    private static GpuBuffer upload(ApertureSections.Surface surf, GpuBuffer buffer) {
        // An empty surface keeps its old buffer untouched; its count of 0 stops it being drawn.
        if (surf.count() == 0) {
            return buffer;
        }
        ByteBuffer bytes = surf.bytes();
        // The buffer only ever grows; a smaller upload reuses it.
        if (buffer == null || buffer.size() < bytes.remaining()) {
            if (buffer != null) {
                buffer.close();
            }
            // Grow to the next power of two that holds the data.
            buffer = RenderSystem.getDevice().createBuffer(() -> "Quick Skin aperture sections",
                    40,
                    Integer.highestOneBit(bytes.remaining() - 1) << 1);
        }
        // Only the used bytes are written; any tail past them is left as it was.
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(0, bytes.remaining()), bytes);
        return buffer;
    }

    /** Draws the sections into the world pass unless a shader pack is active. */
    public static void draw(RenderPass pass) {
        // With a shader pack active the sections are left for finishWorld.
        if (ImmersiveShaderPacks.active()) {
            return;
        }
        drawSections(pass);
    }

    /**
     * Fallback when the sections were not drawn in the world pass: draws them
     * in their own pass over the finished world. The once-per-frame flag keeps
     * them from being drawn twice.
     */
    public static void finishWorld() {
        // Same checks as drawSections, so no empty render pass is opened.
        if (drawn || ModernAperture.opening() == null || floors == null
                || (ApertureSections.ground.count() == 0 && ApertureSections.section.count() == 0)) {
            return;
        }
        Minecraft game = Minecraft.getInstance();
        RenderTarget frame = game.gameRenderer.mainRenderTarget();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // No clear: draw over the finished world's colour and depth.
        try (RenderPass pass = encoder.createRenderPass(() -> "Quick Skin terrain sections",
                frame.getColorTextureView(), Optional.empty(),
                frame.getDepthTextureView(), OptionalDouble.empty())) {
            drawSections(pass);
        }
    }

    private static void drawSections(RenderPass pass) {
        // && binds tighter than ||, so this matches the check in finishWorld.
        if (drawn || ModernAperture.opening() == null || floors == null
                || ApertureSections.ground.count() == 0 && ApertureSections.section.count() == 0) {
            return;
        }
        // Set before drawing, so a pipeline that is not compiled yet is not retried until the next
        // upload.
        drawn = true;
        AbstractTexture atlas = Minecraft.getInstance()
                .getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        // The atlas is bound once and shared by both draws.
        pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
        // The ground surface first, writing depth.
        draw(pass, floors, groundBuffer, ApertureSections.ground.count());
        // Then the cut faces, which do not write depth.
        draw(pass, caps, sectionBuffer, ApertureSections.section.count());
    }

    private static void draw(RenderPass pass, RenderPipeline draw, GpuBuffer buffer, int vertexCount) {
        if (vertexCount == 0 || buffer == null) {
            return;
        }
        CompiledRenderPipeline compiled = RenderSystem.getCompiledPipelineNullable(draw);
        // A pipeline that is not compiled yet is skipped without error.
        if (compiled == null) {
            return;
        }
        pass.setPipeline(compiled);
        // Bound after setPipeline, for each draw.
        ModernAperture.bindSection(pass);
        pass.setVertexBuffer(0, buffer.slice());
        pass.draw(vertexCount, 1, 0, 0);
    }

    static void release() {
        if (groundBuffer != null) {
            groundBuffer.close();
        }
        if (sectionBuffer != null) {
            sectionBuffer.close();
        }
        // Cleared so the next upload creates fresh buffers; the pipelines are kept.
        groundBuffer = sectionBuffer = null;
    }
}
