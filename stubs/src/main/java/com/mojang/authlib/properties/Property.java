// Stand-in for authlib's com.mojang.authlib.properties.Property: a signed profile property (e.g. "textures").
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public String getValue() {
        return value;
    }
}
