package com.zentaza.mod.networking.protocol;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The protocol profile of each connection, keyed by the connection object itself (compared by
 * identity). An unknown or missing connection is {@link ProtocolProfile.Mode#LOCAL_ONLY}, so
 * the answer is never null.
 */
public final class ProtocolSessions {

    private static final ProtocolSessions INSTANCE = new ProtocolSessions();

    /** The profile of a connection this registry holds nothing for. */
    private static final ProtocolProfile NO_SESSION = ProtocolProfile.localOnly("no-session");

    private final Map<Object, ProtocolProfile> clients = Collections.synchronizedMap(new IdentityHashMap<>());

    private ProtocolSessions() {
    }

    public static ProtocolSessions getInstance() {
        return INSTANCE;
    }

    /** The profile of the client's connection; LOCAL_ONLY when unknown or null. */
    public ProtocolProfile clientProfile(@Nullable Object connection) {
        ProtocolProfile profile = connection == null ? null : clients.get(connection);
        return profile != null ? profile : NO_SESSION;
    }

    /** Records the connection's current profile (at connect, then when the handshake answers). */
    public void setClientProfile(Object connection, ProtocolProfile profile) {
        clients.put(connection, profile);
    }

    /** Forgets a connection that closed. */
    public void forgetClient(Object connection) {
        clients.remove(connection);
    }
}
