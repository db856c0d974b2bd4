/*
 * Declares the mod's client-side settings with Forge's config spec builder and exposes each
 * setting as a static handle that other code reads. A static initializer walks one shared builder
 * through five named sections (general, caching, hd_skins, animated_capes, web_server). In each
 * section it defines keys with a default and, for numbers, an allowed range, pops back to the
 * root, and finally builds SPEC. The handles hold file values only after SPEC has been registered
 * and Forge has loaded the file. Two mod-bus listeners log when this mod's config is loaded or
 * reloaded, and a private helper moves a config file aside to a timestamped backup.
 */
package com.zentaza.mod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = Constants.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class Config {

    /**
     * A separate logger name with the " Config" suffix keeps config messages apart from the main
     * mod logger.
     */
    private static final Logger LOGGER = LogManager.getLogger(Constants.MODID + " Config");
    
    /**
     * Stored in the TOML file by constant name through defineEnum, so the file value must be one
     * of these three names.
     */
    public enum HDSkinQuality {
        LOW, MEDIUM, HIGH
    }

    /**
     * The builder is stateful: each define lands in whichever section was pushed last, so
     * definitions must stay between their matching push and pop and in this order.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec.ConfigValue<String> ACTIVE_SKIN;
    /**
     * The wildcard element type is what defineList returns; the validator below accepts an entry
     * only if it is a String.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> SAVED_SKINS;

    public static final ForgeConfigSpec.IntValue DISK_CACHE_DURATION_HOURS;

    public static final ForgeConfigSpec.ConfigValue<String> ACTIVE_ANIMATION;

    public static final ForgeConfigSpec.BooleanValue FORCE_GUI_SCALE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MENU_BLUR;
    public static final ForgeConfigSpec.BooleanValue DISABLE_SKIN_TRANSPARENCY;
    public static final ForgeConfigSpec.BooleanValue ENABLE_STYLED_BUTTONS;

    public static final ForgeConfigSpec.EnumValue<HDSkinQuality> HD_SKIN_QUALITY;
    public static final ForgeConfigSpec.IntValue MAX_HD_CACHE_SIZE_MB;
    public static final ForgeConfigSpec.BooleanValue ENABLE_HD_SKINS;
    public static final ForgeConfigSpec.BooleanValue AUTO_DOWNSAMPLE_HD;

    public static final ForgeConfigSpec.BooleanValue ENABLE_ANIMATED_CAPES;
    public static final ForgeConfigSpec.IntValue MAX_GIF_FRAMES;
    public static final ForgeConfigSpec.IntValue MAX_GIF_SIZE_KB;
    public static final ForgeConfigSpec.IntValue ANIMATION_RENDER_DISTANCE;
    public static final ForgeConfigSpec.IntValue MAX_ANIMATION_FPS;
    public static final ForgeConfigSpec.DoubleValue ANIMATION_SPEED_MULTIPLIER;
    public static final ForgeConfigSpec.IntValue MAX_CONCURRENT_ANIMATIONS;
    public static final ForgeConfigSpec.IntValue ANIMATION_MEMORY_LIMIT_MB;
    public static final ForgeConfigSpec.BooleanValue ENABLE_ANIMATION_LOD;
    public static final ForgeConfigSpec.IntValue GIF_PROCESSING_THREADS;

    public static final ForgeConfigSpec.IntValue WEB_SERVER_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> WEB_SERVER_ALLOWED_ORIGIN;
    public static final ForgeConfigSpec.IntValue WEB_SERVER_RATE_LIMIT;
    public static final ForgeConfigSpec.ConfigValue<String> WEB_SERVER_ALLOWED_URL_DOMAIN;

    /**
     * Assigned last in the static block, so touching any field of this class builds the whole spec
     * once during class initialization.
     */
    public static final ForgeConfigSpec SPEC;

    static {
        // Keys defined until the matching pop are written under a [general] table, e.g.
        // general.activeSkin.
        BUILDER.push("general");
        ACTIVE_SKIN = BUILDER
                .comment("The active skin to be applied, format: 'username:model;capeUsername'.")
                .define("activeSkin", "");
        ACTIVE_ANIMATION = BUILDER
                .comment("The active animation to be used for the player preview.")
                .define("activeAnimation", "animation.player.idle");
        SAVED_SKINS = BUILDER
                .comment("A list of saved skins for quick access, with each in the format: 'username:model;capeUsername'.")
                .defineList("savedSkins", new ArrayList<>(), o -> o instanceof String);
        FORCE_GUI_SCALE = BUILDER
                .comment("Force GUI scale to 2 when opening the skin menu for consistent appearance.",
                        "Set to false to respect the user's current GUI scale setting.")
                .define("forceGuiScale", true);
        ENABLE_MENU_BLUR = BUILDER
                .comment("Enable blur effect on the skin menu background.")
                .define("enableMenuBlur", true);
        DISABLE_SKIN_TRANSPARENCY = BUILDER
                .comment("Disable transparency in player skins. When enabled, all transparent pixels in skins will be rendered as opaque.")
                .define("disableSkinTransparency", false);
        ENABLE_STYLED_BUTTONS = BUILDER
                .comment("Enable custom styled buttons with frosted glass aesthetic.",
                        "When disabled, uses default Minecraft button style.")
                .define("enableStyledButtons", false);
        BUILDER.pop();

        BUILDER.push("caching");
        // The upper bound 24 * 365 = 8760 hours caps the cache at one year; -1 and 0 are inside
        // the range so the special meanings in the comment stay valid.
        DISK_CACHE_DURATION_HOURS = BUILDER
                .comment("How long to keep skin profiles in the local disk cache, in hours.",
                        "The cache is stored in '.minecraft/zentaza_cache/'.",
                        "Set to 0 to disable disk cache.",
                        "Set to -1 for infinite cache time.")
                .defineInRange("diskCacheDurationHours", 24, -1, 24 * 365);
        BUILDER.pop();

        BUILDER.push("hd_skins");
        ENABLE_HD_SKINS = BUILDER
                .comment("Enable support for HD (high resolution) skin textures.")
                .define("enableHDSkins", true);
        HD_SKIN_QUALITY = BUILDER
                .comment("Quality setting for HD skin preview and rendering.",
                        "LOW: Thumbnail quality for performance",
                        "MEDIUM: Preview quality for balance",
                        "HIGH: Full resolution for quality")
                .defineEnum("hdSkinQuality", HDSkinQuality.MEDIUM);
        // Range 64 to 2048 MB with 256 as default; the spec treats a file value outside the range
        // as invalid.
        MAX_HD_CACHE_SIZE_MB = BUILDER
                .comment("Maximum memory size for HD texture cache in MB.")
                .defineInRange("maxHDCacheSizeMB", 256, 64, 2048);
        AUTO_DOWNSAMPLE_HD = BUILDER
                .comment("Automatically downsample HD skins for better performance.")
                .define("autoDownsampleHD", true);
        BUILDER.pop();

        BUILDER.push("animated_capes");
        ENABLE_ANIMATED_CAPES = BUILDER
                .comment("Enable support for animated GIF capes.")
                .define("enableAnimatedCapes", true);
        MAX_GIF_FRAMES = BUILDER
                .comment("Maximum number of frames allowed in animated capes.")
                .defineInRange("maxGifFrames", 60, 1, 200);
        MAX_GIF_SIZE_KB = BUILDER
                .comment("Maximum file size for animated capes in KB.")
                .defineInRange("maxGifSizeKB", 2048, 256, 8192);
        ANIMATION_RENDER_DISTANCE = BUILDER
                .comment("Distance in blocks at which animated capes stop animating for performance.")
                .defineInRange("animationRenderDistance", 32, 8, 128);
        MAX_ANIMATION_FPS = BUILDER
                .comment("Maximum FPS for animated capes to prevent performance issues.")
                .defineInRange("maxAnimationFPS", 20, 5, 60);
        // The lower bound 0.001 keeps the multiplier strictly positive; 4.0 allows at most four
        // times normal speed.
        ANIMATION_SPEED_MULTIPLIER = BUILDER
                .comment("Speed multiplier for animated capes. 1.0 is default, 2.0 is double speed, 0.001.")
                .defineInRange("animationSpeedMultiplier", 1.0, 0.001, 4.0);
        MAX_CONCURRENT_ANIMATIONS = BUILDER
                .comment("Maximum number of animated capes that can run simultaneously.")
                .defineInRange("maxConcurrentAnimations", 4, 1, 16);
        ANIMATION_MEMORY_LIMIT_MB = BUILDER
                .comment("Memory limit for animation frame cache in MB.")
                .defineInRange("animationMemoryLimitMB", 64, 16, 512);
        ENABLE_ANIMATION_LOD = BUILDER
                .comment("Enable Level of Detail system for animated capes based on distance.")
                .define("enableAnimationLOD", true);
        GIF_PROCESSING_THREADS = BUILDER
                .comment("Number of threads to use for GIF processing.")
                .defineInRange("gifProcessingThreads", 2, 1, 8);
        BUILDER.pop();

        BUILDER.push("web_server");
        // The range starts at 1024 so only non-privileged ports can be configured.
        WEB_SERVER_PORT = BUILDER
                .comment("Port for the local HTTP server. Falls back to alternative ports if occupied.")
                .defineInRange("webServerPort", 25590, 1024, 65535);
        WEB_SERVER_ALLOWED_ORIGIN = BUILDER
                .comment("Allowed origin for CORS (your website domain). Use '*' to allow all (not recommended for security).")
                .define("webServerAllowedOrigin", "http://localhost:5173");
        // Bounded 1 to 60 requests per minute, default 10.
        WEB_SERVER_RATE_LIMIT = BUILDER
                .comment("Maximum number of import requests allowed per minute per IP address.")
                .defineInRange("webServerRateLimit", 10, 1, 60);
        WEB_SERVER_ALLOWED_URL_DOMAIN = BUILDER
                .comment("Only allow skin downloads from URLs matching this domain. Leave empty to allow all domains.")
                .define("webServerAllowedUrlDomain", "");
        BUILDER.pop();

        // Building here turns everything defined above into the spec; BUILDER is not used after
        // this point.
        SPEC = BUILDER.build();
    }
    
    @SubscribeEvent
    public static void onConfigLoad(ModConfigEvent.Loading event) {
        // The mod id check limits the log line to this mod's own config.
        if (event.getConfig().getModId().equals(Constants.MODID)) {
            LOGGER.info("Config loaded successfully for {}", Constants.MODID);
        }
    }
    
    @SubscribeEvent
    public static void onConfigReload(ModConfigEvent.Reloading event) {
        // Reloading is the event Forge posts when the already loaded file changes on disk, as
        // opposed to the first load above.
        if (event.getConfig().getModId().equals(Constants.MODID)) {
            LOGGER.info("Config reloaded for {}", Constants.MODID);
        }
    }
    

    /**
     * Does nothing when the file is absent. The backup goes beside the original, named after the
     * file plus ".backup." and a timestamp with second resolution. Any IOException is logged
     * rather than thrown.
     */
    private static void backupCorruptedConfig(Path configPath) {
        try {
            if (Files.exists(configPath)) {
                String timestamp = LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
                Path backupPath = configPath.getParent().resolve(
                        configPath.getFileName() + ".backup." + timestamp);

                // Copying comes before the delete, so if the copy throws, the original is never
                // removed. REPLACE_EXISTING overwrites a backup made within the same second.
                Files.copy(configPath, backupPath, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.warn("Backed up corrupted config to: {}", backupPath);

                // Delete the corrupted config so a fresh one is created
                Files.delete(configPath);
                LOGGER.info("Deleted corrupted config. A fresh config will be created.");
            }
        } catch (IOException e) {
            LOGGER.error("Failed to backup corrupted config", e);
        }
    }

}
