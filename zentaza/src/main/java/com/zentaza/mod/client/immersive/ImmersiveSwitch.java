package com.zentaza.mod.client.immersive;

/** Timeline and easing for replacing one live preview with the next. */
final class ImmersiveSwitch {
	/**
	 * Long enough for the travel (0.62) and for the arrival, which ends at 0.08 + 0.32 = 0.40.
	 */
	static final float LENGTH = 0.65f;

	private static final float TRAVEL = 0.62f;
	private static final float LEAVE = 0.26f;
	private static final float ARRIVE_FROM = 0.08f;
	private static final float ARRIVE = 0.32f;

	private ImmersiveSwitch() {
	}

	/** Eased share of the travel, complete after {@link #TRAVEL} seconds. */
	static float travelled(float progress) {
		return eased(progress / TRAVEL);
	}

	/** Falls from 1 to 0 over {@link #LEAVE} seconds. */
	static float leaving(float progress) {
		return 1 - eased(progress / LEAVE);
	}

	/** Rises from 0 to 1 over {@link #ARRIVE} seconds, starting at {@link #ARRIVE_FROM}. */
	static float arriving(float progress) {
		return eased((progress - ARRIVE_FROM) / ARRIVE);
	}

	private static float eased(float progress) {
		float p = Math.max(0, Math.min(1, progress));
		// Smoothstep on the clamped value: 0.25 gives 0.15625, and 0.5 gives 0.5.
		return p * p * (3 - 2 * p);
	}
}
