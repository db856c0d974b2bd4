// Stand-in for the Sodium mod's entity cuboid renderer
// (net.caffeinemc.mods.sodium.client.render.immediate.model.EntityRenderer), the target of a
// @Pseudo mixin that shades player faces. A renderer: it draws nothing.
package net.caffeinemc.mods.sodium.client.render.immediate.model;

import com.mojang.blaze3d.vertex.PoseStack;

public final class EntityRenderer {
    private EntityRenderer() {
    }

    public static void prepareNormalsIfChanged(PoseStack.Pose pose) {
    }

    public static void emitQuads() {
    }
}
