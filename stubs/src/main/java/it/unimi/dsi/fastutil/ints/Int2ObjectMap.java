// Stand-in for fastutil's it.unimi.dsi.fastutil.ints.Int2ObjectMap (a library Minecraft bundles):
// a map keyed by int.
package it.unimi.dsi.fastutil.ints;

import java.util.Map;

public interface Int2ObjectMap<V> extends Map<Integer, V> {
    V get(int key);
}
