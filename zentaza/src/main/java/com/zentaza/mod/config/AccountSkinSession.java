package com.zentaza.mod.config;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Whether, on the current connection, the local player's look was adopted from the server (a look
 * the server held or assigned). The mark belongs to one connection: on any other it reads false.
 */
public final class AccountSkinSession {
    private static final AccountSkinSession INSTANCE = new AccountSkinSession();

    @Nullable private UUID player;
    @Nullable private Object connection;

    private AccountSkinSession() {
    }

    public static AccountSkinSession getInstance() {
        return INSTANCE;
    }

    /** Whether this player's look was adopted from the server on this very connection. */
    public synchronized boolean adopted(UUID player, @Nullable Object connection) {
        return connection != null && connection == this.connection && player.equals(this.player);
    }

    /** Marks the player's look as adopted from the server on this connection. */
    public synchronized void adopt(UUID player, Object connection) {
        this.player = player;
        this.connection = connection;
    }

    /** Forgets the mark, as when the client leaves the server. */
    public synchronized void clear() {
        player = null;
        connection = null;
    }
}
