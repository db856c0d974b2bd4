package com.zentaza.mod.server.vanilla;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Composes the notice sent to clients without the mod: a pixel logo on the left
 * and, beside it, the title, the word-wrapped body text and the link.
 *
 * <p>Text widths are estimated from the chat font's advance widths, so the body
 * can be wrapped to {@link #TEXT_WIDTH} pixels.</p>
 */
public final class MissingModNoticeLayout {
    /** The title the notice opens with; {@link #TITLE_RGB} is applied to it. */
    public static final String TITLE = "Quick Skin";

    /** The title's colour, the same as the logo's {@code 'h'} pixels. */
    public static final int TITLE_RGB = 14185389;

    /** The glyph a logo pixel is drawn with. */
    static final String PIXEL = "\u2588";

    /** The width in pixels the body text wraps at. */
    static final int TEXT_WIDTH = 200;

    /** The spaces between the logo and the text. */
    static final String GAP = "  ";

    /**
     * The logo, one string per row: {@code '.'} is transparent, every other letter
     * picks a colour through {@link #colour(char)}.
     */
    static final String[] ART = {"......SLL..", ".....S.....", "...PPPPP...", "..hPPPPPPp.", ".hPKPPPKPPp",
            ".hPPPKPPPPp", ".GGGgGPPPPp", "PDdDDdPPPp.", ".DDdDD.Pp..", "..P....p..."};

    /**
     * Every ART row must have this length; the blank padding under the logo uses it.
     */
    static final int ART_WIDTH = ART[0].length();

    /**
     * The advance in pixels of each printable ASCII character, one digit per code
     * point starting at space.
     */
    private static final String ASCII_ADVANCES =
            "42466662444626266666666666225656766666666466666666666666666464663666665662653666666646666664247";

    private MissingModNoticeLayout() {}

    /** What a run of a composed line is made of. */
    public enum Kind {
        PIXEL, BLANK, TITLE, TEXT, LINK
    }

    /**
     * One run of composed text. {@code rgb} is 0 for blank runs; {@code cells} is
     * the number of logo cells the run covers, 0 for text.
     */
    public record Segment(Kind kind, String text, int rgb, int cells) {}

    /**
     * Composes the full text block: the title, then {@code text} word-wrapped to
     * {@link #TEXT_WIDTH}, then {@code link} when it is non-null, centred against
     * the logo and indented by {@link #GAP}.
     */
    public static List<List<Segment>> lines(String text, @Nullable String link) {
        List<List<Segment>> body = new ArrayList<>();
        body.add(List.of(new Segment(Kind.TITLE, TITLE, TITLE_RGB, 0)));
        for (String wrapped : wrap(text, TEXT_WIDTH)) {
            // 16777215 is 0xFFFFFF, white.
            body.add(List.of(new Segment(Kind.TEXT, wrapped, 16777215, 0)));
        }
        if (link != null) {
            body.add(List.of(new Segment(Kind.LINK, linkLabel(link), 5636095, 0)));
        }
        // Centres the text against the logo's 10 rows. A title, three wrapped lines and a link
        // make 5 rows, so start is 2 and the text fills rows 2 to 6. A body taller than the logo
        // starts at row 0.
        int start = Math.max(0, (ART.length - body.size()) / 2);
        // A body of 12 rows gives 12 output rows; the last two have no logo.
        int rows = Math.max(ART.length, start + body.size());

        List<List<Segment>> out = new ArrayList<>(rows);
        for (int row = 0; row < rows; row++) {
            List<Segment> line = new ArrayList<>();
            int bodyRow = row - start;
            boolean hasText = bodyRow >= 0 && bodyRow < body.size();
            if (row < ART.length) {
                addArtRow(line, ART[row]);
            } else if (hasText) {
                // Below the logo, blank cells keep the text in the same column.
                line.add(new Segment(Kind.BLANK, "", 0, ART_WIDTH));
            }
            if (hasText) {
                // The gap is a white text run placed before every text row, after the logo or the
                // blank padding.
                line.add(new Segment(Kind.TEXT, GAP, 16777215, 0));
                line.addAll(body.get(bodyRow));
            }
            out.add(line);
        }
        return out;
    }

    /**
     * One logo row as runs: each stretch of equal characters becomes one blank or
     * one pixel run.
     */
    private static void addArtRow(List<Segment> line, String row) {
        // Run-length encodes the row: "..hPPPPPPp." becomes blank 2, h 1, P 6, p 1, blank 1.
        for (int i = 0; i < row.length(); ) {
            char shade = row.charAt(i);
            int end = i + 1;
            while (end < row.length() && row.charAt(end) == shade) end++;
            int cells = end - i;
            if (shade == '.') {
                line.add(new Segment(Kind.BLANK, "", 0, cells));
            } else {
                line.add(new Segment(Kind.PIXEL, PIXEL.repeat(cells), colour(shade), cells));
            }
            i = end;
        }
    }

    /**
     * The colour of a logo letter.
     *
     * @throws IllegalArgumentException for a character the logo does not use
     */
    static int colour(char shade) {
        // Must cover every letter used in ART, or lines throws.
        return switch (shade) {
            case 'D' -> 9263924;
            case 'G' -> 7258684;
            case 'K' -> 3019810;
            case 'L' -> 7914058;
            case 'P' -> 12076682;
            case 'S' -> 5978661;
            case 'd' -> 6963748;
            case 'g' -> 5151276;
            case 'h' -> 14185389;
            case 'p' -> 9384040;
            default -> throw new IllegalArgumentException("No colour for pixel " + shade);
        };
    }

    /** The link as shown: without scheme and trailing slash, and cut to its host when too wide. */
    static String linkLabel(String link) {
        // The scheme is removed case-insensitively and only at the start.
        String label = link.replaceFirst("(?i)^https?://", "");
        if (label.endsWith("/")) label = label.substring(0, label.length() - 1);
        // Only a label wider than the text column is cut. One with no slash after the host stays
        // whole even when too wide.
        if (width(label) > TEXT_WIDTH) {
            int slash = label.indexOf('/');
            if (slash > 0) label = label.substring(0, slash);
        }
        return label;
    }

    /**
     * Greedy word wrap by estimated pixel width. A word that does not fit moves to
     * the next line; a word wider than a line is broken where it overflows.
     */
    static List<String> wrap(String text, int maxWidth) {
        List<String> result = new ArrayList<>();
        // Runs of whitespace, line breaks included, become single spaces; blank text yields no
        // lines.
        String paragraph = text.strip().replaceAll("\\s+", " ");
        StringBuilder line = new StringBuilder();
        int lineWidth = 0;
        int i = 0;
        while (i < paragraph.length()) {
            int codePoint = paragraph.codePointAt(i);
            i += Character.charCount(codePoint);
            int chunkWidth = advance(codePoint);
            // Only a non-empty line is broken, so a single character wider than maxWidth still
            // gets a line of its own.
            if (lineWidth + chunkWidth > maxWidth && !line.isEmpty()) {
                int space = line.lastIndexOf(" ");
                // A space at the break is dropped; otherwise the unfinished word
                // moves on to the next line.
                String carry;
                // The overflowing character is a space: it ends the line and is dropped.
                if (codePoint == ' ') {
                    carry = null;
                } else if (space > 0) {
                    carry = line.substring(space + 1);
                    line.setLength(space);
                } else {
                    carry = "";
                }
                result.add(line.toString());
                line.setLength(0);
                lineWidth = 0;
                if (carry == null) {
                    continue;
                }
                line.append(carry);
                // Recomputed because the carried part's width was counted in the finished line.
                lineWidth = width(carry);
            }
            // No line starts with a space, which also keeps lastIndexOf above from returning 0.
            if (line.isEmpty() && codePoint == ' ') {
                continue;
            }
            line.appendCodePoint(codePoint);
            lineWidth += chunkWidth;
        }
        if (!line.isEmpty()) {
            result.add(line.toString());
        }
        return result;
    }

    /** Sum of {@link #advance} over the code points of {@code s}. */
    static int width(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); ) {
            int codePoint = s.codePointAt(i);
            width += advance(codePoint);
            i += Character.charCount(codePoint);
        }
        return width;
    }

    /** Estimated advance in pixels of one code point. */
    static int advance(int codePoint) {
        if (codePoint >= 32 && codePoint <= 126) {
            // One digit per code point from space (32) to '~' (126): space is 4, 'A' 6, 'i' 2.
            return ASCII_ADVANCES.charAt(codePoint - 32) - '0';
        }
        // Outside printable ASCII the width is only estimated: 9 from code point 11904 up, 7
        // below.
        return codePoint >= 11904 ? 9 : 7;
    }
}
