/*
 * Collects bone names from three fixed model resources and from every animation resource accepted
 * by the path filter, then checks them in two stages. Model bones are grouped by lowercased name,
 * so one bone spelled differently in different models is found first, and if any such bone exists
 * the run stops there. Otherwise each animation bone name is looked up exactly, then
 * case-insensitively, in the union of model spellings. A file that cannot be read or parsed is
 * logged and skipped, so one bad file does not halt the rest.
 */
package com.zentaza.mod.features.animation.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentaza.mod.ZentaZa;

import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Checks the player, slim player and cape models against every "zentaza" animation file and
 * reports mismatches only through the log. Nothing is thrown to the caller.
 */
public class AnimationValidator {

    public static void validate(ResourceManager resourceManager) {
        // Keyed by lowercased bone name, and each value holds every distinct original spelling
        // seen across the model files.
        Map<String, Set<String>> modelBoneMap = new HashMap<>();
        // One set across all files and animations, so each bone name is checked once however many
        // animations use it, and the file it came from is not kept.
        Set<String> animationBones = new HashSet<>();

        // 1. Scrape Models for their exact bone names
        ResourceLocation[] modelFiles = {
                ResourceLocation.fromNamespaceAndPath("zentaza", "geo/player.geo.json"),
                ResourceLocation.fromNamespaceAndPath("zentaza", "geo/player_slim.geo.json"),
                ResourceLocation.fromNamespaceAndPath("zentaza", "geo/cape.geo.json")
        };

        for (ResourceLocation modelFile : modelFiles) {
            // The try covers a whole model location, so if parsing throws partway, bones already
            // added from it stay in the map and any remaining resources for that location are
            // skipped.
            try {
                for (Resource resource : resourceManager.m_213829_(modelFile)) {
                    try (var reader = new InputStreamReader(resource.m_215507_())) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        json.getAsJsonArray("minecraft:geometry")
                                .forEach(geo -> geo.getAsJsonObject().getAsJsonArray("bones")
                                        .forEach(bone -> {
                                            // A model without "minecraft:geometry" or "bones", or
                                            // a bone without "name", makes the Gson lookup return
                                            // null and the chained call throw, which ends up in
                                            // the catch below.
                                            String boneName = bone.getAsJsonObject().get("name").getAsString();
                                            String lowerBoneName = boneName.toLowerCase();
                                            // Example: player uses "Head" and cape uses "head", so
                                            // key "head" maps to {"Head", "head"} and is reported
                                            // in step 3, while the same spelling repeated across
                                            // files collapses to one entry.
                                            modelBoneMap.computeIfAbsent(lowerBoneName, k -> new HashSet<>()).add(boneName);
                                        }));
                    }
                }
            } catch (Exception e) {
                ZentaZa.LOGGER.error("Validator could not read model file: {}", modelFile, e);
            }
        }

        // 2. Scrape Animations for bone names they reference
        Map<ResourceLocation, Resource> animationResources = resourceManager.m_214159_("animations",
                path -> path.m_135815_().endsWith(".animation.json"));

        // Only locations whose m_135815_ ends with ".animation.json" reach this loop, and those
        // whose m_135827_ is not "zentaza" are skipped next.
        for (Map.Entry<ResourceLocation, Resource> entry : animationResources.entrySet()) {
            ResourceLocation location = entry.getKey();
            if (!location.m_135827_().equals("zentaza")) {
                continue;
            }

            try (var reader = new InputStreamReader(entry.getValue().m_215507_())) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // A file without "animations", or an animation without "bones", adds nothing and
                // logs nothing.
                if (json.has("animations")) {
                    json.getAsJsonObject("animations").entrySet()
                            .forEach(animEntry -> {
                                var animation = animEntry.getValue().getAsJsonObject();
                                if (animation.has("bones")) {
                                    // Only the keys of the "bones" object are kept, and the
                                    // keyframe data under each key is not read.
                                    animation.getAsJsonObject("bones").entrySet()
                                            .forEach(boneEntry -> animationBones.add(boneEntry.getKey()));
                                }
                            });
                }
            } catch (Exception e) {
                ZentaZa.LOGGER.error("Validator could not read animation file: {}", location, e);
            }
        }

        // 3. Validate that model bone names are consistent across all model files
        boolean hasErrors = false;
        for (Map.Entry<String, Set<String>> entry : modelBoneMap.entrySet()) {
            // A size above one means at least two spellings, and every such group is logged before
            // the early return below.
            if (entry.getValue().size() > 1) {
                hasErrors = true;
                ZentaZa.LOGGER.error("==========================================================");
                ZentaZa.LOGGER.error("ANIMATION VALIDATION FAILED: Inconsistent bone casing across model files!");
                ZentaZa.LOGGER.error("For bone '{}', found multiple definitions: {}", entry.getKey(), entry.getValue());
                ZentaZa.LOGGER.error("Please ensure all model files (.geo.json) use the exact same casing for this bone name.");
                ZentaZa.LOGGER.error("==========================================================");
            }
        }
        
        if (hasErrors) {
            // If model files have inconsistent casing, we can't reliably validate animations
            // against them. We must return here to avoid generating misleading animation errors.
            return;
        }

        // Now that model casing is guaranteed to be consistent, flatten the map for animation validation.
        Set<String> consistentModelBones = modelBoneMap.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // 4. Check for case mismatches in animation files
        for (String animBone : animationBones) {
            // Example: the animation uses "LeftArm" and the model uses "leftArm", so the exact
            // lookup misses, the lowercase scan matches and an error is logged, whereas "tail"
            // with no model bone at all only gets a warning.
            if (!consistentModelBones.contains(animBone)) {
                // Check if there's a case-insensitive match
                String lowerAnimBone = animBone.toLowerCase();
                boolean foundCaseMismatch = false;
                
                // After step 3 each lowercased name has a single spelling, so at most one model
                // bone can match and the break skips nothing.
                for (String modelBone : consistentModelBones) {
                    if (modelBone.toLowerCase().equals(lowerAnimBone)) {
                        ZentaZa.LOGGER.error("==========================================================");
                        ZentaZa.LOGGER.error("ANIMATION VALIDATION FAILED: Bone casing mismatch!");
                        ZentaZa.LOGGER.error("Animation uses '{}' but model uses '{}'", animBone, modelBone);
                        ZentaZa.LOGGER.error("Please ensure animation files use the exact same bone names as the model files.");
                        ZentaZa.LOGGER.error("==========================================================");
                        foundCaseMismatch = true;
                        break;
                    }
                }
                
                // If every model file failed to load, the model set is empty and each animation
                // bone ends up here as a warning.
                if (!foundCaseMismatch) {
                    ZentaZa.LOGGER.warn("Animation bone '{}' not found in any model", animBone);
                }
            }
        }
    }
}
