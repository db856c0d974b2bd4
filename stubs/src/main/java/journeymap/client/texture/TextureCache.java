// Stand-in for the JourneyMap mod's texture cache (journeymap.client.texture.TextureCache), whose
// player-skin lookup the mod answers through a @Pseudo mixin. JourneyMap can't be had here; the
// stand-in caches one skin location per player.
package journeymap.client.texture;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class TextureCache {
    private static final Map<UUID, Identifier> SKINS = new ConcurrentHashMap<>();

    /** Stand-in only: what mods' mixins answer at the head of getPlayerSkinLocation (null: JourneyMap's own lookup runs). */
    public static volatile Function<GameProfile, Identifier> getPlayerSkinLocationHead = profile -> null;

    private TextureCache() {
    }

    public static Identifier getPlayerSkinLocation(GameProfile profile) {
        Identifier answered = getPlayerSkinLocationHead.apply(profile);
        if (answered != null) return answered;
        return SKINS.computeIfAbsent(profile.id(), id -> Identifier.fromNamespaceAndPath("journeymap", "skin/" + id));
    }
}
