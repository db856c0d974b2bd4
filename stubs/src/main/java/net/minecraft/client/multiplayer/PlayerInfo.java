// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: one tab-list entry.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    /** The skin the player is drawn with; the stand-in has no skin server, so the default one. */
    public PlayerSkin getSkin() {
        return new PlayerSkin(new ClientAsset.Texture(Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png")));
    }
}
