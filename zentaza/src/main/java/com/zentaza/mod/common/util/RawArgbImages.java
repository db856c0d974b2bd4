/*
 * Converts BufferedImages to TYPE_INT_ARGB one row at a time. Gray images with a component color
 * model are read as raw samples, each sample is scaled to 8 bits, and the gray value is copied
 * into red, green and blue. All other image types go through getRGB.
 */
package com.zentaza.mod.common.util;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.Raster;

/** Conversions to TYPE_INT_ARGB images. */
public final class RawArgbImages
{
	private RawArgbImages()
	{
	}

	/** Returns the image itself if it is already TYPE_INT_ARGB, otherwise a TYPE_INT_ARGB copy. */
	public static BufferedImage toIntArgb(BufferedImage source)
	{
		// The same instance is returned here, so writes to the result also change the source.
		if(source.getType() == BufferedImage.TYPE_INT_ARGB)
			return source;
		return isRawGray(source) ? copyGray(source) : copyArgb(source);
	}

	/** Recognizes unpremultiplied gray images, with or without alpha, backed by a component color model. */
	public static boolean isRawGray(BufferedImage image)
	{
		ColorModel model = image.getColorModel();
		return model instanceof ComponentColorModel
			&& model.getColorSpace().getType() == ColorSpace.TYPE_GRAY
			&& !model.isAlphaPremultiplied()
			&& model.getNumComponents() == (model.hasAlpha() ? 2 : 1)
			&& image.getRaster().getNumBands() == model.getNumComponents();
	}

	/**
	 * Images without alpha get full opacity, 255, for every pixel.
	 */
	private static BufferedImage copyGray(BufferedImage source)
	{
		int width = source.getWidth(), height = source.getHeight();
		ColorModel model = source.getColorModel();
		boolean alpha = model.hasAlpha();
		int grayBits = model.getComponentSize(0);
		int alphaBits = alpha ? model.getComponentSize(1) : 0;
		Raster raster = source.getRaster();
		BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int[] gray = new int[width], alphas = new int[width], row = new int[width];
		for(int y = 0; y < height; y++)
		{
			raster.getSamples(0, y, width, 1, 0, gray);
			if(alpha)
				raster.getSamples(0, y, width, 1, 1, alphas);
			for(int x = 0; x < width; x++)
			{
				int g = to8Bits(gray[x], grayBits), a = alpha ? to8Bits(alphas[x], alphaBits) : 0xFF;
				row[x] = a << 24 | g << 16 | g << 8 | g;
			}
			copy.setRGB(0, y, width, 1, row, 0, width);
		}
		return copy;
	}

	/**
	 * Wider samples keep their top 8 bits (16-bit 0xABCD gives 0xAB); narrower ones scale with
	 * rounding, so 4-bit 7 gives 1,792/15, which is 119, and 0 bits give 0.
	 */
	private static int to8Bits(int sample, int bits)
	{
		if(bits == 8)
			return sample & 0xFF;
		if(bits > 8)
			return (sample >>> (bits - 8)) & 0xFF;
		int maximum = (1 << bits) - 1;
		return maximum <= 0 ? 0 : (sample * 255 + maximum / 2) / maximum;
	}

	private static BufferedImage copyArgb(BufferedImage source)
	{
		int width = source.getWidth(), height = source.getHeight();
		BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int[] row = new int[width];
		for(int y = 0; y < height; y++)
		{
			source.getRGB(0, y, width, 1, row, 0, width);
			copy.setRGB(0, y, width, 1, row, 0, width);
		}
		return copy;
	}
}
