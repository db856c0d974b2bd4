/*
 * An IOException that carries the rejected width, height and side limit; exceedsSide tells whether
 * either side is over maxSide, and only this package can construct it.
 */
package com.zentaza.mod.common.util;

import java.io.IOException;

public final class OversizedImageException extends IOException
{
	private final int width;
	private final int height;
	private final int maxSide;

	OversizedImageException(int width, int height, int maxSide)
	{
		super("Image dimensions exceed the configured limits");
		this.width = width;
		this.height = height;
		this.maxSide = maxSide;
	}

	public int width()
	{
		return this.width;
	}

	public int height()
	{
		return this.height;
	}

	public int maxSide()
	{
		return this.maxSide;
	}

	public boolean exceedsSide()
	{
		return this.width > this.maxSide || this.height > this.maxSide;
	}
}
