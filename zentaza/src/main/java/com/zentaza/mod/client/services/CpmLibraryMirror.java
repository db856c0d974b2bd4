package com.zentaza.mod.client.services;

import com.zentaza.mod.common.util.BoundedFileReader;
import com.zentaza.mod.common.util.HashUtil;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Keeps two views of the imported CPM models: the shared skin library and CPM's {@code
 * data/player_models/zentaza-library} folder. The two are merged by content hash, never by name. Mirror
 * copies whose original is gone are removed. Best-effort.
 */
public final class CpmLibraryMirror {
    /** The CPM subfolder that ZentaZa mirrors the library into. */
    public static final String MIRROR_FOLDER = "zentaza-library";
    /**
     * Matched against the lower-cased file name, so ".CPMMODEL" and ".CpmModel" count too.
     */
    private static final String EXTENSION = ".cpmmodel";
    /** How deep CPM's player model folder is scanned. */
    private static final int MAX_DEPTH = 8;
    /**
     * Caps the files hashed in one scan. Matches past this count are ignored in walk order, which
     * keeps a crowded folder from stalling the listing.
     */
    private static final int MAX_FILES = 2048;

    private CpmLibraryMirror() {
    }

    /**
     * What {@link #sync} changed: models copied into the library, models copied into CPM's mirror folder and
     * stale mirror copies removed.
     */
    public record Result(int addedToLibrary, int addedToInstance, int removedFromInstance) {
        public boolean changed() {
            return this.addedToLibrary + this.addedToInstance + this.removedFromInstance > 0;
        }
    }

    /**
     * Merges {@code library} and {@code playerModelsDir} and reconciles CPM's {@code zentaza-library} folder.
     * Never throws: a failure to share models must not break the skin listing.
     */
    public static Result sync(Path library, Path playerModelsDir, int maxFileBytes) {
        // The counts live outside the try, so a run that fails midway still reports what it
        // finished.
        int toLibrary = 0;
        int toInstance = 0;
        int removed = 0;
        try {
            Files.createDirectories(playerModelsDir);
            Path mirror = playerModelsDir.resolve(MIRROR_FOLDER);

            // Only the library root is scanned.
            Map<String, Path> shared = models(library, 1, maxFileBytes);
            Map<String, Path> own = new HashMap<>();
            Map<String, Path> previouslyMirrored = new HashMap<>();
            // Which side a model belongs to is decided only by location: anything under the mirror
            // folder counts as ZentaZa's copy, everything else as the user's own.
            for (Map.Entry<String, Path> model : models(playerModelsDir, MAX_DEPTH, maxFileBytes).entrySet()) {
                (model.getValue().startsWith(mirror) ? previouslyMirrored : own).put(model.getKey(), model.getValue());
            }

            // Models the user placed in CPM's folders are importable by ZentaZa too.
            for (Map.Entry<String, Path> model : own.entrySet()) {
                // Merged by hash, so a model already in the library under another file name is not
                // copied again.
                if (shared.containsKey(model.getKey())) {
                    continue;
                }
                Path copy = copyInto(model.getValue(), library);
                if (copy != null) {
                    // Recorded in the merged map so the stale check keeps its entry. Own models
                    // are skipped when mirroring, so it is not copied back into CPM.
                    shared.put(model.getKey(), copy);
                    toLibrary++;
                }
            }

            // A mirror whose original is gone disappears too, so a model deleted in ZentaZa is removed from CPM.
            for (Map.Entry<String, Path> model : previouslyMirrored.entrySet()) {
                if (shared.containsKey(model.getKey())) {
                    continue;
                }
                try {
                    // A file already gone returns false and is not counted. A failed delete is
                    // logged, and the loop goes on.
                    if (Files.deleteIfExists(model.getValue())) {
                        removed++;
                    }
                } catch (IOException e) {
                    ZentaZaInfo.LOGGER.debug("Unable to remove the library copy {}", model.getValue(), e);
                }
            }

            // Anything ZentaZa shows is importable from CPM's list too. A model found only inside CPM's own
            // tree is already where it needs to be and must not move.
            for (Map.Entry<String, Path> model : shared.entrySet()) {
                // A hash present anywhere in CPM's tree is skipped, so each model appears once in
                // CPM's list.
                if (own.containsKey(model.getKey()) || previouslyMirrored.containsKey(model.getKey())) {
                    continue;
                }
                // Created only when something is to be mirrored. A failure here ends the remaining
                // copies through the outer catch.
                Files.createDirectories(mirror);
                if (copyInto(model.getValue(), mirror) != null) {
                    toInstance++;
                }
            }
        } catch (IOException | RuntimeException e) {
            ZentaZaInfo.LOGGER.warn("Unable to share CPM models between {} and {}", library, playerModelsDir, e);
        }
        return new Result(toLibrary, toInstance, removed);
    }

