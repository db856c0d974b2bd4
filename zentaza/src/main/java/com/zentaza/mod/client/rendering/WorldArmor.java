package com.zentaza.mod.client.rendering;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zentaza.mod.client.services.LocalHiddenArmor;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Tracks where the armour on the local player's model sits in the world, so the immersive skin
 * menu can point at it. The pose is read into a copy of the player model while the player is
 * drawn, and the items laid out around his feet are drawn alongside him.
 */
@OnlyIn(Dist.CLIENT)
public final class WorldArmor {
    private WorldArmor() {}

    /** An item laid out around the player's feet, with an optional badge drawn beside it. */
    public record Drop(ItemStack stack, float x, float y, float z, float size, float yaw,
            boolean dark, ItemStack badge, float badgeSize) {}

    /** How long the last read of the worn armour stays worth believing. */
    private static final long FRESH_NANOS = 250_000_000L;

    /** How far either side of the feet we will accept as the floor. */
    private static final double GROUND_ABOVE = 1.25, GROUND_BELOW = 0.6;

    /**
     * Replaced whole on each show or clear and never changed in place, so a draw that read the
     * list keeps a consistent one.
     */
    private static List<Drop> drops = List.of();
    /**
     * A session of -1 stands for none; clear resets both sessions to it.
     */
    private static int dropsSession = -1;
    private static long dropsNanos;
    private static int placedSession = -1;
    private static long placedNanos;
    /** Player space to camera space, the matrix the level renderer drew him under. */
    private static final Matrix4f FEET_TO_CAMERA = new Matrix4f();
    /** The same matrix the other way, for turning a point on a model part back into where his feet are. */
    private static final Matrix4f CAMERA_TO_FEET = new Matrix4f();
    /**
     * Camera space through the projection and on to GUI coordinates; built fresh in every
     * beginDraw.
     */
    private static final Matrix4f CAMERA_TO_GUI = new Matrix4f();
    /** Where his feet are standing, in world space. */
    private static double feetX, feetY, feetZ;
    /** Once this goes wrong we stop trying rather than break the menu again every frame. */
    private static boolean failed;

    /** Model space to camera space, as the player model was last posed. */
    private static final Matrix4f MODEL_TO_CAMERA = new Matrix4f();
    /** The level's projection, as last handed over. */
    private static final Matrix4f PROJECTION = new Matrix4f();
    /**
     * Once any projection has been handed over, it is used over the camera state's for every later
     * draw; nothing resets it.
     */
    private static boolean projectionTold;

    /** Our own copies of the player model, posed the way the world leaves him. */
    @Nullable
    private static PlayerModel classicCopy, slimCopy;
    /** The copy last posed from the player's model, or null until one is. */
    @Nullable
    private static PlayerModel placedCopy;
    /** The avatar being drawn, for telling him apart from everyone else in view. */
    @Nullable
    private static Object drawing;

    /** The camera's view rotation, copied out of the camera state the frame the player is drawn. */
    private static final Matrix4f VIEW = new Matrix4f();

    /** Remembers the items the preview laid down, under the session that laid them. */
    public static void show(int session, List<Drop> laid) {
        drops = List.copyOf(laid);
        dropsSession = session;
        dropsNanos = System.nanoTime();
    }

    /** Forgets what was laid and what was posed. */
    public static void clear() {
        drops = List.of();
        dropsSession = -1;
        placedSession = -1;
        placedCopy = null;
        drawing = null;
    }

    /**
     * True only while nothing has failed, the pose was read for this session and the read is under
     * 250 ms old.
     */
    public static boolean placed(int session) {
        // Comparing the difference of two nanoTime readings stays correct even if the counter
        // wraps.
        return !failed && placedSession == session && System.nanoTime() - placedNanos < FRESH_NANOS;
    }

