/*
 * Feeds encoded PNG and JPEG bytes through SafeImageReader.readPng. It checks the result's image
 * type, colours and EXIF orientation handling, and the size limits that OversizedImageException
 * reports.
 */
package com.zentaza.mod.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.junit.jupiter.api.Test;

class SafeImageReaderTest {
    private static byte[] encode(BufferedImage image, String format) throws Exception {
        var out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    @Test
    void readsGrayPngAsArgbAndTurnsJpegUpright() throws Exception {
        var gray = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY);
        // Gray sample 100 is 0x64, so the opaque ARGB pixel read back must be 0xFF646464.
        gray.getRaster().setSample(1, 0, 0, 100);
        BufferedImage read = SafeImageReader.readPng(new ByteArrayInputStream(encode(gray, "png")));
        assertEquals(BufferedImage.TYPE_INT_ARGB, read.getType());
        assertEquals(0xFF646464, read.getRGB(1, 0));
        // Bytes that are not an image give null instead of an exception.
        assertNull(SafeImageReader.readPng(new byte[] {1, 2, 3}));

        // EXIF orientation 6 (turn 90° clockwise) spliced in after the JPEG's start marker.
        byte[] jpeg = encode(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "jpg");
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 30, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0};
        var spliced = new ByteArrayOutputStream();
        // The first two bytes go before the EXIF segment and the rest after it, which makes it the
        // first segment.
        spliced.write(jpeg, 0, 2);
        spliced.writeBytes(exif);
        spliced.write(jpeg, 2, jpeg.length - 2);
        BufferedImage upright = SafeImageReader.readPng(spliced.toByteArray());
        // The 4x2 JPEG comes back 2 wide and 4 high, which shows the orientation was applied.
        assertEquals(2, upright.getWidth());
        assertEquals(4, upright.getHeight());
    }

    @Test
    void sizeLimitsAreCheckedBeforeDecoding() throws Exception {
        // 4097 is one past the 4096 side limit, so the exception reports a side overrun.
        var wide = assertThrows(OversizedImageException.class,
                () -> SafeImageReader.readPng(encode(new BufferedImage(4097, 1, BufferedImage.TYPE_INT_ARGB), "png")));
        assertTrue(wide.exceedsSide());
        assertEquals(4096, wide.maxSide());

        // A progressive JPEG keeps every coefficient while decoding, so 2049x2049 is over its budget.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // MODE_DEFAULT makes the JPEG writer emit a progressive stream.
        param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        var out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(new BufferedImage(2049, 2049, BufferedImage.TYPE_INT_RGB), null, null), param);
        }
        var progressive = assertThrows(OversizedImageException.class, () -> SafeImageReader.readPng(out.toByteArray()));
        // 2049 is under the side limit, so this refusal comes from the progressive budget and not
        // from a side.
        assertFalse(progressive.exceedsSide());
        assertEquals(2049, progressive.width());
    }
}
