package com.zentaza.mod.client.gui.screen;

import com.zentaza.mod.client.rendering.WorldArmor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The armor bar on the pedestal in the world behind the GUI.
 *
 * <p>The bar itself is {@link PedestalDrops}; this class turns its positions
 * through the camera yaw into the world, rests parked items on the ground under
 * their slots, and sends worn pieces to their point of wear on the model. Hit
 * tests use the same projection the models are drawn under, so an item and the
 * slot under the cursor agree.
 */
final class WorldPedestal {

	/**
	 * How far in front of the body the worn items lie, in blocks.
	 */
	private static final float IN_FRONT = 0.2f;

	private final PedestalDrops drops = new PedestalDrops();

	/**
	 * Pixels per world block as the models are drawn — the scale both the laid
	 * transforms and the projected hit target have to divide out.
	 */
	private float pixelsPerBlock = 1f;

	private float size = 16f;

	/**
	 * The camera yaw, in degrees, the pedestal locals get turned back through.
	 */
	private float cameraYaw;

	private float rightX = 1f;
	private float rightZ;
	private float towardsX;
	private float towardsZ = 1f;

	/**
	 * Re-plans the bar for one setup.
	 *
	 * @param slotOf         the pieces the bar holds
	 * @param bound          the number of slots the bar has room for
	 * @param armRadius      the bar's reach to either side
	 * @param size           the size of one item, in pixels
	 * @param width          the bar's span through which the parked items are
	 *                       spaced
	 * @param pixelsPerBlock pixels per world block, at least 1
	 * @param cameraYaw      the camera yaw the positions are turned through
	 */
	void update(final int[] slotOf, final int bound, final float armRadius, final float size, final float width, final float pixelsPerBlock, final float cameraYaw, final long now) {
		// Clamped so the block conversions below, which all divide by it, never divide by zero or
		// by a fraction.
		this.pixelsPerBlock = Math.max(1f, pixelsPerBlock);
		this.size = size;
		this.cameraYaw = cameraYaw;

		// Both axes are perpendicular unit vectors on the ground plane, so toWorld and wornAt undo
		// each other. At yaw 0, right is (-1, 0) and towards is (0, -1).
		final double toRadians = Math.toRadians(cameraYaw);
		final float forward = (float) -Math.sin(toRadians);
		final float along = (float) Math.cos(toRadians);

		rightX = -along;
		rightZ = forward;
		towardsX = -forward;
		towardsZ = -along;

		this.drops.update(
				slotOf,
				slot -> pedestalPlan(slot, bound, armRadius, size, width),
				size,
				this::wornAt,
				now
		);
	}

	/**
	 * Where a piece sits when worn, in bar pixels, a little in front of the body;
	 * or null when it has no point of wear.
	 */
	@Nullable
	private float[] wornAt(final int piece) {
		final float[] worn = WorldArmor.wornPoint(piece);
		if (worn == null) {
			return null;
		}
		// Projects the worn point onto the right and towards axes, the inverse of toWorld. Y flips
		// because bar y points down, and the 0.45-size offset is the one laid and seen take back
		// off.
		return new float[]{
				(worn[0] * rightX + worn[2] * rightZ) * pixelsPerBlock,
				-worn[1] * pixelsPerBlock + size * 0.45f,
				(worn[0] * towardsX + worn[2] * towardsZ + IN_FRONT) * pixelsPerBlock + size / 2f
		};
	}

	/**
	 * Where a bar slot's item rests: its place on the bar, lowered or raised to
	 * the ground under it.
	 */
	private float[] pedestalPlan(final int slot, final int slots, final float armRadius, final float size, final float width) {
		// Widening the count to slot + 1 keeps place from receiving a slot past the end when bound
		// is smaller.
		final float[] at = PedestalDrops.place(slot, Math.max(slots, slot + 1), 0f, 0f, armRadius, armRadius, size, width);
		final float[] block = toWorld(at[0], 0f, at[1]);
		// Negated and scaled because bar y is in pixels and points down.
		final float ground = -WorldArmor.groundAt(block[0], block[2]) * pixelsPerBlock;

		return new float[]{at[0], ground, at[1]};
	}

	/**
	 * Maps a bar position in pixels (right, down, towards the camera) to this
	 * block's local frame in blocks, turned through the camera yaw.
	 */
	private float[] toWorld(final float x, final float wornY, final float forward) {
		return new float[]{
				(x * rightX + forward * towardsX) / pixelsPerBlock,
				-wornY / pixelsPerBlock,
				(x * rightZ + forward * towardsZ) / pixelsPerBlock
		};
	}

