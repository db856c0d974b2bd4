/*
 * Decodes a GIF stream into a frame atlas with its frame count and animation metadata. The
 * three-argument constructor sets resampled to false.
 */
package com.zentaza.mod.common.util;

import com.zentaza.mod.common.data.AnimationMetadata;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

@FunctionalInterface
public interface GifDecoder {
    DecodedGif decode(InputStream input) throws IOException;

    record DecodedGif(BufferedImage atlas, int frameCount, AnimationMetadata metadata, boolean resampled) {
        public DecodedGif(BufferedImage atlas, int frameCount, AnimationMetadata metadata) {
            this(atlas, frameCount, metadata, false);
        }
    }
}
