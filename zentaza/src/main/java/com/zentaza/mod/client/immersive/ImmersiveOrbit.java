package com.zentaza.mod.client.immersive;

/**
 * Drags the preview view around the model. Cursor travel maps directly to the orbit angle.
 */
public final class ImmersiveOrbit {
	// Orbit change per unit of horizontal cursor travel.
	private static final float SENSITIVITY = 0.8f;
	private boolean turning;
	private double startX;
	private float startOrbit;

	/**
	 * Starts a drag only in immersive mode, remembering the cursor and orbit at the press.
	 */
	public boolean press() {
		if (!ImmersiveMode.active()) return false;
		turning = true;
		startX = ImmersiveMode.realMouseX();
		startOrbit = ImmersiveMode.orbit();
		return true;
	}

	public boolean drag() {
		if (!turning) return false;
		// If the mode ends mid-drag, the drag is dropped and not resumed.
		if (!ImmersiveMode.active()) {
			turning = false;
			return false;
		}
		ImmersiveMode.setOrbit(turned(startOrbit, startX, ImmersiveMode.realMouseX()));
		return true;
	}

	/**
	 * Maps cursor travel to orbit movement with {@link #SENSITIVITY}.
	 */
	static float turned(float startOrbit, double startX, double nowX) {
		// Relative to the press, so errors do not build up. From orbit 10, 50 units of travel
		// gives 10 + 40 = 50.
		return startOrbit + (float) (nowX - startX) * SENSITIVITY;
	}

	public boolean release() {
		boolean was = turning;
		turning = false;
		return was;
	}
}
