package com.zentaza.mod.client.immersive;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import com.zentaza.mod.mixin.StandInWeave;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** The terrain opening between the menu camera and the player, and the faces that close it. */
class ApertureSectionsTest {
    @Test
    void theOpeningCutsTheBlocksInFrontOfThePlayerAndClosesThem() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = new ClientLevel();
        BlockState stone = new BlockState("minecraft:stone");
        // A wall two high between the camera and the player, and a block beside the player that
        // reaches past the body's depth; the ground below the feet is never cut.
        for (int x = -1; x <= 1; x++) {
            for (int y = 64; y <= 65; y++) level.setBlockAndUpdate(new BlockPos(x, y, 2), stone);
            level.setBlockAndUpdate(new BlockPos(x, 63, 0), stone);
        }
        level.setBlockAndUpdate(new BlockPos(1, 64, 0), stone);
        ClientLevel before = minecraft.level;
        minecraft.level = level;
        try {
            Vec3 feet = new Vec3(0.5, 64, 0.3);
            Vec3 eye = new Vec3(0.5, 65.62, 5.3);
            // The camera looks north, down -z, so the view turns nothing.
            Matrix4f view = new Matrix4f();
            Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(70), 854 / 480F, 0.05F, 100);
            ImmersiveOpening opening = ImmersiveOpening.find(projection, view, 854, 480, eye, feet, 1.8F, 0.6F,
                    false, (x, y, z, cell) -> {
                        BlockState state = level.getBlockState(new BlockPos(x, y, z));
                        if (state.getRenderShape() == RenderShape.INVISIBLE) return false;
                        cell.set(state.getOffset(null), false, false);
                        return true;
                    });
            assertNotNull(opening);
            // The window is centred on the body, and the cut stops at the body's depth.
            assertEquals(427, opening.x(), 0.5);
            assertEquals(5.0, opening.distance(), 1e-4);
            assertTrue(opening.crossesPlayer());

            ApertureSections.build(opening, eye, feet, view);
            // The floor closes the four cut blocks standing on it: two triangles each.
            assertEquals(24, ApertureSections.ground.count());
            float[] ground = positions(ApertureSections.ground.bytes());
            for (int i = 1; i < ground.length; i += 3) assertEquals(-1.62F, ground[i], 1e-4F);
            // Only the block beside the player crosses the cut plane; its section faces the camera.
            assertEquals(6, ApertureSections.section.count());
            float[] section = positions(ApertureSections.section.bytes());
            for (int i = 0; i < section.length; i += 3) {
                assertEquals(1.0F, section[i], 0.5F + 1e-4F);
                assertEquals(-5.0F, section[i + 2], 1e-4F);
            }
            // Shaded as a north or south face of the block.
            assertEquals((byte) 204, ApertureSections.section.bytes().get(20));
        } finally {
            minecraft.level = before;
        }
    }

    @Test
    void theSectionShadersLoadWithTheApertureTestSplicedInAndWhatTheSectionsBind() {
        StandInWeave.apply();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.tick(); // the first frame: the game's resources, its shaders among them, load
        ShaderManager shaders = minecraft.gameRenderer.getShaderManager();
        String vertex = shaders.source(Identifier.fromNamespaceAndPath("zentaza", "shaders/core/aperture_section_gpu.vsh"));
        String fragment = shaders.source(Identifier.fromNamespaceAndPath("zentaza", "shaders/core/aperture_section_gpu.fsh"));
        // The section pipelines bind the block atlas as Sampler0 and the aperture's uniform block.
        assertTrue(fragment.contains("uniform sampler2D Sampler0"), fragment);
        assertTrue(vertex.contains("uniform ZentaZaAperture") && fragment.contains("uniform ZentaZaAperture"));
        assertTrue(fragment.contains("bool qsClearPixel(vec4 clip)") && !fragment.contains("#define ZENTAZA_APERTURE_FUNCTIONS"));
    }

    private static float[] positions(ByteBuffer bytes) {
        float[] out = new float[bytes.remaining() / ApertureSections.VERTEX_BYTES * 3];
        for (int i = 0; i < out.length; i++) {
            out[i] = bytes.getFloat(i / 3 * ApertureSections.VERTEX_BYTES + i % 3 * 4);
        }
        return out;
    }
}
