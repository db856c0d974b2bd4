package com.zentaza.mod.platform;

import com.mojang.blaze3d.platform.NativeImage;

import java.lang.reflect.Field;

/**
 * The few game calls whose form changes between game versions, in one place.
 */
public final class MinecraftCompat {
    public static final MinecraftCompat INSTANCE = new MinecraftCompat();

    private MinecraftCompat() {
    }

    /** The pixel in the image's own order, ABGR. */
    public int getPixel(NativeImage image, int x, int y) {
        return image.getPixelABGR(x, y);
    }

    /** Writes a pixel given in ABGR. */
    public void setPixel(NativeImage image, int x, int y, int abgr) {
        image.setPixelABGR(x, y, abgr);
    }

    /**
     * Sets a model's child flag where the game keeps it on the model; versions that keep it in the
     * render state have no such field, and then nothing is set.
     */
    public void setYoung(Object model, boolean young) {
        for (Class<?> type = model.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("young");
                if (field.getType() == boolean.class) {
                    field.setAccessible(true);
                    field.setBoolean(model, young);
                }
                return;
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            } catch (ReflectiveOperationException | RuntimeException e) {
                ZentaZaInfo.LOGGER.debug("Unable to set the child flag of {}", type.getName(), e);
                return;
            }
        }
    }
}
