// Stand-in for Minecraft's net.minecraft.client.User: the logged-in account's name and profile id.
package net.minecraft.client;

import java.util.UUID;

public class User {
    private final String name;
    private final UUID profileId;

    public User(String name, UUID profileId) {
        this.name = name;
        this.profileId = profileId;
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return profileId;
    }

    /** getProfileId (older, decompiled name) */
    public UUID m_240411_() {
        return getProfileId();
    }

    /** getName (older, decompiled name) */
    public String m_92546_() {
        return getName();
    }
}
