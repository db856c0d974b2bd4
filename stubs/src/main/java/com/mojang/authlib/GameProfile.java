// Stand-in for authlib's com.mojang.authlib.GameProfile: a player's account id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name, com.mojang.authlib.properties.PropertyMap properties) {
    public GameProfile(UUID id, String name) {
        this(id, name, new com.mojang.authlib.properties.PropertyMap());
    }

    // The older accessor names, used by the old Forge classes.
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public com.mojang.authlib.properties.PropertyMap getProperties() {
        return properties;
    }
}
