// Stand-in for the Caelus mod's cape hook (com.illusivesoulworks.caelus.mixin.ClientMixinHooks),
// which the mod binds by reflection to decide whether a cape may be drawn. Caelus can't be had
// here; the stand-in lets a cape be drawn when the wearer's state shows one.
package com.illusivesoulworks.caelus.mixin;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public final class ClientMixinHooks {
    private ClientMixinHooks() {
    }

    public static boolean canRenderCape(AvatarRenderState state) {
        return state.showCape;
    }
}
