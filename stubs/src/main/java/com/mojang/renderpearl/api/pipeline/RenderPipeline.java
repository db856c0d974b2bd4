// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.RenderPipeline: a named way of
// drawing, its shaders, defines, bindings and depth state, as its builder set them.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;
    private final Map<ShaderType, Identifier> shaders;
    private final List<String> defines;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final boolean cull;
    private final DepthStencilState depthStencilState;
    private final ColorTargetState colorTargetState;
    private final VertexFormat vertexFormat;
    private final PrimitiveTopology topology;

    public RenderPipeline(Identifier location) {
        this(new Snippet(location, Map.of(), List.of(), List.of(), true, DepthStencilState.DEFAULT,
                ColorTargetState.DEFAULT, null, PrimitiveTopology.TRIANGLES));
    }

    private RenderPipeline(Snippet settings) {
        this.location = settings.location();
        this.shaders = settings.shaders();
        this.defines = settings.defines();
        this.bindGroupLayouts = settings.bindGroupLayouts();
        this.cull = settings.cull();
        this.depthStencilState = settings.depthStencilState();
        this.colorTargetState = settings.colorTargetState();
        this.vertexFormat = settings.vertexFormat();
        this.topology = settings.topology();
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.apply(snippet);
        }
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    public Map<ShaderType, Identifier> getShaders() {
        return shaders;
    }

    public List<String> getShaderDefines() {
        return defines;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    public boolean isCull() {
        return cull;
    }

    public DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return topology;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }

    /** A builder's settings so far, to start other builders from. */
    public record Snippet(Identifier location, Map<ShaderType, Identifier> shaders, List<String> defines,
            List<BindGroupLayout> bindGroupLayouts, boolean cull, DepthStencilState depthStencilState,
            ColorTargetState colorTargetState, VertexFormat vertexFormat, PrimitiveTopology topology) {
    }

    public static class Builder {
        /** Stand-in only: what mods' mixins inject at build's return (set by the test weave): given the pipeline built and its builder. */
        public static volatile java.util.function.BiConsumer<RenderPipeline, Builder> buildReturn = (pipeline, builder) -> { };

        private Identifier location;
        private final Map<ShaderType, Identifier> shaders = new EnumMap<>(ShaderType.class);
        private final List<String> defines = new ArrayList<>();
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private boolean cull = true;
        private DepthStencilState depthStencilState = DepthStencilState.DEFAULT;
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private VertexFormat vertexFormat;
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;

        void apply(Snippet snippet) {
            if (snippet.location() != null) {
                location = snippet.location();
            }
            shaders.putAll(snippet.shaders());
            defines.addAll(snippet.defines());
            bindGroupLayouts.addAll(snippet.bindGroupLayouts());
            cull = snippet.cull();
            depthStencilState = snippet.depthStencilState();
            colorTargetState = snippet.colorTargetState();
            vertexFormat = snippet.vertexFormat();
            topology = snippet.topology();
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            shaders.put(ShaderType.VERTEX, shader);
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            shaders.put(ShaderType.FRAGMENT, shader);
            return this;
        }

        public Builder withShaderDefine(String define) {
            defines.add(define);
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            vertexFormat = format;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            depthStencilState = state;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            colorTargetState = state;
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(location, Map.copyOf(shaders), List.copyOf(defines), List.copyOf(bindGroupLayouts),
                    cull, depthStencilState, colorTargetState, vertexFormat, topology);
        }

        public RenderPipeline build() {
            if (location == null) {
                throw new IllegalStateException("A pipeline needs a location");
            }
            RenderPipeline pipeline = new RenderPipeline(buildSnippet());
            buildReturn.accept(pipeline, this);
            return pipeline;
        }
    }
}