    /**
     * How high the ground is above the player's feet at an offset from them, found by casting a
     * ray down through the world. Zero when nothing is hit or no pose has been read.
     */
    public static float groundAt(float x, float z) {
        Minecraft minecraft = Minecraft.getInstance();
        if (failed || placedCopy == null || minecraft.level == null) {
            return 0;
        }
        try {
            // The ray runs from 1.25 above the feet to 0.6 below, so a floor outside that band
            // reads as zero.
            Vec3 from = new Vec3(feetX + x, feetY + GROUND_ABOVE, feetZ + z);
            Vec3 to = new Vec3(feetX + x, feetY - GROUND_BELOW, feetZ + z);
            BlockHitResult hit = minecraft.level.clip(new ClipContext(
                    from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.player));
            // A ray that starts inside a block would report its start point, so that also counts
            // as no floor.
            if (hit.getType() != HitResult.Type.BLOCK || hit.isInside()) {
                return 0;
            }
            // With the feet at 64.0 and a slab top hit at 64.5, this gives 0.5.
            return (float) (hit.getLocation().y - feetY);
        } catch (RuntimeException | LinkageError error) {
            fail(error);
            return 0;
        }
    }

    /**
     * Only the first failure is logged, but every failure clears the state again.
     */
    private static void fail(Throwable error) {
        if (!failed) {
            failed = true;
            ZentaZaInfo.LOGGER.warn("The immersive skin menu can no longer point at the armour on the player", error);
        }
        clear();
    }

    /**
     * Where a point relative to the player's feet lands on the GUI, and how wide one block is
     * there. Null when the point is behind the camera.
     */
    @Nullable
    public static float[] toGui(float x, float y, float z) {
        Vector3f camera = FEET_TO_CAMERA.transformPosition(new Vector3f(x, y, z));
        // The camera looks down negative z. Points behind it, or less than 0.05 in front, are
        // refused rather than projected.
        if (camera.z > -0.05f) {
            return null;
        }
        Vector3f middle = PreviewEquipment.toGui(CAMERA_TO_GUI, new Vector3f(camera));
        // A point one unit to the side at the same depth gives how wide one block looks at that
        // distance.
        Vector3f side = PreviewEquipment.toGui(CAMERA_TO_GUI, new Vector3f(camera).add(1f, 0f, 0f));
        // Laid out as GUI x, GUI y, then the width of one block in GUI units.
        return new float[] {middle.x, middle.y, Math.abs(side.x - middle.x)};
    }

    /**
     * Where a worn piece sits, read off the posed copy of the model, in player space from his
     * feet. Null where no model has been posed.
     */
    @Nullable
    public static float[] wornPoint(int piece) {
        PlayerModel model = placedCopy;
        if (model == null) {
            return null;
        }
        // Offsets are model pixels from each part's pivot, with y growing downward. The legs point
        // is the middle of the two leg points.
        Vector3f point = switch (CosmeticArmorPreview.slotOf(piece)) {
            case LocalHiddenArmor.HEAD -> onPart(model.head, 0, -4, 0);
            case LocalHiddenArmor.LEGS -> onPart(model.body, 0, 11, 0);
            case LocalHiddenArmor.FEET -> onPart(model.rightLeg, 0, 10, 0).add(onPart(model.leftLeg, 0, 10, 0)).mul(0.5f);
            default -> onPart(model.body, 0, 6, 0);
        };
        // Turned in place from camera space back into player space, relative to the feet like the
        // drop positions.
        CAMERA_TO_FEET.transformPosition(point);
        return new float[] {point.x, point.y, point.z};
    }

    /** A point on a part, given in model pixels, in camera space. */
    private static Vector3f onPart(ModelPart part, float x, float y, float z) {
        // A new stack for each call, so the shared MODEL_TO_CAMERA is never disturbed by the
        // part's own transform.
        PoseStack poseStack = new PoseStack();
        poseStack.last().pose().set(MODEL_TO_CAMERA);
        part.translateAndRotate(poseStack);
        // One model pixel is a sixteenth of a block, so 10 pixels becomes 0.625.
        return poseStack.last().pose().transformPosition(new Vector3f(x / 16f, y / 16f, z / 16f));
    }

    /** Captures the projection a level frame is drawn under. */
    public static void levelProjection(Matrix4f projection) {
        PROJECTION.set(projection);
        projectionTold = true;
    }

