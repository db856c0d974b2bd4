package com.zentaza.mod.common.util;

import com.zentaza.mod.common.data.AnimationMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The timeline of an animation edit session: which contiguous source window is
 * kept, whether it is reversed and ping-ponged, the preview speed (slow motion
 * included), and the resulting source-frame sequence with its per-frame
 * delays and absolute timeline positions.
 */
public final class CapeAnimationTimeline {
    public static final int MAX_FRAMES = 256;
    public static final int MIN_DELAY_MS = 20;
    public static final int MAX_DELAY_MS = 60_000;
    public static final int DEFAULT_DELAY_MS = 100;

    /** Discrete speed steps, slow motion included; index 3 is real time. */
    private static final double[] SPEEDS = {0.25, 0.5, 0.75, 1.0, 1.25, 1.5, 2.0, 3.0, 4.0};
    /**
     * Index of 1.0 in SPEEDS.
     */
    private static final int NORMAL_SPEED = 3;

    private final int[] sourceDelays;

    private int start;
    private int end;
    private boolean reversed;
    private boolean pingPong;
    private int speedIndex = NORMAL_SPEED;

    private int[] sequence;
    private int[] delays;
    private long[] endTimes;

    public CapeAnimationTimeline(int sourceFrameCount, AnimationMetadata metadata) {
        if (sourceFrameCount < 1) {
            throw new IllegalArgumentException("an animation needs at least one frame");
        }
        this.sourceDelays = new int[sourceFrameCount];
        Arrays.fill(this.sourceDelays, DEFAULT_DELAY_MS);
        if (metadata != null && metadata.frames() != null) {
            for (AnimationMetadata.FrameData frame : metadata.frames()) {
                // Out-of-range indices and delays are ignored, and such frames keep
                // DEFAULT_DELAY_MS.
                if (frame != null && frame.index() >= 0 && frame.index() < sourceFrameCount
                        && frame.delay() >= MIN_DELAY_MS && frame.delay() <= MAX_DELAY_MS) {
                    this.sourceDelays[frame.index()] = frame.delay();
                }
            }
        }
        // Open the loop trimmed to the output frame cap.
        this.end = Math.min(sourceFrameCount, MAX_FRAMES) - 1;
        rebuild();
    }

    /** Number of frames in the source animation, untrimmed. */
    public int sourceFrameCount() {
        return sourceDelays.length;
    }

    public int start() {
        return start;
    }

    public int end() {
        return end;
    }

    public void setStart(int frame) {
        // Clamped to [0, end], so start never passes end.
        int value = Math.max(0, Math.min(frame, this.end));
        if (value != start) {
            start = value;
            rebuild();
        }
    }

    public void setEnd(int frame) {
        // Clamped to [start, last source frame]. It may exceed MAX_FRAMES - 1, which
        // fitsFrameLimit reports.
        int value = Math.max(start, Math.min(frame, sourceDelays.length - 1));
        if (value != end) {
            end = value;
            rebuild();
        }
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
        rebuild();
    }

    public boolean isPingPong() {
        return pingPong;
    }

    public void setPingPong(boolean pingPong) {
        this.pingPong = pingPong;
        rebuild();
    }

    public double speed() {
        return SPEEDS[speedIndex];
    }

    public boolean canSpeedUp() {
        return speedIndex < SPEEDS.length - 1;
    }

    public boolean canSlowDown() {
        return speedIndex > 0;
    }

    public void speedUp() {
        if (canSpeedUp()) {
            speedIndex++;
            rebuild();
        }
    }

    public void slowDown() {
        if (canSlowDown()) {
            speedIndex--;
            rebuild();
        }
    }

    /** "×0.5", "×1", "×2" — short enough for a button label. */
    public String speedLabel() {
        double value = speed();
        // Whole values drop the ".0": 2.0 gives "×2", while 0.25 stays "×0.25".
        String text = value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
        return "×" + text;
    }

    /** Source frame index per output frame, in display order. */
    public int[] sequence() {
        // Copies, so callers cannot alter the cached timeline.
        return sequence.clone();
    }

    /**
     * Per-output-frame delays in ms, each scaled by the speed and clamped to
     * the metadata range.
     */
    public int[] delays() {
        return delays.clone();
    }

    public int outputFrameCount() {
        return sequence.length;
    }

    public boolean fitsFrameLimit() {
        return sequence.length <= MAX_FRAMES;
    }

    /** Total loop length in milliseconds. */
    public long durationMs() {
        // Never zero, because the sequence is never empty and every delay is at least
        // MIN_DELAY_MS. This keeps floorMod in sourceFrameAt defined.
        return endTimes[endTimes.length - 1];
    }

    /** The source frame on screen at {@code elapsedMs}, wrapping at the loop. */
    public int sourceFrameAt(long elapsedMs) {
        long time = Math.floorMod(elapsedMs, durationMs());
        // Searching time + 1 finds the first frame ending after time. With endTimes {100, 200},
        // time 99 gives index 0 and time 100 gives index 1.
        int index = Arrays.binarySearch(endTimes, time + 1);
        if (index < 0) {
            index = -index - 1;
        }
        return sequence[Math.min(index, sequence.length - 1)];
    }

    /**
     * The metadata for the written atlas: frames in export order with the
     * preview's effective delays, indices rebased to the trimmed atlas.
     */
    public AnimationMetadata toMetadata() {
        java.util.List<AnimationMetadata.FrameData> frames = new ArrayList<>(sequence.length);
        for (int i = 0; i < sequence.length; i++) {
            // The index is the output position, not the source frame, so the atlas holds frames in
            // sequence order, ping-pong repeats included.
            frames.add(new AnimationMetadata.FrameData(delays[i], i));
        }
        return new AnimationMetadata(List.copyOf(frames), sequence.length);
    }

    private void rebuild() {
        int windowLength = end - start + 1;
        // Windows of one or two frames get no return turn. A window of 4 yields 4 + 2 = 6 frames.
        int endsOnly = (pingPong && windowLength > 2) ? windowLength - 2 : 0;
        int[] frames = new int[windowLength + endsOnly];
        for (int i = 0; i < windowLength; i++) {
            frames[i] = reversed ? end - i : start + i;
        }
        // The ping-pong return turn: descend back to the second-to-last frame,
        // endpoints shown once (0,1,2,1 — never 0,1,2,2,1).
        for (int i = 0; i < endsOnly; i++) {
            // Mirrors the forward pass as built, so reversal carries over. Start 2, end 5,
            // reversed gives 5,4,3,2,3,4.
            frames[windowLength + i] = frames[windowLength - 2 - i];
        }
        this.sequence = frames;

        this.delays = new int[frames.length];
        this.endTimes = new long[frames.length];
        long elapsed = 0;
        for (int i = 0; i < frames.length; i++) {
            // 100 ms at ×0.25 becomes 400 ms. 30 ms at ×4 becomes 8 ms, which the clamp raises to
            // 20, so fast speeds are not strictly proportional.
            long scaled = Math.round(sourceDelays[frames[i]] / speed());
            this.delays[i] = (int) Math.max(MIN_DELAY_MS, Math.min(MAX_DELAY_MS, scaled));
            elapsed += this.delays[i];
            // Running totals rise strictly, since every delay is at least 20, as binarySearch
            // requires.
            this.endTimes[i] = elapsed;
        }
    }
}
