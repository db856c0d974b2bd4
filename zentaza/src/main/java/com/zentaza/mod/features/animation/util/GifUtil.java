/*
 * Decodes an animated image through ImageIO into fully composited frames and returns them stacked
 * vertically in one atlas image, with a per-frame delay in milliseconds. processGif reads each
 * frame's GraphicControlExtension and ImageDescriptor metadata, located with findNode, to get its
 * delay, disposal method and offset. It then draws the frame onto a shared canvas, stores a copy,
 * and applies the disposal method before the next frame. DisposalMethod turns the metadata's
 * disposal value, given as a name or a numeric string, into the matching code.
 */
package com.zentaza.mod.features.animation.util;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.zentaza.mod.common.data.AnimationMetadata.FrameData;

public class GifUtil {

    /**
     * The atlas holds frameCount canvas-sized frames from top to bottom, and each FrameData pairs
     * a delay with the frame's row index in the atlas.
     */
    public record GifData(BufferedImage atlas, List<FrameData> frames, int frameCount) {}

    public enum DisposalMethod {
        NONE(0),
        DO_NOT_DISPOSE(1),
        RESTORE_TO_BACKGROUND(2),
        RESTORE_TO_PREVIOUS(3);
        /**
         * Codes 0 to 3 follow the disposal values used by the GIF format.
         */
        private final int code;
        DisposalMethod(int code) { this.code = code; }
        
        /**
         * Names are compared case-insensitively before the value is tried as a number. Example:
         * "2" gives RESTORE_TO_BACKGROUND, while "foo" or null fails to parse and gives NONE.
         */
        public static DisposalMethod fromString(String value) {
            if ("none".equalsIgnoreCase(value)) return NONE;
            if ("doNotDispose".equalsIgnoreCase(value)) return DO_NOT_DISPOSE;
            if ("restoreToBackgroundColor".equalsIgnoreCase(value)) return RESTORE_TO_BACKGROUND;
            if ("restoreToPrevious".equalsIgnoreCase(value)) return RESTORE_TO_PREVIOUS;
            try {
                return fromCode(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                return NONE;
            }
        }

        /**
         * Unknown codes such as 7 fall back to NONE.
         */
        public static DisposalMethod fromCode(int code) {
            for (DisposalMethod dm : values()) {
                if (dm.code == code) return dm;
            }
            return NONE;
        }
    }

