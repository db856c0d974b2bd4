// Stand-in for Minecraft's net.minecraft.server.level.ClientInformation: what a client reported
// about itself, here its language.
package net.minecraft.server.level;

public record ClientInformation(String language) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us");
    }
}
