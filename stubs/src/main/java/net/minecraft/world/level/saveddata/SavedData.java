// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData (older, decompiled names):
// data saved with a world, marked dirty when it changes.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    /** save: writes this data into the tag. */
    public CompoundTag m_7176_(CompoundTag tag) {
        return tag;
    }

    /** setDirty */
    public void m_77762_() {
        dirty = true;
    }
}