    public static GifData processGif(InputStream inputStream) throws IOException {
        ImageReader reader = null;
        try (ImageInputStream stream = ImageIO.createImageInputStream(inputStream)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                throw new IOException("No GIF reader found for stream.");
            }
            // Uses the first reader ImageIO offers for the stream, whatever its format.
            reader = readers.next();
            reader.setInput(stream);

            // Passing true lets the reader scan the whole stream to count frames, so the loop
            // below knows the count up front.
            int frameCount = reader.getNumImages(true);
            if (frameCount <= 0) {
                throw new IOException("GIF file contains no frames.");
            }

            List<FrameData> frameDataList = new ArrayList<>();
            List<BufferedImage> reconstructedFrames = new ArrayList<>();

            BufferedImage master = null;
            Graphics2D g2d = null;

            for (int i = 0; i < frameCount; i++) {
                BufferedImage rawFrame = reader.read(i);
                IIOMetadata metadata = reader.getImageMetadata(i);
                Node root = metadata.getAsTree(metadata.getNativeMetadataFormatName());

                Node gceNode = findNode(root, "GraphicControlExtension");
                int delay = 100;
                DisposalMethod disposal = DisposalMethod.NONE;
                if (gceNode != null) {
                    // delayTime is stored in hundredths of a second, so it is multiplied by 10 to
                    // get milliseconds. Example: 5 gives 50 ms, while 0 or 1 gives less than 20
                    // and is replaced with 100 ms, the same default used when there is no control
                    // extension.
                    delay = Integer.parseInt(gceNode.getAttributes().getNamedItem("delayTime").getNodeValue()) * 10;
                    if (delay < 20) delay = 100;
                    disposal = DisposalMethod.fromString(gceNode.getAttributes().getNamedItem("disposalMethod").getNodeValue());
                }

                Node idNode = findNode(root, "ImageDescriptor");
                int frameX = 0, frameY = 0;
                if (idNode != null) {
                    // The offset places a frame that is smaller than the canvas at the right spot.
                    frameX = Integer.parseInt(idNode.getAttributes().getNamedItem("imageLeftPosition").getNodeValue());
                    frameY = Integer.parseInt(idNode.getAttributes().getNamedItem("imageTopPosition").getNodeValue());
                }
                
                if (i == 0) {
                    // The canvas is created once, sized from image 0, and cleared to transparent.
                    // Every later frame is drawn onto it at its own offset.
                    master = new BufferedImage(reader.getWidth(0), reader.getHeight(0), BufferedImage.TYPE_INT_ARGB);
                    g2d = master.createGraphics();
                    g2d.setComposite(AlphaComposite.Clear);
                    g2d.fillRect(0, 0, master.getWidth(), master.getHeight());
                    g2d.setComposite(AlphaComposite.SrcOver);
                }

                // Keep the canvas as it was before this frame when it must be restored afterwards.
                BufferedImage previousCanvas = null;
                if (disposal == DisposalMethod.RESTORE_TO_PREVIOUS) {
                    previousCanvas = new BufferedImage(master.getWidth(), master.getHeight(), BufferedImage.TYPE_INT_ARGB);
                    Graphics2D previousGraphics = previousCanvas.createGraphics();
                    // Src copies pixels exactly, alpha included, so the snapshot matches the
                    // canvas before this frame is drawn.
                    previousGraphics.setComposite(AlphaComposite.Src);
                    previousGraphics.drawImage(master, 0, 0, null);
                    previousGraphics.dispose();
                }

                // Draw the current raw frame onto the master canvas
                g2d.drawImage(rawFrame, frameX, frameY, null);

                // Store a copy of the composited canvas, since the canvas keeps changing in later iterations.
                BufferedImage finalFrame = new BufferedImage(master.getWidth(), master.getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D finalFrameGraphics = finalFrame.createGraphics();
                finalFrameGraphics.setComposite(AlphaComposite.Clear);
                finalFrameGraphics.fillRect(0, 0, finalFrame.getWidth(), finalFrame.getHeight());
                finalFrameGraphics.setComposite(AlphaComposite.SrcOver);
                finalFrameGraphics.drawImage(master, 0, 0, null);
                finalFrameGraphics.dispose();

                // The copy is stored before disposal runs, so each stored frame shows what is on
                // screen while that frame is displayed.
                reconstructedFrames.add(finalFrame);
                frameDataList.add(new FrameData(delay, i));
                
                // Handle disposal method for the *next* frame's drawing operation
                if (disposal == DisposalMethod.RESTORE_TO_BACKGROUND) {
                    // Only the frame's own rectangle is cleared to transparent, so the next frame
                    // starts with that region empty. NONE and DO_NOT_DISPOSE leave the canvas as
                    // it is.
                    g2d.setComposite(AlphaComposite.Clear);
                    g2d.fillRect(frameX, frameY, rawFrame.getWidth(), rawFrame.getHeight());
                    g2d.setComposite(AlphaComposite.SrcOver);
                } else if (previousCanvas != null) {
                    // Src replaces the canvas with the snapshot instead of blending over it, so
                    // transparent parts of the snapshot also come back.
                    g2d.setComposite(AlphaComposite.Src);
                    g2d.drawImage(previousCanvas, 0, 0, null);
                    g2d.setComposite(AlphaComposite.SrcOver);
                }
            }

            if (g2d != null) {
                g2d.dispose();
            }

            // Example: a 32x32 canvas with 4 frames gives a 32x128 atlas with frame i at y = 32 *
            // i, which FrameCache recovers by dividing the height by the frame count.
            BufferedImage atlas = new BufferedImage(master.getWidth(), master.getHeight() * frameCount, BufferedImage.TYPE_INT_ARGB);
            Graphics2D atlasGraphics = atlas.createGraphics();
            atlasGraphics.setComposite(AlphaComposite.Clear);
            atlasGraphics.fillRect(0, 0, atlas.getWidth(), atlas.getHeight());
            atlasGraphics.setComposite(AlphaComposite.SrcOver);

            int currentY = 0;
            for (BufferedImage frame : reconstructedFrames) {
                atlasGraphics.drawImage(frame, 0, currentY, null);
                currentY += frame.getHeight();
            }
            atlasGraphics.dispose();

            return new GifData(atlas, frameDataList, frameCount);
        } finally {
            // The reader is disposed even when reading throws, and a null check covers failures
            // before a reader is chosen.
            if (reader != null) {
                reader.dispose();
            }
        }
    }

    /**
     * Searches depth-first, checking a node before its children, with case-insensitive name
     * matching, and returns the first match or null.
     */
    private static Node findNode(Node rootNode, String nodeName) {
        if (rootNode.getNodeName().equalsIgnoreCase(nodeName)) {
            return rootNode;
        }
        NodeList children = rootNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            Node foundNode = findNode(node, nodeName);
            if (foundNode != null) {
                return foundNode;
            }
        }
        return null;
    }
}
