package com.zentaza.mod.client.rendering;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zentaza.mod.client.services.CapeAnimationHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The preview look the local player wears in the world while a skin screen holds it: the
 * preview's cape or elytra wings, and optionally its skin.
 */
public final class WorldLook {
    /**
     * The preview handed over, or null when none is held.
     */
    @Nullable
    private static PreviewPlayerData shown;
    /**
     * The screen that handed it over, compared by identity.
     */
    @Nullable
    private static Object owner;
    /** The session that handed the preview over, the only one that may hold it. */
    private static int shownSession = -1;
    /** Whether the preview's skin is worn too. */
    private static boolean shownSkin;
    /**
     * The render state dressed in this draw, compared by identity.
     */
    @Nullable
    private static Object dressed;
    /** The player whose render state is dressed. */
    @Nullable
    private static Object dressedPlayer;
    /** The wings texture the dressed avatar wears, or null when it wears a cape instead. */
    @Nullable
    private static Identifier wings;

    /** The vanilla elytra texture, for an elytra preview without a cape. */
    private static final Identifier VANILLA_WINGS = Identifier.withDefaultNamespace(
            "textures/entity/equipment/wings/elytra.png");

    private WorldLook() {}

    /** Hands the preview over from the session that drew it, without its skin. */
    public static void show(int session, Object screen, PreviewPlayerData preview) {
        show(session, screen, preview, false);
    }

    /** Hands the preview over; with the skin too, the preview's skin replaces the player's. */
    public static void show(int session, Object screen, PreviewPlayerData preview, boolean withSkin) {
        // Replaces any earlier preview outright. A cape already bound is released at the next
        // beforeDraw.
        shown = preview;
        owner = screen;
        shownSession = session;
        shownSkin = withSkin;
    }

    /** Drops the preview. */
    public static void end() {
        shown = null;
        owner = null;
        shownSession = -1;
        shownSkin = false;
    }

    /** Whether the preview still belongs to the session and screen asking. */
    private static boolean holds(int session, @Nullable Object screen, boolean viewScreen) {
        return WorldLookRules.holds(shown != null, shownSession, owner, session, screen, viewScreen);
    }

    /**
     * Dresses the local player's render state with the preview's cape, or with its elytra wings,
     * before it is drawn. Whatever an earlier draw dressed is released first, and a preview the
     * asking session no longer holds is dropped.
     */
    public static void beforeDraw(int session, Object who, @Nullable Object screen, boolean viewScreen) {
        // Releases first, so a cape bound in the last draw never outlives it, even when nothing is
        // dressed now.
        drawEnds();
        PreviewPlayerData preview = shown;
        if (preview == null) {
            return;
        }

        // Another session, no screen, or another screen while a view screen asks: the preview is
        // dropped for good, not just skipped.
        if (!holds(session, screen, viewScreen)) {
            end();
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Only the local player's avatar is dressed, and only when the preview's cape decides what
        // he wears.
        if (minecraft.player == null || !(who instanceof AvatarRenderState) || ((AvatarRenderState) who).id != minecraft.player.getId()
                || !preview.isCapeAuthoritative()) {
            return;
        }

        dressed = who;
        dressedPlayer = minecraft.player;
        Identifier atlas = preview.getCapeLocation();
        Identifier texture = atlas == null ? null
                : CapeAnimationHelper.resolveVisibleFrame(atlas, preview.getCapeId());
        if (preview.isElytraPreview()) {
            // An elytra preview shows the cape texture on the wings, and no cape
            wings = texture != null ? texture : VANILLA_WINGS;
            PlayerModelRenderer.bindWorldCape(who, null);
            return;
        }
        // Null wings mark a cape dressing, which hidesWings relies on.
        wings = null;
        PlayerModelRenderer.bindWorldCape(who, texture);
    }

    /** The preview whose skin the local player wears, or null when no skin is handed over. */
    @Nullable
    public static PreviewPlayerData skinLook(int session, Object entity,
            @Nullable Object screen, boolean viewScreen) {
        PreviewPlayerData preview = shown;
        // An identity check against the player entity. With no skin location, the player keeps his
        // own.
        if (shownSkin && preview != null && entity == Minecraft.getInstance().player
                && holds(session, screen, viewScreen) && preview.getSkinLocation() != null) {
            return preview;
        }
        return null;
    }

    /** The wings texture for the avatar being drawn, or null when it is not the dressed one. */
    @Nullable
    public static Identifier wings(Object who) {
        return who == dressed ? wings : null;
    }

    /** Whether this avatar's own wings are hidden: it is dressed with a cape rather than wings. */
    public static boolean hidesWings(Object who) {
        return who == dressed && wings == null;
    }

    /** Releases the dressing once the avatar has been drawn. */
    public static void drawEnds() {
        // The wings are reset together with the release, so they never carry over to another draw.
        if (dressed != null) {
            PlayerModelRenderer.releaseWorldCape(dressed);
            wings = null;
        }

        drawn();
    }

    /** Forgets which avatar was dressed. */
    public static void drawn() {
        if (dressed != null) {
            dressed = null;
            dressedPlayer = null;
        }
    }

    /**
     * Turns the local player by the screen's turn while nothing else poses him: not while
     * sleeping, gliding, swimming or spin attacking.
     */
    public static void turnUnposed(LivingEntity entity, float bodyYaw, PoseStack poseStack,
            float restYaw, float screenTurn, float settle) {
        // A zero turn leaves the pose untouched, and only the local player is ever turned.
        if (screenTurn == 0 || (!(entity == Minecraft.getInstance().player) || entity.isSleeping()
                || entity.isFallFlying() || entity.isVisuallySwimming() || entity.isAutoSpinAttack())) {
            return;
        }
        poseStack.rotate(Axis.YP.rotationDegrees(WorldLookRules.unposedTurn(restYaw, bodyYaw, screenTurn, settle)));
    }

    /** Whether this player's avatar is the one dressed with wings in this draw. */
    public static boolean dressesWithWings(Object entity) {
        return entity != null && entity == dressedPlayer && wings != null;
    }
}
