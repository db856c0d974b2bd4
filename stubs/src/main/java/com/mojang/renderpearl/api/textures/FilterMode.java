// Stand-in for Minecraft's com.mojang.renderpearl.api.textures.FilterMode: texture sampling filters.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
