/*
 * Declares only a private constructor, so no instance can be made.
 */
package com.zentaza.mod.client.immersive;

final class LegacyTerrainGeometry {
	private LegacyTerrainGeometry() {
	}
}
