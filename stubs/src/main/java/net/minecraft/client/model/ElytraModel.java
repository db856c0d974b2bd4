// Stand-in for Minecraft's net.minecraft.client.model.ElytraModel: the two wings of an elytra.
package net.minecraft.client.model;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class ElytraModel extends EntityModel<HumanoidRenderState> {
    public ElytraModel() {
        super(new ModelPart(Map.of("left_wing", new ModelPart(Map.of()), "right_wing", new ModelPart(Map.of()))));
    }
}
