// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: draws the level: the opaque
// terrain, the entities (the players the client sees, each through its renderer), then the
// translucent terrain. Drawing does nothing; what each player was submitted as is kept.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelRenderer {
    /** Stand-in only: what each entity was submitted as in the last frame that drew it, by entity id. */
    public final Map<Integer, SubmitNodeStorage> lastDrawn = new HashMap<>();

    /** One frame of the level, seen from the camera. The camera's own entity shows only when the camera is detached. */
    public void renderLevel(Camera camera, CameraRenderState cameraState, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        ChunkSectionsToRender sections = new ChunkSectionsToRender();
        drawTerrain(minecraft, sections, ChunkSectionLayerGroup.OPAQUE);
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        PoseStack poseStack = new PoseStack();
        for (AbstractClientPlayer player : minecraft.level.players()) {
            if (player == minecraft.getCameraEntity() && !camera.isDetached()) continue;
            SubmitNodeStorage nodes = new SubmitNodeStorage();
            dispatcher.submit(dispatcher.extractEntity(player, partialTick), cameraState, player.getX() - camera.position().x,
                    player.getY() - camera.position().y, player.getZ() - camera.position().z, poseStack, nodes);
            lastDrawn.put(player.getId(), nodes);
        }
        drawTerrain(minecraft, sections, ChunkSectionLayerGroup.TRANSLUCENT);
    }

    private static void drawTerrain(Minecraft minecraft, ChunkSectionsToRender sections, ChunkSectionLayerGroup group) {
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Section layers " + group,
                target.getColorTextureView(), Optional.empty(), target.getDepthTextureView(), OptionalDouble.empty())) {
            sections.renderGroup(group, pass, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR), null, false);
        }
    }

    // The older, decompiled names (old Forge classes).

    /** setBlocksDirty: the block's section is drawn again */
    public void m_109721_(BlockPos pos, BlockState oldState, BlockState newState) {
    }
}
