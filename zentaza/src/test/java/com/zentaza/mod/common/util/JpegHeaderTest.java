/*
 * Builds JPEG byte streams from segment tables placed behind the two start bytes that read()
 * writes. It checks that JpegHeader finds the EXIF orientation and tells whether frames decode row
 * by row. It also checks that JpegOrientation.upright moves pixels correctly for each orientation.
 */
package com.zentaza.mod.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class JpegHeaderTest {
    private static final int[] SOF0 = {0xFF, 0xC0, 0, 8, 8, 0, 2, 0, 2, 3}, SCAN3 = {0xFF, 0xDA, 0, 3, 3};

    /** An EXIF APP1 segment with one orientation entry of the given type and value. */
    private static int[] exif(boolean little, int type, int value) {
        return little
                ? new int[] {0xFF, 0xE1, 0, 30, 'E', 'x', 'i', 'f', 0, 0, 'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0, 0x12, 1, type, 0, 1, 0, 0, 0, value, 0, 0, 0}
                : new int[] {0xFF, 0xE1, 0, 30, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, type, 0, 0, 0, 1, 0, value, 0, 0};
    }

    private static JpegHeader read(int[]... parts) {
        var out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xD8);
        for (int[] part : parts) for (int b : part) out.write(b);
        return JpegHeader.read(out.toByteArray());
    }

    @Test
    void readsOrientationInBothByteOrdersAndRowByRowFrames() {
        // A lone extra 0xFF between segments does not stop the scan, because the frame header
        // after it is still read.
        JpegHeader header = read(exif(false, 3, 6), new int[] {0xFF}, SOF0, SCAN3);
        assertTrue(header.isJpeg() && header.decodedRowByRow());
        assertEquals(6, header.orientation());
        assertEquals(8, read(exif(true, 3, 8)).orientation());
        // A frame header that differs from SOF0 only in its second marker byte is not decoded row
        // by row.
        assertFalse(read(new int[] {0xFF, 0xC2, 0, 8, 8, 0, 2, 0, 2, 3}, SCAN3).decodedRowByRow());
        // Nor is a frame whose scan header differs from SCAN3 only in its last byte.
        assertFalse(read(SOF0, new int[] {0xFF, 0xDA, 0, 3, 1}).decodedRowByRow());
    }

    @Test
    void badInputIsNotAJpegOrUpright() {
        // Input without the start bytes that read() prepends is not a JPEG.
        assertFalse(JpegHeader.read(new byte[] {(byte) 0xFF, (byte) 0xD9, 0, 0}).isJpeg());
        // An orientation value of 9 falls back to 1, and so does an entry whose type is 4 instead
        // of 3.
        assertEquals(1, read(exif(false, 3, 9)).orientation());
        assertEquals(1, read(exif(false, 4, 6)).orientation());
        // A segment running past the end stops the scan but keeps the file a JPEG.
        JpegHeader truncated = read(new int[] {0xFF, 0xE1, 0x7F, 0});
        assertTrue(truncated.isJpeg());
        assertEquals(1, truncated.orientation());
    }

    @Test
    void uprightMatchesEachExifOrientation() {
        var source = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        // Each pixel holds its x in green and its y in blue, so every output pixel names the
        // source pixel it came from.
        for (int y = 0; y < 2; y++) for (int x = 0; x < 3; x++) source.setRGB(x, y, 0xFF000000 | x << 8 | y);
        // An orientation with no mapping returns the very same image object.
        assertSame(source, JpegOrientation.upright(source, 9));
        // Per orientation 2..8: the source pixels shown at (0, 0) and (1, 0), which fix the mapping.
        int[][] shown = {{2, 0, 1, 0}, {2, 1, 1, 1}, {0, 1, 1, 1}, {0, 0, 0, 1}, {0, 1, 0, 0}, {2, 1, 2, 0}, {2, 0, 2, 1}};
        for (int o = 2; o <= 8; o++) {
            BufferedImage out = JpegOrientation.upright(source, o);
            int[] s = shown[o - 2];
            // Orientations 5 to 8 swap the axes, so the 3x2 source comes out 2 wide. For
            // orientation 3 the first pixel is source (2, 1), the opposite corner.
            assertEquals(o >= 5 ? 2 : 3, out.getWidth());
            assertEquals(source.getRGB(s[0], s[1]), out.getRGB(0, 0), "orientation " + o);
            assertEquals(source.getRGB(s[2], s[3]), out.getRGB(1, 0), "orientation " + o);
        }
    }
}
