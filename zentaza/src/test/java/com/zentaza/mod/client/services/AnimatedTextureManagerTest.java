/*
 * Checks that AnimatedTextureManager cuts one frame out of a registered atlas texture, following
 * the animation metadata it is given. The frame is registered as a separate texture under the
 * returned id, and clear() removes that texture again.
 */
package com.zentaza.mod.client.services;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentaza.mod.common.data.AnimationMetadata;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class AnimatedTextureManagerTest {
    @Test
    void theTimingPicksTheFrameCutFromTheAtlas() {
        NativeImage atlas = new NativeImage(4, 4, true);
        // The only marked pixel is at row 3, which is row 1 of the lower 4x2 frame. Finding it at
        // (1, 1) in the cut texture shows that the second frame was taken.
        atlas.setPixelABGR(1, 3, 0xFF0000FF);
        Identifier location = Identifier.fromNamespaceAndPath("zentaza", "test/wave");
        Minecraft.getInstance().getTextureManager().register(location, new DynamicTexture(() -> "wave", atlas));

        // Only the second of the two 4x2 frames is shown.
        Identifier frame = AnimatedTextureManager.getInstance().getAnimationFrame(location,
                () -> new AnimationMetadata(List.of(new AnimationMetadata.FrameData(50, 1)), 1)).orElseThrow();

        // The returned id names its own DynamicTexture, half as tall as the atlas.
        NativeImage pixels = ((DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(frame)).getPixels();
        assertEquals(2, pixels.getHeight());
        assertEquals(0xFF0000FF, pixels.getPixelABGR(1, 1));
        AnimatedTextureManager.getInstance().clear();
        // After clear() the frame id no longer resolves in the texture manager.
        assertNull(Minecraft.getInstance().getTextureManager().getTexture(frame));
    }
}
