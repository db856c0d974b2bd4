/*
 * Decodes a GIF held fully in memory into one tall ARGB atlas, with one horizontal band per frame,
 * plus the delay of each frame. parse walks the block structure once. It checks sizes and limits
 * and records the byte offsets of palettes and image data without decoding them. decode then
 * replays the frames in order on one full-size canvas: it applies the previous frame's disposal,
 * LZW-decodes and draws the frame, and shrinks the canvas when the atlas would exceed its limits.
 * The canvas and the disposal backup carry state between frames, so frames must be composed in
 * stream order.
 */
package com.zentaza.mod.common.util;

import com.zentaza.mod.common.data.AnimationMetadata;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Bounded GIF decoder that composes every frame and scales the animation down into a single atlas. */
public final class ScaledGifDecoder implements GifDecoder {
	public static final ScaledGifDecoder INSTANCE = new ScaledGifDecoder();
	public static final int MAX_ENCODED_BYTES = 32 * 1024 * 1024;
	public static final int MAX_CANVAS_SIDE = 4096;
	public static final int MAX_FRAMES = 1024;
	/**
	 * Equals 2^29 canvas pixels summed over all frames; a 4096×4096 canvas therefore allows at
	 * most 32 frames.
	 */
	public static final long MAX_COMPOSED_PIXELS = 536_870_912L;
	public static final int MAX_FRAME_SIDE = 1024;
	/**
	 * At four bytes per ARGB pixel this is the 64 MB named in the error that decode raises.
	 */
	public static final long MAX_ATLAS_PIXELS = 16_777_216L;

	private static final int MIN_DELAY_MS = 20;
	private static final int MAX_DELAY_MS = 60_000;
	private static final int DEFAULT_DELAY_MS = 100;
	/**
	 * Twelve-bit ceiling on LZW codes; it sizes the code tables and caps the growth of codeSize.
	 */
	private static final int MAX_LZW_CODES = 1 << 12;

	private ScaledGifDecoder() {
	}

	@Override
	public DecodedGif decode(final InputStream input) throws IOException {
		// Reads one byte past the limit, so an oversized stream shows up as length
		// MAX_ENCODED_BYTES + 1 without buffering the rest.
		final byte[] data = input.readNBytes(MAX_ENCODED_BYTES + 1);
		if (data.length == 0 || data.length > MAX_ENCODED_BYTES) {
			// The size argument is rounded up to whole megabytes, so 32 MB plus one byte reports
			// 33.
			throw new UserFacingIOException("Animated cape must be between 1 byte and 32 MB",
					"zentaza.cape.error.file_size", (data.length + (1024 * 1024) - 1L) / (1024 * 1024), 32);
		}
		return decode(data);
	}

