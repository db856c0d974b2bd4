package com.zentaza.mod.common.data;

/**
 * LEGACY is twice as wide as it is high; STANDARD and the HD sizes are square.
 */
public enum SkinResolution {
    LEGACY(64, 32),
    STANDARD(64, 64),
    HD_128(128, 128),
    HD_256(256, 256),
    HD_512(512, 512),
    HD_1024(1024, 1024),
    HD_2048(2048, 2048);

    public final int width;
    public final int height;

    SkinResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Given a dimension, find the corresponding enum.
     * @return The enum, or null if no constant has exactly these dimensions.
     */
    public static SkinResolution fromDimensions(int width, int height) {
        // Dimensions are unique per constant, so at most one can match.
        for (SkinResolution res : values()) {
            if (res.width == width && res.height == height) {
                return res;
            }
        }
        return null;
    }

    public boolean isValid(int width, int height) {
        if (this == LEGACY) {
            return width == 64 && height == 32;
        }

        // Non-LEGACY sizes need a width of 64·2^k. The expected height is 64·2^k, equal to the
        // width. Width 256 gives k=2 and height 256. Width 64 gives k=0 and height 64.
        double logWidth = Math.log(width / 64.0) / Math.log(2);
        if (logWidth < 0 || logWidth != Math.floor(logWidth)) {
            return false;
        }

        int expectedHeight = (int) (64 * Math.pow(2, logWidth));
        return height == expectedHeight;
    }

    public static boolean isValidSkinDimension(int width, int height) {
        // Accepts the listed sizes as well as 1:1 and 1:2 ratios for HD skins.
        return fromDimensions(width, height) != null || isHDResolution(width, height);
    }

    private static boolean isHDResolution(int width, int height) {
        // Must be at least as large as the standard skin.
        if (width < 64 || height < 32) return false;

        // Calculate the scale from the standard 64px width.
        double scale = (double) width / 64;

        // Scale must be a power of two (scale=1, 2, 4, 8...).
        if (scale != Math.floor(scale)) return false;
        // Rejects scales that are whole but not powers of two. Scale 3 has log2 ≈ 1.58 and fails.
        if (scale > 1 && (Math.log(scale) / Math.log(2)) != Math.floor(Math.log(scale) / Math.log(2))) return false;

        // The height must be either the same as the width (1:1) or half the width (1:2).
        return height == width || height * 2 == width;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isHD() {
        return this != LEGACY && this != STANDARD;
    }

    public int getScale() {
        // A width of 128 gives scale 2. Widths below 64 give 0.
        return width / 64;
    }
}
