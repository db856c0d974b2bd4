package com.zentaza.mod.client.immersive;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ImmersiveSection {
	private static final Vec3 X = new Vec3(1, 0, 0);
	private static final Vec3 Y = new Vec3(0, 1, 0);

	private ImmersiveSection() {
	}

	/**
	 * Returns the outline where the plane {@code p·normal + distance = 0} cuts the box: the box's
	 * cross-section across the side's axis is projected along that axis onto the plane and clipped
	 * to the box's extent on it. Empty when the plane misses the box.
	 */
	public static List<Vec3> section(AABB area, double distance, Vec3 normal, Direction side) {
		Vec3 center = area.getCenter();
		// The plane misses when the centre's signed distance exceeds the box's half width along
		// the normal.
		if (Math.abs(center.dot(normal) + distance) > halfExtent(area, normal)) return List.of();

		Vec3 out = new Vec3(side.getStepX(), side.getStepY(), side.getStepZ());
		// The two in-face axes: X for Y faces and Y otherwise, with vertical perpendicular to
		// both.
		Vec3 horizontal = side.getAxis() == Direction.Axis.Y ? X : Y;
		Vec3 vertical = out.cross(horizontal);
		horizontal = horizontal.scale(halfExtent(area, horizontal));
		vertical = vertical.scale(halfExtent(area, vertical));
		// Moving p by (p·normal + distance) along inward lands it on the plane. out·normal must
		// not be zero.
		Vec3 inward = out.scale(1 / out.dot(normal));
		List<Vec3> patch = new ArrayList<>(4);
		for (Vec3 p : List.of(center.subtract(horizontal).subtract(vertical),
				center.add(horizontal).subtract(vertical),
				center.add(horizontal).add(vertical),
				center.subtract(horizontal).add(vertical))) {
			patch.add(p.subtract(inward.scale(p.dot(normal) + distance)));
		}
		Direction.Axis face = side.getAxis();
		// Clipping at both the min and max along the face axis keeps the outline inside the box
		// there.
		return clip(clip(patch, face, area.min(face), 1), face, area.max(face), -1);
	}

	/**
	 * Half the box's width when projected onto the axis.
	 */
	private static double halfExtent(AABB area, Vec3 axis) {
		return 0.5 * (area.getXsize() * Math.abs(axis.x)
				+ area.getYsize() * Math.abs(axis.y)
				+ area.getZsize() * Math.abs(axis.z));
	}

	/** Clips the polygon to where {@code direction * (coordinate - limit) >= 0}, keeping the vertex order. */
	private static List<Vec3> clip(List<Vec3> polygon, Direction.Axis axis, double limit, int direction) {
		if (polygon.isEmpty()) return polygon;
		List<Vec3> out = new ArrayList<>(polygon.size() + 1);
		Vec3 before = polygon.get(polygon.size() - 1);
		double oldDistance = direction * (before.get(axis) - limit);
		for (Vec3 corner : polygon) {
			double distance = direction * (corner.get(axis) - limit);
			// The edge crosses the limit. t = old / (old - new); from 2 to -1 this gives t = 2/3.
			if (oldDistance < 0 != distance < 0) {
				out.add(before.lerp(corner, oldDistance / (oldDistance - distance)));
			}
			if (distance >= 0) out.add(corner);
			before = corner;
			oldDistance = distance;
		}
		return out;
	}
}
