package com.zentaza.mod.client.gui.util;

import com.mojang.blaze3d.platform.Window;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * Pins the menu screens to an integer GUI scale chosen from the framebuffer size, independent of the player's
 * own GUI scale setting.
 *
 * <p>Menu screens opt in via {@link Scaled}. Dialogs opened from a scaled screen can {@link #follow} it to keep
 * the same scale, and {@link #leave} restores the player's scale when such a dialog closes.</p>
 */
public final class MenuGuiScale {
	private static final int TARGET_GUI_WIDTH = 520;
	private static final int TARGET_GUI_HEIGHT = 300;
	private static final int REFERENCE_GUI_HEIGHT = 360;
	private static final int MIN_GUI_WIDTH = 320;
	private static final int MIN_GUI_HEIGHT = 240;

	/** Dialogs currently following a scaled parent; weakly held so closed screens drop out. */
	private static final Set<Screen> FOLLOWERS = Collections.newSetFromMap(new WeakHashMap<>());

	private MenuGuiScale() {
	}

	/** Marker for screens that run at the menu scale. */
	public interface Scaled {
	}

	/** Whether the screen is a {@link Scaled} screen or a dialog following one. */
	public static boolean isScaled(@Nullable Screen screen) {
		// A null parent is neither Scaled nor a follower, so follow treats it as unscaled.
		return screen instanceof Scaled || FOLLOWERS.contains(screen);
	}

	/**
	 * Lets a dialog adopt the menu scale when its parent is scaled, resizing the dialog to the scaled GUI
	 * dimensions; otherwise the dialog stops following.
	 *
	 * @return whether the dialog now follows the menu scale
	 */
	public static boolean follow(Minecraft minecraft, Screen follower, @Nullable Screen parent) {
		// A dialog reopened under an unscaled parent must stop following, or leave would later
		// restore the scale for it.
		if (!isScaled(parent)) {
			FOLLOWERS.remove(follower);
			return false;
		}

		FOLLOWERS.add(follower);
		// The scale is applied before the scaled size is read, so the follower's width and height
		// match the new scale.
		apply(minecraft);
		follower.width = minecraft.getWindow().getGuiScaledWidth();
		follower.height = minecraft.getWindow().getGuiScaledHeight();
		return true;
	}

	/** Restores the player's scale when a following dialog closes. */
	public static void leave(Minecraft minecraft, Screen follower) {
		// Only followers restore the scale; other screens never change it here. The follower stays
		// in the set until it is collected or follows an unscaled parent.
		if (FOLLOWERS.contains(follower)) {
			restore(minecraft);
		}
	}

	/**
	 * Sets the window to the menu scale for the current framebuffer.
	 *
	 * @return whether this call changed the scale
	 */
	public static boolean apply(Minecraft minecraft) {
		Window window = minecraft.getWindow();
		int requested = scaleFor(minecraft);
		double current = window.getGuiScale();
		// Skipping an unchanged scale lets the return value report only real changes.
		if (current == requested) {
			return false;
		}

		window.setGuiScale(requested);
		return true;
	}

	/** @return the menu scale for the window's current framebuffer size */
	public static int scaleFor(Minecraft minecraft) {
		Window window = minecraft.getWindow();
		return forFramebuffer(window.getWidth(), window.getHeight());
	}

	/** Restores the window to the scale computed from the player's own GUI scale options. */
	public static void restore(Minecraft minecraft) {
		Window window = minecraft.getWindow();
		int original = window.calculateScale(minecraft.options.guiScale().get(), minecraft.options.forceUnicodeFont().get());
		double current = window.getGuiScale();
		if (current != original) {
			window.setGuiScale(original);
		}
	}

	/**
	 * @return the floor of the reference-size fit, rounded up when the next step still fits the target size and
	 *         the ideal lies above the geometric midpoint; at least 2, but never more than the minimum size allows
	 */
	static int forFramebuffer(int width, int height) {
		// Example at 2200x1250: downsampleFactor = min(4, 4) = 4, referenceScale = min(4.23, 3.47)
		// = 3.47, floor = 3. Since 4 <= 4 and 3.47^2 = 12.05 > 3 * 4 = 12, it rounds up to 4.
		// maxScale is min(6, 5) = 5, so the result is 4.
		int downsampleFactor = Math.min(width / TARGET_GUI_WIDTH, height / TARGET_GUI_HEIGHT);
		double referenceScale = Math.min((double) width / TARGET_GUI_WIDTH, (double) height / REFERENCE_GUI_HEIGHT);
		int floor = (int) Math.floor(referenceScale);
		if (floor + 1 <= downsampleFactor && referenceScale * referenceScale > floor * (floor + 1.0D)) {
			floor++;
		}

		// The lower bound of 2 yields to this limit. At 320x240 maxScale is 1, so the result is 1.
		// A framebuffer narrower than 320 also gives 1.
		int maxScale = Math.max(1, Math.min(width / MIN_GUI_WIDTH, height / MIN_GUI_HEIGHT));
		return Math.min(maxScale, Math.max(2, floor));
	}
}
