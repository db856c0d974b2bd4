// Stand-in for the JourneyMap mod's player-face lookup (journeymap.client.texture.IgnSkin), which
// the mod answers through a @Pseudo mixin. The stand-in keeps one blank 24x24 face per player.
package journeymap.client.texture;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.renderer.texture.DynamicTexture;

public final class IgnSkin {
    private static final Map<UUID, DynamicTexture> FACES = new ConcurrentHashMap<>();

    /** Stand-in only: what mods' mixins answer at the head of getFace (null: JourneyMap's own lookup runs), since nothing weaves them here. */
    public static volatile Function<GameProfile, DynamicTexture> getFaceHead = profile -> null;

    private IgnSkin() {
    }

    public static DynamicTexture getFace(GameProfile profile) {
        DynamicTexture answered = getFaceHead.apply(profile);
        if (answered != null) return answered;
        return FACES.computeIfAbsent(profile.id(), id -> new DynamicTexture(() -> "journeymap_face", new NativeImage(24, 24, true)));
    }
}