    /**
     * Starts tracking the local player when posing is on, remembering where his feet are and the
     * matrices he is drawn under.
     */
    public static void beginDraw(boolean posing, Object who, PoseStack poseStack, CameraRenderState camera) {
        // Cleared first, so every later hook in this draw ignores an avatar that is not the local
        // player.
        drawing = null;
        Minecraft minecraft = Minecraft.getInstance();
        if (failed || !posing || minecraft.player == null
                || !(who instanceof AvatarRenderState state) || state.id != minecraft.player.getId()) {
            return;
        }
        drawing = who;
        feetX = state.x;
        feetY = state.y;
        feetZ = state.z;
        VIEW.set(camera.viewRotationMatrix);
        // The view rotation composed with the camera-relative pose the renderer placed him under.
        FEET_TO_CAMERA.set(VIEW).mul(poseStack.last().pose());
        // The inverse is what wornPoint uses to turn camera points back into feet space.
        CAMERA_TO_FEET.set(FEET_TO_CAMERA).invert();
        float width = minecraft.getWindow().getGuiScaledWidth();
        float height = minecraft.getWindow().getGuiScaledHeight();
        // JOML takes the values column by column. GUI x = w/2·x + w/2 and GUI y = −h/2·y + h/2, so
        // at width 480, x −1 maps to 0 and x +1 to 480, and y +1 is the top. The projection is
        // applied before this.
        CAMERA_TO_GUI.set(new Matrix4f(width / 2, 0, 0, 0, 0, -height / 2, 0, 0, 0, 0, 1, 0, width / 2, height / 2, 0, 1))
                .mul(projectionTold ? PROJECTION : camera.projectionMatrix);
    }

    /**
     * Copies the pose the renderer gave the player's model onto our own copy and remembers where
     * it was drawn.
     */
    public static void modelPosed(int session, Object who, Object renderer, Object model,
            PoseStack poseStack) {
        // Acts only for the avatar beginDraw accepted in this same draw.
        if (failed || who != drawing || !(model instanceof HumanoidModel<?>)) {
            return;
        }
        try {
            Minecraft minecraft = Minecraft.getInstance();
            boolean slim = PreviewEquipment.isSlimRenderer(minecraft, renderer);
            // The slim and classic copies are each baked once and reused, so the copy is re-posed
            // every frame rather than rebuilt.
            PlayerModel copy = copyOf(minecraft, slim);
            copyPose((HumanoidModel<?>) model, copy);
            placedCopy = copy;

            // Relies on VIEW from this draw's beginDraw.
            MODEL_TO_CAMERA.set(VIEW).mul(poseStack.last().pose());
            PreviewEquipment.rememberWorld(copy, MODEL_TO_CAMERA, CAMERA_TO_GUI, slim, 0);
            // Session and time are stamped last, so a throw above never marks the pose as placed.
            placedSession = session;
            placedNanos = System.nanoTime();
        } catch (RuntimeException | LinkageError error) {
            fail(error);
        }
    }

    /** Submits the ghost preview equipment on the player once his layers are drawn. */
    public static void layersDrawn(Object who, Object renderer, Object model,
            PoseStack poseStack, SubmitNodeCollector collector) {
        if (failed || who != drawing || !(model instanceof HumanoidModel<?>)) {
            return;
        }

        try {
            PreviewPlayerData posed = WorldPose.posedPreview(who);
            PreviewEquipment.submitGhost(
                    new PreviewEquipment.Worn(renderer, who, false,
                            posed == null ? null : PlayerModelRenderer.previewSit(posed)),
                    (HumanoidModel<?>) model, own(poseStack), collector);
        } catch (RuntimeException | LinkageError error) {
            fail(error);
        }
    }

    /** A copy of the current pose that pushing and popping on the caller's stack cannot disturb. */
    private static PoseStack own(PoseStack poseStack) {
        // The copy holds only the top entry of the caller's stack.
        PoseStack own = new PoseStack();
        own.last().pose().set(poseStack.last().pose());
        own.last().normal().set(poseStack.last().normal());
        return own;
    }

    /** Draws the laid-out items around the player while they are fresh, and ends tracking this draw. */
    public static void drawDrops(int session, Object who, PoseStack poseStack,
            SubmitNodeCollector collector, int light) {
        if (failed || who != drawing) {
            return;
        }
        // Tracking ends here whether or not anything is drawn, so later hooks in this draw do
        // nothing.
        drawing = null;
        List<Drop> laid = drops;
        // Drops older than 250 ms, or laid by another session, are not drawn; a preview that stops
        // calling show loses them within a quarter second.
        if (laid.isEmpty() || dropsSession != session
                || System.nanoTime() - dropsNanos > FRESH_NANOS) {
            return;
        }
        try {
            drawDrops(laid, own(poseStack), collector, light);
        } catch (RuntimeException | LinkageError error) {
            fail(error);
        }
    }

