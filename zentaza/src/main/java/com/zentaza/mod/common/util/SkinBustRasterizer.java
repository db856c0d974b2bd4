package com.zentaza.mod.common.util;

/**
 * Software renderer of a player skin: the skin's boxes are laid out as the standing player model
 * and drawn by {@link ModelMeshRasterizer}, with the same camera as a CPM model. Also holds the
 * 3x3 view math and the ARGB pixel arithmetic the rasterizers share.
 */
public final class SkinBustRasterizer
{
	/** Unit vector toward the light, in view space: from above, in front and a little right. */
	public static final double[] LIGHT = unit(0.2, 0.6, 0.75);

	/** Texture coordinates are pulled this far (in texels) into each face, so no edge bleeds. */
	private static final double UV_INSET = 0.01;

	private SkinBustRasterizer()
	{
	}

	/** The list bust of a 64x64 or 64x32 layout skin (any multiple of 64 wide), row-major ARGB. */
	public static int[] render(int[] skin, int skinW, int skinH, boolean slim, int width, int height)
	{
		return ModelMeshRasterizer.renderBust(mesh(skin, skinW, skinH, slim), width, height);
	}

	/** The standing player turned by yaw degrees, row-major ARGB. */
	public static int[] renderBody(int[] skin, int skinW, int skinH, boolean slim, int width, int height, int yaw)
	{
		return ModelMeshRasterizer.renderBody(mesh(skin, skinW, skinH, slim), width, height, yaw);
	}

	public static double[][] multiply(double[][] a, double[][] b)
	{
		double[][] result = new double[3][3];
		for(int row = 0; row < 3; row++)
			for(int column = 0; column < 3; column++)
				result[row][column] = a[row][0] * b[0][column] + a[row][1] * b[1][column]
					+ a[row][2] * b[2][column];
		return result;
	}

	/** Positive angles tip +Y toward +Z, the viewer, so the camera looks down on the model. */
	public static double[][] rotateX(double radians)
	{
		double c = Math.cos(radians), s = Math.sin(radians);
		return new double[][] {{1, 0, 0}, {0, c, -s}, {0, s, c}};
	}

	/** Positive angles turn +Z, the model's front, toward +X, the right of the picture. */
	public static double[][] rotateY(double radians)
	{
		double c = Math.cos(radians), s = Math.sin(radians);
		return new double[][] {{c, 0, s}, {0, 1, 0}, {-s, 0, c}};
	}

	public static double[] apply(double[][] m, double[] v)
	{
		return new double[] {
			m[0][0] * v[0] + m[0][1] * v[1] + m[0][2] * v[2],
			m[1][0] * v[0] + m[1][1] * v[1] + m[1][2] * v[2],
			m[2][0] * v[0] + m[2][1] * v[1] + m[2][2] * v[2]};
	}

	/** Red, green and blue multiplied by shade and capped at 255; alpha is kept. */
	public static int shaded(int argb, double shade)
	{
		int r = channel(((argb >> 16) & 0xFF) * shade);
		int g = channel(((argb >> 8) & 0xFF) * shade);
		int b = channel((argb & 0xFF) * shade);
		return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
	}

