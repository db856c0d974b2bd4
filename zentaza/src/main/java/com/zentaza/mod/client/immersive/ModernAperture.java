package com.zentaza.mod.client.immersive;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.system.MemoryStack;

/**
 * Immersive aperture for the modern pipeline. Terrain pipelines and block entity
 * materials get variants that discard fragments inside the opening around the
 * player. The variants are not used while a shader pack is active.
 */
public final class ModernAperture {
    private ModernAperture() {
    }

    /**
     * Keyed by identity, so only the exact pipeline instance passed to register finds its variant.
     */
    private static final Map<RenderPipeline, RenderPipeline> variants = new IdentityHashMap<>();
    private static final Map<RenderPipeline, RenderPipeline> blockMaterials = new IdentityHashMap<>();
    /**
     * 64 bytes for the matrix plus eight floats, matching the std140 block in fragmentTest and the
     * offsets written by fillUniforms.
     */
    private static final int UNIFORM_BYTES = 96;

    private static ImmersiveOpening opening;
    private static GpuBuffer uniforms;
    private static int width;
    private static int height;
    private static float breath;
    private static BlockPos gridOrigin = BlockPos.ZERO;
    private static boolean hasBlockEntities;

    public static void register(RenderPipeline original, RenderPipeline.Builder settings) {
        // Every variant built below is in this namespace, so a variant never gets a variant of its
        // own.
        if (original.getLocation().getNamespace().equals("zentaza")) {
            return;
        }
        Identifier fragment = original.getShaders().get(ShaderType.FRAGMENT);
        Identifier vertex = original.getShaders().get(ShaderType.VERTEX);
        if (fragment == null || vertex == null) {
            return;
        }
        boolean terrain = fragment.toString().equals("minecraft:core/terrain")
                || fragment.toString().equals("sodium:blocks/block_layer_opaque");
        // Block entity materials are vanilla programs sharing one name for both stages.
        boolean blockEffects = !terrain
                && vertex.getNamespace().equals("minecraft")
                && fragment.equals(vertex)
                && ModernApertureShader.isBlockMaterial(vertex.getPath());
        if (!(terrain || blockEffects)) {
            return;
        }

        // The path carries the source namespace so pipelines with colliding names
        // from different namespaces cannot map to the same identifier.
        String path = "aperture/" + original.getLocation().getNamespace()
                + "/" + original.getLocation().getPath();
        Identifier id = Identifier.fromNamespaceAndPath("zentaza", path);
        RenderPipeline.Builder builder = RenderPipeline.builder(settings.buildSnippet())
                .withLocation(id)
                .withShaderDefine(terrain ? "ZENTAZA_APERTURE" : "ZENTAZA_BLOCK_ENTITY");
        if (terrain) {
            builder.withCull(false);
        }
        builder.withBindGroupLayout(BindGroupLayout.builder()
                .withUniform("ZentaZaAperture", UniformType.UNIFORM_BUFFER)
                .build());
        if (terrain) {
            variants.put(original, builder.build());
            ApertureSectionDraw.register(original);
        } else {
            blockMaterials.put(original, builder.build());
        }
    }

    public static List<RenderPipeline> withTerrainVariants(List<RenderPipeline> pipelines) {
        List<RenderPipeline> result = new ArrayList<>(pipelines);
        result.addAll(variants.values());
        result.addAll(blockMaterials.values());
        ApertureSectionDraw.addPrograms(result);
        return result;
    }

    public static RenderPipeline variant(RenderPipeline original) {
        if (opening() == null || ImmersiveShaderPacks.active()) {
            return original;
        }
        RenderPipeline replacement = variants.get(original);
        if (replacement == null) {
            return original;
        }
        // Until the variant has compiled, or if it failed to, drawing falls back to the unmodified
        // pipeline.
        if (RenderSystem.getCompiledPipelineNullable(replacement) == null) {
            return original;
        }
        return replacement;
    }

    public static RenderPipeline blockMaterial(RenderPipeline original) {
        if (!hasBlockEntities || opening() == null || ImmersiveShaderPacks.active()) {
            return original;
        }
        RenderPipeline material = blockMaterials.get(original);
        if (material == null) {
            return original;
        }
        if (RenderSystem.getCompiledPipelineNullable(material) == null) {
            return original;
        }
        return material;
    }

    /**
     * Marks the packed light of a block inside the opening's 16x16x16 grid whose
     * cell is flagged, so the block material shader can recognise its vertices.
     * Blocks outside the grid or in unflagged cells keep their light unchanged.
     */
    public static int markBlockLight(BlockPos pos, int packedLight) {
        // Worked example: light 0x00F000F0 in a flagged cell becomes 0x00F500F2. The vertex
        // wrapper sees low nibbles (2, 5) and clears them, so the original shader reads 0x00F000F0
        // again.
        if (!hasBlockEntities || opening() == null || ImmersiveShaderPacks.active()) {
            return packedLight;
        }
        int x = pos.getX() - gridOrigin.getX();
        int y = pos.getY() - gridOrigin.getY();
        int z = pos.getZ() - gridOrigin.getZ();
        // The OR is negative exactly when one of the offsets is negative.
        if ((x | y | z) < 0 || x >= 16 || y >= 16 || z >= 16) {
            return packedLight;
        }
        // Cells are stored y-major: (x, y, z) = (1, 2, 3) is index 1 + 48 + 512 = 561. Bit 2 is
        // the same flag prepare scans to set hasBlockEntities.
        if ((opening.cells()[x + 16 * z + 256 * y] & 2) == 0) {
            return packedLight;
        }
        // Replaces the low nibbles with the marker the vertex shader tests for.
        return (packedLight & ~0xF000F) | 0x50002;
    }

