/*
 * Covers the skin swap clips and the skeleton that turns a sampled pose into model part poses.
 * sample(variant, time) gives a Pose of values per bone and axis, which is the rest pose outside
 * the clip. pick draws the next variant through a supplied bound function and never returns the
 * previous one. SkinSwapSkeleton.pose writes a Pose onto six PartPose entries: the waist bends
 * about a hip pivot, and the legs follow only the root.
 */
package com.zentaza.mod.client.rendering;

import static com.zentaza.mod.client.rendering.SkinSwapAnimation.Axis.*;
import static com.zentaza.mod.client.rendering.SkinSwapAnimation.Bone.*;
import static com.zentaza.mod.client.rendering.SkinSwapAnimation.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zentaza.mod.client.rendering.SkinSwapSkeleton.PartPose;
import java.util.EnumSet;
import org.junit.jupiter.api.Test;

class SkinSwapAnimationTest {
    @Test
    void clipsAreRestOutsideAndSettleBackToRest() {
        // HOP lasts its keyed 15.5 frames at 24 per second, plus two further spans of 0.11 and
        // 0.7.
        assertEquals(15.5F / 24 + 0.11F + 0.7F, duration(Variant.HOP), 1e-4F);
        for (Variant v : Variant.values()) {
            float end = duration(v);
            // Time 0, NaN and the end time all give the rest pose, so callers may sample outside
            // the clip.
            for (float t : new float[] {0, Float.NaN, end}) assertTrue(sample(v, t).isRest());
            var last = sample(v, end - 1e-4F);
            // A whole-body turn may end on any multiple of 360, which looks the same as no turn.
            assertEquals(0, last.get(Whole.TURN) % 360, 1e-3F, v.name());
            for (var b : Bone.values())
                for (var a : Axis.values()) assertEquals(0, last.get(b, a), 1e-3F, v + " " + b + a);
        }
    }

    @Test
    void keysAreHitThenHeadLagsAndOnlyLimbRollsAvoidOvershoot() {
        // At frame 3 of 24 the waist sits exactly on its key of 12.
        assertEquals(12, sample(Variant.HOP, 3 / 24F).get(WAIST, ROT_X), 1e-4F);
        // 0.1 after the keyed part, the head still holds -8 while the waist has already eased
        // below 10, so the head lags behind the waist.
        var lagging = sample(Variant.HOP, 15.5F / 24 + 0.1F);
        assertEquals(-8, lagging.get(HEAD, ROT_X));
        assertTrue(lagging.get(WAIST, ROT_X) < 10);
        float headMax = -8, armMin = 8;
        // Scans the settling part in steps of 0.01. The head overshoots past 0, but the right arm
        // roll never drops below 0.
        for (float t = 15.5F / 24; t < duration(Variant.HOP); t += 0.01F) {
            var pose = sample(Variant.HOP, t);
            headMax = Math.max(headMax, pose.get(HEAD, ROT_X));
            armMin = Math.min(armMin, pose.get(RIGHT_ARM, ROT_Z));
        }
        assertTrue(headMax > 0.1F && armMin >= 0);
    }

    @Test
    void pickNeverRepeatsThePreviousVariant() {
        int n = Variant.values().length;
        // With no previous variant, the highest draw picks SHAKE_OFF.
        assertEquals(Variant.SHAKE_OFF, pick(null, bound -> bound - 1));
        for (Variant previous : Variant.values()) {
            var seen = EnumSet.noneOf(Variant.class);
            // Draws 0 to n-2 cover a bound of n-1, so each run must reach every variant except the
            // previous one.
            for (int r = 0; r < n - 1; r++) {
                int draw = r;
                seen.add(pick(previous, bound -> draw));
            }
            assertEquals(EnumSet.complementOf(EnumSet.of(previous)), seen);
        }
    }

    /** Body at the origin, right arm at (-5, 2, 0), right leg at (-1.9, 12, 0). */
    private static PartPose[] pose(SkinSwapAnimation.Pose pose) {
        var parts = new PartPose[6];
        for (int i = 0; i < 6; i++) parts[i] = new PartPose();
        parts[2].set(-5, 2, 0, 0, 0, 0);
        // The leg also starts with an xRot of 0.2, so the test can see that its rotation is kept.
        parts[4].set(-1.9F, 12, 0, 0.2F, 0, 0);
        SkinSwapSkeleton.pose(pose, parts);
        return parts;
    }

    private static float[] at(PartPose p) {
        return new float[] {p.x, p.y, p.z, p.xRot};
    }

    @Test
    void skeletonBendsTheWaistAboutTheHipsAndLegsFollowOnlyTheRoot() {
        // The waist bends 90 degrees about a hip pivot at y 12. The point at the origin lies 12
        // above that pivot, so it swings to (0, 12, -12) and turns by pi/2.
        PartPose[] bent = pose(withBone(WAIST, ROT_X, 90));
        assertArrayEquals(new float[] {0, 12, -12, (float) Math.PI / 2}, at(bent[1]), 1e-4F);
        // The arm at (-5, 2, 0) lies 10 above the pivot, so it swings to (-5, 12, -10).
        assertArrayEquals(new float[] {-5, 12, -10, (float) Math.PI / 2}, at(bent[2]), 1e-4F);
        // The leg keeps both its place and its 0.2 rotation, because the waist does not move the
        // legs.
        assertArrayEquals(new float[] {-1.9F, 12, 0, 0.2F}, at(bent[4]), 1e-5F);
        // A root Y offset of -3 moves the leg from y 12 to 9.
        assertEquals(9, pose(withBone(ROOT, POS_Y, -3))[4].y, 1e-5F);
    }
}