	public DecodedGif decode(final byte[] data) throws IOException {
		final Structure gif = parse(data);
		final int width = gif.width;
		final int height = gif.height;
		final int frames = gif.frames.size();
		// The first factor caps the longer side at 1024; the second makes width × height × frames
		// fit the atlas budget. For a 500×500 GIF with 100 frames it is sqrt(16,777,216 /
		// 25,000,000) ≈ 0.8192, giving 409×409.
		double factor = Math.min(1D, MAX_FRAME_SIDE / (double) Math.max(width, height));
		factor = Math.min(factor, Math.sqrt(MAX_ATLAS_PIXELS / ((double) width * height * frames)));
		// The small epsilon stops a product that should be whole, but lands just below it through
		// floating-point error, from flooring one pixel lower.
		int targetWidth = Math.max(1, (int) Math.floor(width * factor + 1.0E-9));
		int targetHeight = Math.max(1, (int) Math.floor(height * factor + 1.0E-9));
		// Trims the width one pixel at a time and recomputes the height from the aspect ratio,
		// until the atlas fits or both sides reach one.
		while ((long) targetWidth * targetHeight * frames > MAX_ATLAS_PIXELS && (targetWidth > 1 || targetHeight > 1)) {
			targetWidth = Math.max(1, targetWidth - 1);
			targetHeight = Math.max(1, (int) Math.floor((double) targetWidth * height / width));
		}
		if ((long) targetWidth * targetHeight * frames > MAX_ATLAS_PIXELS) {
			throw new UserFacingIOException("Animated cape requires more than 64 MB of decoded pixels", "zentaza.cape.error.too_big");
		}

		final BufferedImage atlas = new BufferedImage(targetWidth, targetHeight * frames, BufferedImage.TYPE_INT_ARGB);
		// Full-resolution composition canvas shared across all frames; it starts fully
		// transparent, and each frame draws over whatever earlier frames left.
		final int[] canvas = new int[width * height];
		int[] backup = null;
		int[] scaled = new int[targetWidth * targetHeight];
		final List<AnimationMetadata.FrameData> frameData = new ArrayList<>(frames);
		Frame previous = null;
		for (int index = 0; index < frames; index++) {
			final Frame frame = gif.frames.get(index);
			// The previous frame's disposal is applied before this one is drawn: 2 clears its
			// rectangle to transparent, and 3 restores the canvas saved just before it was drawn.
			if (previous != null && previous.disposal == 2) {
				clearRect(canvas, width, previous);
			} else if (previous != null && previous.disposal == 3 && backup != null) {
				System.arraycopy(backup, 0, canvas, 0, canvas.length);
			}
			// The snapshot is taken before drawing so the following frame can restore it; the
			// array is allocated once and then reused.
			if (frame.disposal == 3) {
				if (backup == null) {
					backup = new int[canvas.length];
				}
				System.arraycopy(canvas, 0, backup, 0, canvas.length);
			}

			draw(data, gif, frame, canvas);
			// Frame index occupies atlas rows index × targetHeight up to, but not including,
			// (index + 1) × targetHeight.
			if (targetWidth != width || targetHeight != height) {
				shrink(canvas, width, height, scaled, targetWidth, targetHeight);
				atlas.setRGB(0, index * targetHeight, targetWidth, targetHeight, scaled, 0, targetWidth);
			} else {
				atlas.setRGB(0, index * targetHeight, targetWidth, targetHeight, canvas, 0, targetWidth);
			}
			frameData.add(new AnimationMetadata.FrameData(frame.delayMs, index));
			previous = frame;
		}
		// The last argument reports whether the frames were scaled down.
		return new DecodedGif(atlas, frames, new AnimationMetadata(List.copyOf(frameData), frames),
				targetWidth != width || targetHeight != height);
	}

	/**
	 * Result of parse: canvas size, global palette position (-1 when absent) and frames in stream
	 * order.
	 */
	private static final class Structure {
		int width;
		int height;
		int globalPaletteOffset = -1;
		int globalPaletteSize;
		final List<Frame> frames = new ArrayList<>();
	}

	/**
	 * Holds byte offsets into the encoded data rather than pixels. paletteOffset points at the
	 * local or the global table, and dataOffset points at the first sub-block size byte after the
	 * LZW code size.
	 */
	private static final class Frame {
		int left;
		int top;
		int width;
		int height;
		boolean interlaced;
		int paletteOffset = -1;
		int paletteSize;
		int transparent = -1;
		int disposal;
		int delayMs = DEFAULT_DELAY_MS;
		int minCodeSize;
		int dataOffset;
	}

	private static Structure parse(final byte[] data) throws IOException {
		if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F' || data[3] != '8'
				|| (data[4] != '7' && data[4] != '9') || data[5] != 'a') {
			throw invalid("Invalid GIF header");
		}
		final Structure gif = new Structure();
		gif.width = u16(data, 6);
		gif.height = u16(data, 8);
		if (gif.width < 1 || gif.height < 1) {
			throw invalid("GIF canvas is empty");
		}
		if (gif.width > MAX_CANVAS_SIDE || gif.height > MAX_CANVAS_SIDE) {
			throw new UserFacingIOException("Animated cape dimensions exceed 4096 pixels",
					"zentaza.cape.error.dimensions", gif.width + "×" + gif.height, MAX_CANVAS_SIDE);
		}
		final int packed = data[10] & 0xFF;
		int offset = 13;
		if ((packed & 0x80) != 0) {
			gif.globalPaletteOffset = offset;
			// A table holds 2^(n+1) three-byte entries, so n = 7 gives 256 entries and 768 bytes;
			// the require call with length 0 confirms that the whole table lies inside the data.
			gif.globalPaletteSize = 1 << ((packed & 7) + 1);
			offset += gif.globalPaletteSize * 3;
			require(data, offset, 0);
		}

