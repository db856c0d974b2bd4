package com.zentaza.mod.networking;

/**
 * One skin of the server's skin pool: the name operators give it, its skin id
 * ({@code "local_skin:" + content id}) and its model ({@code "classic"} or {@code "slim"}).
 */
public record PoolSkinEntry(String name, String skinId, String model) {

    /** A pool name is at most this many characters long. */
    private static final int MAX_NAME_LENGTH = 32;

    /** Letters, digits, {@code _ - .} only, 1 to 32 characters. */
    public static boolean isValidName(String name) {
        if (name == null || name.isEmpty() || name.length() > MAX_NAME_LENGTH) {
            return false;
        }
        for (int index = 0; index < name.length(); index++) {
            if (!isNameCharacter(name.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A valid pool name made from {@code base} (a file name or a skin's friendly name): spaces
     * become {@code _}, other characters a name may not hold are dropped, and the rest is cut to
     * 32 characters. {@code fallback} when nothing is left.
     */
    public static String nameFrom(String base, String fallback) {
        StringBuilder name = new StringBuilder();
        if (base != null) {
            for (int index = 0; index < base.length() && name.length() < MAX_NAME_LENGTH; index++) {
                char c = base.charAt(index);
                if (isNameCharacter(c)) {
                    name.append(c);
                } else if (Character.isWhitespace(c)) {
                    name.append('_');
                }
            }
        }
        return name.isEmpty() ? fallback : name.toString();
    }

    private static boolean isNameCharacter(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                || c == '_' || c == '-' || c == '.';
    }
}
