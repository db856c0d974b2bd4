// Stand-in for Minecraft's net.minecraft.client.MouseHandler: the pointer's place in window pixels
// and the button held. In game the mouse is grabbed: its motion turns the player, and buttons and
// the wheel go first to Architectury's raw input hook. Over an open screen the pointer moves, and
// clicks, drags and the wheel go to the screen at the pointer.
package net.minecraft.client;

import dev.architectury.event.events.client.ClientRawInputEvent;

import java.util.function.BiPredicate;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private MouseButtonInfo activeButton;
    // The grabbed mouse's motion since the player was last turned, in window pixels.
    private double accumulatedDX;
    private double accumulatedDY;

    /**
     * Stand-in only: what mods' mixins inject at the head of turnPlayer, since nothing weaves them
     * here. Given the motion gathered, true uses it up and cancels the turn.
     */
    public static volatile BiPredicate<Double, Double> turnPlayerHead = (dx, dy) -> false;

    /** Stand-in only: what mods' mixins inject at the head of onMove (set by the test weave); true cancels the move. */
    public interface MoveHook {
        boolean cancels(MouseHandler mouse, long window, double xpos, double ypos, double horizontal, double vertical);
    }

    public static volatile MoveHook onMoveHead = (mouse, window, xpos, ypos, horizontal, vertical) -> false;

    /** Stand-in only: the mouse moved by this many window pixels (as the window reports it). */
    public void moveBy(double dx, double dy) {
        onMove(Minecraft.getInstance().getWindow().handle(), xpos + dx, ypos + dy, dx, dy);
    }

    /**
     * The pointer moved to a window point, by this much. Grabbed in game, the motion turns the player;
     * over a screen the pointer moves, dragging what it holds while a button is held.
     */
    public void onMove(long window, double xpos, double ypos, double horizontal, double vertical) {
        if (onMoveHead.cancels(this, window, xpos, ypos, horizontal, vertical)) return;
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) {
            accumulatedDX += horizontal;
            accumulatedDY += vertical;
            turnPlayer();
            return;
        }
        this.xpos = xpos;
        this.ypos = ypos;
        if (activeButton != null) {
            double scale = guiPerPixel();
            screen.mouseDragged(new MouseButtonEvent(xpos * scale, ypos * scale, activeButton), horizontal * scale, vertical * scale);
        }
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

    /** A button went down (action 1) or up (0): the raw input hook first, then the open screen at the pointer. */
    public void onButton(int button, int action) {
        Minecraft minecraft = Minecraft.getInstance();
        MouseButtonInfo info = new MouseButtonInfo(button, 0);
        if (ClientRawInputEvent.MOUSE_CLICKED_PRE.invoker().mouseClicked(minecraft, info, action).interruptsFurtherEvaluation()) return;
        activeButton = action == 1 ? info : null;
        Screen screen = minecraft.gui.screen();
        if (screen == null) return;
        MouseButtonEvent event = new MouseButtonEvent(xpos * guiPerPixel(), ypos * guiPerPixel(), info);
        if (action == 1) screen.mouseClicked(event, false);
        else screen.mouseReleased(event);
    }

    /** The wheel turned (positive: up): the raw input hook in game, the screen under the pointer otherwise. */
    public void onScroll(double amount) {
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = minecraft.gui.screen();
        if (screen == null) ClientRawInputEvent.MOUSE_SCROLLED.invoker().mouseScrolled(minecraft, 0, amount);
        else screen.mouseScrolled(xpos * guiPerPixel(), ypos * guiPerPixel(), 0, amount);
    }

    /** GUI units per window pixel. */
    private static double guiPerPixel() {
        com.mojang.blaze3d.platform.Window window = Minecraft.getInstance().getWindow();
        return (double) window.getGuiScaledWidth() / window.getScreenWidth();
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isLeftPressed() {
        return activeButton != null && activeButton.button() == 1;
    }

    /** Stand-in only: the button held, or null (what a mixin's accessor reads). */
    public MouseButtonInfo activeButton() {
        return activeButton;
    }

    /** Stand-in only: the pointer set to this window point, past onMove (what a mixin's accessors write). */
    public void moveTo(double x, double y) {
        xpos = x;
        ypos = y;
    }
}
