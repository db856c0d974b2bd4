// Stand-in for authlib's com.mojang.authlib.minecraft.MinecraftProfileTexture: the kinds of profile texture.
package com.mojang.authlib.minecraft;

public class MinecraftProfileTexture {
    public enum Type {
        SKIN,
        CAPE,
        ELYTRA
    }
}
