package com.zentaza.mod.runtime;

import com.zentaza.mod.client.immersive.ImmersiveMode;
import com.zentaza.mod.client.rendering.PreviewPlayerData;
import com.zentaza.mod.client.rendering.SkinSwapAnimation;
import com.zentaza.mod.client.rendering.WorldPose;
import com.zentaza.mod.common.data.RemoteImmersivePoses;
import com.zentaza.mod.networking.ImmersivePose;
import com.zentaza.mod.networking.ImmersivePoseSyncService;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Client owner of the pose fields sent through the pose sync. */
@OnlyIn(Dist.CLIENT)
public final class ImmersivePoseBroadcast {
	/** Swap-start stamp already counted, or the sentinel before the first. */
	private static long countedSwapStart = Long.MIN_VALUE;
	/** Swap count, wrapped to a byte. */
	private static int swaps;
	/**
	 * Variant ordinal of the latest counted swap, capped at 15; it keeps its value between swaps.
	 */
	private static int swapVariant;
	private static Object keptWorld;

	private ImmersivePoseBroadcast() {
	}

	/** Drop stale remotes when the world changes, then report what plays. */
	public static void tick() {
		Object world = Minecraft.getInstance().level;
		// Compared by identity, and the level is null when none is loaded, so leaving a world also
		// clears remote poses.
		if (world != keptWorld) {
			keptWorld = world;
			RemoteImmersivePoses.getInstance().keepOnly(world);
			WorldPose.clearOthers();
		}
		ImmersivePoseSyncService.getInstance().update(current());
	}

	private static ImmersivePose current() {
		PreviewPlayerData preview = ImmersiveMode.running() ? WorldPose.playingPreview(ImmersiveMode.session()) : null;
		if (preview == null) {
			// OFF while immersive mode is not running or no preview plays; the swap count and
			// variant keep their values.
			return ImmersivePose.OFF;
		}
		SkinSwapAnimation.Variant variant = preview.getSkinSwapVariant();
		// A swap is counted once per start stamp, so later ticks of the same swap add nothing.
		if (variant != null && preview.getSkinSwapStartNanos() != countedSwapStart) {
			countedSwapStart = preview.getSkinSwapStartNanos();
			// After 255 the count returns to 0.
			swaps = (swaps + 1) & 0xFF;
			swapVariant = Math.min(variant.ordinal(), 15);
		}
		return new ImmersivePose(
				ImmersivePose.poseOf(preview.getCurrentAnimation()),
				ImmersivePose.wrapYaw(ImmersiveMode.faceYawTarget()),
				ImmersiveMode.active() ? 0 : 1,
				swaps,
				swapVariant);
	}
}
