package com.zentaza.mod.client.importing;

import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.common.util.BoundedFileReader;
import com.zentaza.mod.common.util.SafeImageReader;
import com.zentaza.mod.common.util.UserFacingIOException;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Puts skin files dropped on or picked in the upload screen into the local library. A picture
 * that is one of Minecraft's own default skins is left out: every player has it already.
 */
@OnlyIn(Dist.CLIENT)
public final class SkinImporter {
    private static final String MODEL_EXTENSION = ".cpmmodel";

    /** The skins added (or found already there), and a line for each file that was not. */
    public record Outcome(List<AssetMetadata> imported, List<Component> problems) {
    }

    private SkinImporter() {
    }

    public static Outcome importSkins(List<Path> files) {
        List<AssetMetadata> imported = new ArrayList<>();
        List<Component> problems = new ArrayList<>();
        for (Path file : files) {
            String name = String.valueOf(file.getFileName());
            try {
                if (!name.toLowerCase(Locale.ROOT).endsWith(MODEL_EXTENSION) && isDefaultSkin(file)) {
                    problems.add(Component.translatable("zentaza.import.default_skin", name));
                    continue;
                }
                imported.add(LocalAssetManager.getInstance().importSkin(file));
            } catch (UserFacingIOException e) {
                problems.add(Component.literal(name + ": ").append(Component.translatable(e.translationKey(), e.args())));
            } catch (IOException | RuntimeException e) {
                ZentaZaInfo.LOGGER.warn("Unable to import the skin {}", file, e);
                problems.add(Component.translatable("zentaza.import.failed", name));
            }
        }
        return new Outcome(imported, problems);
    }

    /** Unreadable pictures are not defaults; the library's own import reports them. */
    private static boolean isDefaultSkin(Path file) {
        try {
            BufferedImage image = SafeImageReader.readPng(BoundedFileReader.readBytes(file, SafeImageReader.MAX_ENCODED_BYTES));
            return MinecraftDefaultSkins.matches(image);
        } catch (IOException e) {
            return false;
        }
    }
}
