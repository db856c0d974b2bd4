package com.zentaza.mod.common.data;

import java.util.List;

/**
 * A record to hold the processed metadata of an animation.
 *
 * @param frames     A list of all frames of the animation.
 * @param frameCount The total number of frames in the animation.
 */
public record AnimationMetadata(List<FrameData> frames, int frameCount) {

    /**
     * Delay is in milliseconds; index is the frame's position in the atlas.
     */
    public record FrameData(int delay, int index) {}
}
