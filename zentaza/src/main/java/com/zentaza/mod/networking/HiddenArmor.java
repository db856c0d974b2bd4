package com.zentaza.mod.networking;

/**
 * Masks of hidden armor pieces, one bit per piece.
 *
 * <p>The low nibble is the vanilla armor slots. The high nibble is the same four slots again, for
 * cosmetic armor.</p>
 */
public final class HiddenArmor {

    public static final int FEET = 0b0000_0001;
    public static final int LEGS = 0b0000_0010;
    public static final int CHEST = 0b0000_0100;
    public static final int HEAD = 0b0000_1000;
    /**
     * ALL is 15 (0x0F), and COSMETICS is 240 (0xF0).
     */
    public static final int ALL = FEET | LEGS | CHEST | HEAD;
    /** Every cosmetic slot, one bit for each vanilla slot. */
    public static final int COSMETICS = ALL << 4;

    public static final int NONE = 0;

    private HiddenArmor() {
    }

    /** Whether the mask uses the vanilla slots only. */
    public static boolean isValid(int mask) {
        // A mask with any cosmetic bit, such as 0x10, fails this check.
        return (mask & ~ALL) == 0;
    }

    /** {@link #isValid(int)}, plus the four cosmetic slots. */
    public static boolean isValidWithCosmetics(int mask) {
        return (mask & ~(ALL | COSMETICS)) == 0;
    }

    /** The cosmetic bits of the given vanilla pieces: the same bits, one nibble higher. */
    public static int cosmetic(int piece) {
        // Cosmetic bits in the input are dropped. For example HEAD (8) gives 128.
        return (piece & ALL) << 4;
    }

    /** The vanilla pieces a bit names, whichever nibble it was written in. */
    public static int slot(int piece) {
        // For example 0b1000_0010, cosmetic HEAD plus vanilla LEGS, gives 0b1010.
        return (piece | (piece >> 4)) & ALL;
    }

    /** Whether the bits are non-empty and all cosmetic. */
    public static boolean isCosmetic(int piece) {
        // Zero is not cosmetic, and a mix of vanilla and cosmetic bits such as 0x11 is not either.
        return piece != 0 && (piece & COSMETICS) == piece;
    }

    public static boolean hides(int mask, int piece) {
        // True when any one of the given pieces is hidden, not only when all of them are.
        return (mask & piece) != 0;
    }

    /** Flips the given pieces, keeping only the vanilla and cosmetic bits. */
    public static int toggle(int mask, int piece) {
        // Bits above the two nibbles are always cleared. For example toggle(5, 1) gives 4.
        return (mask ^ piece) & (ALL | COSMETICS);
    }
}
