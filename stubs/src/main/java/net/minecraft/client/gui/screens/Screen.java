// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: a client screen (members added as callers need them).
package net.minecraft.client.gui.screens;

public class Screen {
}
