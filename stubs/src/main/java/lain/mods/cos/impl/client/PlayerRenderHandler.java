// Stand-in for the Cosmetic Armor Reworked mod's client render handler
// (lain.mods.cos.impl.client.PlayerRenderHandler): its static Disabled switch, and the queue of
// put-back actions it keeps per player after dressing a player's draw in cosmetic armour.
package lain.mods.cos.impl.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Deque;

public enum PlayerRenderHandler {
    INSTANCE;

    public static boolean Disabled;

    public final Cache<Object, Deque<Runnable>> putBack = CacheBuilder.newBuilder().weakKeys().build();
}
