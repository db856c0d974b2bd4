package com.zentaza.mod.client.immersive;

import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * One frame's projection of the canvas. At rest the canvas is a sheet {@code depth} in front of the
 * rest camera that exactly fills its view; every panel swings back about its edge nearer the
 * canvas centre, by {@code tilt} of {@link #TURN} degrees. rigToCamera carries that picture into
 * the current camera, whose vertical field of view is {@code fov}.
 * <p>
 * Parts: -1 is the sheet outside every panel, 0..n-1 the panels, -2 none.
 */
public final class ImmersiveFrame {
	private static final float TURN = 20.0F;
	// The game camera's near plane; points closer than this are behind it.
	private static final float NEAR = 0.05F;

	private final float width;
	private final float height;
	private final List<ImmersiveLayout.Panel> panels;
	// Pixels per unit of tan on the screen, the same both ways since canvas and window share aspect.
	private final float focal;
	// Per part (index part + 1): camera-space point of canvas (0, 0) and the steps per canvas pixel.
	private final Vector3f[] origins;
	private final Vector3f[] acrosses;
	private final Vector3f[] downs;

	public ImmersiveFrame(float canvasWidth, float canvasHeight, float fov, float depth, float unitsPerPixel,
			Matrix4f rigToCamera, List<ImmersiveLayout.Panel> panels, float tilt) {
		this.width = canvasWidth;
		this.height = canvasHeight;
		this.panels = panels;
		this.focal = canvasHeight / 2.0F / (float) Math.tan(Math.toRadians(fov) / 2.0);
		int parts = panels.size() + 1;
		origins = new Vector3f[parts];
		acrosses = new Vector3f[parts];
		downs = new Vector3f[parts];
		double angle = Math.toRadians(TURN * tilt);
		for (int part = -1; part < panels.size(); part++) {
			// The pivot is the canvas x that stays on the sheet; side is -1 for a panel left of the
			// centre, whose left edge goes back, and 1 for one right of it.
			float pivot = 0.0F;
			float side = 0.0F;
			if (part >= 0) {
				ImmersiveLayout.Panel panel = panels.get(part);
				float middle = (panel.left() + panel.right()) / 2.0F;
				side = middle < canvasWidth / 2.0F ? -1.0F : middle > canvasWidth / 2.0F ? 1.0F : 0.0F;
				pivot = side < 0.0F ? panel.right() : panel.left();
			}
			// The sheet, and a panel centred on it, stay flat.
			double turn = side == 0.0F ? 0.0 : angle;
			Vector3f across = new Vector3f((float) Math.cos(turn) * unitsPerPixel, 0.0F,
					-side * (float) Math.sin(turn) * unitsPerPixel);
			Vector3f origin = new Vector3f((pivot - canvasWidth / 2.0F) * unitsPerPixel,
					canvasHeight / 2.0F * unitsPerPixel, -depth).fma(-pivot, across);
			origins[part + 1] = rigToCamera.transformPosition(origin);
			acrosses[part + 1] = rigToCamera.transformDirection(across);
			downs[part + 1] = rigToCamera.transformDirection(new Vector3f(0.0F, -unitsPerPixel, 0.0F));
		}
	}

	public float width() {
		return width;
	}

	public float height() {
		return height;
	}

	public List<ImmersiveLayout.Panel> panels() {
		return panels;
	}

	/** The panel holding the canvas point, or -1 for the sheet. */
	public int partAt(float x, float y) {
		for (int i = 0; i < panels.size(); i++) {
			ImmersiveLayout.Panel panel = panels.get(i);
			if (x >= panel.left() && x < panel.right() && y >= panel.top() && y < panel.bottom()) {
				return i;
			}
		}
		return -1;
	}

	/** Screen point of a canvas point laid on the part; false when it lies behind the camera. */
	public boolean project(int part, float x, float y, float[] out) {
		Vector3f point = new Vector3f(origins[part + 1]).fma(x, acrosses[part + 1]).fma(y, downs[part + 1]);
		if (point.z > -NEAR) {
			return false;
		}
		out[0] = width / 2.0F + focal * point.x / -point.z;
		out[1] = height / 2.0F - focal * point.y / -point.z;
		return true;
	}

	/**
	 * Canvas point under a screen point. With part -2 the nearest part whose own area is hit wins;
	 * with a given part its plane is hit wherever the point lands. Returns the part, or -2 on a miss.
	 */
	public int unproject(float x, float y, int part, float[] found) {
		if (part != -2) {
			return hit(x, y, part, found) < 0.0F ? -2 : part;
		}
		int best = -2;
		float nearest = Float.MAX_VALUE;
		float[] point = new float[2];
		for (int candidate = -1; candidate < panels.size(); candidate++) {
			float distance = hit(x, y, candidate, point);
			if (distance < 0.0F || distance >= nearest || partAt(point[0], point[1]) != candidate
					|| point[0] < 0.0F || point[0] > width || point[1] < 0.0F || point[1] > height) {
				continue;
			}
			nearest = distance;
			best = candidate;
			found[0] = point[0];
			found[1] = point[1];
		}
		return best;
	}

	/** The same hovered part in this frame: the sheet stays the sheet, a panel is found again by value. */
	public int partFrom(ImmersiveFrame previous, int part) {
		if (part < 0) {
			return part;
		}
		int index = part < previous.panels.size() ? panels.indexOf(previous.panels.get(part)) : -1;
		return index < 0 ? -2 : index;
	}

	// Intersects the view ray of the screen point with the part's plane; the canvas point goes to
	// found and the ray length is returned, or -1 when the plane is parallel or behind the camera.
	private float hit(float x, float y, int part, float[] found) {
		Vector3f ray = new Vector3f((x - width / 2.0F) / focal, (height / 2.0F - y) / focal, -1.0F);
		Vector3f across = acrosses[part + 1];
		Vector3f down = downs[part + 1];
		// Solves origin + a·across + b·down = t·ray for (a, b, t).
		Matrix3f system = new Matrix3f(across, down, new Vector3f(ray).negate());
		if (Math.abs(system.determinant()) < 1.0e-12F) {
			return -1.0F;
		}
		Vector3f solved = system.invert().transform(new Vector3f(origins[part + 1]).negate());
		// The ray has z = -1, so t is also the depth in front of the camera.
		if (solved.z < NEAR) {
			return -1.0F;
		}
		found[0] = solved.x;
		found[1] = solved.y;
		return solved.z;
	}
}
