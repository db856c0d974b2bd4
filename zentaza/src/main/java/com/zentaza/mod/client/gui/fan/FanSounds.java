/*
 * Holds five fan sound events, each built once when the class loads, and plays any of them as a UI
 * sound through the client's sound manager.
 */
package com.zentaza.mod.client.gui.fan;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The fan's sounds, played as UI sounds.
 */
@OnlyIn(Dist.CLIENT)
final class FanSounds {

    /**
     * Each id sits in the zentaza namespace, as a variable-range event.
     */
    static final SoundEvent OPEN = event("fan.open");
    static final SoundEvent POINT = event("fan.point");
    static final SoundEvent PAGE = event("fan.page");
    static final SoundEvent CHOOSE = event("fan.choose");
    static final SoundEvent WEAR = event("fan.wear");

    private FanSounds() {
    }

    /**
     * Plays at a fixed pitch of 1 with the caller's volume; as a UI sound it is heard the same
     * wherever the player stands.
     */
    static void play(SoundEvent sound, float volume) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, 1f, volume));
    }

    private static SoundEvent event(String name) {
        return SoundEvent.createVariableRangeEvent(
                Identifier.fromNamespaceAndPath("zentaza", name));
    }
}
