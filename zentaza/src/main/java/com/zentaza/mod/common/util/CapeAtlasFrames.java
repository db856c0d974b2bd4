/*
 * Draws one animation frame into its cape-sized cell of an atlas. The source rows srcY to
 * srcY+srcFrameHeight, at full source width, are scaled into the draw rectangle, shifted down by
 * frameTop. Clipping to the cell keeps an oversized draw out of the neighbouring frames.
 */
package com.zentaza.mod.common.util;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;

public final class CapeAtlasFrames {
    private CapeAtlasFrames() {}

    public static void drawFrame(
            Graphics2D g,
            BufferedImage source,
            int srcY,
            int srcFrameHeight,
            int frameTop,
            int capeW,
            int capeH,
            int drawX,
            int drawY,
            int drawW,
            int drawH
    ) {
        Shape previousClip = g.getClip();
        g.setClip(0, frameTop, capeW, capeH);
        try {
            g.drawImage(
                    source,
                    drawX,
                    frameTop + drawY,
                    drawX + drawW,
                    frameTop + drawY + drawH,
                    0,
                    srcY,
                    source.getWidth(),
                    srcY + srcFrameHeight,
                    null
            );
        } finally {
            // Runs even if drawing throws, so the caller's clip is always restored.
            g.setClip(previousClip);
        }
    }
}
