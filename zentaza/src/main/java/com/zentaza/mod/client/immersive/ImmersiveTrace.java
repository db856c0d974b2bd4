package com.zentaza.mod.client.immersive;

import com.zentaza.mod.platform.ZentaZaInfo;

import java.util.Arrays;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Collects the frame timings of one move -- how many frames there were, how long each lasted and
 * how far through the move each one was -- and logs a summary once the move has ended.
 */
final class ImmersiveTrace {
	private static final int MOST_FRAMES = 512;
	private static final int OPENING_FRAMES = 3;
	private static final float[] frameMillis = new float[MOST_FRAMES];
	private static final float[] laterMillis = new float[MOST_FRAMES];
	private static final float[] progressAt = new float[MOST_FRAMES];

	@Nullable
	private static String move;
	private static int frames;
	private static float countedSeconds;
	private static long laterNanos;
	private static float laterSinceLast;

	private ImmersiveTrace() {
	}

	/** Records the milliseconds since the previous call. */
	static void frameDrawn() {
		long now = System.nanoTime();
		// The first call after start reports 0, since there is no earlier time.
		laterSinceLast = laterNanos == 0 ? 0 : (now - laterNanos) / 1_000_000f;
		laterNanos = now;
	}

	static void begin(String name) {
		move = name;
		frames = 0;
		countedSeconds = 0;
	}

	/** Records one frame's measured and counted time and the move's progress at that frame. */
	static void frame(float measuredSeconds, float counted, float progress) {
		// Nothing is recorded outside a move, and frames past MOST_FRAMES are dropped.
		if (move != null && frames < MOST_FRAMES) {
			frameMillis[frames] = measuredSeconds * 1_000f;
			laterMillis[frames] = laterSinceLast;
			progressAt[frames] = progress;
			countedSeconds += counted;
			frames++;
		}
	}

	/** Writes the line once the move is over, so that no time is spent on it while it is counting. */
	static void end() {
		String name = move;
		move = null;
		// Moves of OPENING_FRAMES frames or fewer are not logged; the move is cleared either way.
		if (name == null || frames <= OPENING_FRAMES) return;
		float total = 0;
		int longest = 0;
		for (int i = 0; i < frames; i++) {
			total += frameMillis[i];
			// Strictly greater, so the earliest of equal longest frames is kept.
			if (frameMillis[i] > frameMillis[longest]) longest = i;
		}
		float[] sorted = Arrays.copyOf(frameMillis, frames);
		Arrays.sort(sorted);
		StringBuilder opening = new StringBuilder();
		for (int i = 0; i < OPENING_FRAMES; i++) {
			// Shows the first OPENING_FRAMES frames, which the wavering figures leave out.
			opening.append(i == 0 ? "" : " ").append(number(frameMillis[i]));
		}
		ZentaZaInfo.LOGGER.info(
				"Immersive view {}: {} frames in {} ms, {} ms counted; a frame takes {} ms, the longest {} ms at {}% of the way; the first frames took {} ms; from one frame to the next the game's frame time wavers by {} ms and a clock read after the ticks by {} ms",
				name, frames, number(total), number(countedSeconds * 1_000f), number(sorted[frames / 2]),
				number(frameMillis[longest]), Math.round(progressAt[longest] * 100), opening,
				number(wavering(frameMillis)), number(wavering(laterMillis)));
	}

	/** Mean change from one frame to the next, leaving out the opening frames. */
	private static float wavering(float[] millis) {
		float sum = 0;
		int counted = 0;
		// Frame OPENING_FRAMES is only the base of the first difference. With 4 frames nothing is
		// counted and the result is 0.
		for (int i = OPENING_FRAMES + 1; i < frames; i++) {
			sum += Math.abs(millis[i] - millis[i - 1]);
			counted++;
		}
		return counted == 0 ? 0 : sum / counted;
	}

	private static String number(float value) {
		// Locale.ROOT keeps the decimal point a dot whatever the system locale.
		return String.format(Locale.ROOT, "%.1f", value);
	}
}
