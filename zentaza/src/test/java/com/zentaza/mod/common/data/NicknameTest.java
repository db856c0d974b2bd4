/*
 * Checks Nickname's rules: normalize's composing and space collapsing, the Problem codes that
 * check reports, the allowed-character test, isSafeToShow, and readsAs, which compares names after
 * folding look-alike letters, marks, width and case.
 */
package com.zentaza.mod.common.data;

import static com.zentaza.mod.common.data.Nickname.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NicknameTest {
    @Test
    void normalizeComposesAndCollapsesSpaces() {
        // The leading no-break space and the tab are trimmed, and inner runs of whitespace
        // collapse to a single space.
        assertEquals("Ab c", normalize(" \u00A0Ab \t  c  "));
        // An e followed by a combining acute accent composes into the single character é.
        assertEquals("\u00E9", normalize("e\u0301"));
        assertEquals("", normalize("   "));
        // A character that is not allowed makes normalize return null rather than a name with that
        // character removed.
        assertNull(normalize("a!"));
        assertTrue(isCanonical("Ab c"));
        assertFalse(isCanonical("Ab  c"));
    }

    @Test
    void checkReportsEachProblem() {
        // The Hangul filler U+3164 is reported as a bad character.
        assertEquals(Problem.CHARACTER, check("a\u3164b"));
        assertEquals(Problem.NO_LETTER_OR_DIGIT, check("._-"));
        // A combining mark is misplaced at the start of a name, after a space, or after
        // punctuation.
        assertEquals(Problem.MISPLACED_MARK, check("\u0301a"));
        assertEquals(Problem.MISPLACED_MARK, check("a \u0301"));
        assertEquals(Problem.MISPLACED_MARK, check("a-\u0301"));
        // Two marks on one letter pass, but a third is refused.
        assertEquals(Problem.NONE, check("x\u0301\u0301"));
        assertEquals(Problem.MISPLACED_MARK, check("x\u0301\u0301\u0301"));
        // Length is measured after spaces collapse.
        assertEquals(Problem.NONE, check("a".repeat(16) + "    " + "b".repeat(15)));
        assertEquals(Problem.TOO_LONG, check("a".repeat(33)));
    }

    @Test
    void allowedCharactersAndSafeDisplay() {
        assertTrue(isAllowedCharacter('\u2019'));
        // The no-break space fails as a single character, even though normalize accepts it in a
        // name and turns it into a plain space.
        assertFalse(isAllowedCharacter('\u00A0'));
        assertFalse(isAllowedCharacter(0x3164));
        // isSafeToShow accepts "Bob!" although normalize refuses '!', so the two rules are not the
        // same.
        assertTrue(isSafeToShow("Bob!"));
        // Each of these fails: empty, padded or doubled spaces, a section sign, brackets, a
        // zero-width space, the filler, and 33 letters.
        for (String bad : new String[] {"", " Bob", "Bob ", "B  ob", "a\u00A7cb", "a[b]", "a\u200Bb", "a\u3164b", "a".repeat(33)}) {
            assertFalse(isSafeToShow(bad), bad);
        }
    }

    @Test
    void readsAsFoldsLookAlikesMarksAndWidth() {
        // Cyrillic А and і read as Latin a and i.
        assertTrue(readsAs("\u0410dm\u0456n", "admin"));
        assertTrue(readsAs("\u0391\u0392\u0395", "abe"));
        // Fullwidth A matches á, so width, accents and case all fold away.
        assertTrue(readsAs("\uFF21DMIN", "\u00E1dmin"));
        // The variation selector U+FE0F is ignored.
        assertTrue(readsAs("ad\uFE0Fmin", "ADMIN"));
        assertFalse(readsAs("admin", "admln"));
        // Two empty names do not count as reading alike.
        assertFalse(readsAs("", ""));
    }
}
