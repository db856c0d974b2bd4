// Stand-in for the Cosmetic Armor Reworked mod's lain.mods.cos.impl.ModObjects: the server's
// inventory manager (invMan), which announces a changed cosmetic slot to the players on the server
// with the mod's slot sync payload.
package lain.mods.cos.impl;

import dev.architectury.event.events.common.LifecycleEvent;

import java.util.UUID;

import lain.mods.cos.api.inventory.CAStacksBase;
import lain.mods.cos.impl.network.payload.PayloadSyncCosArmor;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ModObjects {
    public static final InventoryManager invMan = new InventoryManager();
    private static volatile MinecraftServer server;
    private static boolean loaded;

    private ModObjects() {
    }

    /** Stand-in only: what the mod sets up as the loader loads it: its payload, and the running server. */
    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        PayloadSyncCosArmor.register();
        LifecycleEvent.SERVER_STARTING.register(started -> server = started);
        LifecycleEvent.SERVER_STOPPED.register(stopped -> server = null);
    }

    public static final class InventoryManager {
        public void onInventoryChanged(UUID player, CAStacksBase stacks, int slot) {
            MinecraftServer running = server;
            if (running == null) return;
            var sync = new ClientboundCustomPayloadPacket(
                    new PayloadSyncCosArmor(player, slot, stacks.isSkinArmor(slot), stacks.getStackInSlot(slot)));
            for (ServerPlayer online : running.getPlayerList().getPlayers()) {
                if (online.connection != null) online.connection.send(sync);
            }
        }
    }
}
