/*
 * GeckoLib object renderer that draws a GeoPlayerEntity through GeoPlayerModel and adds no
 * behaviour of its own.
 */
package com.zentaza.mod.client.geckolib;

import software.bernie.geckolib.renderer.GeoObjectRenderer;

public class GeoPlayerRenderer extends GeoObjectRenderer<GeoPlayerEntity> {

    public GeoPlayerRenderer() {
        super(new GeoPlayerModel());
    }
}
