// Stand-in for the Iris shader mod's net.irisshaders.iris.pipeline.programs.ShaderCreator, the
// target of a @Pseudo mixin that wraps terrain shader sources. A renderer: it compiles nothing and
// gives no shader id.
package net.irisshaders.iris.pipeline.programs;

import net.irisshaders.iris.gl.shader.ShaderType;

public final class ShaderCreator {
    private ShaderCreator() {
    }

    public static int createShader(String name, ShaderType type, String source) {
        return 0;
    }
}
