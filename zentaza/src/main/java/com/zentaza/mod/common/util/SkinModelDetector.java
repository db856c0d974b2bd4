package com.zentaza.mod.common.util;

import com.zentaza.mod.platform.ZentaZaInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Utility class for detecting the model type (slim/classic) of a Minecraft skin based on its image data.
 * Checks specific pixel columns for transparency to distinguish between the models.
 */
public class SkinModelDetector {

    /**
     * Represents a vertical column range within the skin texture to inspect for transparency.
     *
     * @param x      The horizontal coordinate (column index).
     * @param yStart The starting vertical coordinate (inclusive).
     * @param yEnd   The ending vertical coordinate (exclusive).
     */
    private static class ColumnCheck {
        /**
         * Coordinates are in 64-wide skin units and are multiplied by the scale before sampling.
         * Only one column per source column is read.
         */
        final int x, yStart, yEnd;
        ColumnCheck(int x, int yStart, int yEnd) { this.x = x; this.yStart = yStart; this.yEnd = yEnd; }
    }

    // Define specific columns and row ranges to check for transparency.
    // These target areas where slim skins have transparent pixels but classic skins do not.
    private static final ColumnCheck[] COLUMNS_TO_CHECK = {
            new ColumnCheck(54, 20, 32), // Right arm
            new ColumnCheck(55, 20, 32), // Right arm
            new ColumnCheck(46, 52, 64), // Left arm
            new ColumnCheck(47, 52, 64)  // Left arm
    };

    // Transparency threshold (0.5 means >50% transparent pixels indicates slim model).
    private static final double SLIM_THRESHOLD = 0.5;
    // Alpha value below which a pixel is considered fully transparent (out of 255).
    private static final int ALPHA_THRESHOLD = 10; // 0-255, anything below this is considered transparent

    /**
     * Determines the skin model type from a skin file on disk.
     * Handles HD (power-of-two scaled) and standard (64x64 or 64x32 legacy) skin dimensions.
     * Requires skin dimension width to be a multiple of 64.
     *
     * @param skinFile The skin image file.
     * @return "classic" or "slim".
     */
    public static String detectSkinModel(File skinFile) {
        try {
            // ImageIO returns null when no reader accepts the file. That case and any read error
            // both fall back to "classic", so callers never see an exception from here.
            BufferedImage image = ImageIO.read(skinFile);
            if (image == null) {
                ZentaZaInfo.LOGGER.warn("Failed to read image file: {}", skinFile.getAbsolutePath());
                return "classic";
            }
            return detectSkinModel(image);
        } catch (IOException e) {
            ZentaZaInfo.LOGGER.error("Error reading skin file for model detection: {}",
                    skinFile.getAbsolutePath(), e);
            return "classic";
        }
    }

    /**
     * Determines the skin model type from skin data bytes.
     *
     * @param skinData The skin image data as bytes.
     * @return "classic" or "slim".
     */
    public static String detectSkinModel(byte[] skinData) {
        // try-with-resources closes the byte stream. Failures again fall back to "classic".
        try (InputStream is = new ByteArrayInputStream(skinData)) {
            BufferedImage image = ImageIO.read(is);
            if (image == null) {
                ZentaZaInfo.LOGGER.warn("Failed to read image from byte array");
                return "classic";
            }
            return detectSkinModel(image);
        } catch (IOException e) {
            ZentaZaInfo.LOGGER.error("Error reading skin data for model detection", e);
            return "classic";
        }
    }

    /**
     * Core logic for detecting the skin model based on transparency in specific columns.
     * Requires skin width to be a multiple of 64.
     *
     * @param image The BufferedImage of the skin.
     * @return "classic" or "slim".
     */
    public static String detectSkinModel(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();

        // Require width to be a multiple of 64 for standard/HD processing
        if (width % 64 != 0) {
            ZentaZaInfo.LOGGER.warn("Non-standard skin width (not a multiple of 64): {}x{}", width, height);
            return "classic";
        }

        // Calculate scale for HD skins
        int scale = width / 64;

        // Check aspect ratio (1:1 for modern, 1:0.5 for legacy)
        boolean isLegacy = height == width / 2;
        // A legacy 64x32 skin has no left-arm rows, so the 46 and 47 checks are skipped below.
        // Only the 24 right-arm pixels decide.
        boolean isModern = height == width;
        if (!isLegacy && !isModern) {
            ZentaZaInfo.LOGGER.warn("Invalid skin aspect ratio: {}x{}", width, height);
            return "classic";
        }

        int transparentPixels = 0;
        int totalPixels = 0;

        for (ColumnCheck column : COLUMNS_TO_CHECK) {
            // Adjust coordinates based on scale for HD skins
            int scaledX = column.x * scale; // Use original x coordinate * scale
            int scaledYStart = column.yStart * scale;
            int scaledYEnd = column.yEnd * scale;

            // Ensure checks stay within the image bounds (important for legacy-ratio skins)
            // Check if the calculated yEnd is valid for this skin's height
            if (scaledYEnd <= height) {
                for (int y = scaledYStart; y < scaledYEnd; y++) {
                    int argb = image.getRGB(scaledX, y);
                    int r = (argb >> 16) & 0xFF;
                    int g = (argb >> 8) & 0xFF;
                    int b = (argb & 0xFF);

                    // A pixel counts as transparent if it is almost transparent or completely black.
                    totalPixels++;
                    int a = (argb >> 24) & 0xFF;
                    // Opaque pure black is counted as transparent as well.
                    if (a < ALPHA_THRESHOLD || (r == 0 && g == 0 && b == 0)) {
                        transparentPixels++;
                    }
                }
            }
        }

        // Any accepted image keeps at least the right-arm ranges, so totalPixels is never zero. A
        // 64x64 skin samples 48 pixels and is slim only with more than 24 transparent. Exactly
        // half stays classic.
        double transparencyRatio = (double) transparentPixels / totalPixels;
        boolean isSlim = transparencyRatio > SLIM_THRESHOLD;
        return isSlim ? "slim" : "classic";
    }

    /**
     * Determines the skin model type directly from an input stream.
     *
     * @param inputStream The input stream containing the skin image data.
     * @return "classic" or "slim".
     */
    public static String detectSkinModel(InputStream inputStream) {
        // ImageIO does not close the stream passed in, so the caller keeps ownership and must
        // close it.
        try {
            BufferedImage image = ImageIO.read(inputStream);
            if (image == null) {
                ZentaZaInfo.LOGGER.warn("Failed to read image from input stream");
                return "classic";
            }
            return detectSkinModel(image);
        } catch (IOException e) {
            ZentaZaInfo.LOGGER.error("Error reading skin data from input stream for model detection", e);
            return "classic";
        }
    }
}
