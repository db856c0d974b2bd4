// Stand-in for the Iris shader mod's net.irisshaders.iris.pipeline.programs.ExtendedShader, named
// by an empty @Pseudo mixin of an older Iris. A renderer: nothing here.
package net.irisshaders.iris.pipeline.programs;

public class ExtendedShader {
}
