/*
 * Creates the mod's zentaza:main channel and registers its nine messages. register must run before
 * any code sends through INSTANCE, which stays null until then.
 */
package com.zentaza.mod.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class PacketHandler {

    /**
     * Both sides must report exactly this string; the two equals checks reject a peer with any
     * other value, so change it whenever the wire format changes.
     */
    private static final String PROTOCOL_VERSION = "3";

    public static SimpleChannel INSTANCE;

    public static void register() {
        INSTANCE = NetworkRegistry.newSimpleChannel(
                ResourceLocation.fromNamespaceAndPath("zentaza", "main"),
                () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals
        );

        // IDs follow registration order, 0 through 8. Inserting or reordering a line shifts every
        // later ID and breaks talk with a peer using the old order, so PROTOCOL_VERSION must
        // change too.
        int id = 0;
        // No direction is given at registration, so each handler guards itself. Client-to-server
        // handlers stop when there is no sender, and server-to-client ones run only on the client
        // dist.
        INSTANCE.registerMessage(id++, C2SUpdateSkinPacket.class, C2SUpdateSkinPacket::encode, C2SUpdateSkinPacket::decode, C2SUpdateSkinPacket::handle);
        INSTANCE.registerMessage(id++, S2CUpdateSkinPacket.class, S2CUpdateSkinPacket::encode, S2CUpdateSkinPacket::decode, S2CUpdateSkinPacket::handle);
        INSTANCE.registerMessage(id++, C2SUploadTexturePacket.class, C2SUploadTexturePacket::encode, C2SUploadTexturePacket::decode, C2SUploadTexturePacket::handle);
        INSTANCE.registerMessage(id++, C2SRequestTexturePacket.class, C2SRequestTexturePacket::encode, C2SRequestTexturePacket::decode, C2SRequestTexturePacket::handle);
        INSTANCE.registerMessage(id++, S2CSendTexturePacket.class, S2CSendTexturePacket::encode, S2CSendTexturePacket::decode, S2CSendTexturePacket::handle);
        INSTANCE.registerMessage(id++, C2STextureChunkPacket.class, C2STextureChunkPacket::encode, C2STextureChunkPacket::decode, C2STextureChunkPacket::handle);
        INSTANCE.registerMessage(id++, S2CTextureChunkPacket.class, S2CTextureChunkPacket::encode, S2CTextureChunkPacket::decode, S2CTextureChunkPacket::handle);
        INSTANCE.registerMessage(id++, C2SUploadAnimationMetadataPacket.class, C2SUploadAnimationMetadataPacket::encode, C2SUploadAnimationMetadataPacket::decode, C2SUploadAnimationMetadataPacket::handle);
        INSTANCE.registerMessage(id++, S2CSendAnimationMetadataPacket.class, S2CSendAnimationMetadataPacket::encode, S2CSendAnimationMetadataPacket::decode, S2CSendAnimationMetadataPacket::handle);
    }
}
