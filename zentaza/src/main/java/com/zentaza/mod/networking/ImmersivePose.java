package com.zentaza.mod.networking;

/**
 * One player's immersive pose at an instant.
 *
 * <p>{@link #OFF} is not a special case but the same shape on the wire, meaning "this player is not
 * posing", so the relay has one shape to validate and one to broadcast.</p>
 */
public record ImmersivePose(int pose, float yaw, int flags, int swaps, int swapVariant) {
    /** Nothing is posed. */
    public static final int NONE = 0;
    /**
     * Pose ids go on the wire as one unsigned byte, so they must stay within 0..255.
     */
    public static final int IDLE = 1;
    public static final int WALK = 2;
    public static final int SIT = 3;

    /** The largest pose id a payload may carry. */
    public static final int MAX_POSE = SIT;

    /** The pose is closing. */
    public static final int CLOSING = 1;

    /** The pose is held, not arriving. */
    public static final int SETTLED = 2;

    /** The flags a client may send. */
    public static final int CLIENT_FLAGS = CLOSING;

    /** The flags a pose coming from the server may carry. */
    public static final int SERVER_FLAGS = CLOSING | SETTLED;

    /**
     * Matches the one unsigned byte the codec writes.
     */
    public static final int MAX_SWAPS = 255;
    /** The largest swap variant a pose may carry. */
    public static final int MAX_SWAP_VARIANT = 15;

    /** The fixed size of the body on the wire. */
    public static final int WIRE_BYTES = 8;

    public static final ImmersivePose OFF = new ImmersivePose(NONE, 0.0F, 0, 0, 0);

    public boolean active() {
        return pose != NONE;
    }

    public boolean closing() {
        return (flags & CLOSING) != 0;
    }

    public boolean settled() {
        return (flags & SETTLED) != 0;
    }

    /** This pose with {@code flag} set. */
    public ImmersivePose with(int flag) {
        return new ImmersivePose(pose, yaw, flags | flag, swaps, swapVariant);
    }

    /** This pose with {@code flag} cleared. */
    public ImmersivePose without(int flag) {
        return new ImmersivePose(pose, yaw, flags & ~flag, swaps, swapVariant);
    }

    /**
     * A pose arriving from a client accepts ONLY the client's flags: {@code SETTLED} is the server's
     * to write.
     */
    public static boolean isValidFromClient(int pose, float yaw, int flags, int swaps, int swapVariant) {
        // A client claiming SETTLED is refused, because only the server sets it.
        return isValid(pose, yaw, flags, CLIENT_FLAGS, swaps, swapVariant);
    }

    /** A pose read back out of the server's own copy may carry what the server stores. */
    public static boolean isValidFromServer(int pose, float yaw, int flags, int swaps, int swapVariant) {
        return isValid(pose, yaw, flags, SERVER_FLAGS, swaps, swapVariant);
    }

    private static boolean isValid(int pose, float yaw, int flags, int allowedFlags,
                                   int swaps, int swapVariant) {
        // Yaw is accepted on the closed range [-180, 180], so 180 passes even though wrapYaw never
        // yields it. NaN and infinities fail isFinite.
        return pose >= NONE && pose <= MAX_POSE
                && Float.isFinite(yaw) && yaw >= -180.0F && yaw <= 180.0F
                && (flags & ~allowedFlags) == 0
                && swaps >= 0 && swaps <= MAX_SWAPS
                && swapVariant >= 0 && swapVariant <= MAX_SWAP_VARIANT;
    }

    /** Folds {@code degrees} into {@code [-180, 180)}; a non-finite value becomes 0. */
    public static float wrapYaw(float degrees) {
        if (!Float.isFinite(degrees)) return 0.0F;
        // Java's % keeps the sign of the dividend: 190 gives 190 then -170, -190 gives -190 then
        // 170, and 540 gives 180 then -180.
        float folded = degrees % 360.0F;
        if (folded >= 180.0F) folded -= 360.0F;
        if (folded < -180.0F) folded += 360.0F;
        return folded;
    }

    /** The pose id for an animation name; anything unknown is {@link #IDLE}. */
    public static int poseOf(String animation) {
        // A null name also falls through to IDLE, since equalsIgnoreCase(null) is false.
        if ("walk".equalsIgnoreCase(animation)) return WALK;
        if ("sit".equalsIgnoreCase(animation)) return SIT;
        return IDLE;
    }

    /** The animation name this id drives, or {@code null} for {@link #NONE} and anything unknown. */
    public static String animationOf(int pose) {
        return switch (pose) {
            case IDLE -> "idle";
            case WALK -> "walk";
            case SIT -> "sit";
            default -> null;
        };
    }
}
