// Stand-in for Minecraft's com.mojang.blaze3d.shaders.Uniform (older, decompiled names): a shader
// value; the last one set is kept.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private float value;

    /** set(float) */
    public void m_5985_(float value) {
        this.value = value;
    }
}
