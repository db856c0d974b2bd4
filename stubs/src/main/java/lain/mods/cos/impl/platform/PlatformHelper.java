// Stand-in for the Cosmetic Armor Reworked mod's lain.mods.cos.impl.platform.PlatformHelper: sends
// a request to the server. Here it is handed at once to the server's copy of the local player's
// stacks, as the mod's server handler applies it.
package lain.mods.cos.impl.platform;

import lain.mods.cos.api.CosArmorAPI;
import lain.mods.cos.impl.network.payload.PayloadSetSkinArmor;

import net.minecraft.client.Minecraft;

public final class PlatformHelper {
    private PlatformHelper() {
    }

    public static void sendToServer(Object payload) {
        if (payload instanceof PayloadSetSkinArmor set && Minecraft.getInstance().player != null) {
            CosArmorAPI.getCAStacks(Minecraft.getInstance().player.getUUID()).setSkinArmor(set.slot(), set.isSkinArmor());
        }
    }
}
