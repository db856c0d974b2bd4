/*
 * Renders a GeoPlayerEntity as a standalone GeckoLib object, using a new GeoPlayerModel to choose
 * its geometry, skin and animation.
 */
package com.zentaza.mod.features.geckolib.client.renderer;

import com.zentaza.mod.features.geckolib.client.GeoPlayerEntity;
import com.zentaza.mod.features.geckolib.client.model.GeoPlayerModel;

import software.bernie.geckolib.renderer.GeoObjectRenderer;

public class GeoPlayerRenderer extends GeoObjectRenderer<GeoPlayerEntity> {
    
    public GeoPlayerRenderer() {
        super(new GeoPlayerModel());
    }
}