	/**
	 * The current laid models, in this block's local frame, held still where
	 * hovered or dropping and scaled up where hovered.
	 *
	 * @param hovered the piece the cursor is over, or 0
	 * @param badged  whether a piece is covered; covered pieces are darkened and
	 *                show a badge
	 * @param reduced when set, nothing bobs or spins
	 */
	List<WorldArmor.Drop> laid(final int hovered, final IntFunction<ItemStack> stackOf, final IntPredicate badged, final IntFunction<ItemStack> badgeOf, final float hoverScale, final float badgeFraction, final boolean reduced, final long now) {
		final List<WorldArmor.Drop> laid = new ArrayList<>();
		final float yaw = 180f - cameraYaw;

		for (final PedestalDrops.Item item : drops.items()) {
			final ItemStack stack = stackOf.apply(item.piece);
			if (stack.isEmpty()) {
				continue;
			}

			// seen ignores bob, so a hovered item drawn still sits exactly on its hit box.
			final boolean still = reduced || item.piece == hovered || item.dropping();
			final float bob = still ? 0f : PedestalDrops.bob(now, item.piece);
			// One full turn every 5000 ms, with each piece offset by 0.29 of a turn. At now 2500,
			// piece 1 turns 360 × 0.79 = 284.4 degrees.
			final float spin = still ? 0f : 360f * ((now % 5000L / 5000f) + item.piece * 0.29f);
			final float grow = item.piece == hovered ? hoverScale : 1f;

			final float px = item.x;
			// Subtracting bob raises the item, since bar y grows downward.
			final float py = item.y - size * 0.45f - bob;
			final float pz = item.z;
			final float[] block = toWorld(px, py, pz);
			final boolean wears = badged.test(item.piece);

			// Covered pieces darken unless hovered, and their badge is held back until the drop
			// ends.
			laid.add(new WorldArmor.Drop(
					stack,
					block[0],
					block[1],
					block[2],
					size * grow / pixelsPerBlock,
					yaw + spin,
					wears && item.piece != hovered,
					wears && !item.dropping() ? badgeOf.apply(item.piece) : ItemStack.EMPTY,
					size * badgeFraction / pixelsPerBlock
			));
		}

		// Rising pieces are drawn along their path, unturned and unbadged.
		for (final PedestalDrops.Rise rise : drops.rises()) {
			final ItemStack stack = stackOf.apply(rise.piece());
			if (stack.isEmpty()) {
				continue;
			}
			final float[] at = rise.at(now);
			final float[] block = toWorld(at[0], at[1] - size * 0.45f, rise.z(now));
			laid.add(new WorldArmor.Drop(stack, block[0], block[1], block[2],
					size * rise.scale(now) / pixelsPerBlock, yaw, false, ItemStack.EMPTY, 0f));
		}

		return laid;
	}

	/**
	 * Where an item stands in GUI pixels, or null when it cannot be projected.
	 *
	 * <p>The third value is the projected scale, divided by the pixels per block.
	 */
	@Nullable
	private float[] seen(final PedestalDrops.Item item) {
		final float[] block = toWorld(item.x, item.y - size * 0.45f, item.z);
		final float[] at = WorldArmor.toGui(block[0], block[1], block[2]);
		if (at == null) {
			return null;
		}
		// Leaves the scale per bar pixel, so the hit half-extents are plain multiples of size
		// times at[2].
		at[2] /= pixelsPerBlock;
		return at;
	}

	/**
	 * @return the piece a cursor is over, or 0
	 */
	int pieceAt(final double mouseX, final double mouseY) {
		// Later items overwrite earlier hits, so where boxes overlap the last item in drops order
		// wins. 0 means none.
		int piece = 0;

		for (final PedestalDrops.Item item : this.drops.items()) {
			// Dropping items take no hovers.
			final float[] at = item.dropping() ? null : seen(item);
			if (at == null) {
				continue;
			}

			// The half-extents scale with the projected size.
			if (Math.abs(mouseX - at[0]) <= size * 0.55f * at[2] && Math.abs(mouseY - at[1]) <= size * 0.6f * at[2]) {
				piece = item.piece;
			}
		}

		return piece;
	}

	/**
	 * The GUI square this piece covers at the given scale, or null when the piece
	 * is not shown.
	 */
	@Nullable
	int[] box(final int piece, final float grow) {
		final PedestalDrops.Item item = this.drops.item(piece);
		final float[] at = item == null || item.dropping() ? null : seen(item);
		if (at == null) {
			return null;
		}

		final float half = size * grow / 2f * at[2];

		// Floor and ceil round outward so the integer box covers the whole float square.
		return new int[]{
				(int) Math.floor(at[0] - half),
				(int) Math.floor(at[1] - half),
				(int) Math.ceil(at[0] + half),
				(int) Math.ceil(at[1] + half)
		};
	}
}
