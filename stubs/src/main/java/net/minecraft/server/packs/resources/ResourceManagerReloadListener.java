// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener: told
// when resources are reloaded.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener {
    /** onResourceManagerReload */
    void m_6213_(ResourceManager resourceManager);
}
