package com.zentaza.mod.common.data;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Rules for player nicknames: validation, the canonical stored form, display safety and
 * look-alike comparison.
 */
public final class Nickname {

    /** Maximum length of a canonical nickname, in Java characters. */
    public static final int MAX_LENGTH = 32;

    /** How many combining marks may follow one letter or digit. */
    private static final int MAX_COMBINING_MARKS_IN_A_ROW = 2;

    /** Reasons a nickname can be refused. */
    public enum Problem {
        NONE,
        /** A character that is not allowed in a name. */
        CHARACTER,
        /** No letter and no digit: only punctuation. */
        NO_LETTER_OR_DIGIT,
        /** A combining mark at the start, after a space or punctuation, or too many in a row. */
        MISPLACED_MARK,
        /** Longer than {@link #MAX_LENGTH}. */
        TOO_LONG
    }

    private Nickname() {}

    /**
     * The canonical form of the name ({@linkplain java.text.Normalizer NFC}, spaces collapsed
     * and trimmed), or {@code null} when it breaks one of the {@linkplain #check rules}.
     */
    public static String normalize(String raw) {
        final var canonical = new StringBuilder();
        return check(raw, canonical) == Problem.NONE ? canonical.toString() : null;
    }

    /** The reason {@code raw} cannot be used as a nickname, or {@link Problem#NONE} if it can. */
    public static Problem check(String raw) {
        return check(raw, new StringBuilder());
    }

    /**
     * Walks {@code raw} once, running the rules and building the canonical form into
     * {@code canonical}; that form is only meaningful when the result is {@link Problem#NONE}.
     */
    private static Problem check(String raw, StringBuilder canonical) {
        if (raw == null) return Problem.NONE;
        // NFC first, so a letter followed by a mark that has a precomposed form becomes one letter
        // and does not count against the mark limit. For example, "e" plus U+0301 becomes "é".
        final var composed = Normalizer.normalize(raw, Normalizer.Form.NFC);
        var pendingSpace = false;
        var visible = false;
        var combiningMarksInARow = 0;
        // The loop steps by code point, so a supplementary character is one step but appends two
        // chars to the canonical form.
        for (var i = 0; i < composed.length(); ) {
            final int codePoint = composed.codePointAt(i);
            i += Character.charCount(codePoint);
            if (isSpace(codePoint)) {
                // Runs of spaces collapse into one; leading and trailing ones are dropped.
                pendingSpace = canonical.length() > 0;
                combiningMarksInARow = 0;
            } else if (isInvisible(codePoint)) {
                return Problem.CHARACTER;
            } else if (isCombiningMark(codePoint)) {
                // A mark must follow a letter or digit directly, and only a few may stack.
                if (pendingSpace || combiningMarksInARow == -1 || canonical.length() == 0
                        || ++combiningMarksInARow > MAX_COMBINING_MARKS_IN_A_ROW) {
                    return Problem.MISPLACED_MARK;
                }
                canonical.appendCodePoint(codePoint);
            } else {
                final var base = Character.isLetter(codePoint) || Character.isDigit(codePoint);
                // Punctuation is allowed but does not make the name visible.
                if (!base && !isAllowedPunctuation(codePoint)) return Problem.CHARACTER;
                if (pendingSpace) {
                    canonical.append(' ');
                    pendingSpace = false;
                }
                canonical.appendCodePoint(codePoint);
                visible |= base;
                // -1 marks punctuation, which may not carry a mark.
                combiningMarksInARow = base ? 0 : -1;
            }
        }
        // An empty canonical form is accepted, so null, empty or all-space input passes and
        // normalize returns "".
        if (canonical.length() == 0) return Problem.NONE;
        if (!visible) return Problem.NO_LETTER_OR_DIGIT;
        // The length is measured on the collapsed form, in chars. "a   b" becomes "a b", which is
        // 3. Problems found during the walk are reported ahead of NO_LETTER_OR_DIGIT and TOO_LONG.
        return canonical.length() > MAX_LENGTH ? Problem.TOO_LONG : Problem.NONE;
    }

    /**
     * Whether a single character may be typed into a nickname: a letter, digit, combining mark,
     * space or allowed punctuation, and never an invisible filler. Rules for the whole value are
     * those of {@link #normalize}.
     */
    public static boolean isAllowedCharacter(int codePoint) {
        if (isInvisible(codePoint)) return false;
        // Only a plain ' ' is accepted here, although check also takes other space characters and
        // turns them into ' '.
        return Character.isLetter(codePoint) || Character.isDigit(codePoint)
                || isCombiningMark(codePoint) || codePoint == ' ' || isAllowedPunctuation(codePoint);
    }

    /** Whether the name is valid and already in its canonical form. */
    public static boolean isCanonical(String value) {
        // This is true for "", since "" normalizes to itself.
        return value != null && value.equals(normalize(value));
    }

