package com.zentaza.mod.client.immersive;

/** A screen that can be shown in immersive mode. */
public interface ImmersiveScreen {
	ImmersiveLayout immersiveLayout();

	/**
	 * Extra body yaw requested by the screen rather than by the mouse or animation.
	 */
	default float immersivePlayerTurn() {
		// Zero adds no turn of its own.
		return 0;
	}
}