		// Graphic control values apply only to the next image descriptor and are reset once it is
		// read.
		int disposal = 0;
		int delay = DEFAULT_DELAY_MS;
		int transparent = -1;
		while (true) {
			require(data, offset, 1);
			final int block = data[offset++] & 0xFF;
			if (block == 0x3B) {
				break;
			}
			if (block == 0x21) {
				require(data, offset, 1);
				final int label = data[offset++] & 0xFF;
				if (label == 0xF9) {
					require(data, offset, 6);
					// A control block shorter than four bytes is skipped without its fields being
					// read.
					if ((data[offset] & 0xFF) >= 4) {
						final int flags = data[offset + 1] & 0xFF;
						disposal = (flags >> 2) & 7;
						final int hundredths = u16(data, offset + 2);
						// Delay is stored in hundredths of a second, so 5 becomes 50 ms, while 0
						// or 1 falls back to 100 ms through clampDelay.
						delay = clampDelay(hundredths * 10);
						transparent = (flags & 1) != 0 ? data[offset + 4] & 0xFF : -1;
					}
				}
				// Skips the remaining sub-blocks of every extension, including the rest of a
				// graphic control block.
				offset = skipSubBlocks(data, offset);
				continue;
			}
			if (block != 0x2C) {
				throw invalid("Invalid GIF block marker");
			}

			require(data, offset, 9);
			final Frame frame = new Frame();
			frame.left = u16(data, offset);
			frame.top = u16(data, offset + 2);
			frame.width = u16(data, offset + 4);
			frame.height = u16(data, offset + 6);
			final int descriptor = data[offset + 8] & 0xFF;
			offset += 9;
			frame.interlaced = (descriptor & 0x40) != 0;
			// Each field is at most 65535, so these sums cannot overflow an int.
			if (frame.left + frame.width > gif.width || frame.top + frame.height > gif.height) {
				throw invalid("GIF frame lies outside its canvas");
			}
			if ((descriptor & 0x80) != 0) {
				frame.paletteOffset = offset;
				frame.paletteSize = 1 << ((descriptor & 7) + 1);
				offset += frame.paletteSize * 3;
			} else {
				frame.paletteOffset = gif.globalPaletteOffset;
				frame.paletteSize = gif.globalPaletteSize;
			}
			if (frame.paletteOffset < 0) {
				throw invalid("GIF frame has no colour table");
			}
			require(data, offset, 1);
			frame.minCodeSize = data[offset++] & 0xFF;
			if (frame.minCodeSize < 2 || frame.minCodeSize > 11) {
				throw invalid("GIF frame has an invalid code size");
			}
			frame.dataOffset = offset;
			// Image data is only skipped here; draw decodes it later, starting from dataOffset.
			offset = skipSubBlocks(data, offset);
			frame.disposal = disposal;
			frame.delayMs = delay;
			frame.transparent = transparent;
			disposal = 0;
			delay = DEFAULT_DELAY_MS;
			transparent = -1;
			gif.frames.add(frame);
			if (gif.frames.size() > MAX_FRAMES) {
				throw new UserFacingIOException("Animated cape exceeds 1024 frames", "zentaza.cape.error.gif_editor_frames", MAX_FRAMES);
			}
		}

