// Stand-in for the Iris shader mod's API (net.irisshaders.iris.api.v0.IrisApi), which the mod
// reads by reflection. Iris can't be had here; no shader pack is in use and no shadow pass runs.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return false;
    }

    public boolean isRenderingShadowPass() {
        return false;
    }
}
