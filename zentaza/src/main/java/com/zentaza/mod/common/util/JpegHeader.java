/*
 * Scans a JPEG's marker segments from the start-of-image marker and reads two things: the EXIF
 * orientation and whether the first frame can be decoded row by row. The scan stops at
 * end-of-image, at the first start-of-scan, or at the first malformed segment. The orientation
 * comes from the first APP1 segment that carries an Exif header; orientationOf walks that
 * segment's TIFF directory, and unsignedShort and unsignedInt do all multi-byte reads.
 * decodedRowByRow is true only when the first frame marker is C0 or C1 and the first scan covers
 * exactly that frame's component count. Input that does not start with the SOI marker gets the
 * shared NOT_A_JPEG result.
 */
package com.zentaza.mod.common.util;

/** Minimal JPEG marker scanner that reads the EXIF orientation and whether the first frame can be decoded row by row. */
final class JpegHeader
{
	/**
	 * Orientation value returned whenever no usable EXIF orientation is found.
	 */
	static final int UPRIGHT = 1;

	private static final JpegHeader NOT_A_JPEG = new JpegHeader(false, UPRIGHT, false);
	private static final int START_OF_IMAGE = 0xD8;
	private static final int END_OF_IMAGE = 0xD9;
	private static final int START_OF_SCAN = 0xDA;
	private static final int APP1 = 0xE1;
	private static final int BASELINE_FRAME = 0xC0;
	private static final int EXTENDED_SEQUENTIAL_FRAME = 0xC1;
	private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};
	private static final int ORIENTATION_TAG = 0x0112;
	private static final int TIFF_SHORT = 3;
	/**
	 * Caps loop iterations, counting 0xFF fill bytes and standalone markers as well as
	 * length-bearing segments.
	 */
	private static final int MAX_SEGMENTS = 1024;

	private final boolean jpeg;
	private final int orientation;
	private final boolean decodedRowByRow;

	private JpegHeader(boolean jpeg, int orientation, boolean decodedRowByRow)
	{
		this.jpeg = jpeg;
		this.orientation = orientation;
		this.decodedRowByRow = decodedRowByRow;
	}

	boolean isJpeg()
	{
		return this.jpeg;
	}

	int orientation()
	{
		return this.orientation;
	}

	boolean decodedRowByRow()
	{
		return this.decodedRowByRow;
	}

	static JpegHeader read(byte[] encoded)
	{
		if(encoded == null || encoded.length < 4 || (encoded[0] & 0xFF) != 0xFF
			|| (encoded[1] & 0xFF) != START_OF_IMAGE)
			return NOT_A_JPEG;

		int offset = 2;
		int orientation = UPRIGHT;
		boolean exif = false;
		int firstFrame = -1;
		int firstFrameComponents = -1;
		int firstScanComponents = -1;

		// Needing four bytes ensures the marker pair and the two-byte length can both be read.
		for(int segment = 0; segment < MAX_SEGMENTS && offset + 4 <= encoded.length; segment++)
		{
			if((encoded[offset] & 0xFF) != 0xFF)
				break;
			int marker = encoded[offset + 1] & 0xFF;
			// A 0xFF after 0xFF is fill; advancing one byte makes the next iteration read the
			// following pair.
			if(marker == 0xFF)
			{
				offset++;
				continue;
			}
			if(marker == END_OF_IMAGE)
				break;
			// TEM (0x01), RST0 to RST7 and SOI carry no length field, so only the two marker bytes
			// are skipped.
			if(marker == 0x01 || marker >= 0xD0 && marker <= START_OF_IMAGE)
			{
				offset += 2;
				continue;
			}

			// The big-endian length counts its own two bytes, so a segment at offset 2 with length
			// 16 ends at 20.
			int length = unsignedShort(encoded, offset + 2, false);
			int next = offset + 2 + length;
			if(length < 2 || next > encoded.length)
				break;
			int payload = offset + 4;
			// Entropy-coded data follows SOS, so the scan ends here; the payload's first byte is
			// the scan's component count.
			if(marker == START_OF_SCAN)
			{
				if(next - payload >= 1)
					firstScanComponents = encoded[payload] & 0xFF;
				break;
			}
			if(marker == APP1 && !exif && startsWithExifHeader(encoded, payload, next))
			{
				exif = true;
				orientation = orientationOf(encoded, payload + EXIF_HEADER.length, next);
			}
			else if(isFrame(marker) && firstFrame < 0 && next - payload >= 6)
			{
				// A frame payload holds precision (1 byte), height (2), width (2) and then the
				// component count at byte 5.
				firstFrame = marker;
				firstFrameComponents = encoded[payload + 5] & 0xFF;
			}
			offset = next;
		}
		boolean baseline = firstFrame == BASELINE_FRAME || firstFrame == EXTENDED_SEQUENTIAL_FRAME;
		return new JpegHeader(true, orientation, baseline && firstFrameComponents > 0
			&& firstScanComponents == firstFrameComponents);
	}

	/**
	 * SOF markers run from C0 to CF, minus C4 (DHT), C8 (reserved JPG) and CC (DAC).
	 */
	private static boolean isFrame(int marker)
	{
		return marker >= BASELINE_FRAME && marker <= 0xCF
			&& marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
	}

	private static boolean startsWithExifHeader(byte[] data, int offset, int end)
	{
		if(end - offset < EXIF_HEADER.length)
			return false;
		for(int i = 0; i < EXIF_HEADER.length; i++)
			if(data[offset + i] != EXIF_HEADER[i])
				return false;
		return true;
	}

	/**
	 * The TIFF header is the byte order ("II" little or "MM" big), the magic 42, then the offset
	 * of IFD0 counted from the header start.
	 */
	private static int orientationOf(byte[] data, int tiff, int end)
	{
		if(end - tiff < 8)
			return UPRIGHT;
		boolean littleEndian;
		if(data[tiff] == 'I' && data[tiff + 1] == 'I')
			littleEndian = true;
		else if(data[tiff] == 'M' && data[tiff + 1] == 'M')
			littleEndian = false;
		else
			return UPRIGHT;
		if(unsignedShort(data, tiff + 2, littleEndian) != 42)
			return UPRIGHT;

		long directoryOffset = unsignedInt(data, tiff + 4, littleEndian);
		// The offset must leave room for IFD0's two-byte entry count inside the segment.
		if(directoryOffset < 8 || directoryOffset > end - tiff - 2)
			return UPRIGHT;
		int directory = tiff + (int)directoryOffset;
		int entries = unsignedShort(data, directory, littleEndian);
		for(int i = 0; i < entries; i++)
		{
			// Each directory entry is 12 bytes: tag, type, count and a four-byte value field.
			int entry = directory + 2 + i * 12;
			if(entry + 12 > end)
				return UPRIGHT;
			if(unsignedShort(data, entry, littleEndian) != ORIENTATION_TAG)
				continue;
			// The orientation must be one SHORT, which sits in the first two bytes of the value
			// field.
			if(unsignedShort(data, entry + 2, littleEndian) != TIFF_SHORT
				|| unsignedInt(data, entry + 4, littleEndian) != 1)
				return UPRIGHT;
			int value = unsignedShort(data, entry + 8, littleEndian);
			return value >= 1 && value <= 8 ? value : UPRIGHT;
		}
		return UPRIGHT;
	}

	private static int unsignedShort(byte[] data, int offset, boolean littleEndian)
	{
		int a = data[offset] & 0xFF;
		int b = data[offset + 1] & 0xFF;
		return littleEndian ? (b << 8 | a) : (a << 8 | b);
	}

	/**
	 * Reads two halves through unsignedShort; in big-endian order the bytes 00 00 00 08 give high
	 * 0 and low 8, which is 8.
	 */
	private static long unsignedInt(byte[] data, int offset, boolean littleEndian)
	{
		long low = unsignedShort(data, littleEndian ? offset : offset + 2, littleEndian);
		long high = unsignedShort(data, littleEndian ? offset + 2 : offset, littleEndian);
		return high << 16 | low;
	}
}
