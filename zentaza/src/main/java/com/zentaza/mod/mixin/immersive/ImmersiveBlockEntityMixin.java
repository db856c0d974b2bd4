package com.zentaza.mod.mixin.immersive;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.zentaza.mod.client.immersive.ModernAperture;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Lets the aperture cut the block entities in the opening: their packed light is marked and their
 * material drawn with its block-material variant.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class ImmersiveBlockEntityMixin {
    /**
     * The light the block entity is drawn at, as it is stored, marked when its cell in the opening is
     * flagged.
     */
    @ModifyVariable(method = "render", at = @At("STORE"), ordinal = 0, require = 0, expect = 1)
    private int zentaza$markLight(final int light, final Level level, final BlockPos pos, final RenderPass pass) {
        return ModernAperture.markBlockLight(pos, light);
    }

    /**
     * The material's pipeline on its way to the pass, swapped for its variant while the opening holds
     * block entities.
     */
    @ModifyArg(method = "render",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderSystem;getCompiledPipelineNullable("
                            + "Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;)"
                            + "Lcom/mojang/renderpearl/api/pipeline/CompiledRenderPipeline;"),
            require = 0, expect = 1, allow = 1)
    private RenderPipeline zentaza$blockMaterial(final RenderPipeline pipeline) {
        return ModernAperture.blockMaterial(pipeline);
    }
}
