package com.zentaza.mod.core.data;

import com.zentaza.mod.features.animation.util.GifUtil;

import java.util.List;

/**
 * A record to hold the processed metadata of an animation.
 *
 * @param frames     A list of all frames of the animation.
 * @param frameCount The total number of frames in the animation.
 */
public record AnimationMetadata(List<GifUtil.FrameData> frames, int frameCount) {}
