// Stand-in for the Iris shader mod's net.irisshaders.iris.gl.shader.ShaderType: a shader stage.
package net.irisshaders.iris.gl.shader;

public enum ShaderType {
    VERTEX, FRAGMENT
}