    public static void bind(RenderPass pass) {
        // Unlike bindSection, this also checks the mode and shader pack state, because ordinary
        // passes must run without the uniform.
        if (!ImmersiveShaderPacks.active() && opening() != null && uniforms != null) {
            pass.setUniform("ZentaZaAperture", uniforms);
        }
    }

    /**
     * Binds the aperture uniforms for the section program.
     */
    static void bindSection(RenderPass pass) {
        if (uniforms != null) {
            pass.setUniform("ZentaZaAperture", uniforms);
        }
    }

    /**
     * Shadow passes of a shader pack see no opening, so nothing is cut from the shadow map.
     */
    public static ImmersiveOpening opening() {
        return ImmersiveMode.posesPlayer() && !ImmersiveShaderPacks.shadows()
                ? opening
                : null;
    }

    public static void prepare(Matrix4f projection, Matrix4f view) {
        if (ImmersiveMode.posesPlayer() && ImmersiveShaderPacks.shadows()) {
            // A shadow frame leaves the state of the camera frame untouched.
            return;
        }
        // Cleared on every camera frame, so an early return below never leaves last frame's
        // opening in use.
        opening = null;
        hasBlockEntities = false;
        // With no terrain variants registered there is nothing that could draw the cut.
        if (variants.isEmpty()) {
            return;
        }
        ImmersiveMode.enableBlockReveal();
        if (!ImmersiveMode.posesPlayer()) {
            // Leaving the posing mode frees the GPU buffer. The section draw is released first,
            // while the buffer still exists.
            if (uniforms != null) {
                ApertureSectionDraw.release();
                uniforms.close();
                uniforms = null;
            }
            return;
        }

        Minecraft game = Minecraft.getInstance();
        LocalPlayer player = game.player;
        ClientLevel level = game.level;
        if (player == null || level == null) {
            return;
        }
        Camera camera = game.gameRenderer.mainCamera();
        // The opening is only computed for a detached camera.
        if (!camera.isDetached()) {
            return;
        }

        Vec3 eye = camera.position();
        // Interpolated like the camera so the opening follows the player smoothly.
        float time = game.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        Vec3 feet = player.getPosition(time);
        width = game.getWindow().getWidth();
        height = game.getWindow().getHeight();
        // Fallback view matrix: the conjugate of the camera rotation is its inverse, turning world
        // directions into camera space.
        if (view == null) {
            view = new Matrix4f().rotation(new Quaternionf(camera.rotation()).conjugate());
        }

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        opening = ImmersiveOpening.find(projection, view, width, height,
                eye, feet, player.getBbHeight(), player.getBbWidth(),
                projection.m22() >= 0.0f, (x, y, z, cell) -> {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // Invisible blocks without a block entity do not occupy a cell.
                    if (state.getRenderShape() == RenderShape.INVISIBLE && !state.hasBlockEntity()) {
                        return false;
                    }
                    // The offset is the one the block's model is rendered with.
                    cell.set(state.getOffset(pos),
                            state.getCollisionShape(level, pos).isEmpty(),
                            state.hasBlockEntity());
                    return true;
                });
        if (opening == null) {
            return;
        }
        // Grid cell (0, 0, 0) is at this block, and markBlockLight indexes relative to it. The 0.5
        // offset before flooring rounds to the nearest block.
        gridOrigin = BlockPos.containing(eye.subtract(opening.cameraInGrid())
                .add(0.5, 0.5, 0.5));
        // Lets blockMaterial and markBlockLight skip all work on frames where no cell holds a
        // block entity.
        for (byte cell : opening.cells()) {
            if ((cell & 2) != 0) {
                hasBlockEntities = true;
                break;
            }
        }
        ApertureSections.build(opening, eye, feet, view);
        ApertureSectionDraw.upload();
        // Slow oscillation with a six second period, passed to the shaders.
        breath = (float) Math.sin(System.nanoTime() % 6_000_000_000L * (1.0471975511965977e-9));

        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = stack.malloc(UNIFORM_BYTES);
            fillUniforms(data);
            if (uniforms == null) {
                uniforms = RenderSystem.getDevice().createBuffer(
                        () -> "Quick Skin terrain aperture",
                        136, data);
            } else {
                // Reusing the buffer keeps the frame free of allocations.
                RenderSystem.getDevice().createCommandEncoder().writeToBuffer(uniforms.slice(), data);
            }
        }
    }

    /**
     * Writes the aperture uniform block: the inverse clip matrix, the opening
     * and the screen size, floor height and breath value.
     */
    public static void fillUniforms(ByteBuffer data) {
        // Requires a non-null opening. All writes are absolute, so the buffer position is left
        // unchanged. The matrix goes in column-major at 0–63, qsAperture at 64 and qsWorld at 80.
        opening.fromClip().get(0, data);
        data.putFloat(64, opening.x());
        data.putFloat(68, opening.y());
        data.putFloat(72, opening.radius());
        data.putFloat(76, opening.distance());
        data.putFloat(80, width);
        data.putFloat(84, height);
        data.putFloat(88, opening.floor());
        // breath lies in [-1, 1]. The shader scales it by 0.01, so the fade's inner edge moves
        // between 0.71 and 0.73 of the radius.
        data.putFloat(92, breath);
    }
}
