package com.zentaza.mod.features.appearance.client;

import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.common.data.AnimationMetadata;
import com.zentaza.mod.common.data.SkinResolution;
import com.zentaza.mod.common.util.SkinModelDetector;
import com.zentaza.mod.features.localstorage.client.LocalAssetManager;
import com.zentaza.mod.features.networking.PacketHandler;
import com.zentaza.mod.features.networking.TextureChunker;
import com.zentaza.mod.features.networking.packet.C2STextureChunkPacket;
import com.zentaza.mod.features.networking.packet.C2SUpdateSkinPacket;
import com.zentaza.mod.features.networking.packet.C2SUploadAnimationMetadataPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side utility class for sending skin update requests to the server.
 */
@OnlyIn(Dist.CLIENT)
public class SkinSwapper {


	/**
	 * Prepares and sends a skin update packet to the server.
	 * Automatically determines skin model type for 'auto' setting.
	 *
	 * @param skinUsername The skin source identifier (or null to clear).
	 * @param capeId       The cape source identifier (or empty string for no cape).
	 * @param model        The skin model type ("classic", "slim", or "auto").
	 */
	public static void applySkin(String skinUsername, String capeId, String model) {
		// A null or blank skin id means "clear". The cape and model arguments are then ignored,
		// and no texture data is uploaded.
		if (skinUsername == null || skinUsername.isBlank()) {
			clearSkin();
			return;
		}

		// Any model other than "auto" (in any case) or the empty string is sent unchanged.
		String finalModel = model;

		// --- "Auto" Model Detection Logic ---
		if ("auto".equalsIgnoreCase(model) || (model != null && model.isEmpty())) {
			// Only a local skin has bytes on this client to inspect. The hash after the prefix is
			// the key into the local store.
			if (skinUsername.startsWith("local_skin:")) {
				String hash = skinUsername.substring("local_skin:".length());
				byte[] data = LocalAssetManager.INSTANCE.getTextureBytes(hash);
				if (data != null) {
					finalModel = SkinModelDetector.detectSkinModel(data);
				} else {
					finalModel = "classic"; // Fallback
				}
			} else {
				// For online skins the model is left empty for the server to decide.
				finalModel = "";
			}
		}

		// Only send packets to server if we're actually connected to a world/server
		if (Minecraft.m_91087_().m_91403_() != null) {
			// If it's a local skin/cape, chunk and send the data to the server first.
			if (skinUsername.startsWith("local_skin:")) {
				// The bytes are looked up again here because the earlier lookup only runs when the
				// model is "auto".
				String hash = skinUsername.substring("local_skin:".length());
				byte[] data = LocalAssetManager.INSTANCE.getTextureBytes(hash);
				if (data != null) {
					SkinResolution resolution = LocalAssetManager.INSTANCE.getResolution(hash); // Get resolution
					// The chunks go out before the update packet, so the texture for this hash is
					// sent ahead of the update that names it. If the bytes are missing, no chunks
					// are sent but the update still is.
					List<C2STextureChunkPacket> chunks = TextureChunker.chunkTextureForUpload(hash, data, resolution);
					chunks.forEach(chunk -> PacketHandler.INSTANCE.sendToServer(chunk));
				}
			}
			// A null cape is allowed and is sent as an empty string in the update packet.
			if (capeId != null && capeId.startsWith("local_cape:")) {
				String hash = capeId.substring("local_cape:".length());
				byte[] data = LocalAssetManager.INSTANCE.getTextureBytes(hash);
				if (data != null) {
					SkinResolution resolution = LocalAssetManager.INSTANCE.getResolution(hash); // Get cape resolution
					List<C2STextureChunkPacket> chunks = TextureChunker.chunkTextureForUpload(hash, data, resolution);
					chunks.forEach(chunk -> PacketHandler.INSTANCE.sendToServer(chunk));
				}
				// If it's an animated cape, also send its metadata
				if (LocalAssetManager.INSTANCE.isAnimated(hash)) {
					AnimationMetadata metadata = LocalAssetManager.INSTANCE.getAnimationMetadata(hash);
					if (metadata != null) {
						PacketHandler.INSTANCE.sendToServer(new C2SUploadAnimationMetadataPacket(hash, metadata));
					}
				}
			}

			// Send the final skin update packet with all resolved data
			PacketHandler.INSTANCE.sendToServer(new C2SUpdateSkinPacket(skinUsername, capeId != null ? capeId : "", finalModel));
		} else {
			// Not connected to server - just log a warning
			ZentaZa.LOGGER.warn("Cannot apply skin to server (not connected). Skin has been saved and will be applied when you join a world.");
		}
	}

	/**
	 * Sends a request to the server to clear the current player's skin.
	 */
	public static void clearSkin() {
		// Only send packets to server if we're actually connected to a world/server
		if (Minecraft.m_91087_().m_91403_() != null) {
			// Clearing sends empty skin and cape ids together with the "slim" model.
			PacketHandler.INSTANCE.sendToServer(new C2SUpdateSkinPacket("", "", "slim"));
		} else {
			// Not connected to server - just log a warning
			ZentaZa.LOGGER.warn("Cannot clear skin on server (not connected). Skin has been cleared locally and will be reset when you join a world.");
		}
	}
}
