package com.zentaza.mod.features.localstorage.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.common.data.SkinResolution;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Reads skins of any accepted size (64x32, 64x64 and the HD sizes) and scales textures with
 * nearest-neighbour sampling, so pixel art stays sharp.
 */
@OnlyIn(Dist.CLIENT)
public class HDTextureProcessor {

    private static final int STANDARD_WIDTH = 64;

    /**
     * Reads a skin into a NativeImage. With keepHDResolution false an HD skin is scaled down to
     * the standard 64 px width, keeping its aspect ratio.
     * @return the image, or null when the stream holds no image or not a valid skin size.
     */
    @Nullable
    public static NativeImage processHDSkin(InputStream inputStream, boolean keepHDResolution) throws IOException {
        BufferedImage image = normalizeSkin(ImageIO.read(inputStream));
        if (image == null) {
            return null;
        }
        if (!keepHDResolution && image.getWidth() > STANDARD_WIDTH) {
            // 1:1 skins become 64x64 and 2:1 skins 64x32.
            int height = STANDARD_WIDTH * image.getHeight() / image.getWidth();
            image = downsampleTexture(image, STANDARD_WIDTH, height);
        }
        return LocalAssetManager.convertToNativeImage(image);
    }

    /**
     * Returns the skin as a TYPE_INT_ARGB copy with its alpha kept.
     * @return the copy, or null when the image is null or its size is not a valid skin size.
     */
    @Nullable
    public static BufferedImage normalizeSkin(@Nullable BufferedImage image) {
        if (image == null) {
            return null;
        }
        if (!SkinResolution.isValidSkinDimension(image.getWidth(), image.getHeight())) {
            ZentaZa.LOGGER.warn("Rejected skin with invalid dimensions {}x{}", image.getWidth(), image.getHeight());
            return null;
        }
        return copyArgb(image, image.getWidth(), image.getHeight());
    }

    /**
     * Scales the texture to the given size. An image already at that size is still copied, so the
     * result is always TYPE_INT_ARGB.
     */
    public static BufferedImage downsampleTexture(BufferedImage source, int targetWidth, int targetHeight) {
        return copyArgb(source, targetWidth, targetHeight);
    }

    private static BufferedImage copyArgb(BufferedImage source, int width, int height) {
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        // Src copies alpha as it is instead of blending it onto the empty target.
        g.setComposite(AlphaComposite.Src);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return result;
    }
}
