// Stand-in for an older Sodium's me.jellysquid.mods.sodium.client.gl.shader.GlShader, named by an
// empty @Pseudo mixin. A renderer: nothing here.
package me.jellysquid.mods.sodium.client.gl.shader;

public class GlShader {
}
