/*
 * Turns a projected frame into a flat float array of quads, with four floats per vertex (x, y, u,
 * v) and four vertices per quad. sheet collects the frame edges and each panel's edges, clamped to
 * the frame, as cut lines. It picks the part under the center of each resulting rectangle and
 * passes the rectangle to cells. cells splits it into pieces no larger than CELL and projects
 * every corner through the frame. above instead emits one unprojected quad covering the whole
 * image at a moved offset.
 */
package com.zentaza.mod.client.immersive;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * Builds the replacement sheet. The frame projects the points of each guide cell; this class turns those points into the flat quad stream
 * (x, y, u, v per vertex) used by the renderer.
 */
public final class ImmersiveMesh {
	/**
	 * Floats per vertex; Builder.add copies exactly this many from each source array.
	 */
	public static final int STRIDE = 4;
	public static final int QUAD = 4;
	/**
	 * Largest cell edge, in frame units, used when subdividing a rectangle.
	 */
	static final float CELL = 16.0F;

	private ImmersiveMesh() {
	}

	public static float[] sheet(ImmersiveFrame frame, float imageWidth, float imageHeight) {
		float scaleX = imageWidth / frame.width();
		float scaleY = imageHeight / frame.height();
		// TreeSet keeps cut lines sorted ascending and drops duplicates, so consecutive values
		// bound the grid rectangles.
		TreeSet<Float> columns = new TreeSet<>();
		TreeSet<Float> rows = new TreeSet<>();
		columns.add(0F);
		columns.add(frame.width());
		rows.add(0F);
		rows.add(frame.height());

		for (ImmersiveLayout.Panel panel : frame.panels()) {
			columns.add(clamp(panel.left(), frame.width()));
			columns.add(clamp(panel.right(), frame.width()));
			rows.add(clamp(panel.top(), frame.height()));
			rows.add(clamp(panel.bottom(), frame.height()));
		}

		Builder builder = new Builder();
		Float previousLeft = null;
		for (Float left : columns) {
			if (previousLeft != null) {
				Float previousTop = null;
				for (Float top : rows) {
					if (previousTop != null) {
						// The center lies strictly inside the rectangle, so it never sits on a cut
						// line shared with a neighbouring panel.
						int part = frame.partAt((previousLeft + left) / 2F, (previousTop + top) / 2F);
						cells(builder, frame, part, previousLeft, previousTop, left, top, scaleX, scaleY);
					}
					previousTop = top;
				}
			}
			previousLeft = left;
		}
		return builder.build();
	}

	public static float[] above(ImmersiveFrame frame, float imageWidth, float imageHeight, float movedX, float movedY) {
		float scaleX = imageWidth / frame.width();
		float scaleY = imageHeight / frame.height();
		float left = movedX * scaleX;
		float top = movedY * scaleY;
		// Texture v runs from 1 at the top to 0 at the bottom, the same flip used in cells.
		return new float[] {
				left, top, 0F, 1F,
				left, top + imageHeight, 0F, 0F,
				left + imageWidth, top + imageHeight, 1F, 0F,
				left + imageWidth, top, 1F, 1F
		};
	}

	private static void cells(Builder builder, ImmersiveFrame frame, int part, float left, float top, float right, float bottom, float scaleX, float scaleY) {
		// For example, a span of 40 units gives ceil(2.5) = 3 columns of about 13.33 each; the max
		// keeps at least one.
		int columns = Math.max(1, (int) Math.ceil((right - left) / CELL));
		int rows = Math.max(1, (int) Math.ceil((bottom - top) / CELL));
		float[][][] vertices = new float[columns + 1][rows + 1][];
		for (int column = 0; column <= columns; column++) {
			float modelX = left + (right - left) * column / columns;
			for (int row = 0; row <= rows; row++) {
				float modelY = top + (bottom - top) * row / rows;
				float[] projected = new float[4];
				// Corners that fail to project stay null and suppress every quad touching them.
				if (frame.project(part, modelX, modelY, projected)) {
					// Positions scale from frame units to image size, while u and v come from the
					// unprojected model point.
					projected[0] *= scaleX;
					projected[1] *= scaleY;
					projected[2] = modelX / frame.width();
					projected[3] = 1F - modelY / frame.height();
					vertices[column][row] = projected;
				}
			}
		}
		for (int column = 0; column < columns; column++) {
			for (int row = 0; row < rows; row++) {
				float[] first = vertices[column][row];
				float[] second = vertices[column][row + 1];
				// Corners go down the left edge, then back up the right, giving every quad the
				// same winding.
				float[] third = vertices[column + 1][row + 1];
				float[] fourth = vertices[column + 1][row];
				// A quad is only emitted when all four corners could be projected.
				if (first != null && second != null && third != null && fourth != null) {
					builder.add(first);
					builder.add(second);
					builder.add(third);
					builder.add(fourth);
				}
			}
		}
	}

	private static float clamp(float value, float size) {
		return Math.max(0F, Math.min(size, value));
	}

	private static final class Builder {
		private float[] data = new float[1024];
		private int size;

		void add(float[] source) {
			// Sizes grow in steps of STRIDE and 1024 is a multiple of it, so a single doubling
			// always makes room.
			if (size + STRIDE > data.length) {
				data = Arrays.copyOf(data, data.length * 2);
			}
			System.arraycopy(source, 0, data, size, STRIDE);
			size += STRIDE;
		}

		float[] build() {
			// Trims the spare capacity so the length is exactly the written float count.
			return Arrays.copyOf(data, size);
		}
	}
}
