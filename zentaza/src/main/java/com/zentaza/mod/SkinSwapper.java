/*
 * Pushes the player's chosen skin, cape and model from the client to the server. applySkin first
 * uploads any locally stored textures that the skin or cape names refer to by a local_skin: or
 * local_cape: hash. These go as chunk packets built by TextureChunker, and applySkin then sends
 * one C2SUpdateSkinPacket carrying the original names. clearSkin sends the same packet type with
 * empty values. When m_91403_() returns null, both methods send nothing and only log a warning.
 */
package com.zentaza.mod;

import com.zentaza.mod.client.LocalSkinManager;
import com.zentaza.mod.network.C2STextureChunkPacket;
import com.zentaza.mod.network.C2SUpdateSkinPacket;
import com.zentaza.mod.network.C2SUploadAnimationMetadataPacket;
import com.zentaza.mod.network.PacketHandler;
import com.zentaza.mod.util.TextureChunker;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class SkinSwapper {
    public static void applySkin(String skinUsername, String capeId, String model) {
        // A null or blank skin name turns the call into a clear, so any capeId or model passed
        // with it is ignored.
        if(skinUsername == null || skinUsername.isBlank()) { clearSkin(); return; }

        if(Minecraft.m_91087_().m_91403_() != null) {
            // Only a local_skin: prefix triggers an upload, and any other skin name reaches the
            // server unchanged in the update packet. The text after the prefix (local_skin:abc
            // gives abc) is the key for both LocalSkinManager and the chunk packets.
            if(skinUsername.startsWith("local_skin:")) {
                String fileHash = skinUsername.substring("local_skin:".length());
                byte[] textureBytes = LocalSkinManager.INSTANCE.getTextureBytes(fileHash);
                if(textureBytes != null) {
                    var resolution = LocalSkinManager.INSTANCE.getResolution(fileHash);
                    List<C2STextureChunkPacket> chunks = TextureChunker.chunkTextureForUpload(fileHash, textureBytes, resolution);
                    chunks.forEach(chunk -> PacketHandler.INSTANCE.sendToServer(chunk));
                }
            }

            if(capeId != null) {
                if(capeId.startsWith("local_cape:")) {
                    String fileHash = capeId.substring("local_cape:".length());
                    byte[] textureBytes = LocalSkinManager.INSTANCE.getTextureBytes(fileHash);
                    if(textureBytes != null) {
                        var resolution = LocalSkinManager.INSTANCE.getResolution(fileHash);
                        List<C2STextureChunkPacket> chunks = TextureChunker.chunkTextureForUpload(fileHash, textureBytes, resolution);
                        chunks.forEach(chunk -> PacketHandler.INSTANCE.sendToServer(chunk));
                    }

                    // This check does not depend on the texture upload above, so metadata is still
                    // sent when no texture bytes are stored for the hash.
                    if(LocalSkinManager.INSTANCE.isAnimated(fileHash)) {
                        LocalSkinManager.AnimationMetadata metadata = LocalSkinManager.INSTANCE.getAnimationMetadata(fileHash);
                        if(metadata != null) {
                            PacketHandler.INSTANCE.sendToServer(new C2SUploadAnimationMetadataPacket(fileHash, metadata));
                        }
                    }
                }
            }

            ZentaZa.LOGGER.info("Sending skin update request to server for skin: {}, cape: {}, model: {}", skinUsername, capeId, model);
            // Sent after every chunk and metadata packet, so it follows the uploads that its
            // hash-prefixed names refer to; a null cape is sent as an empty string.
            PacketHandler.INSTANCE.sendToServer(new C2SUpdateSkinPacket(skinUsername, capeId != null ? capeId : "", model));
        }
        else {
            ZentaZa.LOGGER.warn("Cannot apply skin to server (not connected). Skin has been saved and will be applied when you join a world.");
        }
    }

    public static void clearSkin() {
        if (Minecraft.m_91087_().m_91403_() != null) {
            ZentaZa.LOGGER.info("Sending skin clear request to server.");
            // Clearing sends empty skin and cape names together with the slim model.
            PacketHandler.INSTANCE.sendToServer(new C2SUpdateSkinPacket("", "", "slim"));
        } else {
            ZentaZa.LOGGER.warn("Cannot clear skin on server (not connected). Skin has been cleared locally and will be reset when you join a world.");
        }
    }
}
