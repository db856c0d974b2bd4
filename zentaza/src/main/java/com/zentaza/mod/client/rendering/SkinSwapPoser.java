package com.zentaza.mod.client.rendering;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SkinSwapPoser {

    /* Poses handed to the pose hook: an inline pose that applies to any
       render state, or a small ring of poses bound to recent render states. */
    private static final int BOUND_STATES = 8;
    /**
     * When set, this overrides every bound pose in poseFor.
     */
    private static SkinSwapAnimation.Pose inlinePose;
    private static final Object[] boundStates = new Object[BOUND_STATES];
    private static final SkinSwapAnimation.Pose[] boundPoses = new SkinSwapAnimation.Pose[BOUND_STATES];
    /**
     * Ring slot written next. Only the last eight bindings can be found; older ones are
     * overwritten.
     */
    private static int nextBinding;
    /* Each laid-over part's pose from before it was first touched, keyed by identity. */
    private static final Map<ModelPart, SkinSwapSkeleton.PartPose> unmoved = new IdentityHashMap<>();
    private static Supplier<ModelPart[]> inlineHeld;
    private static SkinSwapSkeleton.PartPose[] inlineUnmoved;
    private static Runnable inlineSettle;
    private static final Map<ModelPart, SkinSwapSkeleton.PartPose> baked = new WeakHashMap<>();

    private SkinSwapPoser() { }

    /** Arm a pose that {@link #poseFor} returns for every render state until
        {@link #endInline}; a rest pose arms nothing. */
    static void beginInline(SkinSwapAnimation.Pose pose) {
        inlinePose = pose.isRest() ? null : pose;
    }

    /** Disarm the inline pose and put every laid-over part back. */
    static void endInline() {
        inlinePose = null;
        if (inlineHeld != null) {
            // Held parts go back to the poses saved when the hold was taken, and they leave
            // unmoved so the sweep below does not write them a second time.
            ModelPart[] parts = inlineHeld.get();
            for (int i = 0; i < parts.length; i++) {
                unmoved.remove(parts[i]);
                write(inlineUnmoved[i], parts[i]);
                // Undoes apply's arm narrowing; the saved x already predates its shift.
                parts[i].xScale = 1;
            }
            if (inlineSettle != null) {
                // Runs only after the held parts are back in place.
                inlineSettle.run();
            }
            inlineHeld = null;
            inlineUnmoved = null;
            inlineSettle = null;
        }
        if (!unmoved.isEmpty()) {
            // Parts laid over outside the hold.
            unmoved.forEach((part, pose) -> {
                write(pose, part);
                part.xScale = 1;
            });
            unmoved.clear();
        }
    }

    /** Remember a pose for a render state, overwriting the oldest binding. */
    static void bind(Object renderState, SkinSwapAnimation.Pose pose) {
        for (int i = 0; i < BOUND_STATES; i++) {
            if (boundStates[i] == renderState) {
                boundStates[i] = null;
                boundPoses[i] = null;
            }
        }
        if (pose.isRest()) {
            return;
        }
        boundStates[nextBinding] = renderState;
        boundPoses[nextBinding] = pose;
        nextBinding = (nextBinding + 1) % BOUND_STATES;
    }

    public static SkinSwapAnimation.Pose poseFor(Object renderState) {
        if (inlinePose != null) {
            return inlinePose;
        }
        for (int i = 0; i < BOUND_STATES; i++) {
            // Matched by reference, not by equals.
            if (boundStates[i] == renderState) {
                return boundPoses[i];
            }
        }
        return null;
    }

    /** Put each body part back to the pose it had before it was laid over. */
    public static void restore(PlayerModel model) {
        if (unmoved.isEmpty()) {
            return;
        }
        restore(model.head);
        restore(model.body);
        restore(model.rightArm);
        restore(model.leftArm);
        restore(model.rightLeg);
        restore(model.leftLeg);
    }

    public static void restore(ModelPart part) {
        // Removing the entry makes a repeat restore a no-op and lets the next lay-over record a
        // fresh pose.
        SkinSwapSkeleton.PartPose pose = unmoved.remove(part);
        if (pose != null) {
            write(pose, part);
            part.xScale = 1;
        }
    }

    /** Move every part back to the position it had when first seen, keeping
        its current rotation. */
    public static void standStraight(PlayerModel model) {
        for (ModelPart part : parts(model)) {
            // Position only; the current rotation is kept.
            SkinSwapSkeleton.PartPose pose = baked(part);
            part.x = pose.x;
            part.y = pose.y;
            part.z = pose.z;
        }
    }

    /** Pose the model starting from each part's first-seen rest pose rather
        than from its current one. */
    public static void loop(PlayerModel model, SkinSwapAnimation.Pose pose) {
        ModelPart[] parts = parts(model);
        SkinSwapSkeleton.PartPose[] poses = new SkinSwapSkeleton.PartPose[parts.length];
        for (int i = 0; i < parts.length; i++) {
            SkinSwapSkeleton.PartPose rest = baked(parts[i]);
            // Copied so that posing never writes into the baked rest poses.
            poses[i] = new SkinSwapSkeleton.PartPose().set(rest.x, rest.y, rest.z,
                    rest.xRot, rest.yRot, rest.zRot);
        }
        SkinSwapSkeleton.pose(pose, poses);
        for (int i = 0; i < parts.length; i++) {
            write(poses[i], parts[i]);
        }
    }

    /**
     * Lay {@code pose} over the parts {@code held} names, remembering each
     * part's pose the first time it is touched, so {@link #restore} can put it
     * back. While an inline pose is armed and nothing is held yet, the parts
     * and their earlier poses are also kept for {@link #endInline}.
     *
     * @return whether this call took the inline hold
     */
    static boolean layOver(Supplier<ModelPart[]> held, SkinSwapAnimation.Pose pose) {
        ModelPart[] parts = held.get();
        SkinSwapSkeleton.PartPose[] poses = new SkinSwapSkeleton.PartPose[parts.length];
        // Only the first lay-over while an inline pose is armed takes the hold; later calls just
        // lay over.
        boolean inline = inlinePose != null && inlineHeld == null;
        SkinSwapSkeleton.PartPose[] before = inline ? new SkinSwapSkeleton.PartPose[parts.length] : null;
        for (int i = 0; i < parts.length; i++) {
            // Separate reads: poses[i] is moved by posing, while the entry kept in unmoved must
            // stay the pre-pose value.
            poses[i] = read(parts[i]);
            SkinSwapSkeleton.PartPose kept = unmoved.putIfAbsent(parts[i], read(parts[i]));
            if (inline) {
                // A part laid over earlier is already moved, so its first recorded pose is the one
                // to return to.
                before[i] = kept != null ? kept : read(parts[i]);
            }
        }
        if (inline) {
            inlineHeld = held;
            inlineUnmoved = before;
        }
        SkinSwapSkeleton.pose(pose, poses);
        for (int i = 0; i < parts.length; i++) {
            write(poses[i], parts[i]);
        }
        return inline;
    }

    /** Lay a whole-body pose over just the body part, leaving head and limbs
        as they are. */
    public static void applyToBody(ModelPart body, SkinSwapAnimation.Pose pose) {
        SkinSwapSkeleton.PartPose posed = read(body);
        // Recorded so restore can undo it.
        unmoved.putIfAbsent(body, read(body));
        SkinSwapSkeleton.poseBody(pose, posed);
        write(posed, body);
    }

    /** Lay {@code pose} over every body part and narrow the arms by the
        pose's arm width, keeping their inner edges in place. */
    public static void apply(PlayerModel model, SkinSwapAnimation.Pose pose) {
        layOver(() -> parts(model), pose);
        float armWidth = pose.get(SkinSwapAnimation.Whole.ARM_WIDTH);
        if (armWidth != 1f) {
            // For example, width 0.75 scales each arm to 0.75 and shifts the right arm's x by
            // +0.25 and the left arm's by -0.25. This runs after the lay-over, so the x saved in
            // unmoved also undoes the shift.
            model.rightArm.xScale = armWidth;
            model.rightArm.x += 1f - armWidth;
            model.leftArm.xScale = armWidth;
            model.leftArm.x -= 1f - armWidth;
        }
    }

    private static ModelPart[] parts(PlayerModel model) {
        // Indexed by Part ordinal, the order SkinSwapSkeleton.pose reads.
        ModelPart[] parts = new ModelPart[SkinSwapSkeleton.Part.values().length];
        parts[SkinSwapSkeleton.Part.HEAD.ordinal()] = model.head;
        parts[SkinSwapSkeleton.Part.BODY.ordinal()] = model.body;
        parts[SkinSwapSkeleton.Part.RIGHT_ARM.ordinal()] = model.rightArm;
        parts[SkinSwapSkeleton.Part.LEFT_ARM.ordinal()] = model.leftArm;
        parts[SkinSwapSkeleton.Part.RIGHT_LEG.ordinal()] = model.rightLeg;
        parts[SkinSwapSkeleton.Part.LEFT_LEG.ordinal()] = model.leftLeg;
        return parts;
    }

    /** The pose a part had when first seen here, so later poses compose on
        it rather than on whatever a previous pose left behind. */
    private static SkinSwapSkeleton.PartPose baked(ModelPart part) {
        // Weak keys let an entry go once the part is no longer referenced elsewhere.
        return baked.computeIfAbsent(part, SkinSwapPoser::read);
    }

    private static SkinSwapSkeleton.PartPose read(ModelPart part) {
        return new SkinSwapSkeleton.PartPose().set(part.x, part.y, part.z,
                part.xRot, part.yRot, part.zRot);
    }

    private static void write(SkinSwapSkeleton.PartPose pose, ModelPart part) {
        part.x = pose.x;
        part.y = pose.y;
        part.z = pose.z;
        part.xRot = pose.xRot;
        part.yRot = pose.yRot;
        part.zRot = pose.zRot;
    }
}
