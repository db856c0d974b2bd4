package com.zentaza.mod.common.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Bounded image decoding. The encoded size is capped, and the header's size is checked against
 * the side and pixel limits before any pixel is decoded. A JPEG is turned upright by its EXIF
 * orientation. The result is always TYPE_INT_ARGB.
 */
public final class SafeImageReader
{
	public static final int MAX_ENCODED_BYTES = 32 * 1024 * 1024;
	public static final int MAX_SIDE = 4096;
	public static final long MAX_PIXELS = 16_777_216L;
	/**
	 * A JPEG that cannot be decoded row by row (progressive or non-interleaved) keeps all its
	 * coefficients besides the picture, so it gets a quarter of the pixel budget.
	 */
	public static final long MAX_BUFFERED_PIXELS = MAX_PIXELS / 4;

	private SafeImageReader()
	{
	}

	/** Reads at most MAX_ENCODED_BYTES from the stream, which the caller still closes. */
	public static BufferedImage readPng(InputStream input) throws IOException
	{
		// One byte over the limit is read to tell a stream of exactly the limit from a larger one.
		byte[] encoded = input.readNBytes(MAX_ENCODED_BYTES + 1);
		if(encoded.length > MAX_ENCODED_BYTES)
			throw new IOException("Image is larger than " + MAX_ENCODED_BYTES + " bytes");
		return readPng(encoded);
	}

	/**
	 * Returns null when no decoder recognizes the bytes. Throws OversizedImageException when the
	 * header's size is over a limit.
	 */
	public static BufferedImage readPng(byte[] encoded) throws IOException
	{
		if(encoded == null || encoded.length > MAX_ENCODED_BYTES)
			throw new IOException("No image bytes, or more than " + MAX_ENCODED_BYTES);
		JpegHeader header = JpegHeader.read(encoded);
		// A memory cache, so decoding never writes a temporary file.
		try(ImageInputStream stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(encoded)))
		{
			Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
			if(!readers.hasNext())
				return null;
			ImageReader reader = readers.next();
			try
			{
				reader.setInput(stream, true, true);
				int width = reader.getWidth(0);
				int height = reader.getHeight(0);
				long budget = header.isJpeg() && !header.decodedRowByRow() ? MAX_BUFFERED_PIXELS : MAX_PIXELS;
				if(width > MAX_SIDE || height > MAX_SIDE || (long)width * height > budget)
					throw new OversizedImageException(width, height, MAX_SIDE);
				BufferedImage decoded = reader.read(0);
				if(header.isJpeg())
					decoded = JpegOrientation.upright(decoded, header.orientation());
				return RawArgbImages.toIntArgb(decoded);
			}
			finally
			{
				reader.dispose();
			}
		}
	}
}
