/*
 * Writes small solid-colour GIFs with chosen frame delays through the ImageIO GIF writer and
 * decodes them with ScaledGifDecoder. It then checks the frame delays, the top-to-bottom atlas,
 * and CapeAnimationTimeline's frame lookup and slow-down. It also checks the translation keys
 * given for refused input.
 */
package com.zentaza.mod.common.util;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaza.mod.common.data.AnimationMetadata;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import org.junit.jupiter.api.Test;

class ScaledGifDecoderTest {
    /** A 4x4 GIF with one solid frame per colour, each with its delay in hundredths. */
    private static byte[] gif(int[] colours, int[] hundredths) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        var bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            // The writer needs prepareWriteSequence before any writeToSequence, and
            // endWriteSequence before the stream closes, to finish the file.
            writer.prepareWriteSequence(null);
            for (int i = 0; i < colours.length; i++) {
                var frame = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
                for (int p = 0; p < 16; p++) frame.setRGB(p % 4, p / 4, colours[i]);
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                // The default metadata is taken as a tree, the GraphicControlExtension node is
                // appended, and the tree is merged back; this is how the delay reaches the frame.
                var root = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0");
                var control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                // delayTime is given in hundredths of a second, as GIF stores it.
                control.setAttribute("delayTime", Integer.toString(hundredths[i]));
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);
                meta.mergeTree("javax_imageio_gif_image_1.0", root);
                writer.writeToSequence(new IIOImage(frame, null, meta), null);
            }
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }

    @Test
    void frameDelaysAndTimeline() throws Exception {
        // 5/100 s is 50 ms; 1/100 s is under the 20 ms floor and becomes the 100 ms default.
        byte[] data = gif(new int[] {0xFF0000, 0x00FF00, 0x0000FF}, new int[] {5, 1, 30});
        GifDecoder.DecodedGif gif = ScaledGifDecoder.INSTANCE.decode(new ByteArrayInputStream(data));
        assertEquals(3, gif.frameCount());
        assertFalse(gif.resampled());
        assertEquals(List.of(new AnimationMetadata.FrameData(50, 0), new AnimationMetadata.FrameData(100, 1),
                new AnimationMetadata.FrameData(300, 2)), gif.metadata().frames());
        // Frames are stacked top to bottom in the atlas.
        assertEquals(12, gif.atlas().getHeight());
        // Each 4-row frame takes its own band. Row 5 lies in frame 1 (rows 4 to 7) and is green,
        // and row 9 lies in frame 2 and is blue.
        assertEquals(0xFF00FF00, gif.atlas().getRGB(1, 5));
        assertEquals(0xFF0000FF, gif.atlas().getRGB(1, 9));

        var timeline = new CapeAnimationTimeline(gif.frameCount(), gif.metadata());
        // 50 + 100 + 300 gives 450 ms for one loop.
        assertEquals(450, timeline.durationMs());
        // Frame 0 runs from 0 to 49 ms, frame 1 starts at 50 ms, and frame 2 starts at 50 + 100 =
        // 150 ms. At 450 ms the timeline wraps back to frame 0.
        assertEquals(0, timeline.sourceFrameAt(49));
        assertEquals(1, timeline.sourceFrameAt(50));
        assertEquals(2, timeline.sourceFrameAt(150));
        assertEquals(0, timeline.sourceFrameAt(450));
        timeline.slowDown();
        // Each delay grows by a third and is rounded: 50 becomes 66.7, so 67; 100 becomes 133; and
        // 300 becomes 400.
        assertArrayEquals(new int[] {67, 133, 400}, timeline.delays());
    }

    @Test
    void badInputIsRefusedWithItsKey() {
        // An empty stream is refused with the file-size key, not as an invalid image.
        var empty = assertThrows(UserFacingIOException.class,
                () -> ScaledGifDecoder.INSTANCE.decode(new ByteArrayInputStream(new byte[0])));
        assertEquals("zentaza.cape.error.file_size", empty.translationKey());
        // Twenty zero bytes passed through the byte-array overload are refused as an invalid
        // image.
        var png = assertThrows(UserFacingIOException.class, () -> ScaledGifDecoder.INSTANCE.decode(new byte[20]));
        assertEquals("zentaza.cape.error.invalid_image", png.translationKey());
    }
}
