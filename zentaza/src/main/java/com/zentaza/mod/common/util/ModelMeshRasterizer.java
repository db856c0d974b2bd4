/*
 * Software-renders a ModelMesh into a row-major ARGB int array, either as a bust or as a whole
 * body turned by a yaw angle. draw scales each vertex by 16, flips Y about 24 and negates Z, then
 * applies a 7 degree tilt and the yaw through SkinBustRasterizer. It chooses a zoom that fits the
 * model and sorts quads back to front by average depth. Each quad is then drawn as two triangles
 * through rasterize, which keeps a depth buffer, applies texture and tint, and blends translucent
 * pixels. Lit shading kinds are darkened by their normal's angle to SkinBustRasterizer.LIGHT.
 */
package com.zentaza.mod.common.util;

import java.util.Arrays;

public final class ModelMeshRasterizer
{
	private static final double BUST_WINDOW = 15.46875;
	private static final double MAX_BUST_SHRINK = 1.6;
	private static final double MAX_BODY_SHRINK = 4.0;
	/**
	 * Model units added around the extents before fitting.
	 */
	private static final double FIT_MARGIN = 0.75;
	/**
	 * Lets samples lying exactly on the shared diagonal pass for both triangles.
	 */
	private static final double EDGE_EPSILON = 1e-7;

	private ModelMeshRasterizer()
	{
	}

	public static int[] renderBust(ModelMesh mesh, int width, int height)
	{
		// The cut height 17.5 lands on the bottom edge at the horizontal center, and the view is
		// turned 28 degrees.
		return draw(mesh, width, height, 17.5, 0.06464646464646465 * height, 28.0, false);
	}

	public static int[] renderBody(ModelMesh mesh, int width, int height, double yawDegrees)
	{
		// At zoom height/34, about 34 model units span the picture height before shrinking.
		return draw(mesh, width, height, -0.8, height / 34.0, yawDegrees, true);
	}

