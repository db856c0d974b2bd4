// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the client's own player (members added as callers need them).
package net.minecraft.client.player;

public class LocalPlayer {
}
