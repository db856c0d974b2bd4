// Stand-in for Minecraft's net.minecraft.client.MouseHandler: the pointer's place in window pixels
// and whether the primary button is held; the grabbed mouse's motion turns the player, and buttons
// and the wheel pressed in game go first to Architectury's raw input hook.
package net.minecraft.client;

import dev.architectury.event.events.client.ClientRawInputEvent;

import java.util.function.BiPredicate;

import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean leftPressed;
    // The grabbed mouse's motion since the player was last turned, in window pixels.
    private double accumulatedDX;
    private double accumulatedDY;

    /**
     * Stand-in only: what mods' mixins inject at the head of turnPlayer, since nothing weaves them
     * here. Given the motion gathered, true uses it up and cancels the turn.
     */
    public static volatile BiPredicate<Double, Double> turnPlayerHead = (dx, dy) -> false;

    /** Stand-in only: the grabbed mouse moved by this many window pixels; the frame turns the player with it. */
    public void moveBy(double dx, double dy) {
        accumulatedDX += dx;
        accumulatedDY += dy;
        turnPlayer();
    }

    /** Turns the local player by the motion gathered (the stand-in keeps the yaw only: 0.15 degrees a pixel). */
    private void turnPlayer() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (!turnPlayerHead.test(accumulatedDX, accumulatedDY) && player != null) {
            player.setYRot(player.getViewYRot(1) + (float) accumulatedDX * 0.15F);
        }
        accumulatedDX = 0;
        accumulatedDY = 0;
    }

    /** Stand-in only: a button went down (action 1) or up (0) in game; nothing in the stand-in's game uses it after the hook. */
    public void onButton(int button, int action) {
        ClientRawInputEvent.MOUSE_CLICKED_PRE.invoker().mouseClicked(Minecraft.getInstance(), new MouseButtonInfo(button, 0), action);
    }

    /** Stand-in only: the wheel turned in game (positive: up). */
    public void onScroll(double amount) {
        ClientRawInputEvent.MOUSE_SCROLLED.invoker().mouseScrolled(Minecraft.getInstance(), 0, amount);
    }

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
