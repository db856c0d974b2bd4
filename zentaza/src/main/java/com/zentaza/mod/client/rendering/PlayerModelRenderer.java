package com.zentaza.mod.client.rendering;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zentaza.mod.client.services.CapeAnimationHelper;
import com.zentaza.mod.client.services.CapeService;
import com.zentaza.mod.client.services.PlayerAppearanceService;
import com.zentaza.mod.common.data.PlayerAppearance;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Poses and draws the previewed player: its loops, hop and skin swap on the player model, the sit
 * block under it, its worn equipment, lit by the preview's lamps and wrapped in the player-render
 * events. Also dresses the avatars' render states in the world: each in the look this client holds
 * for the player, the local player in the preview's skin and cape while the menu hands them over.
 */
@OnlyIn(Dist.CLIENT)
public final class PlayerModelRenderer {

    /** Height of the feet in model space (y down), the pivot the figure is scaled about. */
    private static final float FEET = 1.501F;

    /** Full brightness, the light the preview is drawn in. */
    private static final int LIGHT = 0xF000F0;

    /** How far the pointer must be from the figure's centre, in GUI units, to turn the head 45 degrees. */
    private static final float LOOK_REACH = 40F;

    /** The skin drawn while the preview has none. */
    private static final Identifier DEFAULT_SKIN =
            Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

    /** The wide and the slim preview model, each baked once. */
    @Nullable
    private static PlayerModel wideModel;
    @Nullable
    private static PlayerModel slimModel;

    /** The cape each dressed render state wore before, by identity, until it is released. */
    private static final Map<AvatarRenderState, WornCape> WORLD_CAPES = new IdentityHashMap<>();

    private PlayerModelRenderer() {
    }

    /** The sit of a preview for one draw: the hop's pose while one plays, and whether the block shows. */
    public record PreviewSit(@Nullable SitJump.Pose jump, boolean block) {
    }

    /** What a dressed render state wore before its dressing. */
    private record WornCape(@Nullable Identifier texture, boolean shown) {
    }

    /** The preview's sit at the instant it was last advanced to. */
    public static PreviewSit previewSit(PreviewPlayerData data) {
        SitJump.Pose jump = data.getSitJumpPose();
        return new PreviewSit(jump, jump != null ? jump.blockShown() : "sit".equalsIgnoreCase(data.getCurrentAnimation()));
    }

    /**
     * Poses the model from the preview at the instant it was last advanced to: the loop (idle
     * eased into walk, or the sit), the hop's limbs, the head turned toward the pointer when it
     * follows it, and the skin swap laid over all of it with the arms at the morph's width.
     *
     * @param mouseX      the pointer, in the same units as the centre
     * @param followMouse whether the head turns toward the pointer
     * @param centerX     the point of the figure the pointer is measured from
     * @param minecraft   the client the preview is drawn in
     */
    public static void setupModelPoseWithAnimation(PlayerModel model, PreviewPlayerData data,
            float mouseX, float mouseY, boolean followMouse, float centerX, float centerY, Minecraft minecraft) {
        SkinSwapPoser.loop(model, data.loopPose());
        SitJump.Pose jump = data.getSitJumpPose();
        if (jump != null) {
            model.rightArm.xRot += jump.armPitch();
            model.leftArm.xRot += jump.armPitch();
            model.rightLeg.xRot += jump.rightLegPitch();
            model.leftLeg.xRot += jump.leftLegPitch();
            model.head.xRot += jump.headPitch();
        }
        if (followMouse) {
            // A pointer LOOK_REACH to the side turns the head 45 degrees; the turn levels off
            // beyond it.
            model.head.yRot += (float) Math.atan((centerX - mouseX) / LOOK_REACH);
            model.head.xRot -= (float) Math.atan((centerY - mouseY) / LOOK_REACH);
        }
        SkinSwapPoser.apply(model, data.skinSwapPose());
    }