    private static void drawDrops(List<Drop> laid, PoseStack poseStack,
            SubmitNodeCollector collector, int light) {
        Minecraft minecraft = Minecraft.getInstance();
        // Halves both light channels with integer division: block 15 and sky 15 become 7 and 7.
        int dark = LightCoordsUtil.pack(LightCoordsUtil.block(light) / 2, LightCoordsUtil.sky(light) / 2);
        for (Drop drop : laid) {
            if (drop.stack().isEmpty()) {
                continue;
            }
            // The outer push holds the position and yaw that item and badge share. The inner one
            // keeps the item's scale off the badge.
            poseStack.pushPose();
            poseStack.translate(drop.x(), drop.y(), drop.z());
            poseStack.rotate(Axis.YP.rotationDegrees(drop.yaw()));
            poseStack.pushPose();
            poseStack.scale(drop.size(), drop.size(), drop.size());
            submitItem(minecraft, drop.stack(), poseStack, collector, drop.dark() ? dark : light);
            poseStack.popPose();
            if (!drop.badge().isEmpty()) {
                // The badge sits by the item's lower corner, slightly in front of it
                poseStack.translate(drop.size() * 0.45f, -drop.size() * 0.4f, drop.size() * 0.1f);
                // Scales the badge by its own size, applied after the offset taken from the item's
                // size.
                poseStack.scale(drop.badgeSize(), drop.badgeSize(), drop.badgeSize());
                submitItem(minecraft, drop.badge(), poseStack, collector, light);
            }
            // Balances the outer push, one per drop drawn.
            poseStack.popPose();
        }
    }

    private static void submitItem(Minecraft minecraft, ItemStack stack, PoseStack poseStack,
            SubmitNodeCollector collector, int light) {
        ItemStackRenderState item = new ItemStackRenderState();
        // Resolved as a GUI item, with no entity and seed 0.
        minecraft.getItemModelResolver().updateForTopItem(
                item, stack, ItemDisplayContext.GUI, minecraft.level, null, 0);
        item.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
    }

    private static PlayerModel copyOf(Minecraft minecraft, boolean slim) {
        if (slim) {
            if (slimCopy == null) {
                slimCopy = new PlayerModel(minecraft.getEntityModels().bakeLayer(ModelLayers.PLAYER_SLIM), true);
            }

            return slimCopy;
        }

        if (classicCopy == null) {
            classicCopy = new PlayerModel(minecraft.getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
        }

        return classicCopy;
    }

    /**
     * Copies what the renderer left, part by part: the root, the body parts and, for a player
     * model, the outer layers.
     */
    private static void copyPose(HumanoidModel<?> model, PlayerModel copy) {
        // The root goes first, then the parts.
        copyPart(model.root(), copy.root());

        // These two arrays are matched by index and must list the parts in the same order.
        ModelPart[] from = {model.head, model.hat, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
        ModelPart[] to = {copy.head, copy.hat, copy.body, copy.rightArm, copy.leftArm, copy.rightLeg, copy.leftLeg};
        for (int i = 0; i < from.length; i++) {
            copyPart(from[i], to[i]);
        }

        // Any other humanoid model leaves the copy's outer layers as the previous pose left them.
        if (model instanceof PlayerModel) {
            PlayerModel player = (PlayerModel) model;
            ModelPart[] layersFrom = {player.jacket, player.rightSleeve, player.leftSleeve, player.rightPants, player.leftPants};
            ModelPart[] layersTo = {copy.jacket, copy.rightSleeve, copy.leftSleeve, copy.rightPants, copy.leftPants};
            for (int i = 0; i < layersFrom.length; i++) {
                copyPart(layersFrom[i], layersTo[i]);
            }
        }
    }

    private static void copyPart(ModelPart from, ModelPart to) {
        // Scale and visibility are set besides the stored pose, so a part hidden on the player
        // stays hidden on the copy.
        to.loadPose(from.storePose());
        to.xScale = from.xScale;
        to.yScale = from.yScale;
        to.zScale = from.zScale;
        to.visible = from.visible;
    }
}
