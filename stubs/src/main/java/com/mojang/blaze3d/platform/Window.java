// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window: the game window's size in pixels and
// its GUI scale; there is no real window behind it.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;
    private float guiScale = 1;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(1);
    }

    /** The largest scale up to the chosen one (0 = as large as fits) that leaves 320 by 240 GUI units. */
    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }

    public void setGuiScale(int scale) {
        guiScale = scale;
        guiScaledWidth = (int) Math.ceil(width / (double) scale);
        guiScaledHeight = (int) Math.ceil(height / (double) scale);
    }

    public float getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    /** The framebuffer's size. */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The window's size on screen (the same as the framebuffer here). */
    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    /** The native window handle; there is none. */
    public long handle() {
        return 0L;
    }

    // The older, decompiled names (old Forge classes).

    /** getWidth */
    public int m_85441_() {
        return width;
    }

    /** getHeight */
    public int m_85442_() {
        return height;
    }

    /** getGuiScale */
    public double m_85449_() {
        return guiScale;
    }

    /** setGuiScale */
    public void m_85378_(double scale) {
        setGuiScale((int) scale);
    }

    /** getGuiScaledWidth */
    public int m_85445_() {
        return guiScaledWidth;
    }

    /** getGuiScaledHeight */
    public int m_85446_() {
        return guiScaledHeight;
    }

    /** calculateScale */
    public int m_85385_(int guiScale, boolean forceUnicode) {
        return calculateScale(guiScale, forceUnicode);
    }
}