	private static int[] draw(ModelMesh mesh, int width, int height, double cut, double zoom,
		double yawDegrees, boolean wholeBody)
	{
		// The 1 to 1,024 bounds keep width*height and the depth buffer at most about one million
		// entries.
		if(width < 1 || height < 1 || width > 1_024 || height > 1_024)
			throw new IllegalArgumentException("picture size out of range: " + width + "x" + height);
		if(mesh == null)
			throw new IllegalArgumentException("no mesh");
		int[] out = new int[width * height];
		int quadCount = mesh.quadCount();
		// An empty mesh yields an all-zero, fully transparent picture.
		if(quadCount == 0)
			return out;
		double[][] transform = SkinBustRasterizer.multiply(
			SkinBustRasterizer.rotateX(Math.toRadians(7.0)),
			SkinBustRasterizer.rotateY(Math.toRadians(yawDegrees)));
		double[] cutCenter = SkinBustRasterizer.apply(transform, new double[] {0.0, cut, 0.0});
		double[] transformed = new double[quadCount * 12];
		double maxY = Double.NEGATIVE_INFINITY;
		double maxDX = 0.0;
		for(int quad = 0; quad < quadCount; quad++)
			for(int vertex = 0; vertex < 4; vertex++)
			{
				double[] p = SkinBustRasterizer.apply(transform, new double[] {
					mesh.position(quad, vertex, 0) * 16.0,
					24.0 - mesh.position(quad, vertex, 1) * 16.0,
					-mesh.position(quad, vertex, 2) * 16.0});
				int offset = quad * 12 + vertex * 3;
				transformed[offset] = p[0];
				transformed[offset + 1] = p[1];
				transformed[offset + 2] = p[2];
				maxY = Math.max(maxY, p[1]);
				maxDX = Math.max(maxDX, Math.abs(p[0] - cutCenter[0]));
			}
		// Zoom out just enough for the model to fit, within the allowed limit.
		double usableHeight = height / zoom;
		// For height 100 in body mode, usableHeight is 34; an extent of 40 above the cut gives
		// shrink 40/34, about 1.18.
		double plannedShrink = (maxY + FIT_MARGIN - cutCenter[1]) / usableHeight;
		if(wholeBody)
			plannedShrink = Math.max(plannedShrink, 2 * (maxDX + FIT_MARGIN) / (width / zoom));
		// Shrink stays between 1 and the mode's limit, so the view never zooms in, and a model
		// beyond the limit is clipped.
		double shrink = Math.min(wholeBody ? MAX_BODY_SHRINK : MAX_BUST_SHRINK,
			Math.max(1.0, plannedShrink));
		zoom /= shrink;
		Integer[] order = new Integer[quadCount];
		double[] depths = new double[quadCount];
		for(int i = 0; i < quadCount; i++)
		{
			order[i] = i;
			int offset = i * 12;
			depths[i] = (transformed[offset + 2] + transformed[offset + 5]
				+ transformed[offset + 8] + transformed[offset + 11]) / 4.0;
		}
		// Larger z is nearer (see the depth test), so sorting ascending draws far quads first and
		// lets translucent ones blend over what lies behind.
		Arrays.sort(order, (a, b) -> Double.compare(depths[a], depths[b]));
		double[] depth = new double[width * height];
		// Negative infinity lets the first sample at each pixel pass.
		Arrays.fill(depth, Double.NEGATIVE_INFINITY);
		double[] screenX = new double[4], screenY = new double[4], screenZ = new double[4];
		double[] u = new double[4], v = new double[4];
		for(int quad : order)
		{
			int offset = quad * 12;
			for(int vertex = 0; vertex < 4; vertex++)
			{
				screenX[vertex] = width / 2.0 + (transformed[offset + vertex * 3] - cutCenter[0]) * zoom;
				// Screen Y grows downward, so the cut height sits on the bottom edge.
				screenY[vertex] = height - (transformed[offset + vertex * 3 + 1] - cutCenter[1]) * zoom;
				screenZ[vertex] = transformed[offset + vertex * 3 + 2];
				u[vertex] = mesh.uv(quad, vertex, 0);
				v[vertex] = mesh.uv(quad, vertex, 1);
			}
			ModelMesh.Shading kind = mesh.shading(quad);
			boolean textured = kind == ModelMesh.Shading.TEXTURED
				|| kind == ModelMesh.Shading.TEXTURED_UNLIT;
			// Textured quads are skipped when build rejected the texture.
			if(textured && mesh.textureWidth() == 0)
				continue;
			double shade = kind == ModelMesh.Shading.TEXTURED || kind == ModelMesh.Shading.COLOR
				? shade(transformed, offset) : 1.0;
			// Only vertex 0's color tints the whole quad.
			int tint = mesh.color(quad, 0);
			// The quad is split along the diagonal from vertex 0 to vertex 2.
			rasterize(mesh, out, depth, width, height, screenX, screenY, screenZ, u, v,
				0, 1, 2, textured, shade, tint);
			rasterize(mesh, out, depth, width, height, screenX, screenY, screenZ, u, v,
				0, 2, 3, textured, shade, tint);
		}
		return out;
	}

	/**
	 * Computes the normal as the cross product of edges 0→1 and 0→2; if that is degenerate, it
	 * retries with vertices 1, 2 and 3, and otherwise returns full brightness.
	 */
	private static double shade(double[] transformed, int offset)
	{
		double ax = transformed[offset + 3] - transformed[offset];
		double ay = transformed[offset + 4] - transformed[offset + 1];
		double az = transformed[offset + 5] - transformed[offset + 2];
		double bx = transformed[offset + 6] - transformed[offset];
		double by = transformed[offset + 7] - transformed[offset + 1];
		double bz = transformed[offset + 8] - transformed[offset + 2];
		double nx = ay * bz - az * by;
		double ny = az * bx - ax * bz;
		double nz = ax * by - ay * bx;
		double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
		if(length < 1e-12)
		{
			ax = transformed[offset + 6] - transformed[offset + 3];
			ay = transformed[offset + 7] - transformed[offset + 4];
			az = transformed[offset + 8] - transformed[offset + 5];
			bx = transformed[offset + 9] - transformed[offset + 3];
			by = transformed[offset + 10] - transformed[offset + 4];
			bz = transformed[offset + 11] - transformed[offset + 5];
			nx = ay * bz - az * by;
			ny = az * bx - ax * bz;
			nz = ax * by - ay * bx;
			length = Math.sqrt(nx * nx + ny * ny + nz * nz);
			if(length < 1e-12)
				return 1.0;
		}
		// Turning the normal toward +z makes the result independent of vertex winding.
		if(nz < 0.0)
		{
			nx = -nx;
			ny = -ny;
			nz = -nz;
		}
		double[] light = SkinBustRasterizer.LIGHT;
		double lit = (nx * light[0] + ny * light[1] + nz * light[2]) / length;
		// Ambient 0.42 plus diffuse 0.68: a face turned away gets 0.42, and lit values from about
		// 0.853 up clamp to 1.0.
		return Math.min(1.0, 0.42 + 0.68 * Math.max(0.0, lit));
	}

