// Stand-in for Minecraft's net.minecraft.client.model.player.PlayerModel: the player's humanoid model
// with its outer layers, wide or slim.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Builds the player's part tree, wide or slim, and reaches the outer-layer parts as children of
 * the baked humanoid parts.
 */
public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public final ModelPart jacket;
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        jacket = body.getChild("jacket");
        leftSleeve = leftArm.getChild("left_sleeve");
        rightSleeve = rightArm.getChild("right_sleeve");
        leftPants = leftLeg.getChild("left_pants");
        rightPants = rightLeg.getChild("right_pants");
    }

    /** Stand-in only: whether the arms are three pixels wide. */
    public boolean slim() {
        return slim;
    }

    /**
     * The part tree with the player's pivots and boxes (the outer layers have none): slim arms are three
     * pixels wide and hang half a pixel lower.
     */
    public static MeshDefinition createMesh(CubeDeformation deformation, boolean slim) {
        // The deformation argument is ignored and the hat, jacket, sleeves and pants get no boxes,
        // unlike Minecraft, whose outer layers are boxes grown by a deformation.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().addBox(-4, -8, -4, 8, 8, 8), PartPose.ZERO)
                .addOrReplaceChild("hat", PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create().addBox(-4, 0, -2, 8, 12, 4), PartPose.ZERO)
                .addOrReplaceChild("jacket", PartPose.ZERO);
        float armY = slim ? 2.5F : 2F;
        float arm = slim ? 3F : 4F;
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().addBox(1 - arm, -2, -2, arm, 12, 4),
                PartPose.offset(-5F, armY, 0)).addOrReplaceChild("right_sleeve", PartPose.ZERO);
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().addBox(-1, -2, -2, arm, 12, 4),
                PartPose.offset(5F, armY, 0)).addOrReplaceChild("left_sleeve", PartPose.ZERO);
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4),
                PartPose.offset(-1.9F, 12F, 0)).addOrReplaceChild("right_pants", PartPose.ZERO);
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4),
                PartPose.offset(1.9F, 12F, 0)).addOrReplaceChild("left_pants", PartPose.ZERO);
        return mesh;
    }
}
