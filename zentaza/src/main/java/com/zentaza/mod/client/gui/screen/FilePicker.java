package com.zentaza.mod.client.gui.screen;

import com.zentaza.mod.platform.ZentaZaInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * The system's open-file dialog, for the import zones. The dialog blocks, so it runs on a thread
 * of its own; the files chosen are handed back on the game thread. Cancelling hands back nothing.
 */
@OnlyIn(Dist.CLIENT)
final class FilePicker {
    private FilePicker() {
    }

    static void pick(String title, String description, String[] patterns, Consumer<List<Path>> then) {
        Minecraft minecraft = Minecraft.getInstance();
        Thread thread = new Thread(() -> {
            String result;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(patterns.length);
                for (String pattern : patterns) {
                    filters.put(stack.UTF8(pattern));
                }
                filters.flip();
                result = TinyFileDialogs.tinyfd_openFileDialog(title, "", filters, description, true);
            } catch (RuntimeException | LinkageError e) {
                ZentaZaInfo.LOGGER.warn("The file dialog could not be opened", e);
                return;
            }
            if (result == null || result.isEmpty()) {
                return;
            }
            // Several files come back separated by '|'.
            List<Path> files = new ArrayList<>();
            for (String file : result.split("\\|")) {
                if (!file.isEmpty()) files.add(Path.of(file));
            }
            minecraft.execute(() -> then.accept(files));
        }, "zentaza file dialog");
        thread.setDaemon(true);
        thread.start();
    }
}
