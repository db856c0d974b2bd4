package com.zentaza.mod.client.rendering;

import java.util.Objects;
import java.util.Random;
import java.util.function.IntUnaryOperator;

import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * One previewed player: the look being tried on (skin and arm width, cape, elytra, equipment) and
 * the animation it plays. The animation is a loop ("idle", "walk" or "sit") with the moves between
 * them: the gait eases between idle and walk, a hop carries the figure onto or off the sit block,
 * a changed skin plays a skin swap, and a changed arm width swings the arms to their new width.
 *
 * <p>Time is given in {@link System#nanoTime()} nanoseconds. {@link #advancePoseMoves} and
 * {@link #advanceSkinSwap} move the state to an instant; the pose is then read at that instant.
 */
@OnlyIn(Dist.CLIENT)
public final class PreviewPlayerData {

    /** Seconds a showcase idle plays before it shuffles to another. */
    private static final double SHUFFLE_SECONDS = 14.0;

    /** Arm width of the wide model, in pixels. */
    private static final float WIDE_ARM = 4F;

    /** Arm width of the slim model, in pixels. */
    private static final float SLIM_ARM = 3F;

    @Nullable
    private Identifier skinLocation;
    private boolean slim;
    @Nullable
    private Identifier capeLocation;
    private String capeId = "";
    private boolean capeAuthoritative;
    private boolean elytraPreview;
    private boolean equipmentVisible = true;

    private String currentAnimation = "idle";
    private boolean showcaseIdle;
    private boolean ownPose;

    private final IdleShuffle idle = new IdleShuffle();
    private final GaitBlend gait = new GaitBlend();
    private final Random random = new Random();
    private final IntUnaryOperator draw = random::nextInt;

    /** The instant the loops count from; set by the first advance. */
    private long startNanos;
    private boolean started;
    /** The instant the state was last advanced to. */
    private long nowNanos;
    /** Loop seconds at which the showcase idle last changed. */
    private double idleSince;

    /** The hop onto or off the sit block in progress, or null. */
    @Nullable
    private SitJump.Move sitMove;
    private long sitMoveNanos;
    @Nullable
    private SitJump.Pose sitJumpPose;

    @Nullable
    private SkinSwapAnimation.Variant skinSwapVariant;
    private long skinSwapStartNanos;
    private SkinSwapAnimation.Pose skinSwapPose = SkinSwapAnimation.Pose.REST;

    /** Arm width factor at the start of the morph, relative to the model now drawn. */
    private float armFrom = 1F;
    private long armStartNanos;

    public PreviewPlayerData() {
        gait.set(false);
    }

    // ---- look ------------------------------------------------------------------------------

    @Nullable
    public Identifier getSkinLocation() {
        return skinLocation;
    }

    public boolean isSlim() {
        return slim;
    }

    /**
     * Puts a skin on. A skin other than the one worn plays a skin swap; a change of arm width
     * swings the arms from their old width to the new one.
     */
    public void setSkin(@Nullable Identifier location, boolean slim, long nanos) {
        // The first skin shown is put on as it is; only a change of skin animates.
        boolean first = skinLocation == null;
        boolean changed = !Objects.equals(location, skinLocation);
        if (slim != this.slim && !first) {
            // The old width is carried over as a factor of the new model's arms, from wherever a
            // morph in progress has got to.
            float before = armWidth(nanos) * (this.slim ? SLIM_ARM : WIDE_ARM);
            armFrom = before / (slim ? SLIM_ARM : WIDE_ARM);
            armStartNanos = nanos;
        }
        this.slim = slim;
        skinLocation = location;
        if (changed && !first && location != null) {
            playSkinSwap(SkinSwapAnimation.next(draw), nanos);
        }
    }

    /** The cape atlas shown, or null for none. */
    @Nullable
    public Identifier getCapeLocation() {
        return capeLocation;
    }

    public String getCapeId() {
        return capeId;
    }

    /**
     * Shows a cape: its atlas and its id, and whether the preview's cape decides what the player
     * wears in the world.
     */
    public void setCape(@Nullable Identifier atlas, @Nullable String id, boolean authoritative) {
        capeLocation = atlas;
        capeId = id == null ? "" : id;
        capeAuthoritative = authoritative;
    }

    public boolean isCapeAuthoritative() {
        return capeAuthoritative;
    }

    public boolean isElytraPreview() {
        return elytraPreview;
    }

    public void setElytraPreview(boolean elytraPreview) {
        this.elytraPreview = elytraPreview;
    }

    public boolean isEquipmentVisible() {
        return equipmentVisible;
    }

    public void setEquipmentVisible(boolean equipmentVisible) {
        this.equipmentVisible = equipmentVisible;
    }

    // ---- animation -------------------------------------------------------------------------

    public String getCurrentAnimation() {
        return currentAnimation;
    }

    /** Switches to a loop at once, with no blend and no hop. */
    public void setCurrentAnimation(String animation) {
        currentAnimation = animation;
        gait.set(isWalk(animation));
        sitMove = null;
        sitJumpPose = null;
    }

    /**
     * Blends into a loop: the gait eases between idle and walk, and entering or leaving the sit
     * plays the hop onto or off the block.
     */
    public void pickAnimation(String animation, long nanos) {
        if (animation.equalsIgnoreCase(currentAnimation)) {
            return;
        }
        boolean wasSitting = isSit(currentAnimation);
        currentAnimation = animation;
        gait.ease(isWalk(animation), nanos);
        if (wasSitting != isSit(animation)) {
            sitMove = wasSitting ? SitJump.Move.OFF : SitJump.Move.ONTO;
            sitMoveNanos = nanos;
            sitJumpPose = SitJump.sample(sitMove, 0F);
        }
    }

    /** A showcase idle shuffles through the idles; otherwise the idle stays calm. */
    public void setShowcaseIdle(boolean showcaseIdle) {
        this.showcaseIdle = showcaseIdle;
    }

    /** Whether this preview poses the player it stands for. */
    public void setOwnPose(boolean ownPose) {
        this.ownPose = ownPose;
    }

    public boolean isOwnPose() {
        return ownPose;
    }

    /** Starts a skin swap animation at the given instant. */
    public void playSkinSwap(SkinSwapAnimation.Variant variant, long nanos) {
        skinSwapVariant = variant;
        skinSwapStartNanos = nanos;
    }

    /** The variant of the latest skin swap, or null before the first. */
    @Nullable
    public SkinSwapAnimation.Variant getSkinSwapVariant() {
        return skinSwapVariant;
    }

    public long getSkinSwapStartNanos() {
        return skinSwapStartNanos;
    }

    /**
     * The skin swap's pose at an instant, with the arm width of the morph; the rest pose when no
     * swap plays.
     */
    public SkinSwapAnimation.Pose advanceSkinSwap(long nanos) {
        SkinSwapAnimation.Pose pose = skinSwapVariant == null ? SkinSwapAnimation.Pose.REST
                : SkinSwapAnimation.sample(skinSwapVariant, (nanos - skinSwapStartNanos) / 1e9F);
        skinSwapPose = pose.withArmWidth(armWidth(nanos));
        return skinSwapPose;
    }

    /** Moves the loops, the hop and the idle shuffle to an instant. */
    public void advancePoseMoves(long nanos) {
        if (!started) {
            started = true;
            startNanos = nanos;
        }
        nowNanos = nanos;
        if (sitMove != null) {
            float seconds = (nanos - sitMoveNanos) / 1e9F;
            if (seconds >= SitJump.duration(sitMove)) {
                sitMove = null;
                sitJumpPose = null;
            } else {
                sitJumpPose = SitJump.sample(sitMove, seconds);
            }
        }
        double seconds = loopSeconds();
        if (showcaseIdle && seconds - idleSince >= SHUFFLE_SECONDS) {
            idle.shuffle();
            idleSince = seconds;
        }
    }

    /** The hop's pose at the instant last advanced to, or null when no hop plays. */
    @Nullable
    public SitJump.Pose getSitJumpPose() {
        return sitJumpPose;
    }

    /** Seconds since the loops started, at the instant last advanced to. */
    double loopSeconds() {
        return started ? (nowNanos - startNanos) / 1e9 : 0.0;
    }

    /** The skin swap pose at the instant last advanced to. */
    SkinSwapAnimation.Pose skinSwapPose() {
        return skinSwapPose;
    }

    /** Whether the figure sits: the hop's verdict while one plays, else the loop's name. */
    boolean sitting() {
        return sitJumpPose != null ? sitJumpPose.sitting() : isSit(currentAnimation);
    }

    /**
     * The loop pose at the instant last advanced to: the sit loop while sitting, else the idle
     * eased into the walk by the gait.
     */
    SkinSwapAnimation.Pose loopPose() {
        double seconds = loopSeconds();
        if (sitting()) {
            return PreviewLoops.sit(seconds);
        }
        SkinSwapAnimation.Pose still = showcaseIdle ? idle.sample(seconds, draw)
                : PreviewLoops.idle(PreviewLoops.Idle.CALM, seconds);
        float walking = gait.amount(nowNanos);
        return walking <= 0F ? still
                : SkinSwapAnimation.Pose.mix(still, PreviewLoops.walk(seconds), walking);
    }

    /** The arm width factor at an instant: 1 once the morph is over. */
    private float armWidth(long nanos) {
        return ArmWidthMorph.width(armFrom, 1F, (nanos - armStartNanos) / 1e9F);
    }

    private static boolean isWalk(String animation) {
        return "walk".equalsIgnoreCase(animation);
    }

    private static boolean isSit(String animation) {
        return "sit".equalsIgnoreCase(animation);
    }
}
