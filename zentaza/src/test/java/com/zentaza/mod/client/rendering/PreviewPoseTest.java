package com.zentaza.mod.client.rendering;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class PreviewPoseTest {
    private static final long START = 5_000_000_000L;
    private static final long SECOND = 1_000_000_000L;

    private static PlayerModel model() {
        return new PlayerModel(Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
    }

    /** One frame of the preview at {@code nanos}, posed as the renderer poses it. */
    private static PlayerModel pose(PlayerModel model, PreviewPlayerData data, long nanos) {
        data.advanceSkinSwap(nanos);
        data.advancePoseMoves(nanos);
        model.root().resetPose();
        PlayerModelRenderer.setupModelPoseWithAnimation(model, data, 0, 0, false, 0, 0, Minecraft.getInstance());
        return model;
    }

    @Test
    void idleWalkAndSitLoopsPoseTheModel() {
        PlayerModel model = model();
        PreviewPlayerData data = new PreviewPlayerData();
        pose(model, data, START);
        assertEquals(0F, model.rightLeg.xRot, 0.05F);
        data.setCurrentAnimation("walk");
        // A whole stride in: the right leg reaches back, the left forward.
        pose(model, data, START + (long) (PreviewLoops.WALK_CYCLE * 2 * SECOND));
        assertTrue(model.rightLeg.xRot < -0.3F && model.leftLeg.xRot > 0.2F);
        long sit = START + 3 * SECOND;
        data.pickAnimation("sit", sit);
        // Mid-hop the arms swing up and the block has not popped in yet.
        pose(model, data, sit + 3 * SECOND / 10);
        assertTrue(model.rightArm.xRot < -2F);
        assertFalse(PlayerModelRenderer.previewSit(data).block());
        pose(model, data, sit + 2 * SECOND);
        assertNull(data.getSitJumpPose());
        assertTrue(PlayerModelRenderer.previewSit(data).block());
        assertTrue(model.rightLeg.xRot < -1.2F && model.leftLeg.xRot < -1.2F);
    }

    @Test
    void armsSwingToTheNewWidth() {
        PlayerModel model = model();
        PreviewPlayerData data = new PreviewPlayerData();
        data.setSkin(Identifier.withDefaultNamespace("wide"), false, START);
        assertEquals(1F, pose(model, data, START).rightArm.xScale);
        long change = START + SECOND;
        data.setSkin(Identifier.withDefaultNamespace("slim"), true, change);
        // The slim arms start as wide as the old ones, overshoot past their width and settle on it.
        assertEquals(4F / 3F, pose(model, data, change).rightArm.xScale, 1e-4F);
        assertTrue(pose(model, data, change + 28 * SECOND / 100).leftArm.xScale < 0.97F);
        assertEquals(1F, pose(model, data, change + SECOND).rightArm.xScale);
    }
}
