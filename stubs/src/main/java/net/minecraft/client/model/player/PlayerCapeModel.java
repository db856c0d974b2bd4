// Stand-in for Minecraft's net.minecraft.client.model.player.PlayerCapeModel: the cape layer's model,
// a body with the cape hanging from its back.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerCapeModel extends HumanoidModel<AvatarRenderState> {
    public PlayerCapeModel(ModelPart root) {
        super(root);
    }

    /** The humanoid parts, the cape turned to hang down the back of the body, baked. */
    public static ModelPart bake() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", PartPose.ZERO).addOrReplaceChild("hat", PartPose.ZERO);
        root.addOrReplaceChild("body", PartPose.ZERO).addOrReplaceChild("cape", PartPose.offsetAndRotation(0, 0, 2, 0, (float) Math.PI, 0));
        for (String limb : new String[] {"right_arm", "left_arm", "right_leg", "left_leg"}) {
            root.addOrReplaceChild(limb, PartPose.ZERO);
        }
        return LayerDefinition.create(mesh, 64, 64).bakeRoot();
    }
}