    /** Removes every library file whose content matches {@code contentId}. */
    public static void deleteFromLibrary(Path library, String contentId, int maxFileBytes) {
        for (Map.Entry<String, Path> model : models(library, 1, maxFileBytes).entrySet()) {
            if (model.getKey().equals(contentId)) {
                try {
                    Files.deleteIfExists(model.getValue());
                } catch (IOException e) {
                    ZentaZaInfo.LOGGER.warn("Unable to delete the shared CPM model {}", model.getValue(), e);
                }
            }
        }
    }

    /** Maps a content id to the path it was read from, bounded in count and size. */
    private static Map<String, Path> models(Path root, int maxDepth, int maxFileBytes) {
        Map<String, Path> models = new HashMap<>();
        // A root that is a symbolic link is treated as absent.
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            return models;
        }
        // Symbolic links to directories are not followed. A depth of 1 covers only the root's
        // direct entries.
        try (Stream<Path> paths = Files.walk(root, maxDepth, new FileVisitOption[0])) {
            List<Path> files = paths
                    .filter(file -> file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(EXTENSION))
                    .filter(file -> Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
                    .limit(MAX_FILES)
                    .toList();
            for (Path file : files) {
                try {
                    // A null content id leaves the file out, and a read failure skips only this
                    // file.
                    String contentId = HashUtil.computeContentId(BoundedFileReader.readBytes(file, maxFileBytes));
                    if (contentId != null) {
                        // For duplicate content the first path in walk order wins. Later copies
                        // are neither mirrored nor removed.
                        models.putIfAbsent(contentId, file);
                    }
                } catch (IOException | RuntimeException ignored) {
                    // A file that cannot be read is skipped without hiding the rest.
                }
            }
        } catch (IOException | RuntimeException e) {
            ZentaZaInfo.LOGGER.debug("Unable to list CPM models in {}", root, e);
        }
        return models;
    }

    /** Copies the model atomically under a free name and returns the new path. */
    private static Path copyInto(Path source, Path directory) {
        try {
            Files.createDirectories(directory);
            Path target = freeName(directory, source.getFileName().toString());
            // Writing inside the target folder means a failure cannot partially overwrite another model.
            Path temp = Files.createTempFile(directory, ".copy-", ".tmp");
            try {
                Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
                // The target appears whole or not at all.
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
                return target;
            } finally {
                // After a successful move the temp file is gone and this does nothing. After a
                // failure it removes the leftover.
                Files.deleteIfExists(temp);
            }
        } catch (IOException | RuntimeException e) {
            ZentaZaInfo.LOGGER.debug("Unable to copy the CPM model {} into {}", source, directory, e);
            // null means nothing was copied, and callers then leave their counts unchanged.
            return null;
        }
    }

    /**
     * A name that does not overwrite a different model with the same file name: the name itself
     * while it is free, else "name (2).cpmmodel", "name (3).cpmmodel" and so on.
     */
    private static Path freeName(Path directory, String fileName) {
        Path target = directory.resolve(fileName);
        int dot = fileName.lastIndexOf('.');
        String stem = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        // Copies are only made for content the folder lacks, so any file of that name holds a
        // different model.
        for (int number = 2; Files.exists(target, LinkOption.NOFOLLOW_LINKS); number++) {
            target = directory.resolve(stem + " (" + number + ")" + extension);
        }
        return target;
    }
}
