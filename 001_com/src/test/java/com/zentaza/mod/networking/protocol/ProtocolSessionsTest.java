package com.zentaza.mod.networking.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ProtocolSessionsTest {

    @Test
    void unknownConnectionsAreLocalOnlyUntilNegotiatedAndAfterForgotten() {
        ProtocolSessions sessions = ProtocolSessions.getInstance();
        Object connection = new Object();
        assertEquals(ProtocolProfile.Mode.LOCAL_ONLY, sessions.clientProfile(null).mode());
        assertFalse(sessions.clientProfile(connection).supports(ProtocolCapability.NICKNAMES));

        sessions.setClientProfile(connection, new ProtocolProfile(ProtocolProfile.Mode.NEGOTIATED, null, 2,
                Set.of(ProtocolCapability.NICKNAMES), 16_777_216, 30_720));
        assertTrue(sessions.clientProfile(connection).supports(ProtocolCapability.NICKNAMES));
        assertFalse(sessions.clientProfile(connection).supports(ProtocolCapability.ASSIGNED_SKINS));
        assertFalse(sessions.clientProfile(new Object()).negotiated());

        sessions.forgetClient(connection);
        assertFalse(sessions.clientProfile(connection).negotiated());
    }
}
