// Stand-in for Minecraft's net.minecraft.client.gui.navigation.ScreenRectangle: a GUI-pixel rectangle.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
}
