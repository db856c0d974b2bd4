// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig: a registered config of a mod.
package net.minecraftforge.fml.config;

public class ModConfig {
    private final Type type;
    private final String modId;

    public ModConfig(Type type, String modId) {
        this.type = type;
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
