package com.zentaza.mod.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/** Whole-file reads with a size cap, so a huge file fails instead of filling the memory. */
public final class BoundedFileReader {
    private BoundedFileReader() {}

    /**
     * Reads the whole file, never through a symbolic link. A file of more than maxBytes fails
     * with an IOException, like any unreadable one.
     */
    public static byte[] readBytes(Path file, int maxBytes) throws IOException {
        if (file == null || maxBytes < 0) {
            throw new IOException("No file or an invalid size limit");
        }
        try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            // One byte over the limit is read to tell a file of exactly maxBytes from a larger one.
            byte[] bytes = input.readNBytes(maxBytes == Integer.MAX_VALUE ? maxBytes : maxBytes + 1);
            if (bytes.length > maxBytes) {
                throw new IOException("File is larger than " + maxBytes + " bytes: " + file);
            }
            return bytes;
        }
    }

    /** Reads the whole file as strict UTF-8; malformed text fails like an unreadable file. */
    public static String readUtf8(Path file, int maxBytes) throws IOException {
        byte[] bytes = readBytes(file, maxBytes);
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
    }
}
