package com.zentaza.mod.client.rendering;

import com.zentaza.mod.client.services.LocalHiddenArmor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Draws the worn pieces on top of the live skin preview by running the player renderer's own layers
 * on it, and keeps the placement of the last drawn preview so armour pieces can be outlined.
 */
@OnlyIn(Dist.CLIENT)
public final class PreviewEquipment {
	private static final int LIGHT = 0x00F000F0;

	/** The sit pose of the preview being drawn, read when the wings layer draws. */
	private static PlayerModelRenderer.PreviewSit drawnSit;

	/** The renderer duck that exposes the layers the preview runs. */
	public interface RendererLayers {
		List<?> zentaza$previewLayers();
	}

	/**
	 * The {@code EntityRenderDispatcher} duck the player renderers are read through, keyed by
	 * player model type.
	 */
	public interface PlayerRenderers {
		java.util.Map<?, ?> zentaza$playerRenderers();
	}

	/**
	 * The worn pieces: the renderer, the render state it draws, whether that state wears wings, and
	 * the preview's sit pose.
	 */
	public record Worn(
			Object renderer,
			Object subject,
			boolean wings,
			PlayerModelRenderer.PreviewSit sit) {
	}

	/** Reads the {@code namespace:path} texture out of a render type's description. */
	private static final java.util.regex.Pattern GHOST_TEXTURE = java.util.regex.Pattern.compile("(?:Optional\\[|location=)([a-z0-9_.-]+):([a-z0-9_./-]+)");
	/** Translucent render types made for the ghost, keyed by texture. */
	private static final java.util.Map<String, Object> GHOST_TYPES = new java.util.HashMap<>();

	/** The piece the ghost shows, or 0. */
	private static int ghostPiece;

	/** The ghost's opacity. */
	private static float ghostAlpha = 1.0F;

	/** Whether the ghosted piece is left out of the equipment. */
	private static boolean leavingOutGhost;

	/** The pieces the outline covers, as a slot bit-set (head, chest, legs, feet). */
	private static int coveredPieces;

	/** Preview poses bound to render states, loaded back onto the model when those states draw. */
	private static final java.util.Map<Object, net.minecraft.client.model.geom.PartPose[]> BOUND_POSES = new java.util.WeakHashMap<>();

	/** The model whose parts the outline boxes follow; null while no preview renders. */
	private static HumanoidModel<?> outlineModel;

	/**
	 * The pose the last reported boxes were transformed with, the preview's
	 * or the world model's.
	 */
	private static final org.joml.Matrix4f OUTLINE_MATRIX = new org.joml.Matrix4f();

	/**
	 * The projection applied after {@link #OUTLINE_MATRIX} for the world model.
	 * Null when the matrix maps straight to gui space.
	 */
	private static @org.jetbrains.annotations.Nullable org.joml.Matrix4f outlineProjection;

	/** Whether the outlined model is slim. */
	private static boolean outlineSlim;

	/** Bumped each time the outline changes. */
	private static int outlineFrame;

	/** Set while a render state is created for the preview. */
	private static boolean capturing;

	/**
	 * The outline's placement: the model, its transform, the variant, and the projection
	 * (null when the transform maps straight to gui space).
	 */
	record Placement(HumanoidModel<?> model, org.joml.Matrix4f toGui, boolean slim, @Nullable org.joml.Matrix4f projection) {
		/**
		 * Returns the component unchanged. It is declared only to mark the result nullable.
		 */
		@Override
		public @Nullable org.joml.Matrix4f projection() {
			return projection;
		}
	}

	/**
	 * Turns one camera-space point to the screen, dividing out the W the projection wrote.
	 * Without a projection the point passes through.
	 */
	static org.joml.Vector3f toGui(@Nullable org.joml.Matrix4f projection, org.joml.Vector3f point) {
		if (projection == null) {
			return point;
		}
		// The depth is taken from the camera-space z before the point is overwritten with the
		// projected x and y.
		final float depth = point.z * 16.0F;
		final org.joml.Vector4f projected = projection.transform(new org.joml.Vector4f(point, 1.0F));
		// W is held at 0.001 or more, so a point on or behind the camera plane neither divides by
		// zero nor flips sign; a projected (2, 4) with w 0.5 lands at (4, 8).
		float w = Math.max(0.001F, projected.w);
		// The point is changed in place and also returned, so callers may ignore the result.
		return point.set(projected.x / w, projected.y / w, depth);
	}

