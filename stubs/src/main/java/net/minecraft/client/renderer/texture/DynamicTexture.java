// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: a texture made
// from a NativeImage it owns, whose pixels stay readable; closing it closes the image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final String label;
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label.get();
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }

    @Override
    public String toString() {
        return "DynamicTexture[" + label + "]";
    }

    // The older, decompiled names (old Forge classes).

    public DynamicTexture(NativeImage pixels) {
        this(() -> "dynamic", pixels);
    }

    /** upload: the stand-in has no GPU copy to update */
    public void m_117985_() {
    }

    /** getPixels */
    public NativeImage m_117991_() {
        return getPixels();
    }
}
