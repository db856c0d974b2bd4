// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage: an image held as a real pixel
// buffer, one int per pixel in ABGR order, as the game keeps it in memory.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelABGR(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void setPixelABGR(int x, int y, int abgr) {
        pixels()[index(x, y)] = abgr;
    }

    private int index(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return y * width + x;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    @Override
    public void close() {
        pixels = null;
    }

    // The older, decompiled names (old Forge classes).

    /** getWidth */
    public int m_84982_() {
        return width;
    }

    /** getHeight */
    public int m_85084_() {
        return height;
    }

    /** setPixelRGBA (the value is ABGR, as the game keeps it) */
    public void m_84988_(int x, int y, int abgr) {
        setPixelABGR(x, y, abgr);
    }

    /** resizeSubRectTo: the area scaled (nearest pixel) to fill the whole target */
    public void m_85034_(int x, int y, int width, int height, NativeImage target) {
        for (int ty = 0; ty < target.height; ty++) {
            for (int tx = 0; tx < target.width; tx++) {
                target.setPixelABGR(tx, ty, getPixelABGR(x + tx * width / target.width, y + ty * height / target.height));
            }
        }
    }
}