	/**
	 * Outline boxes per piece, each as the part index (head, body, right arm, left arm, right leg,
	 * left leg) followed by the minimum and maximum corner in model pixels.
	 */
	private static final float HEAD_BOXES[][] = {
			{
					0.0F, -5.0F, -9.0F,
					-5.0F, 5.0F, 1.0F,
					5.0F } };

	/** The chest piece: the body and both arms. */
	private static final float CHEST_BOXES[][] = {
			{
					1.0F, -5.0F, -1.0F,
					-3.0F, 5.0F, 13.0F,
					3.0F },
			{
					2.0F, -4.0F, -3.0F,
					-3.0F, 2.0F, 4.0F,
					3.0F },
			{
					3.0F, -2.0F, -3.0F,
					-3.0F, 4.0F, 4.0F,
					3.0F } };

	/** The chest piece on the slim model, with narrower arms. */
	private static final float SLIM_CHEST_BOXES[][] = {
			{
					1.0F, -5.0F, -1.0F,
					-3.0F, 5.0F, 13.0F,
					3.0F },
			{
					2.0F, -3.0F, -3.0F,
					-3.0F, 2.0F, 4.0F,
					3.0F },
			{
					3.0F, -2.0F, -3.0F,
					-3.0F, 3.0F, 4.0F,
					3.0F } };

	/** The elytra, behind the body. */
	private static final float ELYTRA_BOXES[][] = {
			{
					1.0F, -6.0F, -1.0F,
					1.0F, 6.0F, 21.0F,
					4.0F } };

	/** The leggings: the waist and both legs. */
	private static final float LEGS_BOXES[][] = {
			{
					1.0F, -4.5F, 7.0F,
					-2.5F, 4.5F, 12.5F,
					2.5F },
			{
					4.0F, -2.5F, -0.5F,
					-2.5F, 2.5F, 10.0F,
					2.5F },
			{
					5.0F, -2.5F, -0.5F,
					-2.5F, 2.5F, 10.0F,
					2.5F } };

	/**
	 * The boots: the lower ends of both legs, y 6 to 13 in leg pixels.
	 */
	private static final float FEET_BOXES[][] = {
			{
					4.0F, -3.0F, 6.0F,
					-3.0F, 3.0F, 13.0F,
					3.0F },
			{
					5.0F, -3.0F, 6.0F,
					-3.0F, 3.0F, 13.0F,
					3.0F } };

	private PreviewEquipment() {
	}

	/** Remembers the preview about to render, and counts a fresh outline. */
	static void rememberPreview(HumanoidModel<?> model, org.joml.Matrix4f toGui, boolean slim) {
		outlineModel = model;
		OUTLINE_MATRIX.set(toGui);
		// A preview maps straight to gui space, so any world projection is cleared. coveredPieces
		// keeps its last value.
		outlineProjection = null;
		outlineSlim = slim;
		outlineFrame++;
	}

	/** Remembers the world model about to render, and counts a fresh outline. */
	static void rememberWorld(HumanoidModel<?> model, org.joml.Matrix4f toCamera, org.joml.Matrix4f projection, boolean slim, int covered) {
		outlineModel = model;
		OUTLINE_MATRIX.set(toCamera);
		// Copied so later changes to the caller's matrix do not move the outline.
		outlineProjection = new org.joml.Matrix4f(projection);
		outlineSlim = slim;
		coveredPieces = covered;
		outlineFrame++;
	}

	/** Forgets the preview that no longer renders, so outlines stop tracking it. */
	public static void forgetPreview() {
		// Also resets the ghost and the covered pieces, so the next preview starts with neither.
		outlineModel = null;
		outlineProjection = null;
		outlineFrame++;
		ghostPiece = 0;
		ghostAlpha = 1.0F;
		coveredPieces = 0;
		PreviewArmorSilhouette.clearTextures();
	}

	/** Sets the piece the ghost shows and its opacity. */
	public static void setGhost(int piece, float alpha) {
		ghostPiece = piece;
		// Clamped to 0 to 1, so withAlpha always yields a byte in 0 to 255.
		ghostAlpha = Math.max(0.0F, Math.min(1.0F, alpha));
	}

	/** True while the ghosted piece is left out and sits in the given slot. */
	public static boolean leavesOutGhost(net.minecraft.world.entity.EquipmentSlot slot) {
		if (!leavingOutGhost) {
			return false;
		}
		final int piece = CosmeticArmorPreview.slotOf(ghostPiece);
		return slot == net.minecraft.world.entity.EquipmentSlot.HEAD ? piece == LocalHiddenArmor.HEAD
				:
				slot == net.minecraft.world.entity.EquipmentSlot.CHEST ? piece == LocalHiddenArmor.CHEST
				:
				slot == net.minecraft.world.entity.EquipmentSlot.LEGS ? piece == LocalHiddenArmor.LEGS
				: slot == net.minecraft.world.entity.EquipmentSlot.FEET && piece == LocalHiddenArmor.FEET;
	}