		final int frameCount = gif.frames.size();
		if (frameCount == 0) {
			throw invalid("GIF has no frames");
		}
		final long composedPixels = (long) gif.width * gif.height * frameCount;
		if (composedPixels > MAX_COMPOSED_PIXELS) {
			// Reported as the largest frame count the limit would accept, for example 32 for a
			// 4096×4096 canvas.
			final long allowed = MAX_COMPOSED_PIXELS / ((long) gif.width * gif.height);
			throw new UserFacingIOException("Animated cape is too much work to decode", "zentaza.cape.error.gif_decoded",
					frameCount, gif.width + "×" + gif.height, allowed);
		}
		return gif;
	}

	private static int clampDelay(final int milliseconds) {
		// Values below 20 ms fall back to 100 ms rather than rounding up to 20; values above
		// 60,000 ms are capped.
		return milliseconds < MIN_DELAY_MS ? DEFAULT_DELAY_MS : Math.min(milliseconds, MAX_DELAY_MS);
	}

	private static void draw(final byte[] data, final Structure gif, final Frame frame, final int[] canvas) {
		final int width = frame.width;
		final int height = frame.height;
		if (width == 0 || height == 0) {
			return;
		}
		// Uses a fixed 256 slots because indices are single bytes; slots past paletteSize stay 0
		// and the paletteSize check keeps them off the canvas.
		final int[] palette = new int[256];
		for (int i = 0; i < frame.paletteSize && i < palette.length; i++) {
			final int position = frame.paletteOffset + i * 3;
			palette[i] = 0xFF000000 | ((data[position] & 0xFF) << 16) | ((data[position + 1] & 0xFF) << 8)
					| (data[position + 2] & 0xFF);
		}
		// Indices arrive in stored row order; for interlaced frames, interlacedRow maps each
		// stored row to its display row.
		final byte[] indices = decodeLzw(data, frame.dataOffset, frame.minCodeSize, width * height);
		for (int sourceRow = 0; sourceRow < height; sourceRow++) {
			final int row = frame.interlaced ? interlacedRow(sourceRow, height) : sourceRow;
			final int targetY = frame.top + row;
			if (targetY < 0 || targetY >= gif.height) {
				continue;
			}
			final int source = sourceRow * width;
			for (int column = 0; column < width; column++) {
				final int targetX = frame.left + column;
				if (targetX >= gif.width) {
					break;
				}
				final int colour = indices[source + column] & 0xFF;
				// Transparent and out-of-table indices leave the canvas untouched, which lets
				// earlier content show through.
				if (colour != frame.transparent && colour < frame.paletteSize) {
					canvas[targetY * gif.width + targetX] = palette[colour];
				}
			}
		}
	}

	/**
	 * Maps stored rows across the four interlace passes. For a height of 10, pass one yields rows
	 * 0 and 8, pass two row 4, pass three rows 2 and 6, and the rest rows 1, 3, 5, 7 and 9.
	 */
	private static int interlacedRow(final int passRow, final int height) {
		int row = passRow;
		int pass = (height + 7) / 8;
		if (row < pass) {
			return row * 8;
		}
		row -= pass;
		pass = (height + 3) / 8;
		if (row < pass) {
			return 4 + row * 8;
		}
		row -= pass;
		pass = (height + 1) / 4;
		if (row < pass) {
			return 2 + row * 4;
		}
		row -= pass;
		return 1 + row * 2;
	}

	/**
	 * Always returns outputLength indices; an end code, a bad code or truncated sub-blocks stop
	 * decoding and leave the remaining entries 0.
	 */
	private static byte[] decodeLzw(final byte[] data, int offset, final int minimumCodeSize, final int outputLength) {
		final byte[] output = new byte[outputLength];
		final int clear = 1 << minimumCodeSize;
		final int end = clear + 1;
		final short[] previous = new short[MAX_LZW_CODES];
		final byte[] codeSuffix = new byte[MAX_LZW_CODES];
		// Has one extra slot because a chain of up to 4096 entries may be preceded by the repeated
		// first byte.
		final byte[] stack = new byte[MAX_LZW_CODES + 1];
		for (int i = 0; i < clear; i++) {
			codeSuffix[i] = (byte) i;
		}
		int codeSize = minimumCodeSize + 1;
		int available = clear + 2;
		int oldCode = -1;
		byte first = 0;
		int written = 0;
		int bitBuffer = 0;
		int bits = 0;
		int blockRemaining = 0;
		while (written < outputLength) {
			while (bits < codeSize) {
				if (blockRemaining == 0) {
					if (offset >= data.length) {
						return output;
					}
					blockRemaining = data[offset++] & 0xFF;
					if (blockRemaining == 0 || offset + blockRemaining > data.length) {
						return output;
					}
				}
				bitBuffer |= (data[offset++] & 0xFF) << bits;
				bits += 8;
				blockRemaining--;
			}
			// Codes are packed least significant bit first and may straddle sub-block boundaries.
			int code = bitBuffer & ((1 << codeSize) - 1);
			bitBuffer >>>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minimumCodeSize + 1;
				available = clear + 2;
				oldCode = -1;
				continue;
			}
			if (code == end) {
				break;
			}
			if (oldCode == -1) {
				// After a clear or at the start, the first code must be a literal.
				if (code >= clear) {
					return output;
				}
				output[written++] = codeSuffix[code];
				oldCode = code;
				first = codeSuffix[code];
				continue;
			}

			int currentCode = code;
			int stackSize = 0;
			// A code equal to available is used in the same step that defines it: its string is
			// the previous string followed by that string's first byte.
			if (code >= available) {
				if (code > available) {
					return output;
				}
				stack[stackSize++] = first;
				currentCode = oldCode;
			}
			// Follows the prefix chain back to a literal root, pushing suffixes so the stack holds
			// the string in reverse.
			while (currentCode >= clear) {
				stack[stackSize++] = codeSuffix[currentCode];
				currentCode = previous[currentCode];
			}
			first = codeSuffix[currentCode];
			stack[stackSize++] = first;
			while (stackSize > 0 && written < outputLength) {
				output[written++] = stack[--stackSize];
			}
			// Once 4096 entries exist the table stops growing, and codes stay at 12 bits until a
			// clear.
			if (available < MAX_LZW_CODES) {
				previous[available] = (short) oldCode;
				codeSuffix[available] = first;
				available++;
				// With a minimum size of 2, codes widen from 3 to 4 bits when available reaches 8.
				if (available == (1 << codeSize) && codeSize < 12) {
					codeSize++;
				}
			}
			oldCode = code;
		}
		return output;
	}

	private static void clearRect(final int[] canvas, final int width, final Frame frame) {
		// Clipped to the canvas; the cleared pixels become 0, which is fully transparent.
		final int height = canvas.length / width;
		final int exclusiveRight = Math.min(width, frame.left + frame.width);
		final int exclusiveBottom = Math.min(height, frame.top + frame.height);
		for (int y = frame.top; y < exclusiveBottom; y++) {
			if (frame.left < exclusiveRight) {
				Arrays.fill(canvas, y * width + frame.left, y * width + exclusiveRight, 0);
			}
		}
	}

	/**
	 * Box filter in which each output pixel averages the input block it covers, weighting colour
	 * by alpha so that transparent pixels do not darken edges. An opaque red pixel beside a
	 * transparent one yields alpha (255 + 1) / 2 = 128 and red 255 × 255 / 255 = 255.
	 */
	private static void shrink(final int[] input, final int inputWidth, final int inputHeight, final int[] output,
			final int outputWidth, final int outputHeight) {
		for (int outputY = 0; outputY < outputHeight; outputY++) {
			final int startY = (int) ((long) outputY * inputHeight / outputHeight);
			// The max guarantees that each output pixel covers at least one input row, and
			// likewise one column for endX.
			final int endY = Math.max(startY + 1, (int) ((long) (outputY + 1) * inputHeight / outputHeight));
			for (int outputX = 0; outputX < outputWidth; outputX++) {
				final int startX = (int) ((long) outputX * inputWidth / outputWidth);
				final int endX = Math.max(startX + 1, (int) ((long) (outputX + 1) * inputWidth / outputWidth));
				long alpha = 0;
				long red = 0;
				long green = 0;
				long blue = 0;
				for (int y = startY; y < endY; y++) {
					final int row = y * inputWidth;
					for (int x = startX; x < endX; x++) {
						final int colour = input[row + x];
						final int componentAlpha = colour >>> 24;
						alpha += componentAlpha;
						red += (long) ((colour >> 16) & 0xFF) * componentAlpha;
						green += (long) ((colour >> 8) & 0xFF) * componentAlpha;
						blue += (long) (colour & 0xFF) * componentAlpha;
					}
				}
				final int count = (endY - startY) * (endX - startX);
				int colour = 0;
				if (alpha > 0) {
					colour = (int) ((alpha + count / 2) / count) << 24;
					colour |= (int) (red / alpha) << 16;
					colour |= (int) (green / alpha) << 8;
					colour |= (int) (blue / alpha);
				}
				output[outputY * outputWidth + outputX] = colour;
			}
		}
	}

	/**
	 * Returns the offset just past the zero-length terminator.
	 */
	private static int skipSubBlocks(final byte[] data, int offset) throws IOException {
		while (true) {
			require(data, offset, 1);
			final int size = data[offset++] & 0xFF;
			if (size == 0) {
				return offset;
			}
			require(data, offset, size);
			offset += size;
		}
	}

	private static int u16(final byte[] data, final int offset) throws IOException {
		require(data, offset, 2);
		// Little-endian, as all GIF multi-byte fields are.
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
	}

	private static void require(final byte[] data, final int offset, final int length) throws IOException {
		// Written as offset > length - n rather than offset + n > length, so the check cannot
		// overflow.
		if (offset < 0 || length < 0 || offset > data.length - length) {
			throw invalid("GIF is truncated");
		}
	}

	private static UserFacingIOException invalid(final String message) {
		return new UserFacingIOException(message, "zentaza.cape.error.invalid_image");
	}
}
