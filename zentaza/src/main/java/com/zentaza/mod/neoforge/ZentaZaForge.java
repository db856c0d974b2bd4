/*
 * NeoForge entry point for the mod. Its constructor registers keys on the client only, and common
 * setup runs ZentaZa.init as queued main-thread work.
 */
package com.zentaza.mod.neoforge;

import com.zentaza.mod.ZentaZa;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod("zentaza")
public class ZentaZaForge {
    public ZentaZaForge(IEventBus modEventBus, Dist dist) {
        // Keys are registered in the constructor, before any setup event fires, and never on a
        // dedicated server.
        if (dist.isClient()) ZentaZaForgeClient.registerKeys();
    }

    @EventBusSubscriber(modid = "zentaza")
    public static class CommonSetup {
        @SubscribeEvent
        public static void onCommonSetup(final FMLCommonSetupEvent event) {
            event.enqueueWork(ZentaZa::init);
        }
    }
}
