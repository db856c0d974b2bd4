/*
 * Declares a class with no members that only its own code can instantiate.
 */
package com.zentaza.mod.client.immersive.light;

public final class PlayerLightBuffers {
    private PlayerLightBuffers() {}
}
