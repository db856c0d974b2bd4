// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: draws the level: the opaque
// terrain, the entities (the players the client sees, each through its renderer), the block entities,
// then the translucent terrain. Drawing does nothing; what each player was submitted as, each
// terrain layer's pipeline and each block entity drawn are kept.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelRenderer {
    /** Stand-in only: what each entity was submitted as in the last frame that drew it, by entity id. */
    public final Map<Integer, SubmitNodeStorage> lastDrawn = new HashMap<>();
    /** Stand-in only: the last frame's terrain sections and the block entities it drew. */
    public ChunkSectionsToRender lastSections = new ChunkSectionsToRender();
    public final List<BlockEntityRenderDispatcher.Drawn> lastBlockEntities = new ArrayList<>();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();

    /** One frame of the level, seen from the camera. The camera's own entity shows only when the camera is detached. */
    public void renderLevel(Camera camera, CameraRenderState cameraState, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        ChunkSectionsToRender sections = new ChunkSectionsToRender();
        lastSections = sections;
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
        drawBlockEntities(minecraft);
        drawTerrain(minecraft, sections, ChunkSectionLayerGroup.TRANSLUCENT);
    }

    private static void drawTerrain(Minecraft minecraft, ChunkSectionsToRender sections, ChunkSectionLayerGroup group) {
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Section layers " + group,
                target.getColorTextureView(), Optional.empty(), target.getDepthTextureView(), OptionalDouble.empty())) {
            sections.renderGroup(group, pass, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR), null, false);
        }
    }

    /** The level's block entities, each through its renderer. */
    private void drawBlockEntities(Minecraft minecraft) {
        lastBlockEntities.clear();
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Block entities",
                target.getColorTextureView(), Optional.empty(), target.getDepthTextureView(), OptionalDouble.empty())) {
            for (BlockPos pos : minecraft.level.blockEntities()) {
                lastBlockEntities.add(blockEntityRenderDispatcher.render(minecraft.level, pos, pass));
            }
        }
    }

    /** The packed light at a block (block light low, sky light high): the stand-in's world lies under the open sky, lit by no block. */
    public static int getLightCoords(Level level, BlockPos pos) {
        return 15 << 20;
    }

    // The older, decompiled names (old Forge classes).

    /** setBlocksDirty: the block's section is drawn again */
    public void m_109721_(BlockPos pos, BlockState oldState, BlockState newState) {
    }
}
