/*
 * Walks a directory tree to a depth limit and collects its regular files, including symbolic links
 * whose target is a regular file. regularFiles checks the limits, runs Files.walkFileTree with a
 * Visitor and wraps the result in an unmodifiable Result. The Result holds the collected paths,
 * whether the entry cap stopped the walk, and how many entries failed. Every directory, file and
 * failed entry uses up one slot of maxEntries through admit. Links are not followed, so a link to
 * a directory reaches visitFile rather than being descended.
 */
package com.zentaza.mod.common.util;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class BoundedFileWalk {
    private BoundedFileWalk() {}

    public static Result regularFiles(Path directory, int maxDepth, int maxEntries) throws IOException {
        // A null folder, a negative depth or a cap below one all raise IOException. A depth of 0
        // still visits the start path itself through visitFile.
        if (directory == null || maxDepth < 0 || maxEntries < 1) {
            throw new IOException("Folder is missing or the walk limits are invalid");
        }
        Visitor visitor = new Visitor(directory, maxEntries);
        Files.walkFileTree(directory, EnumSet.noneOf(FileVisitOption.class), maxDepth, visitor);
        return new Result(List.copyOf(visitor.files), visitor.capped, visitor.skipped);
    }

    public record Result(List<Path> files, boolean capped, int skipped) {}

    private static final class Visitor extends SimpleFileVisitor<Path> {
        private final Path root;
        private final int maxEntries;
        private final List<Path> files = new ArrayList<>();
        private int visited;
        private int skipped;
        private boolean capped;

        private Visitor(Path root, int maxEntries) {
            this.root = root;
            this.maxEntries = maxEntries;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attributes) {
            // Reaching the cap on a directory ends the whole walk, not just that subtree.
            return admit() ? FileVisitResult.CONTINUE : FileVisitResult.TERMINATE;
        }

        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) {
            if (!admit()) {
                return FileVisitResult.TERMINATE;
            }
            // && binds tighter than ||. Because links are not followed, the attributes describe
            // the link itself, so Files.isRegularFile checks the link's target.
            if (attributes.isRegularFile() || attributes.isSymbolicLink() && Files.isRegularFile(path)) {
                files.add(path);
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path path, IOException error) throws IOException {
            // A failure on the start path is rethrown, so an unreadable folder surfaces as an
            // exception and does not return an empty Result.
            if (path.equals(root)) {
                throw error;
            }
            if (!admit()) {
                return FileVisitResult.TERMINATE;
            }
            ++skipped;
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path path, IOException error) {
            // A non-null error means listing this directory failed partway through; it is counted
            // and the walk goes on.
            if (error != null) {
                ++skipped;
            }
            return FileVisitResult.CONTINUE;
        }

        /**
         * With maxEntries 2, the first two calls return true and the third sets capped. If exactly
         * two entries exist, capped stays false.
         */
        private boolean admit() {
            if (visited >= maxEntries) {
                capped = true;
                return false;
            }
            ++visited;
            return true;
        }
    }
}
