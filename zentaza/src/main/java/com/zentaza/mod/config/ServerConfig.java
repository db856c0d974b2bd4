package com.zentaza.mod.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zentaza.mod.common.util.BoundedFileReader;
import com.zentaza.mod.platform.PlatformHelper;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * The server's feature switches, read from {@code zentaza-server.json} in the config folder.
 * The same fields are sent to each client that runs the mod, which keeps them as its server
 * override.
 *
 * <p>A loaded instance is never changed; a reload swaps in a new one, so the fields can be read
 * from any thread.</p>
 */
public class ServerConfig {
    static final String FILE_NAME = "zentaza-server.json";
    private static final int MAX_FILE_BYTES = 64 * 1024;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static volatile ServerConfig instance;

    /** Seconds between two skin changes of one player; 0 or less means no wait. */
    public int skinChangeCooldownSeconds = 0;
    public boolean allowNicknames = true;
    public boolean allowHiddenArmor = true;
    public boolean allowImmersivePoses = true;
    /** Whether a player whose client does not run the mod is told so, once. */
    public boolean notifyPlayersWithoutZentaZa = true;
    /** The text of that notice; blank means the bundled translation. */
    public String playersWithoutZentaZaMessage = "";
    /** A link shown under the notice; only http and https links are shown. */
    public String playersWithoutZentaZaLink = "";

    public static ServerConfig getInstance() {
        ServerConfig config = instance;
        if (config == null) {
            synchronized (ServerConfig.class) {
                if (instance == null) {
                    instance = load(file());
                }
                config = instance;
            }
        }
        return config;
    }

    /** Reads the file again, so a server that starts sees the settings as they are now. */
    public static ServerConfig reload() {
        ServerConfig config = load(file());
        instance = config;
        return config;
    }

    private static Path file() {
        return PlatformHelper.getConfigDirectory().resolve(FILE_NAME);
    }

    /**
     * A missing file gives the defaults and is written with them. A file that cannot be read or
     * parsed also gives the defaults, but is left as it is.
     */
    static ServerConfig load(Path file) {
        // With NOFOLLOW_LINKS a symlink, even a dangling one, counts as existing, so nothing is
        // written through it.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            ServerConfig defaults = new ServerConfig();
            defaults.save(file);
            return defaults;
        }
        try {
            // Fields missing from the file keep their defaults.
            ServerConfig config = GSON.fromJson(BoundedFileReader.readUtf8(file, MAX_FILE_BYTES), ServerConfig.class);
            return config != null ? config : new ServerConfig();
        } catch (IOException | RuntimeException e) {
            ZentaZaInfo.LOGGER.error("Could not read the server config {}; using the defaults", file, e);
            return new ServerConfig();
        }
    }

    void save(Path file) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(this) + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            ZentaZaInfo.LOGGER.warn("Unable to write the server config {}", file, e);
        }
    }
}
