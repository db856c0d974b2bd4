// Stand-in for Minecraft's net.minecraft.client.multiplayer.ServerData: a server in the list (name and address).
package net.minecraft.client.multiplayer;

public record ServerData(String name, String ip) {
}
