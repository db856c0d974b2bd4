// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key binding that counts its
// presses until the game consumes them; every mapping made is known by its name.
package net.minecraft.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new ConcurrentHashMap<>();

    private final String name;
    private final int defaultKey;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, int defaultKey, Category category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
        ALL.put(name, this);
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    /** True once for each press not yet consumed. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Stand-in only: one press of the mapping's key, as the game counts it when the key goes down. */
    public void click() {
        clickCount++;
    }

    /** Stand-in only: the mapping of that name, or null. */
    public static KeyMapping get(String name) {
        return ALL.get(name);
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
