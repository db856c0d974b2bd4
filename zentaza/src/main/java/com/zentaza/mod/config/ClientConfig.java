package com.zentaza.mod.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zentaza.mod.common.util.BoundedFileReader;
import com.zentaza.mod.platform.PlatformHelper;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

/**
 * The client's settings and the look it wears, kept in {@code zentaza-client.json} in the config
 * folder. Callers change the public fields and then call {@link #save()}.
 *
 * <p>The server override is the config the server sent for this session; it is never saved.</p>
 */
public class ClientConfig {
    static final String FILE_NAME = "zentaza-client.json";
    private static final int MAX_FILE_BYTES = 1024 * 1024;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static volatile ClientConfig instance;

    /** The worn skin's content hash; empty when none is worn. */
    public String activeSkinHash = "";
    /** The worn cape's id; empty when none is worn, {@code known:none} when "no cape" is worn. */
    public String activeCapeHash = "";
    public String activeElytraId = "";
    public String activeCpmModelHash = "";
    /** The skin marked as the player's own. */
    public String playerOwnSkinHash = "";
    public boolean enablePlayerOwnSkinSystem = false;
    /** Set once the worn cape and elytra were assigned to the worn skin (configs written before capes followed skins). */
    public boolean capesFollowSkins = false;
    /** Whether the menu opens around the player in the world. */
    public boolean immersiveMenu = true;
    /** Whether skins are shown without their transparent pixels. */
    public boolean disableSkinTransparency = false;
    public AccountSkinPreferences.HiddenArmor accountHiddenArmor = new AccountSkinPreferences.HiddenArmor();
    public AccountSkinPreferences.Nicknames accountNicknames = new AccountSkinPreferences.Nicknames();

    private transient volatile ServerConfig serverOverride;
    private transient Path file;

    public static ClientConfig getInstance() {
        ClientConfig config = instance;
        if (config == null) {
            synchronized (ClientConfig.class) {
                if (instance == null) {
                    instance = load(PlatformHelper.getConfigDirectory().resolve(FILE_NAME));
                }
                config = instance;
            }
        }
        return config;
    }

    /** A missing, unreadable or unparsable file gives the defaults; the file is written on the next save. */
    static ClientConfig load(Path file) {
        ClientConfig config = null;
        if (Files.exists(file)) {
            try {
                // Fields missing from the file keep their defaults.
                config = GSON.fromJson(BoundedFileReader.readUtf8(file, MAX_FILE_BYTES), ClientConfig.class);
            } catch (IOException | RuntimeException e) {
                ZentaZaInfo.LOGGER.error("Could not read the client config {}; using the defaults", file, e);
            }
        }
        if (config == null) {
            config = new ClientConfig();
        }
        config.file = file;
        return config;
    }

    public synchronized void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(this) + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            ZentaZaInfo.LOGGER.warn("Unable to write the client config {}", file, e);
        }
    }

    /** Whether skins are drawn without transparency; the server sends no such switch, so the local choice decides. */
    public boolean shouldDisableSkinTransparency() {
        return disableSkinTransparency;
    }

    /** The config the server sent for this session, or {@code null} when none was sent. */
    @Nullable
    public ServerConfig getServerOverride() {
        return serverOverride;
    }

    /** Set when the server sends its config, and cleared with {@code null} on leaving. */
    public void setServerOverride(@Nullable ServerConfig serverOverride) {
        this.serverOverride = serverOverride;
    }
}
