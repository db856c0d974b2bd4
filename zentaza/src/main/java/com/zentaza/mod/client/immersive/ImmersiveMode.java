/*
 * Animates a client-side mode in which, while a qualifying screen is open, the camera swings from
 * the player's view to a resting spot in front of the player and the screen's panels are drawn on
 * a tiltable sheet. Each frame, beginFrame measures time, decides whether the mode is wanted,
 * starts or stops it, advances the open/close progress and the eased tilt and turn values, then
 * rig derives the resting camera pose from the current layout. place later blends the game camera
 * toward that pose and builds the ImmersiveFrame that drawOverlay and the cursor mapping read. All
 * state is static: start resets it, and stop clears it and restores the HUD's earlier state.
 */
package com.zentaza.mod.client.immersive;

import com.zentaza.mod.config.ClientConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ImmersiveMode {
    /**
     * Once set, rig skips the block ray cast in room and keeps the full wanted depth; neither
     * start nor stop resets this flag.
     */
    public static void enableBlockReveal() {
        revealThroughBlocks = true;
    }

    /**
     * Progress moves by seconds divided by these lengths, so opening from 0 to 1 takes 0.65 s and
     * closing from 1 to 0 takes 0.4 s.
     */
    private static final float OPEN_SECONDS = 0.65F;
    private static final float CLOSE_SECONDS = 0.4F;

    /**
     * Field of view used only to choose the wanted depth; the real resting field of view is
     * recomputed from the final depth and capped at MAX_FOV.
     */
    private static final float REST_FOV = 50.0F;
    private static final float MAX_FOV = 100.0F;
    private static final float MIN_DEPTH = 0.9F;
    /**
     * Gap kept between the camera and a block that the ray in room hits.
     */
    private static final float WALL_CLEARANCE = 0.35F;
    /**
     * The camera reports showsPlayer once it is farther than this from the player's head.
     */
    private static final float SHOW_PLAYER_DISTANCE = 1.1F;

    /**
     * Coordinate written into the cursor position when it misses every panel, placing it far
     * outside the window.
     */
    private static final double NOWHERE = -8192;
    /**
     * The step is the median of up to five frame times, each capped at 0.1 s.
     */
    private static final int STEP_FRAMES = 5;
    private static final float LONGEST_FRAME = 0.1F;
    /**
     * Frames after start that advance with zero seconds; the start frame itself counts as the
     * first.
     */
    private static final int WARM_UP_FRAMES = 2;

    /**
     * running covers both the open and close animations; opening is false while closing.
     */
    private static boolean running;
    private static int session;
    private static boolean worldPass;
    private static boolean opening;
    /**
     * Set once progress first reaches 1 in a session; place uses it to choose how the yaw turn is
     * measured.
     */
    private static boolean settled;
    private static float progress;
    private static long lastFrameNanos;
    private static long frameStartNanos;
    private static final float[] frameSeconds = new float[STEP_FRAMES];
    private static int framesKept;
    private static int frameAt;
    private static int warmUp;
    /**
     * The player's view yaw at start; the resting camera looks the opposite way, turned further by
     * orbit.
     */
    private static float startYaw;
    private static float orbit;

    /**
     * Eases toward tiltTarget, which is 1 for screens with a layout or a dialog kept apart and 0
     * otherwise; it is handed to each ImmersiveFrame.
     */
    private static float tilt;
    private static float tiltTarget;

    /**
     * Smoothed camera distance; a negative value makes the next rig snap straight to the target.
     */
    private static float restDepth;

    /**
     * The last field of view passed to fov(), which rig blends from.
     */
    private static double vanillaFov = 70.0D;

    private static @Nullable ImmersiveLayout layout;
    private static @Nullable Screen layoutScreen;
    /**
     * Panels of the previous layout, drawn fading out while a switch between layouts runs.
     */
    private static List<ImmersiveLayout.Panel> outgoingPanels = List.of();

    private static @Nullable ImmersiveFrame frame;
    private static @Nullable Screen frameScreen;
    private static float fov;
    private static boolean rigged;

    /**
     * Player feet interpolated to the partial tick; the positions in rig and place are offsets
     * from this point.
     */
    private static double feetX;
    private static double feetY;
    private static double feetZ;
    private static float headHeight;
    private static float restYaw;
    private static float depth;
    /**
     * World units per GUI pixel on the sheet at the current depth.
     */
    private static float unitsPerPixel;

    /**
     * Resting camera basis: restForward is the resting view direction, restRight and restUp
     * complete it.
     */
    private static final Vector3f restForward = new Vector3f();
    private static final Vector3f restRight = new Vector3f();
    private static final Vector3f restUp = new Vector3f();
    /**
     * Offset from the feet to the canvas centre on the sheet, chosen so the layout's feet pixel
     * lands on the player's feet.
     */
    private static final Vector3f sheetCentre = new Vector3f();
    /**
     * Resting camera position as an offset from the feet: sheetCentre moved back by depth along
     * restForward.
     */
    private static final Vector3f rest = new Vector3f();

    /**
     * Last real cursor position in window pixels, kept before any mapping onto panels.
     */
    private static double realCursorX;
    private static double realCursorY;
    /**
     * Index of the panel under the cursor; -2 stands for none.
     */
    private static int cursorPart = -2;
    /**
     * Set when closing begins so the next cursor() call hands back the real position unmapped,
     * once.
     */
    private static boolean cursorToRestore;

    /**
     * GUI-pixel offset between the cursor on the window and the point it maps to on a panel;
     * drawOverlay shifts with it while opening.
     */
    private static float aboveX;
    private static float aboveY;

    private static final List<Runnable> drawnAbove = new ArrayList<>();

    private ImmersiveMode() {
    }

    /**
     * World position and angles for the game camera, plus whether the player model should be
     * drawn.
     */
    public record Camera(double x, double y, double z, float yaw, float pitch, boolean showsPlayer) {
    }

    public static boolean enabled() {
        return ClientConfig.getInstance().immersiveMenu;
    }

    /**
     * True only while the mode runs and is not closing.
     */
    public static boolean active() {
        return running && opening;
    }

    public static boolean running() {
        return running;
    }

    /**
     * Counts starts, so callers can tell one run of the mode from the next.
     */
    public static int session() {
        return session;
    }

    private static boolean revealThroughBlocks;
    /**
     * True when the open screen has no layout and either differs from the screen the last frame
     * was built for or ImmersiveSurface reports its parent apart; point then leaves the cursor
     * unmapped and tilt eases to 1.
     */
    private static boolean dialogApart;

    /**
     * Yaw the posed player faces: the start yaw plus the eased turn; faceYawTarget uses the turn
     * target instead.
     */
    public static float faceYaw() {
        return startYaw + playerTurn;
    }

    public static float faceYawTarget() {
        return startYaw + playerTurnTarget;
    }

    public static float playerTurn() {
        return playerTurn;
    }

    /**
     * The eased player turn, its target, and the last turn the screen asked for, kept so only a
     * change in the request re-targets.
     */
    private static float playerTurn;
    private static float playerTurnTarget;
    private static float askedTurn;
    /**
     * Eased progress while running, otherwise 0.
     */
    public static float settle() {
        return running ? ease(progress) : 0.0F;
    }

    public static void worldPass(boolean drawing) {
        worldPass = drawing;
    }

    public static boolean posesPlayer() {
        return running && worldPass;
    }

    /**
     * True only for the currently open screen, while opening and after a frame has been built.
     */
    public static boolean captures(@Nullable Screen screen) {
        return active() && frame != null && screen != null && screen == openScreen(Minecraft.getInstance());
    }

    /**
     * Records the vanilla value on every call so rig can blend from it; the rigged value is
     * returned only after rig has run this frame.
     */
    public static double fov(double vanilla) {
        vanillaFov = vanilla;
        return running && rigged ? fov : vanilla;
    }

    public static float orbit() {
        return orbit;
    }

    public static void setOrbit(float yaw) {
        orbit = yaw;
    }

    public static void frameStarted(long frameNanos) {
        frameStartNanos = frameNanos;
    }

    /**
     * Uses the time stored by frameStarted, falling back to the current time when none has been
     * recorded.
     */
    public static void beginFrame(float partialTick) {
        long started = frameStartNanos;
        beginFrame(partialTick, started != 0L ? started : System.nanoTime());
    }

    public static void beginFrame(float partialTick, long frameNanos) {
        Minecraft minecraft = Minecraft.getInstance();
        ImmersiveTrace.frameDrawn();
        // Each frame may submit the pictures again; after a stop this frees them.
        ImmersiveSurface.newFrame();
        // The first measured frame gives 0 because no earlier time exists; step turns that into a
        // zero step.
        float measured = lastFrameNanos == 0L ? 0.0F : (frameNanos - lastFrameNanos) / 1.0e9F;
        lastFrameNanos = frameNanos;
        float seconds = step(measured);

        LocalPlayer player = minecraft.player;
        Screen screen = openScreen(minecraft);
        boolean inWorld = player != null && minecraft.level != null;
        // The mode is wanted only for a living, non-sleeping, non-spectating player viewed from
        // their own entity, with a screen that shows accepts.
        boolean wanted = inWorld && enabled()
                && minecraft.getCameraEntity() == player && player.isAlive()
                && !player.isSleeping() && !player.isSpectator()
                && shows(screen);

        // Starting needs wanted, and wanted needs a player and level, so start never receives a
        // null player.
        if (!running) {
            if (!wanted) {
                return;
            }
            start(minecraft, player, partialTick);
        }
        // Leaving the world ends the mode at once, without a closing animation.
        if (!inWorld) {
            stop(minecraft);
            return;
        }

        // On the switch from opening to closing, the real cursor is handed back on the next
        // cursor() call.
        if (opening && !wanted) {
            cursorToRestore = true;
            ImmersiveTrace.begin("close");
        }
        opening = wanted;

        // The frame that calls start and the one after it add no time, so progress stays at 0 for
        // both.
        if (warmUp > 0) {
            warmUp--;
            seconds = 0.0F;
        }
        // At 60 fps a step is about 0.0167 s: opening adds 0.0167 / 0.65 ≈ 0.026 per frame, about
        // 39 frames in all; closing removes about 0.042.
        progress = Mth.clamp(progress + (opening ? seconds / OPEN_SECONDS : -seconds / CLOSE_SECONDS), 0.0F, 1.0F);
        ImmersiveTrace.frame(measured, seconds, progress);
        if (progress >= 1.0F) {
            if (!settled) {
                ImmersiveTrace.end();
            }
            settled = true;
        }
        // A finished close stops the mode before any rig or layout work.
        if (!opening && progress <= 0.0F) {
            ImmersiveTrace.end();
            stop(minecraft);
            return;
        }

        if (opening) {
            ImmersiveLayout declared = screen instanceof ImmersiveScreen immersive ? immersive.immersiveLayout() : null;
            // Screens without a layout of their own are treated as a dialog apart when they are
            // new or their parent is drawn apart.
            dialogApart = declared == null && (screen != frameScreen || ImmersiveSurface.parentApart());
            if (declared != null) {
                // A switch between two layout screens starts only when a previous layout from
                // another screen has already glided; the outgoing fade begins from the arriving
                // share of any switch still under way, else 1, and the glide and turn values are
                // saved as the starting points.
                if (layout != null && layoutScreen != null && layoutScreen != screen && glided) {
                    outgoingShown = switchSeconds >= 0.0F ? ImmersiveSwitch.arriving(switchSeconds) : 1.0F;
                    switchSeconds = 0.0F;
                    outgoingPanels = layout.panels();
                    switchFromFeetX = glideFeetX;
                    switchFromFeetY = glideFeetY;
                    switchFromScale = glideScale;
                    switchFromTurn = playerTurn;
                    ImmersiveSurface.holdOutgoing();
                }
                layoutScreen = screen;
                layout = declared;
                tiltTarget = 1.0F;
                // declared is non-null only when screen is an ImmersiveScreen, so this cast
                // matches the pattern above.
                float asked = ((ImmersiveScreen) screen).immersivePlayerTurn();
                if (asked != askedTurn) {
                    askedTurn = asked;
                    // The target is the asked turn plus the orbit at that moment, for example 30
                    // asked with orbit 10 gives 40; an ask of 0 resets it to 0.
                    playerTurnTarget = asked == 0.0F ? 0.0F : asked + orbit;
                }
            } else {
                tiltTarget = dialogApart ? 1.0F : 0.0F;
            }
            // Canvas size is refreshed only while opening; closing keeps the last values.
            canvasWidth = minecraft.getWindow().getGuiScaledWidth();
            canvasHeight = minecraft.getWindow().getGuiScaledHeight();
        }
        // Frame-rate independent smoothing: each frame closes 1 − e^(−10·s) of the gap, about 15%
        // at s = 0.0167.
        tilt += (tiltTarget - tilt) * (1.0F - (float) Math.exp(-seconds * 10.0F));

        // The switch clock runs to ImmersiveSwitch.LENGTH, then goes back to -1 and drops the
        // outgoing frame.
        if (switchSeconds >= 0.0F) {
            switchSeconds += seconds;
            if (switchSeconds >= ImmersiveSwitch.LENGTH) {
                switchSeconds = -1.0F;
                outgoingFrame = null;
            }
        }
        // During a switch the turn follows the switch curve from its saved start; otherwise it
        // eases at rate 6.
        if (switchSeconds >= 0.0F) {
            playerTurn = Mth.lerp(ImmersiveSwitch.travelled(switchSeconds), switchFromTurn, playerTurnTarget);
        } else {
            playerTurn += (playerTurnTarget - playerTurn) * (1.0F - (float) Math.exp(-seconds * 6.0F));
        }

        // Without a layout or canvas the frame is cleared and rigged is false, so place returns
        // null and fov returns the vanilla value.
        if (layout == null || canvasWidth <= 0.0F || canvasHeight <= 0.0F) {
            frame = null;
            rigged = false;
            return;
        }

        rig(minecraft, player, partialTick, seconds);
    }

    // Median of the last few frame times, to smooth out single slow frames.
    static float step(float measured) {
        // A zero, negative, NaN or infinite time clears the window and yields a zero step.
        if (!(measured > 0.0F) || !Float.isFinite(measured)) {
            framesKept = 0;
            frameAt = 0;
            return 0.0F;
        }
        frameSeconds[frameAt] = Math.min(measured, LONGEST_FRAME);
        frameAt = (frameAt + 1) % STEP_FRAMES;
        framesKept = Math.min(STEP_FRAMES, framesKept + 1);

        // After a reset, slots are filled from index 0, so the first framesKept entries are
        // exactly the ones kept. Example: {0.016, 0.1, 0.017} sorts to {0.016, 0.017, 0.1} and
        // gives 0.017.
        float[] sorted = Arrays.copyOf(frameSeconds, framesKept);
        Arrays.sort(sorted);
        return sorted[(framesKept - 1) / 2];
    }

    /**
     * A new run can start only on an ImmersiveScreen with a layout; other screens from the mod's
     * own package only keep an opening run going.
     */
    private static boolean shows(@Nullable Screen screen) {
        if (screen == null) {
            return false;
        }
        if (screen instanceof ImmersiveScreen immersive) {
            return running || immersive.immersiveLayout() != null;
        }
        return running && opening && screen.getClass().getName().startsWith("com.zentaza.mod.");
    }

    private static boolean hudWasHidden;

    /**
     * Resets the per-session state, saves the HUD's hidden state so stop can restore it, then
     * hides the HUD.
     */
    private static void start(Minecraft minecraft, LocalPlayer player, float partialTick) {
        running = true;
        ImmersiveMode.session += 1;
        opening = true;
        settled = false;
        progress = 0.0F;
        orbit = 0.0F;
        tilt = 0.0F;
        tiltTarget = 1.0F;
        restDepth = -1.0F;
        playerTurn = 0.0F;
        playerTurnTarget = 0.0F;
        askedTurn = 0.0F;
        glided = false;
        layout = null;
        frame = null;
        rigged = false;
        warmUp = WARM_UP_FRAMES;
        cursorPart = -2;
        cursorToRestore = false;
        ImmersiveTrace.begin("open");
        startYaw = player.getViewYRot(partialTick);
        realCursorX = minecraft.mouseHandler.xpos();
        realCursorY = minecraft.mouseHandler.ypos();
        // Read before hideHud changes it.
        hudWasHidden = hudHidden(minecraft);
        hideHud(minecraft, true);
    }

    private static void stop(Minecraft minecraft) {
        running = false;
        opening = false;
        dialogApart = false;
        layoutScreen = null;
        switchSeconds = -1.0F;
        outgoingFrame = null;
        progress = 0.0F;
        frame = null;
        frameScreen = null;
        rigged = false;
        layout = null;
        hideHud(minecraft, hudWasHidden);
    }

    private static boolean glided;
    private static float glideFeetX;
    private static float glideFeetY;
    private static float glideScale;

    /**
     * Derives the resting pose: basis from the start yaw, the glided layout anchor and scale, a
     * depth limited by blocks, and the field of view at that depth.
     */
    private static void rig(Minecraft minecraft, LocalPlayer player, float partialTick, float seconds) {
        ImmersiveLayout current = layout;

        feetX = Mth.lerp(partialTick, player.xo, player.getX());
        feetY = Mth.lerp(partialTick, player.yo, player.getY());
        feetZ = Mth.lerp(partialTick, player.zo, player.getZ());
        headHeight = player.getEyeHeight();

        restYaw = startYaw + 180.0F + orbit;
        restForward.set(forward(restYaw, 0.0F));
        // restForward is horizontal, so its cross with world up is never zero; right = forward ×
        // up and up = right × forward.
        restRight.set(restForward).cross(0.0F, 1.0F, 0.0F).normalize();
        restUp.set(restRight).cross(restForward);

        // Anchor and scale are kept as shares of the canvas so a resize does not jump them; the
        // scale uses at least 1 pixel per block.
        float shareX = current.feetX() / canvasWidth;
        float shareY = current.feetY() / canvasHeight;
        float shareScale = Math.max(1.0F, current.pixelsPerBlock()) / canvasHeight;
        // The first rig of a session snaps; during a switch the values follow the switch curve;
        // otherwise they ease at rate 8.
        if (!glided) {
            glided = true;
            glideFeetX = shareX;
            glideFeetY = shareY;
            glideScale = shareScale;
        } else if (switchSeconds >= 0.0F) {
            float travelled = ImmersiveSwitch.travelled(switchSeconds);
            glideFeetX = Mth.lerp(travelled, switchFromFeetX, shareX);
            glideFeetY = Mth.lerp(travelled, switchFromFeetY, shareY);
            glideScale = Mth.lerp(travelled, switchFromScale, shareScale);
        } else {
            float glide = 1.0F - (float) Math.exp(-seconds * 8.0F);
            glideFeetX += (shareX - glideFeetX) * glide;
            glideFeetY += (shareY - glideFeetY) * glide;
            glideScale += (shareScale - glideScale) * glide;
        }
        float layoutFeetX = glideFeetX * canvasWidth;
        float layoutFeetY = glideFeetY * canvasHeight;
        float pixelsPerBlock = Math.max(1.0F, glideScale * canvasHeight);

        float restTan = (float) Math.tan(Math.toRadians(REST_FOV) / 2.0);
        // Distance at which one block spans pixelsPerBlock pixels at REST_FOV: a 240-pixel canvas
        // at 60 pixels per block gives 240 / (120 × tan 25°) ≈ 4.29 blocks.
        float wantedDepth = canvasHeight / (2.0F * pixelsPerBlock * restTan);
        float room = revealThroughBlocks
                ? wantedDepth
                : room(minecraft, player, feetX, feetY, feetZ, restForward, restRight, restUp,
                layoutFeetX, layoutFeetY, 1.0F / pixelsPerBlock, wantedDepth);
        // Depth is never below MIN_DEPTH, even when room is shorter.
        float targetDepth = Math.max(MIN_DEPTH, Math.min(wantedDepth, room));
        // Depth eases at rate 8, or 30 during a switch so it keeps pace with the layout change.
        restDepth = restDepth < 0.0F ? targetDepth
                : restDepth + (targetDepth - restDepth)
                * (1.0F - (float) Math.exp(-seconds * (switchSeconds >= 0.0F ? 30.0F : 8.0F)));
        depth = restDepth;
        // Widens the view so a block still spans pixelsPerBlock pixels at the actual depth: at
        // half of 4.29 blocks the view grows from 50° to about 86°, and it is capped at 100°.
        float restFov = (float) Math.min(MAX_FOV, Math.toDegrees(2.0 * Math.atan(
                canvasHeight / (2.0 * pixelsPerBlock * depth))));
        // Height seen at the depth divided by the canvas height; below the cap this equals 1 /
        // pixelsPerBlock.
        unitsPerPixel = (float) (2.0 * depth * Math.tan(Math.toRadians(restFov) / 2.0) / canvasHeight);

        // Offset of the feet pixel from the canvas centre in world units, with y flipped because
        // GUI y grows downward.
        float sheetX = (layoutFeetX - canvasWidth / 2.0F) * unitsPerPixel;
        float sheetY = (canvasHeight / 2.0F - layoutFeetY) * unitsPerPixel;
        sheetCentre.zero().fma(-sheetX, restRight).fma(-sheetY, restUp);
        rest.set(sheetCentre).fma(-depth, restForward);

        // The field of view blends from vanilla to the resting value with eased progress.
        fov = (float) (vanillaFov + (restFov - vanillaFov) * ease(progress));
        rigged = true;
    }

    private static float switchSeconds = -1.0F;
    private static @Nullable ImmersiveFrame outgoingFrame;
    private static float outgoingShown;
    private static float switchFromFeetX;
    private static float switchFromFeetY;
    private static float switchFromScale;
    private static float switchFromTurn;

    /**
     * Returns null until rig has run; otherwise blends the game camera toward the resting pose and
     * builds the frame that drawing and cursor mapping use.
     */
    public static @Nullable Camera place(double gameX, double gameY, double gameZ, float gameYaw, float gamePitch, boolean gameShowsPlayer) {
        ImmersiveLayout current = layout;
        if (!running || !rigged || current == null) {
            return null;
        }

        float eased = ease(progress);
        Vector3f eyes = new Vector3f((float) (gameX - feetX), (float) (gameY - feetY), (float) (gameZ - feetZ));
        // A game camera more than 64 blocks from the feet is replaced by the player's head
        // position.
        if (eyes.lengthSquared() > 64.0F * 64.0F) {
            eyes.set(0.0F, headHeight, 0.0F);
        }

        // Cubic ease-out, so pulling back leads the eased aim: at progress 0.5, away is 0.875
        // while eased is 0.5.
        float away = 1.0F - (1.0F - progress) * (1.0F - progress) * (1.0F - progress);
        Vector3f aim = new Vector3f(eyes).lerp(sheetCentre, eased);

        // Before settling, the turn lies in (−360, 0], so the opening swing always turns the same
        // way; afterward it takes the shorter way. With gameYaw − restYaw = 270 these give −270
        // and +90, both ending at the rest yaw.
        float turn = settled ? Mth.wrapDegrees(restYaw - gameYaw)
                : -Mth.positiveModulo(gameYaw - restYaw, 360.0F);
        float yaw = gameYaw + turn * eased;
        // Pitch eases to level as the camera reaches rest.
        float pitch = gamePitch * (1.0F - eased);
        Vector3f lookForward = forward(yaw, pitch);
        Vector3f position = new Vector3f(aim).fma(-depth * away, lookForward);

        Vector3f lookRight = new Vector3f(lookForward).cross(0.0F, 1.0F, 0.0F);
        // Looking straight up or down makes the cross product vanish, so the resting right vector
        // is used instead.
        if (lookRight.lengthSquared() < 1.0e-6F) {
            lookRight.set(restRight);
        }
        lookRight.normalize();
        Vector3f lookUp = new Vector3f(lookRight).cross(lookForward);

        // Carries a point given in the resting camera's frame into the current camera's frame:
        // rest basis to world, shift by rest − position, then the transposed look basis back to
        // camera space.
        Matrix4f rigToCamera = basis(lookRight, lookUp, lookForward).transpose()
                .translate(rest.x - position.x, rest.y - position.y, rest.z - position.z)
                .mul(basis(restRight, restUp, restForward));
        ImmersiveFrame next = new ImmersiveFrame(canvasWidth, canvasHeight, fov, depth, unitsPerPixel,
                rigToCamera, current.panels(), tilt);
        // During a switch the outgoing panels get the same transform, so both layouts share one
        // camera.
        outgoingFrame = switchSeconds < 0.0F ? null : new ImmersiveFrame(canvasWidth, canvasHeight, fov, depth, unitsPerPixel,
                rigToCamera, outgoingPanels, tilt);
        Screen screen = openScreen(Minecraft.getInstance());
        // The part under the cursor is carried into the new frame only when the screen has not
        // changed.
        cursorPart = frame != null && frameScreen == screen ? next.partFrom(frame, cursorPart) : -2;
        frame = next;
        frameScreen = screen;

        Vector3f head = new Vector3f(0.0F, headHeight, 0.0F);
        return new Camera(feetX + position.x, feetY + position.y, feetZ + position.z, yaw, pitch,
                gameShowsPlayer || position.distance(head) > SHOW_PLAYER_DISTANCE);
    }

    // Shortens the camera distance so it stays in front of any block between the player and the wanted spot.
    private static float room(Minecraft minecraft, LocalPlayer player, double feetX, double feetY, double feetZ,
                              Vector3f forward, Vector3f right, Vector3f up, float layoutFeetX, float layoutFeetY,
                              float unitsPerPixel, float depth) {
        // Rebuilds the wanted camera spot with the caller's scale and casts a ray to it from chest
        // height, at 0.8 of the eye height.
        float sheetX = (layoutFeetX - canvasWidth / 2.0F) * unitsPerPixel;
        float sheetY = (canvasHeight / 2.0F - layoutFeetY) * unitsPerPixel;
        Vector3f place = new Vector3f().fma(-sheetX, right).fma(-sheetY, up).fma(-depth, forward);
        Vec3 chest = new Vec3(feetX, feetY + player.getEyeHeight() * 0.8, feetZ);
        Vec3 wanted = new Vec3(feetX + place.x, feetY + place.y, feetZ + place.z);
        double reach = chest.distanceTo(wanted);
        if (reach < 1.0e-3 || minecraft.level == null) {
            return depth;
        }

        HitResult hit = minecraft.level.clip(new ClipContext(
                chest, wanted, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
        if (hit.getType() == HitResult.Type.MISS) {
            return depth;
        }
        // Depth shrinks by the share of the ray left free: reach 4 with a hit at 2.35 leaves 2
        // free, halving depth.
        double free = Math.max(0.0, hit.getLocation().distanceTo(chest) - WALL_CLEARANCE);
        return (float) (depth * Math.min(1.0, free / reach));
    }

    private static float canvasWidth;
    private static float canvasHeight;

    public static void drawOverlay() {
        if (!running || frame == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // While closing, nothing is drawn if another screen is already open.
        if (!opening && openScreen(minecraft) != null) {
            return;
        }
        float eased = ease(progress);
        // Opening fades in from eased 0.35 to full at 0.85, so 0.6 gives 0.5; closing fades as
        // eased squared.
        float alpha = opening ? Mth.clamp((eased - 0.35F) / 0.5F, 0.0F, 1.0F) : eased * eased;

        ImmersiveFrame leaving = outgoingFrame;
        // During a switch the outgoing layout fades by the leaving curve while the new one fades
        // in by the arriving curve.
        if (switchSeconds >= 0.0F && leaving != null) {
            ImmersiveSurface.drawOutgoing(leaving,
                    alpha * outgoingShown * ImmersiveSwitch.leaving(switchSeconds),
                    minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
            alpha *= ImmersiveSwitch.arriving(switchSeconds);
        }
        ImmersiveSurface.draw(frame, alpha,
                minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight(),
                opening ? aboveX : 0.0F, opening ? aboveY : 0.0F);
    }

    /**
     * Draws at once unless the screen is captured and the surface is capturing; then the drawing
     * waits for drawAbove.
     */
    public static void above(Screen screen, Runnable drawing) {
        if (!captures(screen) || !ImmersiveSurface.capturing()) {
            drawing.run();
            return;
        }
        drawnAbove.add(drawing);
    }

    public static float aboveX() {
        return aboveX;
    }

    public static float aboveY() {
        return aboveY;
    }

    /** Runs the queued drawings; false when none was queued. */
    public static boolean drawAbove() {
        if (drawnAbove.isEmpty()) {
            return false;
        }
        // The loop runs over a copy so a drawing that queues more leaves them for the next call.
        List<Runnable> drawings = new ArrayList<>(drawnAbove);
        drawnAbove.clear();
        for (Runnable drawing : drawings) {
            drawing.run();
        }
        return true;
    }

    /**
     * Records the real window position, then maps the array in place.
     */
    public static void cursorMoved(double[] position, boolean picking) {
        realCursorX = position[0];
        realCursorY = position[1];
        point(position, picking);
    }

    public static double realMouseX() {
        Minecraft minecraft = Minecraft.getInstance();
        // Converts window pixels to GUI-scaled pixels; the divisor is at least 1, so a zero-sized
        // window cannot divide by zero.
        return realCursorX * minecraft.getWindow().getGuiScaledWidth()
                / Math.max(1, minecraft.getWindow().getScreenWidth());
    }

    public static double realMouseY() {
        Minecraft minecraft = Minecraft.getInstance();
        return realCursorY * minecraft.getWindow().getGuiScaledHeight()
                / Math.max(1, minecraft.getWindow().getScreenHeight());
    }

    /**
     * Null while the mode is not active or has no frame; otherwise the mapped position.
     */
    public static double @Nullable [] cursor(boolean picking) {
        double[] position = {realCursorX, realCursorY};
        if (cursorToRestore) {
            cursorToRestore = false;
            return position;
        }
        return point(position, picking) ? position : null;
    }

    // Maps the window cursor onto the tilted panels; a miss moves it to NOWHERE.
    private static boolean point(double[] position, boolean pressed) {
        Minecraft minecraft = Minecraft.getInstance();
        ImmersiveFrame current = frame;
        if (!active() || current == null) {
            return false;
        }

        // A dialog apart uses the real cursor unchanged and clears any panel and offset.
        if (dialogApart) {
            cursorPart = -2;
            aboveX = 0.0F;
            aboveY = 0.0F;
            return true;
        }

        double windowWidth = Math.max(1, minecraft.getWindow().getScreenWidth());
        double windowHeight = Math.max(1, minecraft.getWindow().getScreenHeight());
        // Window pixels are scaled to canvas pixels, and a hit is scaled back the same way below.
        float x = (float) (position[0] * current.width() / windowWidth);
        float y = (float) (position[1] * current.height() / windowHeight);
        float[] found = new float[2];
        int part;
        // A frame built for another screen cannot be mapped, so the cursor counts as a miss.
        if (frameScreen != openScreen(minecraft)) {
            cursorPart = -2;
            part = -2;
        } else if (!pressed) {
            cursorPart = current.unproject(x, y, -2, found);
            part = cursorPart;
        } else if (cursorPart != -2) {
            part = current.unproject(x, y, cursorPart, found);
        } else {
            part = -2;
        }
        if (part == -2) {
            position[0] = NOWHERE;
            position[1] = NOWHERE;
            aboveX = 0.0F;
            aboveY = 0.0F;
        } else {
            position[0] = found[0] * windowWidth / current.width();
            position[1] = found[1] * windowHeight / current.height();
            aboveX = x - found[0];
            aboveY = y - found[1];
        }
        return true;
    }

    public static List<ImmersiveLayout.Panel> panels() {
        return frame == null ? List.of() : frame.panels();
    }

    private static @Nullable Screen openScreen(Minecraft minecraft) {
        return minecraft.gui.screen();
    }

    private static boolean hudHidden(Minecraft minecraft) {
        return minecraft.gui.hud.isHidden();
    }

    /**
     * The HUD is toggled only when its state differs, so repeated calls are harmless.
     */
    private static void hideHud(Minecraft minecraft, boolean hidden) {
        if (minecraft.gui.hud.isHidden() != hidden) {
            minecraft.gui.hud.toggle();
        }
    }

    // Cubic ease-in-out.
    private static float ease(float t) {
        return t < 0.5F ? 4.0F * t * t * t : 1.0F - (float) Math.pow(-2.0F * t + 2.0F, 3.0) / 2.0F;
    }

    /**
     * Yaw 0 points along +z and yaw 90 along −x; positive pitch points downward.
     */
    private static Vector3f forward(float yawDegrees, float pitchDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        return new Vector3f((float) (-Math.sin(yaw) * Math.cos(pitch)),
                (float) -Math.sin(pitch),
                (float) (Math.cos(yaw) * Math.cos(pitch)));
    }

    /**
     * Columns right, up and −forward: a camera-to-world rotation for a camera looking down −z; its
     * transpose goes from world to camera.
     */
    private static Matrix4f basis(Vector3f right, Vector3f up, Vector3f forward) {
        return new Matrix4f(right.x, right.y, right.z, 0f,
                up.x, up.y, up.z, 0f,
                -forward.x, -forward.y, -forward.z, 0f,
                0f, 0f, 0f, 1f);
    }
}
