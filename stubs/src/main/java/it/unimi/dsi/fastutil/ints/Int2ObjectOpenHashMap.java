// Stand-in for fastutil's it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap: a hash map keyed by int.
package it.unimi.dsi.fastutil.ints;

import java.util.HashMap;

public class Int2ObjectOpenHashMap<V> extends HashMap<Integer, V> implements Int2ObjectMap<V> {
    @Override
    public V get(int key) {
        return super.get(key);
    }
}
