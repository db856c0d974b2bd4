/*
 * Mod entry point that Forge constructs at load time. It picks the mod event bus from an injected
 * loading context or from the static fallback, then detects GeckoLib. Before registering
 * Config.SPEC it checks the client TOML file and moves a corrupted one aside, so Forge finds no
 * file and writes a fresh one. After registration it attaches the common and client setup
 * listeners and, on the physical client only, starts the 3D skin layer compatibility. A separate
 * static init() registers protocol payloads and common event handlers for the other loader entry
 * path.
 */
package com.zentaza.mod;

import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.logging.LogUtils;
import com.zentaza.mod.event.CommonEvents;
import com.zentaza.mod.features.compat.SkinLayers3DCompatibility;
import com.zentaza.mod.features.networking.PacketHandler;
import com.zentaza.mod.features.webserver.WebServerManager;
import com.zentaza.mod.networking.ProtocolNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

import software.bernie.geckolib.GeckoLib;

@Mod(Constants.MODID)
public class ZentaZa {
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Written once in the constructor and read afterwards as a static flag; it is false until the
     * mod instance has been built.
     */
    public static boolean isGeckoLibLoaded;

    /**
     * Passing null routes every branch below to the static FMLJavaModLoadingContext and
     * ModLoadingContext accessors.
     */
    public ZentaZa() {
        this(null);
    }

    public ZentaZa(FMLJavaModLoadingContext context) {
        IEventBus modEventBus;
        if (context != null) {
            modEventBus = context.getModEventBus();
            LOGGER.debug("Using new Forge API with injected context");
        } else {

            modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
            LOGGER.debug("Using legacy Forge API with static context");
        }

        // The ModList check keeps GeckoLib.initialize from being called when that mod is not
        // installed.
        isGeckoLibLoaded = ModList.get().isLoaded("geckolib");
        if (isGeckoLibLoaded) {
            GeckoLib.initialize();
            LOGGER.info("GeckoLib found, enabling 3D player previews and animations.");
        } else {
            LOGGER.warn("GeckoLib not found. 3D player preview and animations will be disabled.");
        }

        // Runs before registerConfig so a corrupted file is already gone when Forge first reads
        // the config.
        validateAndRepairConfig();

        if (context != null) {
            // The CLIENT type makes Forge use the file name "<modid>-client.toml", the same file
            // validateAndRepairConfig inspects.
            context.registerConfig(ModConfig.Type.CLIENT, Config.SPEC);
        } else {
            ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, Config.SPEC);
        }

        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::clientSetup);
        
        // The nested supplier keeps the compatibility class from being resolved unless the
        // physical side is the client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> SkinLayers3DCompatibility::init);
    }
    
    /**
     * The common setup of the current version (NeoForge calls it through ZentaZaForge on both
     * sides): registers the payloads and the server's receivers, then the common event handlers.
     * Both steps run once, however often this is called.
     */
    public static void init() {
        ProtocolNetwork.register();
        CommonEvents.init();
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork defers the registration to the main thread after the parallel setup phase,
        // instead of running it on a worker thread.
        event.enqueueWork(() -> {
            PacketHandler.register();
            LOGGER.info("ZentaZa packet handler registered");
        });
    }
    
    private void clientSetup(final FMLClientSetupEvent event) {
        // Logs a fixed message on the main thread; no Config value is read here.
        event.enqueueWork(() -> LOGGER.info("ZentaZa Web Server is disabled in config"));
    }

    /**
     * Detects corrupted TOML config files (duplicate sections or parse errors),
     * backs them up and deletes them.
     */
    private void validateAndRepairConfig() {
        try {
            Path configDir = FMLPaths.CONFIGDIR.get();
            // Must match the file name Forge uses for a CLIENT config, e.g.
            // "zentaza-client.toml".
            Path configFile = configDir.resolve(Constants.MODID + "-client.toml");

            if (!Files.exists(configFile)) {
                // Config doesn't exist yet, it will be created fresh
                return;
            }

            String content = Files.readString(configFile);
            boolean needsRepair = false;

            // Check for duplicate section headers
            Map<String, Integer> sectionCounts = new HashMap<>();
            // Splitting on "\n" leaves "\r" at the end of Windows lines, but trim removes it
            // before the bracket test. Example: a second "[general]" raises its count to 2 and
            // marks the file for repair.
            for (String line : content.split("\n")) {
                String trimmed = line.trim();
                if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                    String section = trimmed.substring(1, trimmed.length() - 1);
                    sectionCounts.put(section, sectionCounts.getOrDefault(section, 0) + 1);

                    if (sectionCounts.get(section) > 1) {
                        needsRepair = true;
                        LOGGER.warn("Detected duplicate [{}] section in config", section);
                    }
                }
            }

            // Try to parse the config to catch other issues
            if (!needsRepair) {
                try {
                    TomlFormat.instance().createParser().parse(content);
                } catch (ParsingException e) {
                    LOGGER.warn("Config file has parsing errors: {}", e.getMessage());
                    needsRepair = true;
                } catch (Exception e) {
                    // For other errors, also try to repair
                    LOGGER.warn("Config file validation encountered an error: {}", e.getMessage());
                    needsRepair = true;
                }
            }

            if (needsRepair) {
                LOGGER.warn("Detected corrupted config file. Backing up and regenerating...");

                // Create backup with timestamp
                String timestamp = LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
                // E.g. "zentaza-client.toml.backup.yyyy-MM-dd_HH-mm-ss" in the config directory.
                Path backupPath = configDir.resolve(Constants.MODID + "-client.toml.backup." + timestamp);

                // The copy happens before the delete; if it throws, the outer catch logs the error
                // and the original file is left in place.
                Files.copy(configFile, backupPath, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.info("Backed up corrupted config to: {}", backupPath);

                // Delete the corrupted config so a fresh one is generated
                Files.delete(configFile);
                LOGGER.info("Deleted corrupted config. A fresh config will be generated with default values.");
            } else {
                LOGGER.debug("Config file validation passed");
            }

        } catch (Exception e) {
            LOGGER.error("Error while validating config file. If you continue to have issues, " +
                    "delete the config file manually.", e);
        }
    }

    /**
     * Stops the shared web server instance, checking isRunning first so stop is called only on a
     * running server.
     */
    private static void stopWebServerIfRunning() {
        if (WebServerManager.INSTANCE.isRunning()) {
            WebServerManager.INSTANCE.stop();
        }
    }
}
