package com.zentaza.mod.mixin.armor;

import com.zentaza.mod.client.rendering.PreviewEquipment;

import java.util.List;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Gives {@link PreviewEquipment} access to a renderer's layer list.
 *
 * <p>The field is shadowed as a raw list and handed out as {@code List<?>}.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererLayersMixin implements PreviewEquipment.RendererLayers {
    @Shadow @Final
    protected List layers;

    @Override
    public List<?> zentaza$previewLayers() {
        return layers;
    }
}
