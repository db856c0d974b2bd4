package com.zentaza.mod.platform;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.DynamicTexture;

/** Turns pixels into a texture the game can draw. */
public final class MinecraftTextureUploads {
    private MinecraftTextureUploads() {
    }

    /** A texture that owns the image from now on: closing the texture closes the image. */
    public static DynamicTexture create(Supplier<String> label, NativeImage image) {
        return new DynamicTexture(label, image);
    }
}
