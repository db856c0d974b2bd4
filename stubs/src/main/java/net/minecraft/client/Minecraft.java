// Stand-in for Minecraft's net.minecraft.client.Minecraft: the game client (members added as callers need them).
package net.minecraft.client;

public class Minecraft {
}
