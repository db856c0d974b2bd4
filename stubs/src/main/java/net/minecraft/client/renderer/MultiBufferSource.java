// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: vertex buffers by render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** getBuffer (older, decompiled name) */
    default VertexConsumer m_6299_(RenderType renderType) {
        return getBuffer(renderType);
    }
}
