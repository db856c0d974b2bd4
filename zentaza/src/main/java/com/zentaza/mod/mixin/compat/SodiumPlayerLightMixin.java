package com.zentaza.mod.mixin.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.client.immersive.light.PlayerFaceLight;
import com.zentaza.mod.client.immersive.light.PlayerLightPose;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shades Sodium's CPU-positioned entity cuboids with Quick Skin's per-face directional weights.
 *
 * <p>Pseudo-mixin against {@code net.caffeinemc.mods.sodium.client.render.immediate.model.EntityRenderer}:
 * when Sodium is absent the target is absent and nothing applies. It selects the current render
 * pose's player-face light and rewrites the packed normal Sodium stores for each cuboid face.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.immediate.model.EntityRenderer", remap = false)
public abstract class SodiumPlayerLightMixin {
    /**
     * Set by each prepareNormalsIfChanged call and read by later emitQuads calls. It is null when
     * the last prepared pose has no face light.
     */
    @Unique private static PlayerFaceLight zentaza$light;
    /**
     * One scratch vector reused for every face. Its contents hold only until the next apply.
     */
    @Unique private static final Vector3f zentaza$normal = new Vector3f();

    @Inject(method = "prepareNormalsIfChanged", at = @At("HEAD"), require = 0, expect = 1, allow = 1)
    private static void zentaza$selectPlayerLight(PoseStack.Pose pose, CallbackInfo ci) {
        zentaza$light = ((PlayerLightPose) (Object) pose).zentaza$faceLight();
    }

    /**
     * The packed normal holds x in the low byte, then y, then z, each as a signed byte scaled by
     * 127. It is unpacked, passed through the face light and packed again the same way.
     */
    @ModifyVariable(method = "emitQuads", at = @At("STORE"), name = "packedNormal", require = 0, expect = 1, allow = 1)
    private static int zentaza$shadeCuboidFace(int packed) {
        // Without a face light the packed normal passes through unchanged.
        if (zentaza$light == null) return packed;
        // Each (byte) cast keeps 8 bits, sign-extended. 0x7F gives 127, so 1.0. 0x81 gives -127,
        // so -1.0.
        zentaza$light.apply(
            (byte) packed / 127.0F,
            (byte) (packed >>> 8) / 127.0F,
            (byte) (packed >>> 16) / 127.0F,
            zentaza$normal);
        return zentaza$pack(zentaza$normal.x)
            | (zentaza$pack(zentaza$normal.y) << 8)
            | (zentaza$pack(zentaza$normal.z) << 16);
    }

    @Unique
    private static int zentaza$pack(float normal) {
        // Clamped, scaled, then truncated toward zero. Masking keeps the two's-complement byte:
        // -1.0 → -127 → 0x81, 0.5 → 63 → 0x3F. The top byte of the repacked normal is always zero.
        return (int) (Math.clamp(normal, -1.0F, 1.0F) * 127.0F) & 0xFF;
    }
}
