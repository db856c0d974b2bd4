// Stand-in for Minecraft's com.mojang.blaze3d.platform.Lighting: the two lamp directions of each
// lighting entry (the level's set again each frame), and which entry is set up for the draws that follow.
package com.mojang.blaze3d.platform;

import java.util.EnumMap;
import java.util.Map;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Lighting implements AutoCloseable {
    private final Map<Entry, Vector3f[]> lamps = new EnumMap<>(Entry.class);
    private Entry current;

    public Lighting() {
        for (Entry entry : Entry.values()) {
            updateBuffer(entry, new Vector3f(0.2F, 1F, -0.7F).normalize(), new Vector3f(-0.2F, 1F, 0.7F).normalize());
        }
    }

    /** Stand-in only: what mods' mixins inject at updateBuffer's return (set by the test weave). */
    public interface BufferHook {
        void updated(Entry entry, Vector3fc first, Vector3fc second);
    }

    public static volatile BufferHook updateBufferReturn = (entry, first, second) -> { };

    private void updateBuffer(Entry entry, Vector3fc first, Vector3fc second) {
        lamps.put(entry, new Vector3f[] {new Vector3f(first), new Vector3f(second)});
        updateBufferReturn.updated(entry, first, second);
    }

    /** The level's lamps for this frame (the stand-in's level lights as the overworld does). */
    public void updateLevel() {
        updateBuffer(Entry.LEVEL, new Vector3f(0.2F, 1F, -0.7F).normalize(), new Vector3f(-0.2F, 1F, 0.7F).normalize());
    }

    public void setupFor(Entry entry) {
        current = entry;
    }

    /** Stand-in only: the entry set up last, or null. */
    public Entry current() {
        return current;
    }

    /** Stand-in only: the two lamp directions of an entry. */
    public Vector3f[] lamps(Entry entry) {
        return lamps.get(entry);
    }

    @Override
    public void close() {
        lamps.clear();
    }

    public enum Entry {
        LEVEL, ITEMS_FLAT, ITEMS_3D, ENTITY_IN_UI, PLAYER_SKIN
    }
}