	/** The slot bit-set the outline covers. */
	public static int coveredPieces() {
		return coveredPieces;
	}

	/** The head, chest, legs, and feet armour, in that order. */
	static net.minecraft.world.item.ItemStack[] armour(net.minecraft.world.entity.LivingEntity player) {
		return new net.minecraft.world.item.ItemStack[] {
				player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD),
				player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST),
				player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.LEGS),
				player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.FEET) };
	}

	/** The slot bits whose armour was present in {@code before} and is now empty. */
	static int emptied(net.minecraft.world.entity.LivingEntity player, net.minecraft.world.item.ItemStack[] before) {
		final net.minecraft.world.item.ItemStack[] now = armour(player);
		int emptied = 0;
		for (int i = 0; i < now.length; i++) {
			if (!before[i].isEmpty() && now[i].isEmpty()) {
				// 8 >> i maps the armour order head, chest, legs, feet to bits 8, 4, 2, 1, the
				// same bits slotOf uses. The array before must hold at least four stacks in that
				// order, as armour returns them.
				emptied |= 8 >> i;
			}
		}
		return emptied;
	}

	private static boolean ghostShown() {
		// An opacity at or below 0.004 counts as no ghost, so nothing is blanked or drawn for it.
		return ghostPiece != 0 && ghostAlpha > 0.004F;
	}

	/**
	 * Turns a render type into a translucent one with the same texture, or null for the
	 * enchantment glint, which the ghost leaves out.
	 */
	private static @Nullable Object ghostType(Object renderType) {
		final String description = renderType.toString();
		final java.util.regex.Matcher matcher = GHOST_TEXTURE.matcher(description);
		if (!matcher.find()) {
			// no texture to swap: keep the type unless it is a glint
			return description.contains("glint") ? null : renderType;
		}
		if (matcher.group(2).contains("enchanted_glint")) {
			return null;
		}
		// A description holding "location=minecraft:textures/a.png" yields the key
		// "minecraft:textures/a.png": group 1 is the namespace and group 2 the path.
		final String key = matcher.group(1) + ":" + matcher.group(2);
		// The lock is not held while the type is built. Two callers missing the same key may both
		// build one, and the later put replaces the earlier.
		synchronized (GHOST_TYPES) {
			final Object known = GHOST_TYPES.get(key);
			if (known != null) {
				return known;
			}
		}
		final net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(key);
		if (id == null) {
			// An id that does not parse keeps the original, opaque render type.
			return renderType;
		}
		final Object ghost = net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucent(id);
		synchronized (GHOST_TYPES) {
			GHOST_TYPES.put(key, ghost);
		}
		return ghost;
	}

	/** Scales a packed ARGB color's alpha byte. */
	private static int withAlpha(int color, float alpha) {
		// The unsigned shift keeps the sign bit out of the alpha. For 0x80FFFFFF at 0.5 the byte
		// goes from 128 to 64, giving 0x40FFFFFF.
		return (java.lang.Math.round((color >>> 24 & 0xFF) * alpha) << 24) | (color & 0x00FFFFFF);
	}

	/**
	 * A copy of the placement the outline was reported under, or null while no preview renders.
	 */
	static @Nullable Placement placement() {
		// Read once into a local, so a concurrent forgetPreview cannot null it between the check
		// and the copy.
		final HumanoidModel<?> model = outlineModel;
		return model == null ? null
				: new Placement(model, new org.joml.Matrix4f(OUTLINE_MATRIX),
						outlineSlim,
						outlineProjection == null ? null : new org.joml.Matrix4f(outlineProjection));
	}

	/** The count bumped each time the outline changes, for caches keyed to it. */
	static int outlineFrame() {
		return outlineFrame;
	}

	/** Whether a render state is being created for the preview. */
	public static boolean isCapturing() {
		return capturing;
	}

	/** Sets the capture flag. */
	static void setCapturing(boolean value) {
		capturing = value;
	}

	/** The slim or wide player renderer. */
	static @Nullable Object playerRendererFor(net.minecraft.client.Minecraft minecraft, boolean slim) {
		return playerRenderer(minecraft, slim);
	}

	/** Copies the preview's pose onto the renderer's model; see {@link #copyPose}. */
	static Runnable poseRenderer(net.minecraft.client.model.HumanoidModel<?> preview, Object renderer) {
		return copyPose(preview, renderer);
	}

	/** True for the vanilla equipment layers that draw worn pieces, leaving out held items. */
	static boolean drawsWornPiece(Object layer) {
		return drawsEquipment(layer) && !(layer instanceof net.minecraft.client.renderer.entity.layers.ItemInHandLayer);
	}

	/** Whether the layer draws held items. */
	static boolean drawsHeldItems(Object layer) {
		return layer instanceof net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
	}

	/**
	 * Snapshots the preview's current pose under the render state, so the layers
	 * draw onto that pose.
	 */
	static void bindPose(Object state, HumanoidModel<?> preview) {
		synchronized (BOUND_POSES) {
			BOUND_POSES.put(state, storePose(preview));
		}
	}

	/**
	 * One piece's outline as screen-space convex-hull polygons, one per box; the elytra boxes
	 * replace the chest ones when {@code elytra} is set. Empty while no preview renders.
	 */
	public static List<float[]> outline(int piece, boolean elytra) {
		final List<float[]> polygons = new ArrayList<>();
		final HumanoidModel<?> model = outlineModel;
		if (model == null) {
			return polygons;
		}
		final float[][] boxes = (switch (CosmeticArmorPreview.slotOf(piece)) {
			case LocalHiddenArmor.FEET -> FEET_BOXES;
			case LocalHiddenArmor.LEGS -> LEGS_BOXES;
			case LocalHiddenArmor.CHEST ->
					elytra ? ELYTRA_BOXES : outlineSlim ? SLIM_CHEST_BOXES : CHEST_BOXES;
			case LocalHiddenArmor.HEAD -> HEAD_BOXES;
			// An unknown slot gets no boxes, so the outline is an empty list.
			default -> new float[0][];
		});
		final net.minecraft.client.model.geom.ModelPart[] parts = {
				model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg };
		// the root's transform, shared by every part
		final org.joml.Matrix4f base = new org.joml.Matrix4f(OUTLINE_MATRIX);
		applyPart(base, model.root());
		for (final float[] box : boxes) {
			// A box's first value indexes this six-part array, so it must stay within 0 to 5.
			final net.minecraft.client.model.geom.ModelPart part = parts[(int) box[0]];
			// Each part starts from a fresh copy of the root transform, because applyPart changes
			// the matrix it is given.
			final org.joml.Matrix4f transform = applyPart(new org.joml.Matrix4f(base), part);
			final float[] corners = new float[16];
			final org.joml.Vector3f point = new org.joml.Vector3f();
			for (int i = 0; i < 8; i++) {
				// The corner bits pick min or max per axis: bit 0 for x, bit 1 for y, bit 2 for z.
				// Corner 5 is (max x, min y, max z).
				point.set((i & 1) == 0 ? box[1] : box[4],
						(i & 2) == 0 ? box[2] : box[5],
						(i & 4) == 0 ? box[3] : box[6]);
				// Model pixels to blocks, a sixteenth each: a max y of 13 becomes 0.8125.
				point.mul(0.0625F);
				transform.transformPosition(point);
				toGui(outlineProjection, point);
				corners[i * 2] = point.x;
				corners[i * 2 + 1] = point.y;
			}
			polygons.add(convexHull(corners));
		}
		return polygons;
	}

	/**
	 * Applies one part's translate, rotation and scale in vanilla's {@code ModelPart.translateAndRotate} order.
	 */
	private static org.joml.Matrix4f applyPart(org.joml.Matrix4f matrix, net.minecraft.client.model.geom.ModelPart part) {
		// Part offsets are in pixels, so they are divided by 16 to match the block units the boxes
		// are scaled to.
		matrix.translate(part.x / 16.0F, part.y / 16.0F, part.z / 16.0F);
		if (part.xRot != 0.0F || part.yRot != 0.0F || part.zRot != 0.0F) {
			// Rotation and scale are applied only when they differ from identity.
			matrix.rotateZYX(part.zRot, part.yRot, part.xRot);
		}
		if (part.xScale != 1.0F || part.yScale != 1.0F || part.zScale != 1.0F) {
			matrix.scale(part.xScale, part.yScale, part.zScale);
		}
		return matrix;
	}

	/**
	 * Convex hull, Andrew's monotone chain, over the packed xy pairs; returns the hull's xy pairs.
	 */
	static float[] convexHull(float[] points) {
		final int n = points.length / 2;
		final Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		java.util.Arrays.sort(order, (a, b) -> points[a.intValue() * 2] != points[b.intValue() * 2]
				? java.lang.Float.compare(points[a.intValue() * 2], points[b.intValue() * 2])
				: java.lang.Float.compare(points[a.intValue() * 2 + 1], points[b.intValue() * 2 + 1]));
		// Each point is pushed at most once per chain, so 2n slots are enough.
		final int[] hull = new int[2 * n];
		int k = 0;
		for (int idx = 0; idx < n; idx++) {
			final int i = order[idx].intValue();
			// Popping on zero as well drops collinear points, so the hull keeps only true corners
			// and every turn goes the same way.
			while (k >= 2 && cross(points, hull[k - 2], hull[k - 1], i) <= 0.0F) {
				k--;
			}
			hull[k++] = i;
		}
		// The upper chain may pop back down to the last lower-chain point but never past it.
		final int lower = k + 1;
		for (int idx = n - 2; idx >= 0; idx--) {
			final int i = order[idx].intValue();
			while (k >= lower && cross(points, hull[k - 2], hull[k - 1], i) <= 0.0F) {
				k--;
			}
			hull[k++] = i;
		}
		// The last point pushed repeats the first, so it is dropped. At least one point is needed;
		// with none, k would fall to -1 here.
		k--;
		final float[] result = new float[k * 2];
		for (int i = 0; i < k; i++) {
			result[i * 2] = points[hull[i] * 2];
			result[i * 2 + 1] = points[hull[i] * 2 + 1];
		}
		return result;
	}

	private static float cross(float[] p, int o, int a, int b) {
		// The z of (a - o) × (b - o). It is positive when o, a, b turn counter-clockwise in y-up
		// axes and zero when they are collinear.
		return (p[a * 2] - p[o * 2]) * (p[b * 2 + 1] - p[o * 2 + 1]) - (p[a * 2 + 1] - p[o * 2 + 1]) * (p[b * 2] - p[o * 2]);
	}

	/**
	 * The worn layers and state to draw, or null when nothing draws: no player, equipment
	 * hidden, the elytra preview, or no fitting renderer.
	 */
	static @Nullable Worn prepare(PreviewPlayerData playerData, boolean slim) {
		final net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
		final net.minecraft.client.player.AbstractClientPlayer player = minecraft.player;
		if (player == null || !playerData.isEquipmentVisible() || playerData.isElytraPreview()) {
			return null;
		}
		final Object renderer = playerRenderer(minecraft, slim);
		// Both checks are needed: the layers come from the duck and the render state from
		// LivingEntityRenderer.
		if (!(renderer instanceof net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?>) || !(renderer instanceof RendererLayers)) {
			return null;
		}
		final Object state = CosmeticArmorPreview.wearing(player,
				() -> ((net.minecraft.client.renderer.entity.LivingEntityRenderer) renderer).createRenderState(player, 1.0F));
		return new Worn(renderer, state, wearsWings(state), PlayerModelRenderer.previewSit(playerData));
	}

	/** Whether the state's chest slot holds an elytra. */
	private static boolean wearsWings(Object state) {
		return state instanceof net.minecraft.client.renderer.entity.state.HumanoidRenderState humanoid
				&& humanoid.chestEquipment.is(net.minecraft.world.item.Items.ELYTRA);
	}

	/** The slim or wide player renderer, falling back to the local player's own. */
	private static @Nullable Object playerRenderer(net.minecraft.client.Minecraft minecraft, boolean slim) {
		if (minecraft.getEntityRenderDispatcher() instanceof PlayerRenderers duck) {
			for (final var entry : duck.zentaza$playerRenderers().entrySet()) {
				// The first entry whose slimness matches wins. Any key other than SLIM counts as
				// wide.
				if (isSlimKey(entry.getKey()) == slim) {
					return entry.getValue();
				}
			}
		}
		// Reached when the dispatcher is not the duck or no key matches.
		return minecraft.getEntityRenderDispatcher().getRenderer(minecraft.player);
	}

	/** Whether the given renderer is the slim player renderer, told by its map key. */
	static boolean isSlimRenderer(net.minecraft.client.Minecraft minecraft, Object renderer) {
		if (minecraft.getEntityRenderDispatcher() instanceof PlayerRenderers duck) {
			for (final var entry : duck.zentaza$playerRenderers().entrySet()) {
				// Compared by identity. A renderer missing from the map counts as wide.
				if (entry.getValue() == renderer) {
					return isSlimKey(entry.getKey());
				}
			}
		}
		return false;
	}

	/** Whether the map key is {@code PlayerModelType.SLIM}. */
	private static boolean isSlimKey(Object key) {
		return key == PlayerModelType.SLIM;
	}

	/** The accessory mods' layers the preview draws, matched by class name. */
	private static final java.util.Set<String> ACCESSORY_LAYERS = java.util.Set.of(
			"top.theillusivec4.curios.client.render.CuriosLayer",
			"dev.emi.trinkets.TrinketFeatureRenderer",
			"io.wispforest.accessories.client.AccessoriesRenderLayer");

	/** Layer classes whose draw threw once, remembered so one layer logs and skips instead of failing every frame. */
	private static final java.util.Set<Class<?>> FAILED_ACCESSORY_LAYERS = java.util.concurrent.ConcurrentHashMap.newKeySet();

	/** True for the accessory layers the preview draws that have not failed before. */
	static boolean drawsAccessories(Object layer) {
		final Class<?> type = layer.getClass();
		// Matched by class name, so the accessory mods need not be present for this class to load.
		return ACCESSORY_LAYERS.contains(type.getName()) && !FAILED_ACCESSORY_LAYERS.contains(type);
	}

	/**
	 * The first accessory layer that {@link CuriosPreview} draws instead, or null when there is none.
	 */
	static @Nullable Object curiosPieceLayer(List<?> layers) {
		for (final Object layer : layers) {
			if (drawsAccessories(layer) && CuriosPreview.drawsInstead(layer)) {
				return layer;
			}
		}
		return null;
	}

	/**
	 * One accessory draw: a throw logs once and skips that layer from then on, and the matrix
	 * stack is left as found.
	 */
	private static void drawAccessories(Object layer, com.mojang.blaze3d.vertex.PoseStack poseStack, Runnable draw) {
		poseStack.pushPose();
		try {
			draw.run();
		} catch (RuntimeException | LinkageError error) {
			// add is true only for a class's first failure, so each layer logs once. From then on
			// drawsAccessories skips that class.
			if (FAILED_ACCESSORY_LAYERS.add(layer.getClass())) {
				com.zentaza.mod.platform.ZentaZaInfo.LOGGER.warn("The preview leaves out {}, which failed to draw",
						layer.getClass().getName(), error);
			}
		} finally {
			// Popped in finally, so a failed draw leaves the stack depth as it was found.
			poseStack.popPose();
		}
	}

	/**
	 * Draws one layer; the wings layer draws from the preview body's pose, moved clear of the
	 * sit block.
	 */
	static void alongBody(Object layer, HumanoidModel<?> preview, com.mojang.blaze3d.vertex.PoseStack poseStack, Runnable draw) {
		if (!(layer instanceof net.minecraft.client.renderer.entity.layers.WingsLayer)) {
			draw.run();
			return;
		}
		poseStack.pushPose();
		try {
			// The wings layer draws in the body's space. The push, and the pop in finally, keep
			// the stack balanced even if the draw throws.
			preview.body.translateAndRotate(poseStack);
			PlayerModelRenderer.clearSitBlockWithWings(drawnSit, preview.body, poseStack);
			draw.run();
		} finally {
			poseStack.popPose();
		}
	}

	/** True for the vanilla equipment layers the preview draws. */
	private static boolean drawsEquipment(Object layer) {
		return layer instanceof net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer
				|| layer instanceof net.minecraft.client.renderer.entity.layers.ItemInHandLayer
				|| layer instanceof net.minecraft.client.renderer.entity.layers.CustomHeadLayer
				|| layer instanceof net.minecraft.client.renderer.entity.layers.WingsLayer ;
	}

	/**
	 * Copies the preview's pose onto the renderer's humanoid model, so the layers draw in the
	 * preview's stance. The returned runnable puts the model's own pose back.
	 */
	private static Runnable copyPose(HumanoidModel<?> preview, Object renderer) {
		if (!(((net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?>) renderer).getModel() instanceof HumanoidModel<?> target)) {
			// not a humanoid model: nothing to copy onto
			return () -> {
			};
		}
		final net.minecraft.client.model.geom.PartPose[] before = storePose(target);
		final net.minecraft.client.model.geom.PartPose[] pose = storePose(preview);
		loadPose(target, pose);
		// Callers run it in a finally, so the renderer's model is left as it was found.
		return () -> loadPose(target, before);
	}

	/**
	 * storePose and loadPose pair the entries by index, so this order must match for both. The hat
	 * is included, unlike in the six outline parts.
	 */
	private static net.minecraft.client.model.geom.ModelPart[] parts(HumanoidModel<?> model) {
		return new net.minecraft.client.model.geom.ModelPart[] {
				model.head, model.hat, model.body,
				model.rightArm, model.leftArm, model.rightLeg, model.leftLeg
		};
	}

	/**
	 * Snapshots all seven parts' poses, in the order of {@link #parts}.
	 */
	private static net.minecraft.client.model.geom.PartPose[] storePose(HumanoidModel<?> model) {
		final net.minecraft.client.model.geom.ModelPart[] parts = parts(model);
		final net.minecraft.client.model.geom.PartPose[] pose = new net.minecraft.client.model.geom.PartPose[parts.length];
		for (int i = 0; i < parts.length; i++) {
			pose[i] = parts[i].storePose();
		}
		return pose;
	}

	/**
	 * Loads a snapshot back onto the model's parts.
	 */
	private static void loadPose(HumanoidModel<?> model, net.minecraft.client.model.geom.PartPose[] pose) {
		final net.minecraft.client.model.geom.ModelPart[] parts = parts(model);
		for (int i = 0; i < parts.length; i++) {
			parts[i].loadPose(pose[i]);
		}
	}

	/**
	 * Draws the worn equipment and accessory layers over {@code preview}.
	 */
	public static void submit(Worn worn, HumanoidModel<?> preview, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.SubmitNodeCollector collector) {
		// alongBody reads drawnSit when the wings layer draws, so it must be set before any layer
		// runs.
		drawnSit = worn.sit();
		copyPose(preview, worn.renderer());
		// Layers only submit here. The pose is bound to the state so applyBoundPose can load it
		// again when that state is actually drawn.
		synchronized (BOUND_POSES) {
			BOUND_POSES.put(worn.subject(), storePose(preview));
		}
		// the ghosted piece is left out here; the ghost draws it
		if (ghostShown()) {
			// The main pass blanks the ghosted slot so that piece is not drawn twice, once solid
			// and once see-through.
			PlayerModelRenderer.blankPieces((net.minecraft.client.renderer.entity.state.EntityRenderState) worn.subject(), CosmeticArmorPreview.slotOf(ghostPiece));
		}
		final List<?> layers = ((RendererLayers) worn.renderer()).zentaza$previewLayers();
		// Curios's own layer gives way to CuriosPreview, which leaves a ghosted accessory out.
		final Object curios = curiosPieceLayer(layers);
		for (final Object layer : layers) {
			if (drawsEquipment(layer)) {
				alongBody(layer, preview, poseStack, () -> ((net.minecraft.client.renderer.entity.layers.RenderLayer) layer)
						.submit(poseStack, collector, LIGHT, (net.minecraft.client.renderer.entity.state.EntityRenderState) worn.subject(), 0.0F, 0.0F));
			} else if (layer == curios) {
				drawAccessories(layer, poseStack, () -> CuriosPreview.render(net.minecraft.client.Minecraft.getInstance().player,
						worn.renderer(), poseStack, collector, LIGHT, ghostShown() ? ghostPiece : 0));
			} else if (drawsAccessories(layer)) {
				drawAccessories(layer, poseStack, () -> ((net.minecraft.client.renderer.entity.layers.RenderLayer) layer)
						.submit(poseStack, collector, LIGHT, (net.minecraft.client.renderer.entity.state.EntityRenderState) worn.subject(), 0.0F, 0.0F));
			}
		}
	}

	/** The submit order the ghost draws at. */
	private static final int GHOST_ORDER = 64;

	/**
	 * Draws the ghosted piece alone, see-through, over {@code preview}; false when no ghost shows.
	 */
	public static boolean submitGhost(@org.jetbrains.annotations.Nullable Worn worn, HumanoidModel<?> preview, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.SubmitNodeCollector collector) {
		if (worn == null || !ghostShown()) {
			return false;
		}
		drawnSit = worn.sit();
		final int piece = ghostPiece;
		copyPose(preview, worn.renderer());
		final Object state;
		// The flag is cleared in finally, so a throwing createRenderState cannot leave later state
		// creation marked as the preview's.
		capturing = true;
		try {
			state = ((net.minecraft.client.renderer.entity.LivingEntityRenderer) worn.renderer())
					.createRenderState(net.minecraft.client.Minecraft.getInstance().player, 1.0F);
		} finally {
			capturing = false;
		}
		final net.minecraft.client.renderer.entity.state.EntityRenderState ghostState = (net.minecraft.client.renderer.entity.state.EntityRenderState) state;
		// keep only the ghosted piece
		PlayerModelRenderer.blankPieces(ghostState, 0xF & ~CosmeticArmorPreview.slotOf(piece));
		synchronized (BOUND_POSES) {
			BOUND_POSES.put(state, storePose(preview));
		}
		final net.minecraft.client.renderer.SubmitNodeCollector ghost = ghostCollector(collector, GHOST_ORDER, ghostAlpha);
		for (final Object layer : ((RendererLayers) worn.renderer()).zentaza$previewLayers()) {
			// only the worn-piece layers draw the ghost
			if (drawsWornPiece(layer)) {
				alongBody(layer, preview, poseStack, () -> ((net.minecraft.client.renderer.entity.layers.RenderLayer) layer)
						.submit(poseStack, ghost, LIGHT, ghostState, 0.0F, 0.0F));
			}
		}
		return true;
	}

	/**
	 * A collector whose draws land {@code order} later with translucent render types and scaled
	 * alpha; glint draws are dropped.
	 */
	private static net.minecraft.client.renderer.SubmitNodeCollector ghostCollector(net.minecraft.client.renderer.SubmitNodeCollector collector, int order, float alpha) {
		final net.minecraft.client.renderer.OrderedSubmitNodeCollector target = collector.order(order);
		return (net.minecraft.client.renderer.SubmitNodeCollector) java.lang.reflect.Proxy.newProxyInstance(
				net.minecraft.client.renderer.SubmitNodeCollector.class.getClassLoader(),
				new Class[] {
						net.minecraft.client.renderer.SubmitNodeCollector.class },
				(proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						// Object methods are answered by the proxy itself: an identity hash, a
						// fixed name, and identity equality.
						return switch (method.getParameterCount()) {
							case 0 -> method.getReturnType() == int.class ? System.identityHashCode(proxy) : "ZentaZaArmourGhost";
							default -> proxy == args[0];
						};
					}
					// Nested order calls return another ghost collector with the offsets added up,
					// so draws deeper in the order chain stay see-through.
					if (net.minecraft.client.renderer.OrderedSubmitNodeCollector.class.isAssignableFrom(method.getReturnType())) {
						return ghostCollector(collector, order + (Integer) args[0], alpha);
					}
					// Default methods run on the proxy, so the calls they make come back through
					// this handler and are ghosted too.
					if (method.isDefault()) {
						return java.lang.reflect.InvocationHandler.invokeDefault(proxy, method, args);
					}
					// The arguments are cloned so the see-through edits never touch the caller's
					// array.
					final Object[] forwarded = args == null ? null : args.clone();
					if (forwarded != null && !seeThrough(method.getParameterTypes(), forwarded, alpha)) {
						// A dropped draw returns null, which is also what a void method yields.
						return null;
					}
					try {
						// Methods the ordered collector declares go to it, so they land at the
						// ghost's order. All other methods go to the plain collector.
						return method.invoke(method.getDeclaringClass().isInstance(target) ? target : collector, forwarded);
					} catch (java.lang.reflect.InvocationTargetException e) {
						// Rethrows the draw's own exception rather than the reflective wrapper.
						throw e.getCause();
					}
				});
	}

	/** Makes one draw see-through in place on its arguments, or returns false to drop it. */
	private static boolean seeThrough(Class<?>[] types, Object[] args, float alpha) {
		int typeIndex = -1;
		for (int i = 0; i < args.length; i++) {
			// Only the first render type among the arguments is considered.
			if (args[i] instanceof net.minecraft.client.renderer.rendertype.RenderType) {
				typeIndex = i;
				break;
			}
		}
		if (typeIndex < 0) {
			return true;
		}
		final Object ghost = ghostType(args[typeIndex]);
		if (ghost == null) {
			return false;
		}
		// Draws whose first parameter is not a Model or ModelPart keep their render type and tint.
		// Glint is dropped for them as well.
		if (types.length == 0
				|| !(net.minecraft.client.model.Model.class.isAssignableFrom(types[0])
						|| net.minecraft.client.model.geom.ModelPart.class.isAssignableFrom(types[0]))) {
			return true;
		}
		args[typeIndex] = ghost;
		// the tint is the third int after the type; scale only its alpha byte
		for (int i = typeIndex + 1, ints = 0; i < types.length; i++) {
			if (types[i] == int.class && ++ints == 3) {
				args[i] = withAlpha((Integer) args[i], alpha);
				break;
			}
		}
		return true;
	}

	/** Loads the preview pose bound to the render state onto the model, if one is bound. */
	public static void applyBoundPose(HumanoidModel<?> model, Object state) {
		final net.minecraft.client.model.geom.PartPose[] pose;
		synchronized (BOUND_POSES) {
			// Weak keys let entries go once a render state is unreachable, so bound states need no
			// explicit removal.
			pose = BOUND_POSES.isEmpty() ? null : BOUND_POSES.get(state);
		}
		if (pose != null) {
			loadPose(model, pose);
		}
	}
}
