// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: the GUI drawing target (members added as callers need them).
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
