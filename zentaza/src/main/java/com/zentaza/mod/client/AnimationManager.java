/*
 * Discovers named player animations from resource packs and keeps them available for lookup. Each
 * call of m_6213_ clears and rebuilds a sorted list of names and a map from each name to the file
 * that defines it. It scans the animations folder for .animation.json files in the zentaza
 * namespace and reads the keys of each file's top-level animations object. The getters return
 * read-only views of these two collections, so callers see the contents of the latest rebuild.
 */
package com.zentaza.mod.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentaza.mod.ZentaZa;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Manages loading and discovering custom player animations from the resource pack
 */
@OnlyIn(Dist.CLIENT)
public class AnimationManager implements ResourceManagerReloadListener {

    /**
     * Single shared instance; the private constructor prevents any other from being created.
     */
    private static final AnimationManager INSTANCE = new AnimationManager();
    private final List<String> availableAnimations = new ArrayList<>();
    private final Map<String, ResourceLocation> animationFiles = new HashMap<>();

    private static final String ANIMATION_FOLDER = "animations";
    private static final String ANIMATION_SUFFIX = ".animation.json";

    private AnimationManager() {}

    public static AnimationManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void m_6213_(ResourceManager resourceManager) {
        // Clearing first drops names from packs that are gone, but a reload that fails partway
        // leaves only what was read before the failure.
        availableAnimations.clear();
        animationFiles.clear();

        // Scan for animation files in resource packs
        try {
            Map<ResourceLocation, Resource> animationResources = resourceManager.m_214159_(
                    ANIMATION_FOLDER,
                    path -> path.m_135815_().endsWith(ANIMATION_SUFFIX)
            );

            for (Map.Entry<ResourceLocation, Resource> entry : animationResources.entrySet()) {
                ResourceLocation location = entry.getKey();

                // Only load animations from our namespace
                if (!location.m_135827_().equals("zentaza")) {
                    continue;
                }

                try (InputStreamReader reader = new InputStreamReader(entry.getValue().m_215507_())) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

                    // Only the keys of the animations object are read and the animation bodies are
                    // not parsed here; a file without that object adds nothing.
                    if (json.has("animations")) {
                        JsonObject animations = json.getAsJsonObject("animations");

                        for (Map.Entry<String, JsonElement> animEntry : animations.entrySet()) {
                            String animationName = animEntry.getKey();

                            // A name defined in several files keeps whichever file the loop
                            // reaches first, and later duplicates are ignored.
                            if (!availableAnimations.contains(animationName)) {
                                availableAnimations.add(animationName);
                                animationFiles.put(animationName, location);
                                ZentaZa.LOGGER.debug("Loaded animation '{}' from {}", animationName, location.m_135815_());
                            }
                        }
                    }

                } catch (Exception e) {
                    // A failed file is logged and skipped so the remaining files still load.
                    ZentaZa.LOGGER.error("Failed to load animation file: {}", location, e);
                }
            }

            // Only the name list is sorted; the map keeps its own order.
            Collections.sort(availableAnimations);
            ZentaZa.LOGGER.info("Loaded {} animations from {} files", availableAnimations.size(), animationResources.size());

            if (!availableAnimations.isEmpty()) {
                ZentaZa.LOGGER.debug("Available animations: {}", availableAnimations);
            }

        } catch (Exception e) {
            ZentaZa.LOGGER.error("Failed to load player animations", e);
        }
    }

    public List<String> getAvailableAnimations() {
        return Collections.unmodifiableList(availableAnimations);
    }

    /**
     * Returns null for a name that no loaded file defines.
     */
    public ResourceLocation getAnimationFile(String animationName) {
        return animationFiles.get(animationName);
    }

    public Map<String, ResourceLocation> getAllAnimationFiles() {
        return Collections.unmodifiableMap(animationFiles);
    }
}
