// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderManager: loads the shaders of the
// game's pipelines as its resources load, keeping each shader file's source by its location; a
// shader a pipeline names but no pack holds is not loaded.
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableMap;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ShaderManager {
    /**
     * Stand-in only: what mods' mixins inject into the arguments loadShader puts into its map (set by
     * the test weave): given them as an array (the location, the source) to change in place, with
     * loadShader's own arguments.
     */
    public interface PutHook {
        void modify(Object[] arguments, Identifier location, Resource resource, ShaderType type, ImmutableMap.Builder<?, ?> readers);
    }

    public static volatile PutHook loadShaderPut = (arguments, location, resource, type, readers) -> { };

    private Map<Identifier, String> sources = Map.of();

    /** Stand-in only: the resources loaded: the shaders of the terrain layers' and the optional pipelines. */
    public void loadPipelines(ResourceManager resources) {
        List<RenderPipeline> pipelines = new ArrayList<>();
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
            pipelines.add(layer.pipeline(false));
            pipelines.add(layer.pipeline(true));
        }
        pipelines.addAll(RenderPipelines.optionalPipelines());
        ImmutableMap.Builder<Identifier, String> readers = ImmutableMap.builder();
        for (RenderPipeline pipeline : pipelines) {
            pipeline.getShaders().forEach((type, shader) -> {
                Identifier location = Identifier.fromNamespaceAndPath(shader.getNamespace(),
                        "shaders/" + shader.getPath() + (type == ShaderType.VERTEX ? ".vsh" : ".fsh"));
                resources.getResource(location).ifPresent(resource -> loadShader(location, resource, type, readers));
            });
        }
        sources = readers.buildKeepingLast();
    }

    private static void loadShader(Identifier location, Resource resource, ShaderType type, ImmutableMap.Builder<Identifier, String> readers) {
        try (InputStream in = resource.open()) {
            Object[] arguments = {location, new String(in.readAllBytes(), StandardCharsets.UTF_8)};
            loadShaderPut.modify(arguments, location, resource, type, readers);
            readers.put((Identifier) arguments[0], (String) arguments[1]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stand-in only: the source loaded for a shader file, or null. */
    public String source(Identifier location) {
        return sources.get(location);
    }
}
