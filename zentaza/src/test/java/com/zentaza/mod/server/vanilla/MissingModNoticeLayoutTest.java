/*
 * Tests the text layout of a notice drawn beside a pixel-art logo. It covers character widths,
 * word wrapping, shortening links to a label, and building rows of segments in which logo cells
 * come before the title, body and link.
 */
package com.zentaza.mod.server.vanilla;

import static com.zentaza.mod.server.vanilla.MissingModNoticeLayout.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class MissingModNoticeLayoutTest {
    @Test
    void wrapBreaksAtSpacesAndInsideOverlongWords() {
        // Each character adds its own width: 6 for A, 2 for i, 7 for the tilde, 4 for the space
        // and 9 for the CJK ideograph.
        assertEquals(6 + 2 + 7 + 4 + 9, width("Ai~ \u4E00"));
        // The newline and doubled spaces collapse. "cc" no longer fits at width 60, so it starts a
        // new line.
        assertEquals(List.of("aaaa bbbb", "cc"), wrap("aaaa\n bbbb  cc", 60));
        assertEquals(List.of("aaaaa", "aaaaa"), wrap("aaaaa aaaaa", 30));
        // A word wider than the limit is split inside itself, ten characters to a line at width
        // 60.
        assertEquals(List.of("a".repeat(10), "a".repeat(5)), wrap("a".repeat(15), 60));
        assertEquals(List.of(), wrap(" \n ", 60));
    }

    @Test
    void linkLabelDropsSchemeAndCutsWideLinksToHost() {
        // The scheme is matched regardless of case, and the trailing slash is dropped.
        assertEquals("example.com/a", linkLabel("HTTPS://example.com/a/"));
        assertEquals("example.com", linkLabel("http://example.com/" + "a".repeat(40)));
        // When even the host is too wide, it is kept whole.
        assertEquals("b".repeat(40), linkLabel("https://" + "b".repeat(40)));
    }

    @Test
    void textIsCentredBesideTheLogo() {
        List<List<Segment>> lines = lines("hello", "https://x.io/");
        assertEquals(ART.length, lines.size());
        assertTrue(lines.get(2).stream().allMatch(s -> s.kind() == Kind.PIXEL || s.kind() == Kind.BLANK));
        // "..hPPPPPPp." run-length encoded, then the gap and the title.
        assertEquals(List.of(2, 1, 6, 1, 1), lines.get(3).subList(0, 5).stream().map(Segment::cells).toList());
        assertEquals(colour('h'), lines.get(3).get(1).rgb());
        assertEquals(List.of(Kind.TEXT, Kind.TITLE), lines.get(3).subList(5, 7).stream().map(Segment::kind).toList());
        assertEquals("hello", lines.get(4).getLast().text());
        assertEquals(new Segment(Kind.LINK, "x.io", 5636095, 0), lines.get(5).getLast());
        assertThrows(IllegalArgumentException.class, () -> colour('x'));

        // A body taller than the logo starts at the top and runs on below it.
        List<List<Segment>> tall = lines("word ".repeat(100), null);
        // There is one title row followed by every wrapped body row.
        assertEquals(1 + wrap("word ".repeat(100), TEXT_WIDTH).size(), tall.size());
        assertEquals(Kind.TITLE, tall.get(0).getLast().kind());
        // Once the logo has run out, rows start with a blank segment as wide as the art.
        assertEquals(new Segment(Kind.BLANK, "", 0, ART_WIDTH), tall.getLast().get(0));
    }
}