	/** Source-over compositing of unpremultiplied ARGB. */
	public static int over(int src, int dst)
	{
		int sa = src >>> 24;
		if(sa == 255)
			return src;
		if(sa == 0)
			return dst;
		int da = dst >>> 24;
		// The destination shows through by what the source leaves, for example 50% over opaque
		// keeps 50% of the destination colour.
		int rest = da * (255 - sa) / 255;
		int a = sa + rest;
		int r = ((((src >> 16) & 0xFF) * sa) + (((dst >> 16) & 0xFF) * rest)) / a;
		int g = ((((src >> 8) & 0xFF) * sa) + (((dst >> 8) & 0xFF) * rest)) / a;
		int b = (((src & 0xFF) * sa) + ((dst & 0xFF) * rest)) / a;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private static int channel(double value)
	{
		return (int)Math.max(0, Math.min(255, Math.round(value)));
	}

	private static double[] unit(double x, double y, double z)
	{
		double length = Math.sqrt(x * x + y * y + z * z);
		return new double[] {x / length, y / length, z / length};
	}

	/**
	 * The player model's boxes in model space (1/16 units, Y down, front toward -Z). A 64x32
	 * skin has no second layer but the hat, and its left limbs mirror the right ones.
	 */
	private static ModelMesh mesh(int[] skin, int skinW, int skinH, boolean slim)
	{
		if(skin == null || skinW < 64 || skinW % 64 != 0 || skinH != skinW && skinH != skinW / 2
			|| skin.length != skinW * skinH)
			throw new IllegalArgumentException("not a skin layout: " + skinW + "x" + skinH);
		boolean legacy = skinH != skinW;
		ModelMesh.Builder builder = new ModelMesh.Builder();
		double texture = legacy ? 32 : 64;
		double arm = slim ? 3 : 4;
		double armTop = slim ? 0.5 : 0;
		box(builder, texture, -4, -8, -4, 8, 8, 8, 0, 0, 0, false);
		box(builder, texture, -4, 0, -2, 8, 12, 4, 16, 16, 0, false);
		box(builder, texture, -4 - arm, armTop, -2, arm, 12, 4, 40, 16, 0, false);
		box(builder, texture, -3.9, 12, -2, 4, 12, 4, 0, 16, 0, false);
		if(legacy)
		{
			box(builder, texture, -4 - arm, armTop, -2, arm, 12, 4, 40, 16, 0, true);
			box(builder, texture, -3.9, 12, -2, 4, 12, 4, 0, 16, 0, true);
		}
		else
		{
			box(builder, texture, 4, armTop, -2, arm, 12, 4, 32, 48, 0, false);
			box(builder, texture, -0.1, 12, -2, 4, 12, 4, 16, 48, 0, false);
			box(builder, texture, -4, 0, -2, 8, 12, 4, 16, 32, 0.25, false);
			box(builder, texture, -4 - arm, armTop, -2, arm, 12, 4, 40, 32, 0.25, false);
			box(builder, texture, 4, armTop, -2, arm, 12, 4, 48, 48, 0.25, false);
			box(builder, texture, -3.9, 12, -2, 4, 12, 4, 0, 32, 0.25, false);
			box(builder, texture, -0.1, 12, -2, 4, 12, 4, 0, 48, 0.25, false);
		}
		box(builder, texture, -4, -8, -4, 8, 8, 8, 32, 0, 0.5, false);
		return builder.build(opaqueBase(skin, skinW, skinH, legacy), skinW, skinH);
	}

	/** The first layer is drawn opaque, as the game draws it: its alpha is forced to 255. */
	private static int[] opaqueBase(int[] skin, int skinW, int skinH, boolean legacy)
	{
		int[] pixels = skin.clone();
		int texel = skinW / 64;
		for(int y = 0; y < skinH; y++)
			for(int x = 0; x < skinW; x++)
			{
				int u = x / texel, v = y / texel;
				// Head (0,0)-(32,16), body, right arm and leg (0,16)-(64,32), left arm and leg
				// (16,48)-(48,64).
				if(v < 16 && u < 32 || v >= 16 && v < 32 || !legacy && v >= 48 && u >= 16 && u < 48)
					pixels[y * skinW + x] |= 0xFF000000;
			}
		return pixels;
	}

	/**
	 * One box of size w, h, d at (x, y, z), grown by inflate on every side, textured from (u, v)
	 * in the game's box layout. A mirrored box is the mirror image of this box across x = 0.
	 */
	private static void box(ModelMesh.Builder builder, double texture, double x, double y, double z,
		double w, double h, double d, double u, double v, double inflate, boolean mirror)
	{
		double x1 = x - inflate, x2 = x + w + inflate;
		double y1 = y - inflate, y2 = y + h + inflate;
		double z1 = z - inflate, z2 = z + d + inflate;
		double sign = mirror ? -1 : 1;
		double[][] c = {
			{x1, y1, z1}, {x2, y1, z1}, {x2, y2, z1}, {x1, y2, z1},
			{x1, y1, z2}, {x2, y1, z2}, {x2, y2, z2}, {x1, y2, z2}};
		// Front, back, right (-X), left (+X), top and bottom: each listed from the corner at the
		// region's top left, clockwise on the texture.
		face(builder, texture, sign, c[0], c[1], c[2], c[3], u + d, v + d, w, h);
		face(builder, texture, sign, c[5], c[4], c[7], c[6], u + 2 * d + w, v + d, w, h);
		face(builder, texture, sign, c[4], c[0], c[3], c[7], u, v + d, d, h);
		face(builder, texture, sign, c[1], c[5], c[6], c[2], u + d + w, v + d, d, h);
		face(builder, texture, sign, c[4], c[5], c[1], c[0], u + d, v, w, d);
		face(builder, texture, sign, c[7], c[6], c[2], c[3], u + d + w, v, w, d);
	}

	private static void face(ModelMesh.Builder builder, double texture, double sign, double[] p0, double[] p1,
		double[] p2, double[] p3, double u, double v, double w, double h)
	{
		float u0 = (float)((u + UV_INSET) / 64), u1 = (float)((u + w - UV_INSET) / 64);
		float v0 = (float)((v + UV_INSET) / texture), v1 = (float)((v + h - UV_INSET) / texture);
		vertex(builder, sign, p0, u0, v0);
		vertex(builder, sign, p1, u1, v0);
		vertex(builder, sign, p2, u1, v1);
		vertex(builder, sign, p3, u0, v1);
	}

	private static void vertex(ModelMesh.Builder builder, double sign, double[] p, float u, float v)
	{
		builder.vertex((float)(sign * p[0] / 16), (float)(p[1] / 16), (float)(p[2] / 16), u, v,
			0xFFFFFFFF, ModelMesh.Shading.TEXTURED);
	}
}
