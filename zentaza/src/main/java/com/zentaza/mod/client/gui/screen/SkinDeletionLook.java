package com.zentaza.mod.client.gui.screen;

import com.zentaza.mod.common.data.AssetMetadata;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Whether the look in the rig moves when a saved skin is deleted.
 *
 * <ul>
 *   <li>Nothing saved deleted, or nothing left listed: the wearable is left
 *       alone.</li>
 *   <li>Looking CPM's model: the model stays the look, and the first listed
 *       skin that is not a CPM model is remembered as where the look should
 *       move.</li>
 *   <li>Anything else: the first listed skin that is not a CPM model, or failing
 *       that the first listed entry, is worn.</li>
 * </ul>
 *
 * <p>Pure, so the decision is testable on its own.
 */
final class SkinDeletionLook {

	private SkinDeletionLook() {
	}

	/** What the deletion means for the wearable. */
	enum Action {
		/** Leave the wearable alone. */
		NONE,
		/** Equip the next asset explicitly. */
		WEAR,
		/** We already hold CPM's model; just remember where the look should move. */
		REMEMBER
	}

	/**
	 * @param action what to do about the wearable
	 * @param next   the asset to equip when the action is {@link Action#WEAR},
	 *               or to remember as the next look otherwise. {@code null}
	 *               when there is nothing left to move onto
	 */
	record Outcome(Action action, @Nullable AssetMetadata next) {

		@Nullable
		public AssetMetadata next() {
			return next;
		}
	}

	/**
	 * @param savedSkinDeleted  the deleted entry was a saved skin the rig could
	 *                          have been wearing
	 * @param cpmModelIsTheLook whether Custom Player Models' own body is the
	 *                          current appearance
	 * @param listed            the wardrobe in display order, with the deleted
	 *                          skin already removed
	 */
	static Outcome decide(final boolean savedSkinDeleted, final boolean cpmModelIsTheLook, final List<AssetMetadata> listed) {
		// Deleting anything other than a saved skin never moves the look.
		if (!savedSkinDeleted) {
			return new Outcome(Action.NONE, null);
		}

		// Null when every listed entry is a CPM model or the list is empty.
		final AssetMetadata firstSkin = listed.stream().filter(meta -> !meta.isCpmModel()).findFirst().orElse(null);

		// Checked before the empty test, so holding CPM's model yields REMEMBER even with nothing
		// listed, with a null next.
		if (cpmModelIsTheLook) {
			return new Outcome(Action.REMEMBER, firstSkin);
		}

		if (listed.isEmpty()) {
			return new Outcome(Action.NONE, null);
		}

		// With no plain skin left, the first entry must be a CPM model, and it is worn as the
		// fallback.
		return new Outcome(Action.WEAR, firstSkin != null ? firstSkin : listed.get(0));
	}
}
