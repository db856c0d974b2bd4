/*
 * Redraws a decoded image into a new TYPE_INT_ARGB image so that EXIF orientations 2 to 8 come out
 * upright. A null image or an orientation of 1 or outside 1 to 8 is returned unchanged. Each
 * source row is read once, reversed if the orientation mirrors it, and then written either as a
 * row or as a column of the result.
 */
package com.zentaza.mod.common.util;

import java.awt.image.BufferedImage;

/** Lossless image transformations for the eight EXIF orientations. */
final class JpegOrientation
{
	private JpegOrientation()
	{
	}

	static BufferedImage upright(BufferedImage decoded, int orientation)
	{
		if(decoded == null || orientation <= JpegHeader.UPRIGHT || orientation > 8)
			return decoded;
		BufferedImage source = RawArgbImages.isRawGray(decoded) ? RawArgbImages.toIntArgb(decoded) : decoded;
		int width = source.getWidth();
		int height = source.getHeight();
		// Orientations 5 to 8 transpose the image, so the result's width is the source's height.
		boolean swapAxes = orientation >= 5;
		BufferedImage result = new BufferedImage(swapAxes ? height : width,
			swapAxes ? width : height, BufferedImage.TYPE_INT_ARGB);
		boolean flipX = orientation == 2 || orientation == 3 || orientation == 7 || orientation == 8;
		boolean bottomFirst = orientation == 3 || orientation == 4 || orientation == 6 || orientation == 7;
		int[] row = new int[width];
		for(int y = 0; y < height; y++)
		{
			source.getRGB(0, y, width, 1, row, 0, width);
			if(flipX)
			{
				for(int left = 0, right = width - 1; left < right; left++, right--)
				{
					int value = row[left];
					row[left] = row[right];
					row[right] = value;
				}
			}
			// For orientation 6 (swap, bottomFirst, no flip), source row 0 is written top to
			// bottom into the rightmost column.
			int targetRow = bottomFirst ? height - 1 - y : y;
			if(swapAxes)
				result.setRGB(targetRow, 0, 1, width, row, 0, 1);
			else
				result.setRGB(0, targetRow, width, 1, row, 0, width);
		}
		return result;
	}
}
