/*
 * Checks that ContentAliases names the same bytes by their SHA-256 content id and by an older
 * SHA-1 id. all() must hold exactly those two ids.
 */
package com.zentaza.mod.common.data;

import static org.junit.jupiter.api.Assertions.*;

import com.zentaza.mod.common.util.HashUtil;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ContentAliasesTest {
    @Test
    void namesTheBytesByTheStrongAndTheOlderWeakId() {
        byte[] data = "abc".getBytes(StandardCharsets.US_ASCII);
        ContentAliases aliases = ContentAliases.forBytes(data);
        // sha256() must agree with HashUtil.computeContentId for the same bytes.
        assertEquals(HashUtil.computeContentId(data), aliases.sha256());
        // The SHA-1 id is a fixed lowercase hex digest.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", aliases.id(ContentId.Algorithm.SHA1));
        assertEquals(Set.of(aliases.sha256(), aliases.id(ContentId.Algorithm.SHA1)), Set.copyOf(aliases.all()));
    }
}
