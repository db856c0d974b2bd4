// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent: a mouse button at a GUI point.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }

    public int modifiers() {
        return buttonInfo.modifiers();
    }
}
