/*
 * Decides whether a 64x64 image is pixel-for-pixel one of the default player skins. The references
 * are nine names in both slim and wide form, 18 in all. defaults() reads each PNG through open,
 * which tries the copy bundled beside the Minecraft class and falls back to the resource manager.
 * Any image that fails to load or is the wrong size is left out.
 */
package com.zentaza.mod.client.importing;

import com.zentaza.mod.common.util.SafeImageReader;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
final class MinecraftDefaultSkins {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};
    private static final int SIZE = 64;
    @Nullable private static volatile List<int[]> defaults;

    private MinecraftDefaultSkins() {
    }

    /** Missing, unreadable, or runtime-bootstrap failure all fail safe: only a loaded exact pixel match is vanilla. */
    static boolean matches(@Nullable BufferedImage image) {
        try {
            return matches(image, defaults());
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    static boolean matches(@Nullable BufferedImage image, List<int[]> candidates) {
        // Rejects null and any size other than 64x64 before pixels are read.
        if (image == null || image.getWidth() != SIZE || image.getHeight() != SIZE) return false;
        int[] pixels = pixels(image);
        for (int[] candidate : candidates) if (Arrays.equals(candidate, pixels)) return true;
        return false;
    }

    /** Fully transparent pixels are zeroed so their hidden RGB does not affect comparison. */
    static int[] pixels(BufferedImage image) {
        int[] argb = image.getRGB(0, 0, SIZE, SIZE, null, 0, SIZE);
        // Checks the alpha byte only; for example, 0x00FF0000 becomes 0 and so matches a
        // transparent black pixel.
        for (int i = 0; i < argb.length; i++) if (argb[i] >>> 24 == 0) argb[i] = 0;
        return argb;
    }

    private static List<int[]> defaults() {
        // The list is read from the volatile field once; concurrent callers may each load the
        // skins before one of them publishes the result.
        var cached = defaults;
        if (cached != null) return cached;
        List<int[]> read = new ArrayList<>();
        for (String model : new String[] {"slim", "wide"}) {
            for (String name : NAMES) {
                int[] skin = read("textures/entity/player/" + model + "/" + name + ".png");
                if (skin != null) read.add(skin);
            }
        }
        List<int[]> skins = List.copyOf(read);
        // A temporary bootstrap gap must not become a permanent false negative; the result
        // is only cached once every default has loaded.
        if (skins.size() == 2 * NAMES.length) defaults = skins;
        return skins;
    }

    @Nullable
    private static int[] read(String path) {
        try (InputStream input = open(path)) {
            if (input == null) return null;
            BufferedImage image = SafeImageReader.readPng(input);
            // A PNG that decodes to null or to another size is treated like a missing one.
            return image != null && image.getWidth() == SIZE && image.getHeight() == SIZE ? pixels(image) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    @Nullable
    private static InputStream open(String path) throws IOException {
        // Resolves to a path such as /assets/minecraft/textures/entity/player/slim/alex.png; null
        // is returned only when neither source yields a stream.
        InputStream bundled = Minecraft.class.getResourceAsStream("/assets/minecraft/" + path);
        if (bundled != null) return bundled;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getResourceManager() == null) return null;
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", path);
        Optional<Resource> resource = minecraft.getResourceManager().getResource(id);
        return resource.isPresent() ? resource.get().open() : null;
    }
}