    /**
     * Draws the preview standing at the pose stack's origin (its feet), advanced to {@code nanos}.
     */
    public static void submitPreview(PreviewPlayerData data, PoseStack poses, SubmitNodeCollector nodes, long nanos,
            float mouseX, float mouseY, boolean followMouse, float centerX, float centerY) {
        Minecraft minecraft = Minecraft.getInstance();
        SkinSwapAnimation.Pose swap = data.advanceSkinSwap(nanos);
        data.advancePoseMoves(nanos);
        PlayerModel model = previewModel(minecraft, data.isSlim());
        model.root().resetPose();
        setupModelPoseWithAnimation(model, data, mouseX, mouseY, followMouse, centerX, centerY, minecraft);
        poses.pushPose();
        try {
            poses.rotate(Axis.YP.rotationDegrees(swap.get(SkinSwapAnimation.Whole.TURN)));
            // Model space: y points down and the feet stand at FEET.
            poses.scale(-1F, -1F, 1F);
            poses.translate(0F, -FEET, 0F);
            poses.translate(0F, -swap.get(SkinSwapAnimation.Whole.LIFT), 0F);
            float spin = swap.get(SkinSwapAnimation.Whole.SCALE);
            scaleAboutFeet(poses, spin, spin);
            PreviewSit sit = previewSit(data);
            // The block takes the turn and the skin swap but not the hop's squash.
            if (sit.block()) {
                submitGrassBlock(poses, nodes, sit.jump(), LIGHT);
            }
            if (sit.jump() != null) {
                poses.translate(0F, -sit.jump().lift(), 0F);
                scaleAboutFeet(poses, sit.jump().scaleX(), sit.jump().scaleY());
            }
            AvatarRenderState state = new AvatarRenderState();
            state.skinTexture = data.getSkinLocation();
            state.lightCoords = LIGHT;
            PreviewEquipment.rememberPreview(model, new Matrix4f(poses.last().pose()), data.isSlim());
            // The draw runs after this returns; the pose bound to the state is loaded back then.
            PreviewEquipment.bindPose(state, model);
            PreviewLighting.bind(state);
            PreviewLighting.lightFor(state);
            Identifier skin = data.getSkinLocation() == null ? DEFAULT_SKIN : data.getSkinLocation();
            Runnable draw = () -> {
                nodes.submitModel(model, state, poses, model.renderType(skin), LIGHT, OverlayTexture.NO_OVERLAY, -1, null, 0);
                PreviewEquipment.Worn worn = PreviewEquipment.prepare(data, data.isSlim());
                if (worn != null) {
                    PreviewEquipment.submit(worn, model, poses, nodes);
                    PreviewEquipment.submitGhost(worn, model, poses, nodes);
                }
            };
            if (minecraft.player == null) {
                draw.run();
            } else {
                PlayerRenderEvents.around(minecraft.player, PreviewEquipment.playerRendererFor(minecraft, data.isSlim()),
                        poses, nodes, LIGHT, draw);
            }
        } finally {
            poses.popPose();
        }
    }

    /** Scales the pose about the feet, x also for z, so the feet keep their height. */
    private static void scaleAboutFeet(PoseStack poses, float across, float up) {
        poses.translate(0F, FEET, 0F);
        poses.scale(across, up, across);
        poses.translate(0F, -FEET, 0F);
    }

