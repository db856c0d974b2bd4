package com.zentaza.mod.networking;

import com.zentaza.mod.config.ServerConfig;
import com.zentaza.mod.networking.protocol.ProtocolProfile;
import com.zentaza.mod.platform.ZentaZaInfo;
import com.zentaza.mod.server.storage.MissingModNoticeLedger;
import com.zentaza.mod.server.vanilla.MissingModNoticeLayout;
import com.zentaza.mod.server.vanilla.MissingModNoticeText;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tells a joining player, once, that this server runs Quick Skin when their own client does not.
 *
 * <p>The check waits {@link #GRACE_TICKS} after the join, so the client has had time to answer the
 * handshake. Bedrock players are never told, and a ledger keyed by UUID remembers who has been told,
 * so no one sees it twice. The message and its link are configurable.</p>
 */
public final class MissingModNotice {
    /** One minute in 20 Hz ticks. */
    static final int GRACE_TICKS = 60 * 20;

    /** How often pending notices are checked, in ticks. */
    private static final int CHECK_INTERVAL_TICKS = 20;

    /** The most notices held at once; beyond it, joining players are not queued. */
    private static final int MAX_PENDING = 1024;

    /**
     * Loaded once and shared by every notice.
     */
    private static final MissingModNoticeText TEXT = MissingModNoticeText.bundled();

    /**
     * The pending notices, keyed by the connection rather than the UUID, so a notice only reaches the
     * connection it was queued for.
     */
    private static final Map<Object, Pending> PENDING = new HashMap<>();

    private MissingModNotice() {
    }

    /** Queues a notice for a player who just joined, due once the grace period has passed. */
    public static void playerJoined(ServerPlayer player) {
        if (!ServerConfig.getInstance().notifyPlayersWithoutZentaZa) return;
        // Bedrock players are never told.
        if (MissingModNoticeText.isBedrockPlayer(player.getUUID())) return;
        // Bounded, so a flood of joins cannot grow the map without limit.
        if (PENDING.size() >= MAX_PENDING) return;
        // A player told this before is not told again.
        if (MissingModNoticeLedger.getInstance().hasBeenNotified(player.getUUID())) return;
        MinecraftServer server = player.level().getServer();
        // Keyed by the connection, so a second join on the same connection replaces the earlier
        // entry. dueTick may wrap past Integer.MAX_VALUE, which tick() tolerates.
        PENDING.put(player.connection, new Pending(player.getUUID(), server.getTickCount() + GRACE_TICKS));
    }

    /** A player who disconnects before the tick that would have told them is told of nothing. */
    public static void playerDisconnected(Object connection) {
        // A connection with nothing pending is simply ignored.
        PENDING.remove(connection);
    }

    /** Forgets every pending notice. */
    public static void clear() {
        PENDING.clear();
    }

    /**
     * Every {@link #CHECK_INTERVAL_TICKS} ticks, tells each player whose grace has run out, unless
     * their client turned out to run Quick Skin.
     */
    public static void tick(MinecraftServer server) {
        // Returns early so an idle server skips the interval check.
        if (PENDING.isEmpty()) return;
        // Checked only on multiples of 20, so a notice may arrive up to 19 ticks after its due
        // tick.
        if (server.getTickCount() % CHECK_INTERVAL_TICKS != 0) return;

        int now = server.getTickCount();
        Iterator<Map.Entry<Object, Pending>> owed = PENDING.entrySet().iterator();
        while (owed.hasNext()) {
            Map.Entry<Object, Pending> entry = owed.next();
            Pending pending = entry.getValue();
            // Signed, so a tick counter that rolls over does not make every player immediately due.
            if (now - pending.dueTick() < 0) continue;

            // Removed whether or not the player is told.
            owed.remove();

            // Looked up by UUID, then matched to the queued connection below.
            ServerPlayer player = server.getPlayerList().getPlayer(pending.playerId());
            if (player == null) {
                // They left.
                continue;
            }
            // A rejoin under the same UUID is a different connection, which this notice was not queued for.
            if (player.connection != entry.getKey()) continue;

            // Decided at due time rather than at join, once the client has had the grace period to
            // answer the handshake.
            if (!runsZentaZa(player)) tell(player);
        }
    }

    /** A client runs Quick Skin if it negotiated the protocol or advertises the mod's channels. */
    private static boolean runsZentaZa(ServerPlayer player) {
        // Either signal is enough, so a client that advertises the channels but never negotiated
        // is still not told.
        return ProtocolNetwork.profile(player).mode() != ProtocolProfile.Mode.LOCAL_ONLY
                || ProtocolNetwork.advertisesZentaZaChannels(player);
    }

    /**
     * Sends the notice, then records that the player has been told.
     *
     * <p>The record is written AFTER the message is handed over: a failure between the two tells
     * someone a second time rather than never.</p>
     */
    private static void tell(ServerPlayer player) {
        ServerConfig config = ServerConfig.getInstance();
        // A blank message means "use the default", NOT "say nothing": suppressing the tell is
        // `notifyPlayersWithoutZentaZa`, and is not something to switch off by emptying a string.
        String custom = config.playersWithoutZentaZaMessage;
        String text = custom == null || custom.isBlank()
                ? TEXT.text(language(player))
                : custom;
        String link = MissingModNoticeText.validLink(config.playersWithoutZentaZaLink);

        player.sendSystemMessage(message(text, link));

        MissingModNoticeLedger.getInstance().recordNotified(player.getUUID());
        ZentaZaInfo.LOGGER.info(
                "Told {} that this server uses Quick Skin: their client does not run it",
                player.getName().getString()
        );
    }

    /** The notice, built line by line from what {@link MissingModNoticeLayout} lays out. */
    static Component message(String text, String link) {
        MutableComponent message = Component.empty();
        List<List<MissingModNoticeLayout.Segment>> lines = MissingModNoticeLayout.lines(text, link);
        for (int row = 0; row < lines.size(); row++) {
            // Rows are separated by newlines, with none after the last row.
            if (row > 0) message.append("\n");
            for (MissingModNoticeLayout.Segment segment : lines.get(row)) {
                switch (segment.kind()) {
                    case BLANK -> {
                        // A blank cell is a run of plain spaces followed by as many bold ones.
                        String spaces = " ".repeat(segment.cells());
                        message.append(spaces).append(Component.literal(spaces).withStyle(style -> style
                                .withBold(true)));
                    }
                    case PIXEL -> message.append(Component.literal(segment.text())
                            .withStyle(style -> pixelStyle(style, segment.rgb())));
                    case TITLE -> message.append(Component.literal(segment.text())
                            .withStyle(style -> style.withColor(segment.rgb())
                                    .withBold(true)));
                    case LINK -> message.append(Component.literal(segment.text())
                            .withStyle(style -> style.withColor(ChatFormatting.AQUA)
                                    .withUnderlined(true)
                                    .withClickEvent(openUrl(link))));
                    case TEXT -> message.append(segment.text());
                }
            }
        }
        return message;
    }

    /** A pixel of art: its colour, with an opaque shadow of the same colour. */
    private static Style pixelStyle(Style style, int rgb) {
        // The top byte forces full alpha. For example, rgb 0x336699 gives a shadow of 0xFF336699.
        return style.withColor(rgb).withShadowColor(0xFF000000 | rgb);
    }

    /** The language the player's client reported. */
    private static String language(ServerPlayer player) {
        return player.clientInformation().language();
    }

    private static ClickEvent openUrl(String link) {
        // The link is passed to URI.create as it stands.
        return new ClickEvent.OpenUrl(URI.create(link));
    }

    /** A pending notice: who is owed it, and the tick it is due. */
    private record Pending(UUID playerId, int dueTick) {
    }
}