    /**
     * Whether the name is safe to display: not empty, at most {@link #MAX_LENGTH} long, no
     * leading, trailing or doubled spaces, and no formatting codes, invisible fillers, brackets,
     * control, format, surrogate, private-use or separator characters, nor whitespace other
     * than a plain space.
     */
    public static boolean isSafeToShow(String value) {
        // This is a weaker test than isCanonical: punctuation that check refuses, such as '!',
        // still passes.
        if (value == null || value.isEmpty() || value.length() > MAX_LENGTH
                || value.charAt(0) == ' ' || value.charAt(value.length() - 1) == ' ' || value.contains("  ")) {
            return false;
        }
        for (var i = 0; i < value.length(); ) {
            final int codePoint = value.codePointAt(i);
            i += Character.charCount(codePoint);
            final int type = Character.getType(codePoint);
            // In Minecraft text, '§' starts a formatting code.
            if (codePoint == '§' || isInvisible(codePoint)
                    || "()[]<>{}".indexOf(codePoint) >= 0 || type == Character.CONTROL
                    || type == Character.FORMAT || type == Character.SURROGATE
                    || type == Character.PRIVATE_USE || type == Character.LINE_SEPARATOR
                    || type == Character.PARAGRAPH_SEPARATOR
                    || (codePoint != ' ' && Character.isWhitespace(codePoint))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether two non-empty names read the same: compares their {@link #reading}, so case,
     * combining marks, invisible fillers and {@linkplain #lookAlike look-alike letters} do not
     * tell them apart.
     */
    public static boolean readsAs(String first, String second) {
        // An empty name never reads as any other name, not even another empty one.
        return first != null && second != null && !first.isEmpty() && !second.isEmpty()
                && reading(first).equals(reading(second));
    }

    /**
     * The name as the eye reads it: NFKD-decomposed, combining marks and invisible fillers
     * dropped, known Cyrillic and Greek look-alikes turned into Latin letters, lower-cased.
     * Empty for {@code null} or empty input.
     */
    public static String reading(String name) {
        if (name == null || name.isEmpty()) return "";
        // NFKD folds compatibility forms, such as fullwidth letters, into plain ones and splits
        // accented letters, so their marks can be dropped below.
        final var decomposed = Normalizer.normalize(name, Normalizer.Form.NFKD);
        final var reading = new StringBuilder(decomposed.length());
        for (var i = 0; i < decomposed.length(); ) {
            final int codePoint = decomposed.codePointAt(i);
            i += Character.charCount(codePoint);
            if (isCombiningMark(codePoint) || isInvisible(codePoint)) continue;
            reading.appendCodePoint(lookAlike(codePoint));
        }
        // Look-alikes are mapped before lower-casing, so the table holds both cases. Locale.ROOT
        // keeps the result independent of the default locale.
        return reading.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Characters that render as blank without counting as whitespace: Hangul fillers, the
     * combining grapheme joiner, Khmer inherent vowels, Mongolian free variation selectors and
     * vowel separator, and variation selectors.
     */
    private static boolean isInvisible(int codePoint) {
        return codePoint == 0x115F || codePoint == 0x1160 || codePoint == 0x3164
                || codePoint == 0xFFA0 || codePoint == 0x034F
                || codePoint >= 0x17B4 && codePoint <= 0x17B5
                || codePoint >= 0x180B && codePoint <= 0x180F
                || codePoint >= 0xFE00 && codePoint <= 0xFE0F
                || codePoint >= 0xE0100 && codePoint <= 0xE01EF;
    }

    /** Non-spacing, enclosing and combining spacing marks. */
    private static boolean isCombiningMark(int codePoint) {
        final int type = Character.getType(codePoint);
        return type == Character.NON_SPACING_MARK
               || type == Character.ENCLOSING_MARK
               || type == Character.COMBINING_SPACING_MARK;
    }

    /**
     * Look-alike letters in pairs: a Cyrillic or Greek letter at an even index, followed by the
     * Latin letter it passes for.
     */
    private static final String LOOK_ALIKES =
            "\u0410A\u0412B\u0415E\u041AK\u041CM\u041DH\u041EO\u0420P\u0421C\u0422T\u0423Y\u0425X\u0405S"
            + "\u0406I\u0408J\u051AQ\u051CW\u04C0I\u04AEY\u0430a\u0435e\u043Eo\u0440p\u0441c\u0443y\u0445x"
            + "\u0455s\u0456i\u0458j\u0501d\u051Bq\u051Dw\u04BBh\u04CFl\u04AFy"
            + "\u0391A\u0392B\u0395E\u0396Z\u0397H\u0399I\u039AK\u039CM\u039DN\u039FO\u03A1P\u03A4T\u03A5Y\u03A7X"
            + "\u03BFo\u03BDv\u03B9i\u03B1a\u03C1p\u03C5u\u03C7x";

    /** The Latin letter a character passes for, or the character itself. */
    private static int lookAlike(int codePoint) {
        final int at = LOOK_ALIKES.indexOf(codePoint);
        return at >= 0 && at % 2 == 0 ? LOOK_ALIKES.charAt(at + 1) : codePoint;
    }

    private static boolean isSpace(int codePoint) {
        // Either test alone misses something: isWhitespace excludes no-break spaces and
        // isSpaceChar excludes tab and newline.
        return Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint);
    }

    /** Allowed punctuation: underscore, hyphen, dot, comma, apostrophe and curly apostrophe. */
    private static boolean isAllowedPunctuation(int codePoint) {
        return codePoint == '_' || codePoint == '-' || codePoint == '.'
                || codePoint == ',' || codePoint == '\'' || codePoint == '’';
    }
}
