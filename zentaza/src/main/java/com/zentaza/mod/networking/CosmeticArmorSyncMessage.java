package com.zentaza.mod.networking;

import java.util.Arrays;
import java.util.UUID;

/**
 * Reads Cosmetic Armor Reworked (CosArmor) slot sync messages, one cosmetic piece per message.
 *
 * <p>The layout read here:</p>
 * <pre>
 *   byte    id           always 1
 *   long    uuid.most    big-endian
 *   long    uuid.least   big-endian
 *   byte    slot         0..3
 *   boolean hidden
 *   boolean hasItem
 *   then, only when hasItem is true: the item
 * </pre>
 *
 * <p>A slot is one cosmetic piece, so the {@code Cosmetic} bit of its mask is {@code 1 << slot}.</p>
 */
public final class CosmeticArmorSyncMessage {

    public static final String CHANNEL = "cosmeticarmorreworked:main";

    /** The id of a slot sync message. */
    private static final int SYNC = 1;

    /** Index of the hasItem byte, the last byte before the item. */
    private static final int HEADER = 19;
    /**
     * Slot indices are 0 to 3; values outside that range are rejected.
     */
    private static final int SLOTS = 4;

    /** One cosmetic piece worn by one player. */
    public record Slot(UUID player, int slot) {
        /** The cosmetic bit this slot drives. */
        public int piece() {
            // Slot 3 gives 8.
            return 1 << slot;
        }

    }

    private CosmeticArmorSyncMessage() {
    }

    /** Returns whom and which slot, or {@code null} when the message is not a well-formed slot sync. */
    public static Slot read(byte[] message) {
        // The id byte is compared unsigned. Bytes 1 to 16 hold the UUID, so slot, hidden and
        // hasItem sit at 17, 18 and 19, and at least 20 bytes are needed.
        if (message == null || message.length < HEADER + 1 || (message[0] & 0xFF) != SYNC) return null;
        // A signed read turns bytes 0x80 to 0xFF into negatives, which the range check then
        // rejects.
        int slot = message[HEADER - 2];
        int hidden = message[HEADER - 1];
        int hasItem = message[HEADER];
        if (slot < 0 || slot >= SLOTS || !isBool(hidden) || !isBool(hasItem)) return null;
        // Without an item nothing may follow the header.
        if (hasItem == 0 && message.length != HEADER + 1) return null;
        return new Slot(new UUID(readLong(message, 1), readLong(message, 1 + Long.BYTES)), slot);
    }

    /** The same message with the item left out, or {@code null} when it is not a slot sync. */
    public static byte[] withoutCosmetic(byte[] message) {
        Slot kept = read(message);
        if (kept == null) return null;
        // Cut to the first 20 bytes, which drops any item. The input array itself is never
        // changed.
        byte[] without = Arrays.copyOf(message, HEADER + 1);
        without[HEADER] = 0;
        return without;
    }

    private static boolean isBool(int value) {
        return value == 0 || value == 1;
    }

    private static long readLong(byte[] message, int offset) {
        long value = 0;
        for (int i = 0; i < Long.BYTES; i++) {
            // The first byte is the most significant. & 0xFFL stops sign extension, so bytes ...00
            // 01 02 read as 258.
            value = (value << 8) | (message[offset + i] & 0xFFL);
        }
        return value;
    }
}
