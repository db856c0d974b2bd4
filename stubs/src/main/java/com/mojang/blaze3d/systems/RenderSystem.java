// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem: the render state calls; the
// projection set is kept, the rest does nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.f_276633_;

    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(int sourceFactor, int destFactor) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    /**
     * The colour is dropped here, while Minecraft keeps it as the tint for later draws and returns
     * it from getShaderColor.
     */
    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }

    public static void setShaderTexture(int unit, int textureId) {
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    public static void texParameter(int target, int name, int value) {
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void resetTextureMatrix() {
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    // The newer calls: the device, its samplers and the pipelines compiled for it.
    private static final com.mojang.renderpearl.api.GpuDevice DEVICE = new com.mojang.renderpearl.api.GpuDevice();
    private static final com.mojang.renderpearl.api.textures.SamplerCache SAMPLERS = new com.mojang.renderpearl.api.textures.SamplerCache();

    public static com.mojang.renderpearl.api.GpuDevice getDevice() {
        return DEVICE;
    }

    public static com.mojang.renderpearl.api.textures.SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    /** Every pipeline counts as compiled here. */
    public static com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline getCompiledPipelineNullable(
            com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline) {
        return new com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline(pipeline);
    }

    /** The stand-in draws on whatever thread asks. */
    public static boolean isOnRenderThread() {
        // Minecraft answers true only on the thread it has marked as the render thread.
        return true;
    }
}
