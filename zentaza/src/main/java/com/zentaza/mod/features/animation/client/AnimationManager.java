/*
 * Indexes player animation definitions shipped in resource packs. On each resource reload it lists
 * files ending in ".animation.json" under the "animations" folder and keeps only those in the
 * "zentaza" namespace. Each file's top-level "animations" object supplies animation names, and
 * each name is mapped to the file that defined it. Callers then read the sorted name list or look
 * up a name's file through read-only views.
 */
package com.zentaza.mod.features.animation.client;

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

@OnlyIn(Dist.CLIENT)
public class AnimationManager implements ResourceManagerReloadListener {
    private static final AnimationManager INSTANCE = new AnimationManager();

    /**
     * Animation names with no duplicates, sorted after each reload. The order matches first
     * discovery until the sort runs.
     */
    private final List<String> availableAnimations = new ArrayList<>();
    /**
     * Animation name to the resource file that first declared it.
     */
    private final Map<String, ResourceLocation> animationFiles = new HashMap<>();

    private static final String ANIMATION_FOLDER = "animations";
    private static final String ANIMATION_SUFFIX = ".animation.json";

    private AnimationManager() {}

    public static AnimationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reload callback: rebuilds both collections from scratch, so names from packs no longer
     * loaded disappear.
     */
    @Override
    public void m_6213_(ResourceManager resourceManager) {
        this.availableAnimations.clear();
        this.animationFiles.clear();

        try {
            Map<ResourceLocation, Resource> animationResources = resourceManager.m_214159_(
                    ANIMATION_FOLDER,
                    path -> path.m_135815_().endsWith(ANIMATION_SUFFIX)
            );

            for (Map.Entry<ResourceLocation, Resource> entry : animationResources.entrySet()) {
                ResourceLocation location = entry.getKey();

                // Files from other namespaces are skipped even though they match the folder and
                // suffix.
                if (!location.m_135827_().equals("zentaza")) {
                    continue;
                }

                // Each file is parsed in its own try block. A malformed file or one whose root
                // isn't an object is logged and skipped without stopping the others.
                try (InputStreamReader reader = new InputStreamReader(entry.getValue().m_215507_())) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

                    if (json.has("animations")) {
                        JsonObject animations = json.getAsJsonObject("animations");

                        for (Map.Entry<String, JsonElement> animEntry : animations.entrySet()) {
                            String animationName = animEntry.getKey();

                            // When two files declare the same name, the file the listing yields
                            // first keeps it; later duplicates are ignored.
                            if (!availableAnimations.contains(animationName)) {
                                availableAnimations.add(animationName);
                                animationFiles.put(animationName, location);
                            }
                        }
                    }
                } catch (Exception e) {
                    ZentaZa.LOGGER.error("Failed to load animation file: {}", location, e);
                }
            }

            // Sorting only the name list leaves the name-to-file map unchanged, so lookups still
            // match.
            Collections.sort(availableAnimations);
        } catch (Exception e) {
            ZentaZa.LOGGER.error("Failed to load player animations", e);
        }
    }

    /**
     * A read-only view over the live list, so it reflects later reloads rather than a snapshot.
     */
    public List<String> getAvailableAnimations() {
        return Collections.unmodifiableList(availableAnimations);
    }

    public ResourceLocation getAnimationFile(String animationName) {
        return animationFiles.get(animationName);
    }

    public Map<String, ResourceLocation> getAllAnimationFiles() {
        return Collections.unmodifiableMap(animationFiles);
    }
}
