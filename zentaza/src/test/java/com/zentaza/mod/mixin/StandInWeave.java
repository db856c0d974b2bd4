package com.zentaza.mod.mixin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.zentaza.mod.client.compat.AccessoryCapeVisibility;
import com.zentaza.mod.client.compat.JourneyMapPlayerFaces;
import com.zentaza.mod.client.gui.fan.FavouritesFan;
import com.zentaza.mod.client.immersive.ApertureSectionDraw;
import com.zentaza.mod.client.immersive.ImmersiveMode;
import com.zentaza.mod.client.immersive.ImmersiveScreen;
import com.zentaza.mod.client.immersive.ImmersiveSurface;
import com.zentaza.mod.client.immersive.ModernAperture;
import com.zentaza.mod.client.immersive.ModernApertureShader;
import com.zentaza.mod.client.immersive.light.PlayerFaceLight;
import com.zentaza.mod.client.immersive.light.PlayerLightPose;
import com.zentaza.mod.client.rendering.CapeLayerTakeover;
import com.zentaza.mod.client.rendering.PlayerModelRenderer;
import com.zentaza.mod.client.rendering.PreviewEquipment;
import com.zentaza.mod.client.rendering.WorldArmor;
import com.zentaza.mod.client.rendering.WorldLook;
import com.zentaza.mod.client.rendering.WorldPose;
import com.zentaza.mod.networking.ServerHiddenArmor;
import com.zentaza.mod.runtime.NicknameDisplay;

