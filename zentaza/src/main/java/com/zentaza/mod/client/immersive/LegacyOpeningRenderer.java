/*
 * Declares only a private constructor, so no instance can be made.
 */
package com.zentaza.mod.client.immersive;

public final class LegacyOpeningRenderer {
	private LegacyOpeningRenderer() {
	}
}
