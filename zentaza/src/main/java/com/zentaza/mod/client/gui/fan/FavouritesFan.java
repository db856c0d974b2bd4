package com.zentaza.mod.client.gui.fan;

import com.zentaza.mod.client.gui.GuiCompat;
import com.zentaza.mod.common.data.AssetMetadata;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The fan's state: open/close phases, the page being shown, the pointer, and
 * the wear orchestration.
 *
 * <p>Wearing happens from {@linkplain #advance(Minecraft, FanMotion.Layout, FanMotion.Card[]) here}, halfway
 * through the choosing phase, through {@link FavouriteSkins}.
 */
@OnlyIn(Dist.CLIENT)
public final class FavouritesFan {

    /** Seconds the worn-skin name label stays on screen. */
    private static final float NAME_SECONDS = 2.0F;

    /**
     * Moves CLOSED → OPENING → OPEN, then CHOOSING after a pick or CLOSING on cancel, and back to
     * CLOSED.
     */
    private static FanMotion.Phase phase = FanMotion.Phase.CLOSED;
    /**
     * Set only by setPhase, and all progress in advance is measured from it.
     */
    private static long phaseStart;
    private static List<AssetMetadata> favourites = List.of();
    /**
     * Not cleared by reset, so the fan reopens on the last page viewed. toggle clamps it to the
     * current page count.
     */
    private static int page;
    /** Slot on the page chosen for the current pick, or -1 if nothing has been chosen yet. */
    private static int chosen = -1;
    /**
     * Guards the wear so it runs only once per CHOOSING phase, even though advance passes the
     * halfway mark on many frames.
     */
    private static boolean worn;

    /** Slot on the page currently under the pointer, or -1 if none. */
    private static int hovered = -1;

    private static float pointerX;
    private static float pointerY;
    /**
     * Total GUI-space distance the pointer has travelled since opening. Nothing counts as hovered
     * until it reaches 4.
     */
    private static float moved;

    /** Per-slot hover 0..1, eased toward whether the slot is hovered. */
    private static float[] hover = new float[FanMotion.PAGE_SIZE];

    /**
     * 0 means no frame has been drawn yet, so the first dt is 0.
     */
    private static long lastFrame;

    /** The worn-skin name label, or null. */
    private static net.minecraft.network.chat.Component wornName;
    private static long wornNameAt;

    private FavouritesFan() {}

    static void toggle(Minecraft minecraft) {
        if (phase == FanMotion.Phase.OPENING || phase == FanMotion.Phase.OPEN) {
            close(); // the key also closes
            return;
        }
        if (minecraft.player == null || GuiCompat.currentScreen() != null) {
            return;
        }
        List<AssetMetadata> list = FavouriteSkins.list();
        if (list.isEmpty()) {
            notice(minecraft, Component.translatable("zentaza.fan.no_favourites"));
            return;
        }
        // A snapshot, so indexes computed from page and slot stay valid if the favourites list
        // changes while the fan is open.
        favourites = List.copyOf(list);
        // Example: page 1 was kept from an earlier open, but only 5 favourites remain, so there is
        // one page and page becomes 0.
        page = Math.min(page, pages() - 1);
        chosen = -1;
        worn = false;
        hovered = -1;
        hover = new float[FanMotion.PAGE_SIZE];
        pointerX = minecraft.getWindow().getGuiScaledWidth() / 2f;
        // open the pointer above centre
        pointerY = minecraft.getWindow().getGuiScaledHeight() * 0.4f;
        moved = 0f;
        setPhase(FanMotion.Phase.OPENING);
        FanSounds.play(FanSounds.OPEN, 0.8F);
    }

    /** Whether the fan currently owns the pointer (and swallows gameplay input). */
    public static boolean capturesMouse() {
        return phase == FanMotion.Phase.OPENING || phase == FanMotion.Phase.OPEN;
    }

    /**
     * Feed a raw pointer delta (physical pixels) scaled to GUI space.
     *
     * @param dx rightwards positive
     * @param dy downwards positive
     */
    public static void steer(double dx, double dy) {
        Minecraft minecraft = Minecraft.getInstance();
        // At least 1, so a zero-size window cannot cause a division by zero below.
        int windowW = Math.max(1, minecraft.getWindow().getScreenWidth());
        int windowH = Math.max(1, minecraft.getWindow().getScreenHeight());
        float guiW = minecraft.getWindow().getGuiScaledWidth();
        float guiH = minecraft.getWindow().getGuiScaledHeight();
        // Example: a 1920 px window with a 480-unit GUI turns an 8 px delta into 2 GUI units.
        float gx = (float) (dx * guiW / windowW);
        float gy = (float) (dy * guiH / windowH);
        pointerX = FanMotion.clamp(pointerX + gx, 0f, guiW);
        pointerY = FanMotion.clamp(pointerY + gy, 0f, guiH);
        moved += Math.abs(gx) + Math.abs(gy);
    }

    static void click(Minecraft minecraft) {
        if (!capturesMouse()) {
            return;
        }
        if (hovered < 0) {
            close(); // clicking with nothing pointed at cancels
            return;
        }
        // Absolute index into favourites. Example: page 1, slot 3 gives index 15.
        int index = page * FanMotion.PAGE_SIZE + hovered;
        if (index >= favourites.size()) {
            return;
        }
        long cooldown = FavouriteSkins.cooldownSeconds(minecraft);
        // The cooldown only blocks switching skins. Picking the skin already worn still goes ahead
        // and reports ALREADY_WORN.
        if (cooldown > 0 && !FavouriteSkins.isWorn(favourites.get(index))) {
            notice(minecraft, Component.translatable("zentaza.fan.cooldown", cooldown));
            close();
            return;
        }
        chosen = hovered;
        worn = false;
        setPhase(FanMotion.Phase.CHOOSING);
        FanSounds.play(FanSounds.CHOOSE, 0.45F);
    }

    /** Close the wheel without wearing anything. */
    public static void close() {
        if (phase == FanMotion.Phase.OPENING || phase == FanMotion.Phase.OPEN) {
            setPhase(FanMotion.Phase.CLOSING);
        }
    }

    static void scroll(double amount) {
        if (!capturesMouse() || pages() < 2 || amount == 0) {
            return;
        }
        // scrolling down reaches the next page
        page = Math.floorMod(page + (amount < 0 ? 1 : -1), pages());
        hovered = -1;
        hover = new float[FanMotion.PAGE_SIZE];
        FanSounds.play(FanSounds.PAGE, 0.7F);
    }

    static void tick(Minecraft minecraft) {
        // A screen opening or the player leaving drops the fan at once, with no closing animation.
        if (phase != FanMotion.Phase.CLOSED && (minecraft.player == null || GuiCompat.currentScreen() != null)) {
            if (minecraft.player == null) {
                reset();
            } else {
                dropFan();
            }
        }
    }

    /** Drop every transient fan field. */
    public static void reset() {
        dropFan();
        FavouriteSkins.reset();
    }

    private static void dropFan() {
        phase = FanMotion.Phase.CLOSED;
        chosen = -1;
        hovered = -1;
        favourites = List.of();
        wornName = null;
    }

    static FanMotion.Phase phase() {
        return phase;
    }

    static int page() {
        return page;
    }

    static int pages() {
        // Ceiling division with a floor of 1. Examples: 13 items give 2 pages, 12 give 1, and 0
        // give 1.
        return Math.max(1, (favourites.size() + FanMotion.PAGE_SIZE - 1) / FanMotion.PAGE_SIZE);
    }

    static List<AssetMetadata> pageItems() {
        // Both bounds are clamped, so subList returns an empty list rather than throwing when page
        // is out of range.
        int from = Math.min(favourites.size(), page * FanMotion.PAGE_SIZE);
        int to = Math.min(favourites.size(), from + FanMotion.PAGE_SIZE);
        return favourites.subList(from, to);
    }

    static Component wornName() {
        return wornName;
    }

    /**
     * Linear fade of the worn-skin name label over its {@link #NAME_SECONDS}
     * hold: {@code 0} just worn, {@code 1} or more when gone.
     */
    static float wornNameAge() {
        // The label only shows once the fan is CLOSED. In any other phase it reads as fully faded.
        if (wornName == null || phase != FanMotion.Phase.CLOSED) {
            return 1f;
        }
        // Example: 1 second after wornNameAt this returns 0.5.
        return ((System.nanoTime() - wornNameAt) / 1e9f) / NAME_SECONDS;
    }

    /**
     * Advance one frame: progress, hover easing, and — at the designed moment —
     * the wear itself. Returns the phase progress for the renderer.
     */
    static float advance(
            Minecraft minecraft, FanMotion.Layout layout, FanMotion.Card[] cards) {
        long now = System.nanoTime();
        // Capped at 0.1 s, so a long stall does not jump the hover easing in one step.
        float dt = lastFrame == 0 ? 0f : Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;
        float elapsed = (now - phaseStart) / 1e9f;
        int count = pageItems().size();

        float progress;
        switch (phase) {
            case OPENING -> progress = elapsed / FanMotion.OPEN_SECONDS;
            case CHOOSING -> progress = elapsed / FanMotion.CHOOSE_SECONDS;
            case CLOSING -> progress = elapsed / FanMotion.CLOSE_SECONDS;
            default -> progress = 1f;
        }
        if (phase == FanMotion.Phase.OPENING && progress >= 1f) {
            setPhase(FanMotion.Phase.OPEN);
            progress = 1f;
        }
        // The wear fires halfway through the 0.8 s choose animation, that is 0.4 s after the
        // click.
        if (phase == FanMotion.Phase.CHOOSING && !worn && progress >= FanMotion.WEAR_AT) {
            worn = true;
            wearChosen(minecraft);
        }
        if ((phase == FanMotion.Phase.CHOOSING || phase == FanMotion.Phase.CLOSING)
                && progress >= 1f) {
            // Restarts the label clock as the fan finishes closing, so the full 2 s hold starts
            // once the label can be seen.
            if (phase == FanMotion.Phase.CHOOSING) {
                wornNameAt = now;
            }
            // Assigned directly, so phaseStart is left unchanged. This frame returns without
            // placing any cards.
            phase = FanMotion.Phase.CLOSED;
            return 1f;
        }

        if (capturesMouse()) {
            // a barely-moved pointer points at nothing rather than whichever
            // card the jitter lands on
            int pointed = moved < 4f
                    ? -1
                    : FanMotion.pick(layout, count, pointerX, pointerY);
            if (pointed != hovered) {
                if (pointed >= 0) {
                    FanSounds.play(FanSounds.POINT, 0.5F);
                }
                hovered = pointed;
            }
        }
        for (int i = 0; i < count; i++) {
            // Outside OPEN and OPENING the target is the current value, so hover levels hold still
            // during the choose and close animations.
            float target = (phase == FanMotion.Phase.OPEN || phase == FanMotion.Phase.OPENING)
                    ? (i == hovered ? 1f : 0f)
                    : hover[i];
            // Moves part of the way toward the target each frame. At 60 fps (dt of about 0.0167 s)
            // it closes about 23% of the gap. The min stops it from overshooting.
            hover[i] += (target - hover[i]) * Math.min(1f, dt * 14f);
        }
        FanMotion.place(layout, count, phase, Math.min(1f, progress), hover, chosen, cards);
        return Math.min(1f, progress);
    }

    private static void wearChosen(Minecraft minecraft) {
        int index = page * FanMotion.PAGE_SIZE + chosen;
        if (chosen < 0 || index >= favourites.size()) {
            return;
        }
        AssetMetadata metadata = favourites.get(index);
        switch (FavouriteSkins.wear(minecraft, metadata)) {
            case WORN -> {
                FanSounds.play(FanSounds.WEAR, 0.9F);
                wornName = Component.literal(metadata.friendlyName());
                wornNameAt = System.nanoTime();
            }
            case ALREADY_WORN -> {
                // the name label is the feedback — no sound when nothing changed
                wornName = Component.literal(metadata.friendlyName());
                wornNameAt = System.nanoTime();
            }
            // The cooldown can start between the click check and this wear, so it is reported here
            // as well.
            case COOLDOWN -> notice(minecraft,
                    Component.translatable("zentaza.fan.cooldown", FavouriteSkins.cooldownSeconds(minecraft)));
            case FAILED -> notice(minecraft, Component.translatable("zentaza.error.cpm_select_failed"));
        }
    }

    private static void setPhase(FanMotion.Phase next) {
        phase = next;
        phaseStart = System.nanoTime();
    }

    private static void notice(Minecraft minecraft, Component message) {
        // With no player, the message is dropped.
        if (minecraft.player == null) {
            return;
        }
        // action-bar overlay, not chat
        minecraft.player.sendOverlayMessage(message);
    }
}
