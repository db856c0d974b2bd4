// Stand-in for Minecraft's net.minecraft.client.MouseHandler: the pointer's place in window pixels
// and whether the primary button is held.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean leftPressed;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isLeftPressed() {
        return leftPressed;
    }

    /** Stand-in only: the pointer moved to this window point. */
    public void moveTo(double x, double y) {
        xpos = x;
        ypos = y;
    }

    /** Stand-in only: the primary button went down or up. */
    public void setLeftPressed(boolean pressed) {
        leftPressed = pressed;
    }
}