import journeymap.client.texture.IgnSkin;
import journeymap.client.texture.TextureCache;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.WingsLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Test support: what the mod's server mixins add once applied, since nothing weaves them here. The
 * chunk maps declare the accessor interfaces ({@link ChunkMapAccessor}, {@link TrackedEntityAccessor}),
 * and players made through {@link #player} carry {@code ServerPlayerTabNameMixin}'s tab-list hook
 * and {@code PlayerDisplayNameMixin}'s display-name hook, as does the client's player. The mouse's
 * turn carries {@code FavouritesFanMouseMixin}, the server connection's send
 * {@code ServerHiddenArmorPacketMixin}, the join message {@code PlayerListJoinMessageMixin}, and
 * JourneyMap's face lookups {@code JourneyMapIgnSkinMixin} and {@code JourneyMapTextureCacheMixin}. The
 * game's entity render dispatcher declares {@code EntityRenderDispatcherPlayersMixin}'s and its player
 * renderers {@code LivingEntityRendererLayersMixin}'s interface. The client's frame carries the
 * frame's mixins, and each player's draw the avatar and layer mixins.
 */
public final class StandInWeave {
    private StandInWeave() {
    }

    static final class WovenChunkMap extends ChunkMap implements ChunkMapAccessor {
        @Override
        protected TrackedEntity newTrackedEntity(ServerPlayer player) {
            return new WovenTracked(player);
        }
    }

    static final class WovenTracked extends ChunkMap.TrackedEntity implements TrackedEntityAccessor {
        WovenTracked(ServerPlayer player) {
            super(player);
        }
    }

    /** {@code EntityRenderDispatcherPlayersMixin}: the player renderers, each with {@code LivingEntityRendererLayersMixin}'s layers. */
    static final class WovenDispatcher extends EntityRenderDispatcher implements PreviewEquipment.PlayerRenderers {
        @Override
        public java.util.Map<?, ?> zentaza$playerRenderers() {
            return playerRenderers();
        }

        @Override
        protected AvatarRenderer newAvatarRenderer(EntityModelSet models, boolean slim) {
            return new WovenAvatarRenderer(models, slim);
        }
    }

    static final class WovenAvatarRenderer extends AvatarRenderer implements PreviewEquipment.RendererLayers {
        WovenAvatarRenderer(EntityModelSet models, boolean slim) {
            super(models, slim);
        }

        @Override
        public java.util.List<?> zentaza$previewLayers() {
            return layers;
        }
    }

    /** {@code ImmersiveLightPoseMixin}: a pose entry carries a face light, copied by set, dropped by setIdentity, shading normals. */
    static final class WovenPose extends PoseStack.Pose implements PlayerLightPose {
        private PlayerFaceLight faceLight;

        WovenPose(Matrix4f pose, Matrix3f normal) {
            super(pose, normal);
        }

        @Override
        public PlayerFaceLight zentaza$faceLight() {
            return faceLight;
        }

        @Override
        public void zentaza$faceLight(PlayerFaceLight light) {
            faceLight = light;
        }

        @Override
        public void set(PoseStack.Pose pose) {
            super.set(pose);
            faceLight = pose instanceof PlayerLightPose lit ? lit.zentaza$faceLight() : null;
        }

        @Override
        public void setIdentity() {
            super.setIdentity();
            faceLight = null;
        }

        @Override
        public Vector3f transformNormal(float x, float y, float z, Vector3f normal) {
            super.transformNormal(x, y, z, normal);
            if (faceLight != null) faceLight.apply(normal.x, normal.y, normal.z, normal);
            return normal;
        }
    }

    /** {@code ImmersiveScreenMixin}: whether the content above the picture was moved (and is to be moved back). */
    private static boolean aboveMoved;
    /** {@code ImmersiveWorldViewMixin}: the pose before the view bob, while the immersive mode runs. */
    private static Matrix4f beforeViewBob;

    /** Makes the chunk maps of levels created from now on woven ones, and weaves the hooks named above and the client's frame. */
    public static void apply() {
        ChunkMap.FACTORY = WovenChunkMap::new;
        EntityRenderDispatcher.FACTORY = WovenDispatcher::new;
        // FavouritesFanMouseMixin: while the fan owns the pointer, the motion steers it and the camera stays still.
        MouseHandler.turnPlayerHead = (dx, dy) -> {
            if (!FavouritesFan.capturesMouse()) return false;
            FavouritesFan.steer(dx, dy);
            return true;
        };
        // ServerHiddenArmorPacketMixin: every packet the one-argument send is given passes the filter first.
        ServerGamePacketListenerImpl.sendHead = (connection, packet) -> ServerHiddenArmor.filter(packet, connection.getPlayer());
        // PlayerListJoinMessageMixin: the joining player's name in the join message, with the account name.
        PlayerList.joinMessageArgs = (player, args) -> {
            if (player != null && args.length > 0) args[0] = NicknameDisplay.withAccountName(player);
            return args;
        };
        // PlayerDisplayNameMixin, on the client's player.
        LocalPlayer.FACTORY = (level, profile, id) -> new LocalPlayer(level, profile, id) {
            @Override
            public Component getDisplayName() {
                return NicknameDisplay.displayName(this, super.getDisplayName());
            }
        };
        // JourneyMapIgnSkinMixin and JourneyMapTextureCacheMixin: the mod's face, where it has one.
        IgnSkin.getFaceHead = profile -> profile == null ? null : JourneyMapPlayerFaces.face(profile.id());
        TextureCache.getPlayerSkinLocationHead = profile -> profile == null ? null : JourneyMapPlayerFaces.faceLocation(profile.id());
        weaveFrame();
        weaveAvatars();
    }

    /** The client mixins that the frame reaches, each at its target's hook. */
    private static void weaveFrame() {
        // ImmersiveMinecraftMixin: the frame's start, on the game's clock.
        Minecraft.runTickHead = () -> ImmersiveMode.frameStarted(Util.getNanos());
        // ImmersiveGameRendererMixin: the immersive frame begins and the cursor goes where the mode asks.
        GameRenderer.updateHead = deltaTracker -> {
            ImmersiveMode.beginFrame(deltaTracker.getGameTimeDeltaPartialTick(true));
            MouseHandler mouse = Minecraft.getInstance().mouseHandler;
            double[] cursor = ImmersiveMode.cursor(mouse.activeButton() != null);
            if (cursor != null) mouse.moveTo(cursor[0], cursor[1]);
        };
        // ImmersiveCameraMixin: the placement and field of view the immersive mode asks for.
        Camera.alignWithEntityReturn = camera -> {
            ImmersiveMode.Camera placed = ImmersiveMode.place(camera.position().x, camera.position().y, camera.position().z,
                    camera.getYRot(), camera.getXRot(), camera.isDetached());
            if (placed != null) camera.place(placed.x(), placed.y(), placed.z(), placed.yaw(), placed.pitch(), placed.showsPlayer());
        };
        Camera.calculateFovReturn = fov -> (float) ImmersiveMode.fov(fov);
        // ImmersiveMouseMixin: a motion the mode maps elsewhere is replayed there, and the original one cancelled.
        MouseHandler.onMoveHead = new MouseHandler.MoveHook() {
            private boolean pointing;

            @Override
            public boolean cancels(MouseHandler mouse, long window, double xpos, double ypos, double horizontal, double vertical) {
                if (pointing || window != Minecraft.getInstance().getWindow().handle()) return false;
                double[] position = {xpos, ypos};
                ImmersiveMode.cursorMoved(position, mouse.activeButton() != null);
                if (position[0] == xpos && position[1] == ypos) return false;
                pointing = true;
                try {
                    mouse.onMove(window, position[0], position[1], horizontal, vertical);
                } finally {
                    pointing = false;
                }
                return true;
            }
        };
        // ImmersiveWorldViewMixin: the world pass bracketed, the view bob settled, the level projection handed on.
        GameRenderer.renderLevelHead = () -> {
            WorldPose.forgetPassDraws();
            ImmersiveMode.worldPass(true);
        };
        GameRenderer.renderLevelReturn = () -> {
            WorldPose.forgetPassDraws();
            ApertureSectionDraw.finishWorld();
            ImmersiveMode.worldPass(false);
        };
        GameRenderer.bobViewHead = (camera, poseStack) ->
                beforeViewBob = ImmersiveMode.running() ? new Matrix4f(poseStack.last().pose()) : null;
        GameRenderer.bobViewReturn = (camera, poseStack) -> {
            Matrix4f before = beforeViewBob;
            beforeViewBob = null;
            if (before != null) poseStack.last().pose().lerp(before, ImmersiveMode.settle());
        };
        GameRenderer.levelProjection = projection -> {
            ModernAperture.prepare(projection, null);
            if (ImmersiveMode.posesPlayer()) WorldArmor.levelProjection(projection);
            return projection;
        };
        // ImmersiveLevelLightsMixin and ImmersiveLightPoseMixin.
        Lighting.updateBufferReturn = (entry, diff0, diff1) -> {
            if (entry == Lighting.Entry.LEVEL) PlayerFaceLight.levelLights(diff0, diff1);
        };
        PoseStack.Pose.FACTORY = WovenPose::new;
        // ImmersiveScreenMixin: a captured screen drawn into the floating picture, the overlay and the content above it.
        Screen.renderHead = (screen, graphics, mouseX, mouseY, partialTick) -> {
            if (ImmersiveMode.captures(screen)) ImmersiveSurface.begin(StandInWeave::drawGuiIntoPicture);
        };
        Screen.renderDrawn = (screen, graphics, mouseX, mouseY, partialTick) -> {
            if (ImmersiveSurface.capturing()) {
                ImmersiveSurface.drawScreenPass(StandInWeave::drawGuiIntoPicture);
                ImmersiveMode.drawOverlay();
                graphics.nextStratum();
                graphics.pose().pushMatrix();
                graphics.pose().translate(ImmersiveMode.aboveX(), ImmersiveMode.aboveY());
                aboveMoved = true;
                ImmersiveMode.drawAbove();
            }
        };
        Screen.renderReturn = (screen, graphics, mouseX, mouseY, partialTick) -> {
            if (aboveMoved) {
                aboveMoved = false;
                graphics.pose().popMatrix();
            }
            ImmersiveSurface.end();
        };
        // The terrain mixins: ImmersiveTerrainChunksMixin, ImmersiveTerrainPipelineMixin, ImmersiveTerrainProgramsMixin, ImmersiveTerrainShaderMixin.
        ChunkSectionsToRender.renderGroupReturn = (group, pass) -> {
            if (group == ChunkSectionLayerGroup.OPAQUE) ApertureSectionDraw.draw(pass);
        };
        ChunkSectionsToRender.renderArguments = arguments -> {
            if (ModernAperture.opening() == null) return;
            ChunkSectionLayer layer = (ChunkSectionLayer) arguments[0];
            RenderPipeline direct = (RenderPipeline) arguments[4];
            RenderPipeline indirect = (RenderPipeline) arguments[5];
            arguments[4] = ModernAperture.variant(direct != null ? direct : layer.pipeline(false));
            arguments[5] = ModernAperture.variant(indirect != null ? indirect : layer.pipeline(true));
            ModernAperture.bind((RenderPass) arguments[1]);
        };
        RenderPipeline.Builder.buildReturn = ModernAperture::register;
        RenderPipelines.optionalPipelinesReturn = ModernAperture::withTerrainVariants;
        ShaderManager.loadShaderPut = (arguments, location, resource, type, readers) ->
                arguments[1] = ModernApertureShader.loaded(location.toString(), (String) arguments[1], type == ShaderType.VERTEX);
        // ImmersiveBlockEntityMixin: a block entity's light marked, its material's pipeline swapped for the cut.
        BlockEntityRenderDispatcher.lightCoords = ModernAperture::markBlockLight;
        BlockEntityRenderDispatcher.materialPipeline = ModernAperture::blockMaterial;
    }

    /** The avatar mixins, at the steps of each player's draw: {@code ImmersiveArmorPlayerMixin} and the layers' mixins. */
    private static void weaveAvatars() {
        // ImmersiveArmorPlayerMixin, on the player renderers: the look worn, the dressing, the pose and the pedestal.
        AvatarRenderer.extractRenderStateReturn = (player, state) -> {
            Screen screen = Minecraft.getInstance().gui.screen();
            PlayerModelRenderer.wearLook(state, player.getUUID(),
                    WorldLook.skinLook(previewSession(), player, screen, screen instanceof ImmersiveScreen));
        };
        LivingEntityRenderer.submitHead = (renderer, state, poseStack, collector, camera) -> {
            if (!(renderer instanceof AvatarRenderer)) return;
            Screen screen = Minecraft.getInstance().gui.screen();
            WorldLook.beforeDraw(previewSession(), state, screen, screen instanceof ImmersiveScreen);
            WorldArmor.beginDraw(ImmersiveMode.posesPlayer(), state, poseStack, camera);
            if (local(state)) ((PlayerLightPose) poseStack.last()).zentaza$faceLight(PlayerFaceLight.forView(poseStack));
        };
        LivingEntityRenderer.modelTurned = (renderer, state, poseStack, collector, camera) -> {
            if (!(renderer instanceof AvatarRenderer)) return;
            WorldPose.beforeModel(previewSession(), state, poseStack, collector, ImmersiveMode.faceYaw(), ImmersiveMode.settle());
            if (!WorldPose.posing(state) && state instanceof AvatarRenderState avatar
                    && Minecraft.getInstance().level.getEntity(avatar.id) instanceof LivingEntity living) {
                WorldLook.turnUnposed(living, state.bodyRot, poseStack, ImmersiveMode.faceYaw() - ImmersiveMode.playerTurn(),
                        ImmersiveMode.playerTurn(), ImmersiveMode.settle());
            }
        };
        LivingEntityRenderer.modelPosed = (renderer, state, poseStack, collector, camera) -> {
            if (!(renderer instanceof AvatarRenderer avatars)) return;
            WorldPose.pose(state, avatars.getModel());
            WorldArmor.modelPosed(ImmersiveMode.session(), state, avatars, avatars.getModel(), poseStack);
        };
        LivingEntityRenderer.layersSubmitted = (renderer, state, poseStack, collector, camera) -> {
            if (renderer instanceof AvatarRenderer avatars) WorldArmor.layersDrawn(state, avatars, avatars.getModel(), poseStack, collector);
        };
        LivingEntityRenderer.submitReturn = (renderer, state, poseStack, collector, camera) -> {
            if (!(renderer instanceof AvatarRenderer)) return;
            WorldArmor.drawDrops(ImmersiveMode.session(), state, poseStack, collector, state.lightCoords);
            WorldPose.drawn();
            WorldLook.drawEnds();
            if (local(state)) ((PlayerLightPose) poseStack.last()).zentaza$faceLight(null);
        };
        // CapeLayerMixin: the cape rule, the cape or the wings, the cape hung from the posed body.
        CapeLayer.submitHead = state -> !CapeLayerTakeover.covers(state) && !AccessoryCapeVisibility.rule().allows(state);
        CapeLayer.wearsWingsReturn = (state, wears) -> !WorldLook.hidesWings(state)
                && (wears || WorldLook.dressesWithWings(Minecraft.getInstance().level.getEntity(state.id)));
        CapeLayer.capePosed = (model, state) -> {
            WorldPose.Binding binding = WorldPose.drawing(state);
            if (WorldPose.poseCape(binding, model.body)) WorldPose.clearSitBlock(binding, model.body, model.body.getChild("cape"), state);
        };
        // LocalElytraLayerMixin, LocalHeadLayerMixin and LocalArmorLayerMixin: pieces left out, the wings dressed and hung.
        WingsLayer.submitHead = state -> PreviewEquipment.leavesOutGhost(EquipmentSlot.CHEST) && !PreviewEquipment.isCapturing()
                || WorldLook.hidesWings(state);
        WingsLayer.elytraTextureReturn = (state, texture) -> WorldLook.wings(state) != null ? WorldLook.wings(state) : texture;
        WingsLayer.pushed = (layer, state, poseStack) -> {
            WorldPose.hangFromBody(state, layer.getParentModel(), poseStack);
            WorldPose.clearSitBlockWithWings(state, layer.getParentModel(), state, poseStack);
        };
        CustomHeadLayer.submitHead = state -> PreviewEquipment.leavesOutGhost(EquipmentSlot.HEAD) && !PreviewEquipment.isCapturing();
        HumanoidArmorLayer.renderArmorPieceHead = slot -> PreviewEquipment.leavesOutGhost(slot) && !PreviewEquipment.isCapturing();
    }

    /** {@code ImmersiveArmorPlayerMixin}'s test for the local player's state. */
    private static boolean local(LivingEntityRenderState state) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && state instanceof AvatarRenderState avatar && avatar.id == player.getId();
    }

    /** {@code ImmersiveArmorPlayerMixin}'s session: the preview's while the immersive menu runs, else none. */
    private static int previewSession() {
        return ImmersiveMode.running() ? ImmersiveMode.session() : WorldPose.NO_SESSION;
    }

    /** {@code ImmersiveScreenMixin}'s own draw of the screen's GUI into the picture, the main render target swapped meanwhile. */
    private static void drawGuiIntoPicture() {
        RenderTarget picture = ImmersiveSurface.picture();
        if (picture == null) return;
        GameRenderer renderer = Minecraft.getInstance().gameRenderer;
        RenderTarget main = renderer.mainRenderTarget();
        boolean uiLightmap = renderer.useUiLightmap();
        renderer.setMainRenderTarget(picture);
        renderer.setUseUiLightmap(true);
        try {
            renderer.lighting().setupFor(Lighting.Entry.ITEMS_3D);
            renderer.guiRenderer().render();
        } finally {
            renderer.setMainRenderTarget(main);
            renderer.setUseUiLightmap(uiLightmap);
        }
    }

    /** A player whose tab-list name passes through the mixin's hook. */
    public static ServerPlayer player(ServerLevel level, GameProfile profile) {
        return new ServerPlayer(level, profile) {
            @Override
            public Component getTabListDisplayName() {
                return NicknameDisplay.tabListName(this, super.getTabListDisplayName());
            }

            /** {@code PlayerDisplayNameMixin}'s hook. */
            @Override
            public Component getDisplayName() {
                return NicknameDisplay.displayName(this, super.getDisplayName());
            }
        };
    }
}
