// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet: bakes the model layers.
package net.minecraft.client.model.geom;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;

public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        // Only the two player layers bake here, whereas Minecraft's set bakes every registered
        // layer.
        if (layer.equals(ModelLayers.PLAYER) || layer.equals(ModelLayers.PLAYER_SLIM)) {
            return LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, layer.equals(ModelLayers.PLAYER_SLIM)), 64, 64).bakeRoot();
        }
        throw new IllegalArgumentException("No model for layer " + layer);
    }
}
