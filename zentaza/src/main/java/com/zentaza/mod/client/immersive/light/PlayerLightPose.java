/*
 * Lets an object store and return a PlayerFaceLight through a getter/setter pair.
 */
package com.zentaza.mod.client.immersive.light;

public interface PlayerLightPose {
    PlayerFaceLight zentaza$faceLight();
    void zentaza$faceLight(PlayerFaceLight light);
}
