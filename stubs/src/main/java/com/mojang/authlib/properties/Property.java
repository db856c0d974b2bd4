// Stand-in for authlib's com.mojang.authlib.properties.Property: a signed profile property (e.g. "textures").
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public String getValue() {
        return value;
    }

    // The older accessor names, used by the old Forge classes.

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public boolean hasSignature() {
        return signature != null;
    }
}
