/*
 * Implements AutoCloseable with a close method that does nothing.
 */
package com.zentaza.mod.client.immersive;

final class LegacyOpeningTarget implements AutoCloseable {
	@Override
	public void close() {
	}
}
