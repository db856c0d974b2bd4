// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: finds a resource
// by id in the packs on the class path (assets/<namespace>/<path>).
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class ResourceManager {
    public Optional<Resource> getResource(Identifier id) {
        URL url = ResourceManager.class.getResource("/assets/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    // The older, decompiled names (old Forge classes), by ResourceLocation.

    /** getResource */
    public Optional<Resource> m_213713_(net.minecraft.resources.ResourceLocation id) {
        return getResource(Identifier.fromNamespaceAndPath(id.m_135827_(), id.m_135815_()));
    }

    /** getResourceStack: the resource in each pack that has it (one pack here) */
    public java.util.List<Resource> m_213829_(net.minecraft.resources.ResourceLocation id) {
        return m_213713_(id).stream().toList();
    }

    /** listResources: the stand-in does not list the packs' folders, so none are found */
    public java.util.Map<net.minecraft.resources.ResourceLocation, Resource> m_214159_(String path,
            java.util.function.Predicate<net.minecraft.resources.ResourceLocation> filter) {
        return java.util.Map.of();
    }
}
