// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: plays sounds; there is no
// audio here, so it keeps the last sound asked for.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    private volatile SimpleSoundInstance last;

    public void play(SimpleSoundInstance sound) {
        last = sound;
    }

    /** Stand-in only: the sound played last, or null. */
    public SimpleSoundInstance last() {
        return last;
    }

    /** play (older, decompiled name) */
    public void m_120367_(SimpleSoundInstance sound) {
        play(sound);
    }
}
