/*
 * Finds the blocks between the camera and the player's body that fall inside a screen-space disc
 * around the body, and flags them in a 16-block cube grid. find projects the body centre to a disc
 * of pixels and builds a block grid covering the camera and the space around the body. It samples
 * each grid position through a BlockSampler into one reused Cell and keeps the blocks in the
 * disc's window that lie in front of the body; mark flags them. The result also carries the
 * farthest kept depth as a window depth in 0..1 and the inverse clip matrix. Null means there is
 * nothing to open.
 */
package com.zentaza.mod.client.immersive;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public record ImmersiveOpening(float x, float y, float radius, float cut, float distance,
		int left, int bottom, int width, int height, Matrix4f fromClip,
		net.minecraft.world.phys.Vec3 cameraInGrid, float floor,
		boolean crossesPlayer, byte[] cells) {
	public static final int SIDE = 16;
	public static final int OCCUPIED = 1;
	public static final int LATE = 2;

	public static ImmersiveOpening find(Matrix4f projection, Matrix4f view, int width, int height,
			Vec3 camera, Vec3 feet, float bodyHeight, float bodyWidth, boolean zeroToOne, BlockSampler blocks) {
		if (width <= 0 || height <= 0 || !view.isFinite() || !projection.isFinite()) return null;
		Vec3 centreRelative = feet.add(0, bodyHeight * 0.5, 0).subtract(camera);
		Vector4f centreView = view.transform(
				new Vector4f((float) centreRelative.x, (float) centreRelative.y, (float) centreRelative.z, 1));
		// View space looks down -z, so the body centre must be at least 0.8 units in front of the
		// camera.
		if (centreView.z >= -0.8f) return null;
		Vector4f centreClip = projection.transform(new Vector4f(centreView));
		if (!centreClip.isFinite() || centreClip.w <= 0) return null;
		// Converts clip to window pixels, with y counted up from the bottom: an NDC x of 0 on an
		// 800-wide window gives x = 400.
		float x = (centreClip.x / centreClip.w + 1) * width * 0.5f;
		float y = (centreClip.y / centreClip.w + 1) * height * 0.5f;
		// Screen radius around the body's centre, with a minimum span in world units.
		float span = Math.max(1.24f, bodyHeight * 0.74f);
		// span * m11 / w is the span's size in NDC at that depth: span 1.332 (body height 1.8),
		// m11 1.732, w 4 and height 1080 give about 311 pixels.
		float radius = span * Math.abs(projection.m11() / centreClip.w) * height * 0.5f;
		if (!Float.isFinite(radius) || radius <= 0) return null;
		int left = Math.max(0, Mth.floor(x - radius) - 1);
		int bottom = Math.max(0, Mth.floor(y - radius) - 1);
		int right = Math.min(width, Mth.ceil(x + radius) + 1);
		int top = Math.min(height, Mth.ceil(y + radius) + 1);
		if (right <= left || top <= bottom) return null;
		// The grid starts one block below the camera and the body box (±1.7 around the feet
		// horizontally): camera.x 10.3 and feet.x 13.0 give ox 9 and nx 7. Every extent must fit
		// in SIDE, so a distant camera yields null.
		int ox = Mth.floor(Math.min(camera.x, feet.x - 1.7) - 1);
		int oy = Mth.floor(Math.min(camera.y, feet.y) - 1);
		int oz = Mth.floor(Math.min(camera.z, feet.z - 1.7) - 1);
		int nx = Mth.floor(Math.max(camera.x, feet.x + 1.7) + 1) - ox + 1;
		int ny = Mth.floor(Math.max(camera.y, feet.y + Math.max(2.3, bodyHeight + 0.4)) + 1) - oy + 1;
		int nz = Mth.floor(Math.max(camera.z, feet.z + 1.7) + 1) - oz + 1;
		if (nx <= 0 || ny <= 0 || nz <= 0 || nx > SIDE || ny > SIDE || nz > SIDE) return null;

		Matrix4f toClip = new Matrix4f(projection).mul(view);
		// Scales and shifts clip space so that the disc's bounding square fills NDC -1..1: the
		// centre maps to 0 and x + radius maps to 1.
		Matrix4f window = new Matrix4f()
				.scaling(width / (2 * radius), height / (2 * radius), 1)
				.m30((width * 0.5f - x) / radius)
				.m31((height * 0.5f - y) / radius)
				.mul(toClip);
		// Zeroing the depth row leaves this frustum testing only the sides of the screen-space window.
		window.m02(0).m12(0).m22(0).m32(0);
		FrustumIntersection sides = new FrustumIntersection(window);

		float cameraDepth = -centreView.z;
		// Past this depth, solid blocks count as behind the body; bodyWidth 0.6 gives cameraDepth
		// - 0.53.
		float behind = cameraDepth - Math.max(0.53f, bodyWidth * 0.8f);
		// Half the extent of a unit cube along the view depth axis: 0.5 when looking along a world
		// axis, up to about 0.87 diagonally.
		float blockRadius = 0.5f * (Math.abs(view.m02()) + Math.abs(view.m12()) + Math.abs(view.m22()));
		byte[] cells = null;
		float maxDepth = 0;
		Cell cell = new Cell();
		for (int iy = 0; iy < ny; iy++) {
			for (int iz = 0; iz < nz; iz++) {
				for (int ix = 0; ix < nx; ix++) {
					float minX = (float) (ox + ix - camera.x);
					float minY = (float) (oy + iy - camera.y);
					float minZ = (float) (oz + iz - camera.z);
					// A three-block box tests the window before sampling, so that a block offset
					// by up to one block either way is not missed.
					if (!sides.testAab(minX - 1, minY - 1, minZ - 1, minX + 2, minY + 2, minZ + 2) ||
							!blocks.sample(ox + ix, oy + iy, oz + iz, cell)) continue;
					minX += (float) cell.offset.x;
					minY += (float) cell.offset.y;
					minZ += (float) cell.offset.z;
					// Skips blocks whose top is at or below the lower of feet and camera, such as
					// the floor, then tests the shifted block exactly.
					if (oy + iy + cell.offset.y + 1 <= Math.min(feet.y, camera.y) + 0.001 ||
							!sides.testAab(minX, minY, minZ, minX + 1, minY + 1, minZ + 1)) continue;
					float depth = -(view.m02() * (minX + 0.5f) + view.m12() * (minY + 0.5f)
							+ view.m22() * (minZ + 0.5f) + view.m32());
					// Skips blocks wholly behind the camera or starting past the limit: blocks
					// with empty collision may reach the body centre, solid ones only the behind
					// depth.
					if (depth + blockRadius <= 0 || depth - blockRadius >= (cell.emptyCollision ? cameraDepth : behind)) continue;
					maxDepth = Math.max(maxDepth, Math.min(cameraDepth, depth + blockRadius + 0.02f));
					// Allocated on the first kept block, so null at the end means that none was
					// found.
					if (cells == null) {
						cells = new byte[SIDE * SIDE * SIDE];
					}
					mark(cells, ix, iy, iz, cell);
				}
			}
		}
		if (cells == null) return null;

		// Projects the farthest depth along the centre ray to a window depth, remapping -1..1 to
		// 0..1 when needed; the cut must lie strictly inside that range.
		Vector4f boundaryClip = projection.transform(new Vector4f(centreView.x, centreView.y, -maxDepth, 1));
		float low = boundaryClip.z / boundaryClip.w;
		if (!zeroToOne) {
			low = (low + 1) * 0.5f;
		}
		// JOML's invert() overwrites toClip in place, which is harmless because toClip is not read
		// afterwards.
		Matrix4f fromClip = toClip.invert();
		if (!(low > 0 && low < 1) || !fromClip.isFinite()) return null;
		return new ImmersiveOpening(x, y, radius, low, maxDepth,
				left, bottom, right - left, top - bottom, fromClip,
				camera.subtract(ox, oy, oz), (float) (feet.y - camera.y),
				maxDepth > behind, cells);
	}

	/**
	 * Sets LATE on the sampled cell only, and OCCUPIED on each cell the shifted block overlaps: an
	 * offset y of 0.5 at y 3 marks 3 and 4. Cells outside the grid are dropped.
	 */
	private static void mark(byte[] cells, int x, int y, int z, Cell cell) {
		if (cell.drawnLate) cells[x + z * SIDE + y * SIDE * SIDE] |= LATE;
		for (int sy = Math.max(0, y + Mth.floor(cell.offset.y)); sy <= Math.min(SIDE - 1, y + Mth.ceil(cell.offset.y)); sy++) {
			for (int sz = Math.max(0, z + Mth.floor(cell.offset.z)); sz <= Math.min(SIDE - 1, z + Mth.ceil(cell.offset.z)); sz++) {
				for (int sx = Math.max(0, x + Mth.floor(cell.offset.x)); sx <= Math.min(SIDE - 1, x + Mth.ceil(cell.offset.x)); sx++) {
					cells[sx + sz * SIDE + sy * SIDE * SIDE] |= OCCUPIED;
				}
			}
		}
	}

	@FunctionalInterface
	public interface BlockSampler {
		/**
		 * Returns false to skip the position. On true it must fill out through set, because one
		 * Cell is reused for every position and otherwise keeps the previous values.
		 */
		boolean sample(int x, int y, int z, Cell out);
	}

	public static final class Cell {
		private Vec3 offset;
		private boolean emptyCollision;
		private boolean drawnLate;

		public void set(Vec3 offset, boolean emptyCollision, boolean drawnLate) {
			this.offset = offset;
			this.emptyCollision = emptyCollision;
			this.drawnLate = drawnLate;
		}
	}
}
