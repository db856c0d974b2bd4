// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderTarget: an off-screen frame buffer of
// a size (drawing does nothing).
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    /** width */
    public int f_83915_;
    /** height */
    public int f_83916_;

    protected RenderTarget(boolean useDepth) {
    }

    /** destroyBuffers */
    public void m_83930_() {
    }

    /** bindWrite */
    public void m_83947_(boolean setViewport) {
    }

    /** clear */
    public void m_83954_(boolean onOsx) {
    }

    /** getColorTextureId */
    public int m_83975_() {
        return 0;
    }
}
