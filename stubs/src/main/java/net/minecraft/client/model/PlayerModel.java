// Stand-in for Minecraft's net.minecraft.client.model.PlayerModel (older, decompiled names): the
// player model's arms and sleeves.
package net.minecraft.client.model;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

public class PlayerModel {
    /** leftArm */
    public final ModelPart f_102812_ = new ModelPart(Map.of());
    /** rightArm */
    public final ModelPart f_102811_ = new ModelPart(Map.of());
    /** leftSleeve */
    public final ModelPart f_103374_ = new ModelPart(Map.of());
    /** rightSleeve */
    public final ModelPart f_103375_ = new ModelPart(Map.of());
    private final boolean slim;

    public PlayerModel(boolean slim) {
        this.slim = slim;
    }
}
