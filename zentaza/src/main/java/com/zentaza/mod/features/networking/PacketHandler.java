/*
 * Sets up the mod's single network channel and binds each packet class to its encoder, decoder and
 * handler. register() must run before anything sends through INSTANCE, which stays null until
 * then. Each message is identified on the wire by the integer its registration order gives it.
 * Both sides accept a connection only when their protocol strings match, so the registration list
 * and PROTOCOL_VERSION together decide wire compatibility.
 */
package com.zentaza.mod.features.networking;

import com.zentaza.mod.features.networking.packet.C2SRequestTexturePacket;
import com.zentaza.mod.features.networking.packet.C2SServerConfigPacket;
import com.zentaza.mod.features.networking.packet.C2STextureChunkPacket;
import com.zentaza.mod.features.networking.packet.C2SUpdateSkinPacket;
import com.zentaza.mod.features.networking.packet.C2SUploadAnimationMetadataPacket;
import com.zentaza.mod.features.networking.packet.C2SUploadTexturePacket;
import com.zentaza.mod.features.networking.packet.S2CSendAnimationMetadataPacket;
import com.zentaza.mod.features.networking.packet.S2CSendTexturePacket;
import com.zentaza.mod.features.networking.packet.S2CServerConfigPacket;
import com.zentaza.mod.features.networking.packet.S2CTextureChunkPacket;
import com.zentaza.mod.features.networking.packet.S2CUpdateSkinPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class PacketHandler {

    /**
     * Compared by exact string equality on both sides, so a peer reporting any other string is
     * refused; it needs raising whenever the packet set, order or encodings change.
     */
    private static final String PROTOCOL_VERSION = "3";
    /**
     * Null until register() runs; public and mutable so senders elsewhere reach the channel
     * through this field.
     */
    public static SimpleChannel INSTANCE;

    public static void register() {
        // The supplier gives the local version, and the two predicates check the versions reported
        // by the remote client and the remote server.
        INSTANCE = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("zentaza", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
        );

        // IDs run 0 through 10 in the order below; moving, inserting or removing a line shifts
        // every later ID, so peers must register in the same order or packets decode as the wrong
        // class.
        int id = 0;
        // No direction is passed to registerMessage, so the C2S and S2C prefixes are naming only
        // and this call does not limit which way a packet travels.
        INSTANCE.registerMessage(id++, C2SUpdateSkinPacket.class, C2SUpdateSkinPacket::encode, C2SUpdateSkinPacket::decode, C2SUpdateSkinPacket::handle);
        INSTANCE.registerMessage(id++, S2CUpdateSkinPacket.class, S2CUpdateSkinPacket::encode, S2CUpdateSkinPacket::decode, S2CUpdateSkinPacket::handle);
        INSTANCE.registerMessage(id++, C2SUploadTexturePacket.class, C2SUploadTexturePacket::encode, C2SUploadTexturePacket::decode, C2SUploadTexturePacket::handle);
        INSTANCE.registerMessage(id++, C2SRequestTexturePacket.class, C2SRequestTexturePacket::encode, C2SRequestTexturePacket::decode, C2SRequestTexturePacket::handle);
        INSTANCE.registerMessage(id++, S2CSendTexturePacket.class, S2CSendTexturePacket::encode, S2CSendTexturePacket::decode, S2CSendTexturePacket::handle);
        INSTANCE.registerMessage(id++, C2STextureChunkPacket.class, C2STextureChunkPacket::encode, C2STextureChunkPacket::decode, C2STextureChunkPacket::handle);
        INSTANCE.registerMessage(id++, S2CTextureChunkPacket.class, S2CTextureChunkPacket::encode, S2CTextureChunkPacket::decode, S2CTextureChunkPacket::handle);
        INSTANCE.registerMessage(id++, C2SUploadAnimationMetadataPacket.class, C2SUploadAnimationMetadataPacket::encode, C2SUploadAnimationMetadataPacket::decode, C2SUploadAnimationMetadataPacket::handle);
        INSTANCE.registerMessage(id++, S2CSendAnimationMetadataPacket.class, S2CSendAnimationMetadataPacket::encode, S2CSendAnimationMetadataPacket::decode, S2CSendAnimationMetadataPacket::handle);
        INSTANCE.registerMessage(id++, C2SServerConfigPacket.class, C2SServerConfigPacket::encode, C2SServerConfigPacket::decode, C2SServerConfigPacket::handle);
        INSTANCE.registerMessage(id++, S2CServerConfigPacket.class, S2CServerConfigPacket::encode, S2CServerConfigPacket::decode, S2CServerConfigPacket::handle);
    }
}
