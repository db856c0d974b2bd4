package com.zentaza.mod.client.immersive;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The faces that close the terrain opening, so a cut block shows a solid face instead of its
 * hollow inside: the ground, where the floor plane at the feet crosses blocks the opening cuts,
 * and the sections, where the cut plane at the opening's distance crosses them. Vertices are
 * camera-relative POSITION_TEX_COLOR triangles, textured with each block's sprite from the block
 * atlas and shaded like the block face they stand in for.
 */
final class ApertureSections {
	/** Three floats of position, two of texture, four bytes of colour. */
	static final int VERTEX_BYTES = 24;
	private static final Vec3 UP = new Vec3(0, 1, 0);

	static final Surface ground = new Surface();
	static final Surface section = new Surface();

	private ApertureSections() {
	}

	static void build(ImmersiveOpening opening, Vec3 eye, Vec3 feet, Matrix4f view) {
		ground.count = 0;
		section.count = 0;
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (level == null) return;
		Vec3 grid = opening.cameraInGrid();
		// The same rounding as ModernAperture's grid origin, so cell (0, 0, 0) is this block.
		BlockPos origin = BlockPos.containing(eye.subtract(grid).add(0.5, 0.5, 0.5));
		double floor = feet.y - eye.y;
		// The view's z row points from the scene back to the camera; the cut plane lies where the
		// view depth equals the opening's distance, and its faces look at the camera.
		Vec3 toward = new Vec3(view.m02(), view.m12(), view.m22());
		double cut = view.m32() + opening.distance();
		Direction facing = Direction.getApproximateNearest(toward.x, toward.y, toward.z);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int side = ImmersiveOpening.SIDE;
		for (int y = 0; y < side; y++) {
			for (int z = 0; z < side; z++) {
				for (int x = 0; x < side; x++) {
					if ((opening.cells()[x + z * side + y * side * side] & ImmersiveOpening.OCCUPIED) == 0) continue;
					AABB box = new AABB(x - grid.x, y - grid.y, z - grid.z, x + 1 - grid.x, y + 1 - grid.y, z + 1 - grid.z);
					// The opening keeps everything up to the floor, so a block wholly below it is
					// never cut.
					if (box.maxY <= floor + 0.001) continue;
					BlockState state = level.getBlockState(pos.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z));
					if (state.getRenderShape() == RenderShape.INVISIBLE) continue;
					TextureAtlasSprite sprite = minecraft.getModelManager().getBlockModelShaper().getParticleIcon(state);
					if (box.minY <= floor) {
						ground.add(ImmersiveSection.section(box, -floor, UP, Direction.UP), box, Direction.UP, sprite);
					}
					section.add(ImmersiveSection.section(box, cut, toward, facing), box, facing, sprite);
				}
			}
		}
	}

	/** Triangles of one kind of face, kept in a buffer that only grows. */
	static final class Surface {
		private ByteBuffer data = ByteBuffer.allocateDirect(VERTEX_BYTES * 192).order(ByteOrder.nativeOrder());
		private int count;

		int count() {
			return count;
		}

		/** The vertices written so far, from position 0. */
		ByteBuffer bytes() {
			return data.slice(0, count * VERTEX_BYTES).order(ByteOrder.nativeOrder());
		}

		// Fans the outline into triangles, laying the sprite across the face of the box it cuts.
		private void add(List<Vec3> outline, AABB box, Direction face, TextureAtlasSprite sprite) {
			float shade = switch (face.getAxis()) {
				case Y -> face == Direction.UP ? 1.0F : 0.5F;
				case Z -> 0.8F;
				case X -> 0.6F;
			};
			int grey = Math.round(shade * 255);
			for (int i = 1; i + 1 < outline.size(); i++) {
				for (Vec3 corner : List.of(outline.get(0), outline.get(i), outline.get(i + 1))) {
					if (data.capacity() < (count + 1) * VERTEX_BYTES) {
						ByteBuffer grown = ByteBuffer.allocateDirect(data.capacity() * 2).order(ByteOrder.nativeOrder());
						grown.put(data.slice(0, count * VERTEX_BYTES));
						data = grown;
					}
					// Across and down the face: x or z across, y down the sides; x and z on top.
					double u = face.getAxis() == Direction.Axis.X ? corner.z - box.minZ : corner.x - box.minX;
					double v = face.getAxis() == Direction.Axis.Y ? corner.z - box.minZ : box.maxY - corner.y;
					int at = count * VERTEX_BYTES;
					data.putFloat(at, (float) corner.x).putFloat(at + 4, (float) corner.y).putFloat(at + 8, (float) corner.z)
							.putFloat(at + 12, sprite.getU((float) u)).putFloat(at + 16, sprite.getV((float) v))
							.put(at + 20, (byte) grey).put(at + 21, (byte) grey).put(at + 22, (byte) grey).put(at + 23, (byte) 255);
					count++;
				}
			}
		}
	}
}
