package com.zentaza.mod.client.immersive;

import java.util.List;

/**
 * What a screen declares for immersive mode, in GUI pixels: where the player's feet should appear,
 * how many pixels one block spans there, and the panels the GUI is laid on.
 */
public record ImmersiveLayout(float feetX, float feetY, float pixelsPerBlock, List<Panel> panels) {
	/** A rectangle of the canvas that floats as its own tilted panel. */
	public record Panel(float left, float top, float right, float bottom) {
	}
}