	private static void rasterize(ModelMesh mesh, int[] pixels, double[] depth, int width,
		int height, double[] x, double[] y, double[] z, double[] u, double[] v,
		int a, int b, int c, boolean textured, double shade, int tint)
	{
		// Twice the signed area; it is also the denominator that normalizes the barycentric
		// weights.
		double area = (x[b] - x[a]) * (y[c] - y[a]) - (y[b] - y[a]) * (x[c] - x[a]);
		if(Math.abs(area) < 1e-9)
			return;
		int minX = (int)Math.max(0.0, Math.floor(Math.min(x[a], Math.min(x[b], x[c]))));
		int maxX = (int)Math.min(width - 1, Math.ceil(Math.max(x[a], Math.max(x[b], x[c]))));
		int minY = (int)Math.max(0.0, Math.floor(Math.min(y[a], Math.min(y[b], y[c]))));
		int maxY = (int)Math.min(height - 1, Math.ceil(Math.max(y[a], Math.max(y[b], y[c]))));
		int textureWidth = mesh.textureWidth(), textureHeight = mesh.textureHeight();
		int[] texture = mesh.texture();
		for(int py = minY; py <= maxY; py++)
			for(int px = minX; px <= maxX; px++)
			{
				double sampleX = px + 0.5, sampleY = py + 0.5;
				// Weights are taken at pixel centers; wc follows from the weights summing to 1.
				double wa = ((x[b] - sampleX) * (y[c] - sampleY) - (y[b] - sampleY) * (x[c] - sampleX)) / area;
				double wb = ((x[c] - sampleX) * (y[a] - sampleY) - (y[c] - sampleY) * (x[a] - sampleX)) / area;
				double wc = 1.0 - wa - wb;
				if(wa < -EDGE_EPSILON || wb < -EDGE_EPSILON || wc < -EDGE_EPSILON)
					continue;
				double sample = wa * z[a] + wb * z[b] + wc * z[c];
				int pixel = py * width + px;
				// Equal depth passes, so a later quad at the same depth overwrites.
				if(sample < depth[pixel])
					continue;
				int source;
				if(textured)
				{
					// UVs are fractions of the texture, scaled to texels and clamped to its edges.
					int tx = (int)Math.floor((wa * u[a] + wb * u[b] + wc * u[c]) * textureWidth);
					int ty = (int)Math.floor((wa * v[a] + wb * v[b] + wc * v[c]) * textureHeight);
					tx = Math.max(0, Math.min(textureWidth - 1, tx));
					ty = Math.max(0, Math.min(textureHeight - 1, ty));
					source = tinted(texture[ty * textureWidth + tx], tint);
				}
				else
					source = tint;
				int alpha = source >>> 24;
				if(alpha == 0)
					continue;
				source = SkinBustRasterizer.shaded(source, shade);
				// Only opaque pixels write depth; translucent ones blend over the current color
				// and leave depth unchanged.
				if(alpha == 255)
				{
					pixels[pixel] = source;
					depth[pixel] = sample;
				}
				else
					pixels[pixel] = SkinBustRasterizer.over(source, pixels[pixel]);
			}
	}

	/**
	 * Multiplies each channel and divides by 255, so 200 tinted by 128 gives 25,600/255, which is
	 * 100; a white tint returns the input.
	 */
	private static int tinted(int argb, int tint)
	{
		if(tint == 0xFFFFFFFF)
			return argb;
		int a = (argb >>> 24) * (tint >>> 24) / 255;
		int r = ((argb >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255;
		int g = ((argb >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255;
		int b = (argb & 0xFF) * (tint & 0xFF) / 255;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}
