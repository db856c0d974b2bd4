/*
 * Holds quads as flat parallel arrays: each quad has 12 position floats, 8 UV floats, 4 ARGB
 * colors and one shading byte, plus an optional ARGB texture. Builder takes vertices one at a time
 * and groups every four into a quad, doubling its arrays up to MAX_QUADS. build trims the arrays
 * to the complete quads and drops a texture that fails validation. The texture array passed to
 * build is stored and returned by texture() as is.
 */
package com.zentaza.mod.common.util;

import java.util.Arrays;

public final class ModelMesh
{
	public static final int MAX_QUADS = 65_536;
	public static final int MAX_TEXTURE_SIDE = 8_192;
	private static final int POSITION_FLOATS = 12;
	private static final int UV_FLOATS = 8;

	/**
	 * Stored as ordinal bytes, so reordering constants changes the meaning of built meshes.
	 */
	public enum Shading
	{
		TEXTURED,
		TEXTURED_UNLIT,
		COLOR,
		COLOR_UNLIT
	}

	private final float[] positions;
	private final float[] uvs;
	private final int[] colors;
	private final byte[] shadings;
	private final int quadCount;
	private final int[] texture;
	private final int textureWidth;
	private final int textureHeight;

	private ModelMesh(float[] positions, float[] uvs, int[] colors, byte[] shadings,
		int quadCount, int[] texture, int textureWidth, int textureHeight)
	{
		this.positions = positions;
		this.uvs = uvs;
		this.colors = colors;
		this.shadings = shadings;
		this.quadCount = quadCount;
		this.texture = texture;
		this.textureWidth = textureWidth;
		this.textureHeight = textureHeight;
	}

	public int quadCount()
	{
		return this.quadCount;
	}

	public float position(int quad, int vertex, int axis)
	{
		// Example index: quad 2, vertex 1, axis 2 reads element 24 + 3 + 2 = 29.
		return this.positions[quad * POSITION_FLOATS + vertex * 3 + axis];
	}

	public float uv(int quad, int vertex, int axis)
	{
		return this.uvs[quad * UV_FLOATS + vertex * 2 + axis];
	}

	public int color(int quad, int vertex)
	{
		return this.colors[quad * 4 + vertex];
	}

	public Shading shading(int quad)
	{
		return Shading.values()[this.shadings[quad]];
	}

	public int[] texture()
	{
		return this.texture;
	}

	public int textureWidth()
	{
		return this.textureWidth;
	}

	public int textureHeight()
	{
		return this.textureHeight;
	}

	public static final class Builder
	{
		/**
		 * Initial capacity is 256 quads; the array lengths must stay in step.
		 */
		private float[] positions = new float[256 * POSITION_FLOATS];
		private float[] uvs = new float[256 * UV_FLOATS];
		private int[] colors = new int[256 * 4];
		private byte[] shadings = new byte[256];
		private int vertexCount;
		private boolean full;

		/**
		 * The shading byte is rewritten by every vertex, so the fourth vertex of a quad decides
		 * it.
		 */
		public void vertex(float x, float y, float z, float u, float v, int argb, Shading shading)
		{
			int quad = this.vertexCount / 4;
			// Once 65,536 quads are stored, further vertices are dropped and isFull turns true.
			if(quad >= MAX_QUADS)
			{
				this.full = true;
				return;
			}
			if(quad >= this.shadings.length)
			{
				// Doubling from 256 reaches exactly 65,536 (256 times 2^8), so the cap lands on a
				// doubling step.
				int size = Math.min(MAX_QUADS, this.shadings.length * 2);
				this.positions = Arrays.copyOf(this.positions, size * POSITION_FLOATS);
				this.uvs = Arrays.copyOf(this.uvs, size * UV_FLOATS);
				this.colors = Arrays.copyOf(this.colors, size * 4);
				this.shadings = Arrays.copyOf(this.shadings, size);
			}
			int vertex = this.vertexCount % 4;
			int p = quad * POSITION_FLOATS + vertex * 3;
			this.positions[p] = x;
			this.positions[p + 1] = y;
			this.positions[p + 2] = z;
			int t = quad * UV_FLOATS + vertex * 2;
			this.uvs[t] = u;
			this.uvs[t + 1] = v;
			this.colors[quad * 4 + vertex] = argb;
			this.shadings[quad] = (byte)shading.ordinal();
			this.vertexCount++;
		}

		public int quadCount()
		{
			return this.vertexCount / 4;
		}

		public boolean isFull()
		{
			return this.full;
		}

		public ModelMesh build(int[] texture, int textureWidth, int textureHeight)
		{
			// One to three trailing vertices of an unfinished quad are dropped.
			int quads = this.vertexCount / 4;
			// With each side at most 8,192, width times height is at most 67,108,864, which cannot
			// overflow an int; an invalid texture becomes an empty 0x0 one.
			boolean validTexture = texture != null && textureWidth > 0 && textureHeight > 0
				&& textureWidth <= MAX_TEXTURE_SIDE && textureHeight <= MAX_TEXTURE_SIDE
				&& texture.length == textureWidth * textureHeight;
			return new ModelMesh(
				Arrays.copyOf(this.positions, quads * POSITION_FLOATS),
				Arrays.copyOf(this.uvs, quads * UV_FLOATS),
				Arrays.copyOf(this.colors, quads * 4),
				Arrays.copyOf(this.shadings, quads),
				quads,
				validTexture ? texture : new int[0],
				validTexture ? textureWidth : 0,
				validTexture ? textureHeight : 0);
		}
	}
}