    /** The preview's own model of the given width, baked on first use. */
    private static PlayerModel previewModel(Minecraft minecraft, boolean slim) {
        if (slim) {
            if (slimModel == null) {
                slimModel = new PlayerModel(minecraft.getEntityModels().bakeLayer(ModelLayers.PLAYER_SLIM), true);
            }
            return slimModel;
        }
        if (wideModel == null) {
            wideModel = new PlayerModel(minecraft.getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
        }
        return wideModel;
    }

    /**
     * Submits the grass block the figure sits on, in model space (y down): standing on the feet,
     * centred under the seat, scaled by the hop's block scale when one plays.
     */
    public static void submitGrassBlock(PoseStack poses, SubmitNodeCollector nodes, @Nullable SitJump.Pose jump,
            int lightCoords) {
        float across = SitClearance.BLOCK * (jump == null ? 1F : jump.blockScaleX()) / 16F;
        float up = SitClearance.BLOCK * (jump == null ? 1F : jump.blockScaleY()) / 16F;
        if (across <= 0F || up <= 0F) {
            return;
        }
        poses.pushPose();
        // The unit block runs from 0 to 1 upward; y is flipped to stand it on the feet.
        poses.translate(-across / 2F, SitClearance.BLOCK_BOTTOM_Y / 16F, SitClearance.BLOCK_CENTRE_Z / 16F - across / 2F);
        poses.scale(across, -up, across);
        nodes.submitBlock(poses, Blocks.GRASS_BLOCK, lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poses.popPose();
    }

    /** Tilts the wings, drawn from the body, back about their hinge so they clear the sit block. */
    public static void clearSitBlockWithWings(@Nullable PreviewSit sit, ModelPart body, PoseStack poses) {
        if (sit == null) {
            return;
        }
        float tilt = SitClearance.wingsTilt(sit.jump(), sit.block(), SitClearance.WINGS_REST,
                body.x, body.y, body.z, body.xRot, body.yRot, body.zRot);
        if (tilt > 0F) {
            poses.translate(0F, 0F, 1F / 8F);
            poses.rotate(Axis.XP.rotationDegrees(tilt));
            poses.translate(0F, 0F, -1F / 8F);
        }
    }

    /** Takes the armour of the given slots (head 8, chest 4, legs 2, feet 1) off a render state. */
    public static void blankPieces(EntityRenderState state, int slotMask) {
        if (!(state instanceof HumanoidRenderState humanoid)) {
            return;
        }
        if ((slotMask & 8) != 0) {
            humanoid.headEquipment = ItemStack.EMPTY;
        }
        if ((slotMask & 4) != 0) {
            humanoid.chestEquipment = ItemStack.EMPTY;
        }
        if ((slotMask & 2) != 0) {
            humanoid.legsEquipment = ItemStack.EMPTY;
        }
        if ((slotMask & 1) != 0) {
            humanoid.feetEquipment = ItemStack.EMPTY;
        }
    }

    /**
     * Dresses an avatar's render state in the player's look as this client holds it: the skin on
     * its model (wide or slim), the cape and the elytra; the preview's skin and model instead when
     * one is given. What has no texture here yet is left as the game set it, but a cape worn as
     * none, or not here yet, takes the game's cape off.
     */
    public static void wearLook(AvatarRenderState state, UUID player, @Nullable PreviewPlayerData preview) {
        PlayerAppearanceService looks = PlayerAppearanceService.getInstance();
        PlayerAppearance look = looks.getAppearance(player);
        Identifier skin = preview != null ? preview.getSkinLocation() : look == null ? null : looks.getSkinLocation(player);
        if (skin != null) {
            state.skinTexture = skin;
            boolean slim = preview != null ? preview.isSlim() : "slim".equals(look.getModel());
            state.skinModel = slim ? PlayerModelType.SLIM : PlayerModelType.WIDE;
        }
        if (look != null && !look.getCapeId().isEmpty()) {
            state.capeTexture = wornTexture(player, look.getCapeId());
        }
        Identifier elytra = look == null || look.getElytraId().isEmpty() ? null : wornTexture(player, look.getElytraId());
        if (elytra != null) {
            state.elytraTexture = elytra;
        }
    }

    /** The texture of a cape or elytra id, at its current frame; null for none or one not here. */
    @Nullable
    private static Identifier wornTexture(UUID player, String id) {
        Identifier atlas = CapeService.getInstance().getCapeLocation(player, id);
        return atlas == null ? null : CapeAnimationHelper.resolveVisibleFrame(atlas, id);
    }

    /**
     * Dresses an avatar's render state with a cape texture, drawn even where the player hides his
     * cape; a null texture takes the cape off. What it wore is kept for {@link #releaseWorldCape}.
     */
    public static void bindWorldCape(Object renderState, @Nullable Identifier texture) {
        if (!(renderState instanceof AvatarRenderState avatar)) {
            return;
        }
        // Only the first dressing keeps what was worn, so a second one still releases to it.
        WORLD_CAPES.putIfAbsent(avatar, new WornCape(avatar.capeTexture, avatar.showCape));
        avatar.capeTexture = texture;
        avatar.showCape = texture != null;
        if (texture != null) {
            CapeLayerTakeover.begin(avatar);
        }
    }

    /** Puts back the cape a render state wore before {@link #bindWorldCape}. */
    public static void releaseWorldCape(Object renderState) {
        WornCape worn = WORLD_CAPES.remove(renderState);
        if (worn != null && renderState instanceof AvatarRenderState avatar) {
            avatar.capeTexture = worn.texture();
            avatar.showCape = worn.shown();
            CapeLayerTakeover.end();
        }
    }
}
