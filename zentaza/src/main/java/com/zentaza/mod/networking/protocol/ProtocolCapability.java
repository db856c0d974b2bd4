package com.zentaza.mod.networking.protocol;

/** A feature the two sides of a connection agreed on in the protocol handshake. */
public enum ProtocolCapability {
    NICKNAMES,
    HIDDEN_ARMOR,
    HIDDEN_COSMETIC_ARMOR,
    IMMERSIVE_POSES,
    ASSIGNED_SKINS
}
