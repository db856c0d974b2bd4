/*
 * Builds a two-column dialog: online players on the left, whom the user picks, and on the right
 * either the local skins (those not flagged by isCpmModel) or the server pool from the latest
 * admin view. init computes every bound once from the screen size, and the render, click and
 * scroll handlers all read those same fields. Actions go out through ClientNetworkApi.actions();
 * each render frame polls for numbered answers and turns them into toasts stacked at the top
 * right. The picked set is pruned to players still online before drawing and before any request
 * that needs players.
 */
package com.zentaza.mod.client.gui.screen;

import com.zentaza.mod.client.api.ClientNetworkActions;
import com.zentaza.mod.client.api.ClientNetworkApi;
import com.zentaza.mod.client.gui.GuiCompat;
import com.zentaza.mod.client.gui.effect.BlurHandler;
import com.zentaza.mod.client.gui.util.DialogFrame;
import com.zentaza.mod.client.gui.util.MenuGuiScale;
import com.zentaza.mod.client.gui.util.UiText;
import com.zentaza.mod.client.gui.widget.ConfirmButton;
import com.zentaza.mod.client.gui.widget.ErrorToast;
import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.client.services.SkinService;
import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.common.data.PlayerNicknameRepository;
import com.zentaza.mod.common.data.TextureQuality;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

// Lets the player pick online players and give them skins from the local catalog or the server's pool,
// or randomize, shuffle and restore their skins; the server's answers are shown as toasts.
@OnlyIn(Dist.CLIENT)
public class PlayerSkinsScreen extends Screen {
    private static final String[] ICON_PLAYERS = {
        ".......##", "..##..###", ".####.###", ".####..#.", "..##.####",
        ".........", ".######..", "########.", "########."
    };

    /**
     * Panel size caps; on small screens init shrinks the panel to the screen minus MARGIN on each
     * side.
     */
    private static final int MAX_PANEL_WIDTH = 420;
    private static final int MAX_PANEL_HEIGHT = 260;
    private static final int MARGIN = 8;
    private static final int ROW_HEIGHT = 18;
    private static final int FACE = 14;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 6;

    private static final int LIST_BACK = 0xFF1C1D1F;
    private static final int ROW_HOVER = 0x30FFFFFF;
    private static final int ROW_PICKED = 0xFF1F3A6E;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int TEXT_DIM = 0xFFA0A0A0;
    private static final int ASSIGNED_MARK = 0xFFFFD040;
    private static final int TOAST_GAP = 4;

    private final Screen parent;
    /**
     * Insertion-ordered, so the id list copied into each request keeps the order in which players
     * were picked.
     */
    private final Set<UUID> picked = new LinkedHashSet<>();
    private final List<ErrorToast> toasts = new ArrayList<>();

    /**
     * Filled in init; empty until then so size and lookups work before the first layout.
     */
    private List<AssetMetadata> catalog = List.of();
    /**
     * False shows the local catalog and true the server pool; kept across re-init so a resize
     * keeps the chosen tab.
     */
    private boolean showPool;
    private int panelX, panelY, panelWidth, panelHeight;
    private int listTop, listBottom;
    private int playersX, playersWidth, skinsX, skinsWidth;
    private int playersScroll, skinsScroll;
    private ConfirmButton allButton;
    private ConfirmButton catalogTab;
    private ConfirmButton poolTab;
    /**
     * Sequence of the last server answer already shown as a toast; only answers after it are
     * polled.
     */
    private int answerShown;

    public PlayerSkinsScreen(Screen parent) {
        super(Component.translatable("zentaza.screen.player_skins.title"));
        this.parent = parent;
        // Starting from the current sequence means answers that arrived before this screen opened
        // are never shown here.
        this.answerShown = ClientNetworkApi.actions().skinAdminAnswerSequence();
    }

    @Override
    protected void init() {
        if (this.minecraft != null) {
            // Paired with MenuGuiScale.leave in removed().
            MenuGuiScale.follow(this.minecraft, this, this.parent);
        }
        super.init();
        // Rebuilt on every init, so skins added or removed locally appear after a resize or
        // reopen.
        this.catalog = new ArrayList<>();
        for (AssetMetadata metadata : LocalAssetManager.getInstance().getAllSkins()) {
            if (!metadata.isCpmModel()) {
                this.catalog.add(metadata);
            }
        }

        // Example: a 320-wide screen gives panelWidth min(420, 304) = 304 and panelX (320 - 304) /
        // 2 = 8.
        this.panelWidth = Math.min(MAX_PANEL_WIDTH, this.width - MARGIN * 2);
        this.panelHeight = Math.min(MAX_PANEL_HEIGHT, this.height - MARGIN * 2);
        this.panelX = (this.width - this.panelWidth) / 2;
        this.panelY = (this.height - this.panelHeight) / 2;

        int bodyTop = DialogFrame.bodyTop(this.panelY) + MARGIN;
        // The action row sits BUTTON_HEIGHT plus MARGIN and a small fixed inset above the panel's
        // bottom edge.
        int actionY = this.panelY + this.panelHeight - 3 - 2 - MARGIN - BUTTON_HEIGHT;
        // The lists start below the row holding the All button and the two tabs.
        this.listTop = bodyTop + BUTTON_HEIGHT + 4;
        this.listBottom = actionY - MARGIN;

        // Three margins: left edge, gap between the columns, right edge. With panelWidth 304,
        // inner is 280, players get 112 and skins 168.
        int inner = this.panelWidth - MARGIN * 3;
        this.playersWidth = inner * 2 / 5;
        this.skinsWidth = inner - this.playersWidth;
        this.playersX = this.panelX + MARGIN;
        this.skinsX = this.playersX + this.playersWidth + MARGIN;

        this.allButton = addRenderableWidget(DialogFrame.button(this.playersX + this.playersWidth - 56, bodyTop, 56, BUTTON_HEIGHT,
            Component.translatable("zentaza.player_skins.all"), b -> togglePickAll()));

        // The two tabs split the skins column; the pool tab takes any odd pixel left by the
        // integer halving.
        int half = (this.skinsWidth - BUTTON_GAP) / 2;
        this.catalogTab = addRenderableWidget(DialogFrame.button(this.skinsX, bodyTop, half, BUTTON_HEIGHT,
            Component.translatable("zentaza.player_skins.your_skins"), b -> setShowPool(false)));
        this.poolTab = addRenderableWidget(DialogFrame.button(this.skinsX + half + BUTTON_GAP, bodyTop,
            this.skinsWidth - half - BUTTON_GAP, BUTTON_HEIGHT,
            Component.translatable("zentaza.player_skins.pool"), b -> setShowPool(true)));

        // Four equal slots minus three gaps; with panelWidth 304 that is (304 - 16 - 18) / 4 = 67.
        int buttonWidth = (this.panelWidth - MARGIN * 2 - BUTTON_GAP * 3) / 4;
        int x = this.panelX + MARGIN;
        addRenderableWidget(DialogFrame.button(x, actionY, buttonWidth, BUTTON_HEIGHT,
            Component.translatable("zentaza.player_skins.random"),
            b -> request(ClientNetworkActions.SkinAdminRequest.RANDOM, "")));
        x += buttonWidth + BUTTON_GAP;
        addRenderableWidget(DialogFrame.button(x, actionY, buttonWidth, BUTTON_HEIGHT,
            Component.translatable("zentaza.player_skins.shuffle"),
            b -> request(ClientNetworkActions.SkinAdminRequest.SHUFFLE, "")));
        x += buttonWidth + BUTTON_GAP;
        addRenderableWidget(DialogFrame.button(x, actionY, buttonWidth, BUTTON_HEIGHT,
            Component.translatable("zentaza.player_skins.restore"),
            b -> request(ClientNetworkActions.SkinAdminRequest.RESET, "")));
        x += buttonWidth + BUTTON_GAP;
        // The Done button spans to the right margin, absorbing the rounding remainder: with the
        // numbers above it gets 69 pixels instead of 67.
        addRenderableWidget(DialogFrame.button(x, actionY, this.panelX + this.panelWidth - MARGIN - x, BUTTON_HEIGHT,
            CommonComponents.GUI_DONE, b -> onClose()));

        // Must run after the tabs exist because it sets their selected state; it also resets the
        // skins scroll.
        setShowPool(this.showPool);
    }

    /**
     * Switching tabs scrolls the skins list back to the top, since the two lists differ in length.
     */
    private void setShowPool(boolean pool) {
        this.showPool = pool;
        this.skinsScroll = 0;
        this.catalogTab.setSelected(!pool);
        this.poolTab.setSelected(pool);
    }

    /**
     * If every online player is already picked, the click clears the selection; otherwise it adds
     * all of them. With nobody online, containsAll of an empty list is true, so the set is
     * cleared.
     */
    private void togglePickAll() {
        List<UUID> online = onlinePlayers().stream().map(PlayerRow::id).toList();
        if (this.picked.containsAll(online)) {
            this.picked.clear();
        } else {
            this.picked.addAll(online);
        }
    }

    /**
     * Drops players who have left before checking, so a selection of only departed players counts
     * as empty and shows the pick-first toast instead of sending a request.
     */
    private boolean needsPicked() {
        this.picked.retainAll(onlinePlayers().stream().map(PlayerRow::id).toList());
        if (!this.picked.isEmpty()) {
            return true;
        }
        toast(Component.translatable("zentaza.player_skins.pick_first"), ErrorToast.Kind.INFO);
        return false;
    }

    /**
     * REMOVE_FROM_POOL acts on the pool, not on players, so it is the one request sent without a
     * selection; the other requests need at least one picked player. Random, shuffle and restore
     * pass an empty pool skin name.
     */
    private void request(ClientNetworkActions.SkinAdminRequest request, String poolSkin) {
        if (request != ClientNetworkActions.SkinAdminRequest.REMOVE_FROM_POOL && !needsPicked()) {
            return;
        }
        // A false return means the request could not be sent, shown as an unavailable toast; the
        // real result arrives later as an answer.
        if (!ClientNetworkApi.actions().skinAdminAction(request, List.copyOf(this.picked), poolSkin)) {
            toast(Component.translatable("zentaza.player_skins.unavailable"), ErrorToast.Kind.ERROR);
        }
    }

    // Gives one of the local skins to the picked players, sent by its hash with the preferred model.
    private void giveCatalogSkin(AssetMetadata skin) {
        if (!needsPicked()) {
            return;
        }
        if (!ClientNetworkApi.actions().giveLocalSkin(List.copyOf(this.picked), skin.hash(), modelOf(skin))) {
            toast(Component.translatable("zentaza.player_skins.unavailable"), ErrorToast.Kind.ERROR);
        }
    }

    // Adds one of the local skins to the server's pool under its friendly name.
    private void addToPool(AssetMetadata skin) {
        if (!ClientNetworkApi.actions().addLocalSkinToPool(skin.friendlyName(), skin.hash(), modelOf(skin))) {
            toast(Component.translatable("zentaza.player_skins.unavailable"), ErrorToast.Kind.ERROR);
        }
    }

    /**
     * A stored preference of exactly "slim" or "classic" wins; otherwise the skin's own model is
     * used, and anything but "slim", including null, becomes "classic".
     */
    private static String modelOf(AssetMetadata skin) {
        String preference = LocalAssetManager.getInstance().getSkinModelPreference(skin.hash());
        if ("slim".equals(preference) || "classic".equals(preference)) {
            return preference;
        }
        return "slim".equals(skin.skinModel()) ? "slim" : "classic";
    }

    /**
     * Runs every frame; advancing answerShown to each answer's sequence as it is shown keeps any
     * answer from being toasted twice.
     */
    private void pollAnswers() {
        for (ClientNetworkActions.SkinAdminAnswer answer : ClientNetworkApi.actions().skinAdminAnswersAfter(this.answerShown)) {
            this.answerShown = answer.sequence();
            showAnswer(answer);
        }
    }

    private void showAnswer(ClientNetworkActions.SkinAdminAnswer answer) {
        // The suffix picks the message key for the DONE and NOTHING outcomes, e.g. a SHUFFLE
        // answer with DONE uses "zentaza.player_skins.done.shuffle" with the answer's count as its
        // argument.
        String what = switch (answer.kind()) {
            case GIVE -> "give";
            case RANDOM -> "random";
            case SHUFFLE -> "shuffle";
            case RESTORE -> "restore";
            case ADD_TO_POOL -> "pool_add";
            case REMOVE_FROM_POOL -> "pool_remove";
        };
        switch (answer.outcome()) {
            case DONE -> toast(Component.translatable("zentaza.player_skins.done." + what, answer.count()), ErrorToast.Kind.SUCCESS);
            case NOT_ALLOWED -> toast(Component.translatable("zentaza.player_skins.not_allowed"), ErrorToast.Kind.ERROR);
            case MISSING_TEXTURE -> toast(Component.translatable("zentaza.player_skins.missing"), ErrorToast.Kind.ERROR);
            case POOL_EMPTY -> toast(Component.translatable("zentaza.player_skins.pool_empty"), ErrorToast.Kind.ERROR);
            case POOL_FULL -> toast(Component.translatable("zentaza.player_skins.pool_full"), ErrorToast.Kind.ERROR);
            // A name already in the pool is reported as information, not as an error.
            case NAME_TAKEN -> toast(Component.translatable("zentaza.player_skins.in_pool"), ErrorToast.Kind.INFO);
            case NO_ROOM -> toast(Component.translatable("zentaza.player_skins.no_room"), ErrorToast.Kind.ERROR);
            case INVALID -> toast(Component.translatable("zentaza.player_skins.refused"), ErrorToast.Kind.ERROR);
            case NOTHING -> toast(Component.translatable("zentaza.player_skins.nothing." + what), ErrorToast.Kind.INFO);
            case NO_ANSWER -> toast(Component.translatable("zentaza.player_skins.no_answer"), ErrorToast.Kind.ERROR);
        }
    }

    private void toast(Component message, ErrorToast.Kind kind) {
        this.toasts.add(new ErrorToast(message, kind));
    }

    /**
     * The live PlayerInfo is kept so the row can draw the player's current skin face.
     */
    private record PlayerRow(UUID id, String name, String nickname, PlayerInfo info) {}

    /**
     * Rebuilt from the connection on each call, so it follows joins and leaves; with no connection
     * it returns an empty list. Entries missing an id or a name are skipped, and rows sort
     * case-insensitively by account name, not nickname.
     */
    private List<PlayerRow> onlinePlayers() {
        List<PlayerRow> rows = new ArrayList<>();
        ClientPacketListener connection = this.minecraft != null ? this.minecraft.getConnection() : null;
        if (connection == null) {
            return rows;
        }
        for (PlayerInfo info : connection.getOnlinePlayers()) {
            UUID id = info.getProfile().id();
            String name = info.getProfile().name();
            if (id != null && name != null) {
                String nickname = PlayerNicknameRepository.getInstance().nickname(id);
                rows.add(new PlayerRow(id, name, nickname != null ? nickname : "", info));
            }
        }
        rows.sort(Comparator.comparing(r -> r.name().toLowerCase(Locale.ROOT)));
        return rows;
    }

    @Nullable
    private ClientNetworkActions.SkinAdminView view() {
        return ClientNetworkApi.actions().skinAdminView();
    }

    /**
     * Never below 1, so a very short list still scrolls and divides safely.
     */
    private int visibleRows() {
        return Math.max(1, (this.listBottom - this.listTop) / ROW_HEIGHT);
    }

    private int skinRowCount() {
        if (!this.showPool) {
            return this.catalog.size();
        }
        var view = view();
        return view != null ? view.pool().size() : 0;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        pollAnswers();
        if (this.parent != null) {
            BlurHandler.renderParent(this.parent, graphics, partialTicks);
        }
        BlurHandler.renderBlur(graphics);
        graphics.fill(0, 0, this.width, this.height, 0x60000000);
        DialogFrame.draw(graphics, this.font, this.panelX, this.panelY, this.panelWidth, this.panelHeight,
            DialogFrame.Accent.EDIT, ICON_PLAYERS, this.title);

        int labelY = DialogFrame.bodyTop(this.panelY) + MARGIN + 6;
        List<PlayerRow> players = onlinePlayers();
        // Pruning here keeps the picked count in the label and the All/None caption in step with
        // who is online.
        this.picked.retainAll(players.stream().map(PlayerRow::id).toList());

        UiText.draw(graphics, this.font, Component.translatable("zentaza.player_skins.players",
            this.picked.size(), players.size()), this.playersX, labelY, TEXT);

        // The caption names what the next click does: None when everyone is picked, All otherwise,
        // matching togglePickAll.
        this.allButton.setMessage(Component.translatable(
            !players.isEmpty() && this.picked.size() == players.size()
                ? "zentaza.player_skins.none" : "zentaza.player_skins.all"));

        var view = view();
        this.poolTab.setMessage(Component.translatable("zentaza.player_skins.pool_count",
            view != null ? view.pool().size() : 0));

        renderPlayers(graphics, players, view, mouseX, mouseY);
        renderSkins(graphics, view, mouseX, mouseY);

        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        renderToasts(graphics);
    }

    private void renderPlayers(GuiGraphicsExtractor graphics, List<PlayerRow> players,
                               @Nullable ClientNetworkActions.SkinAdminView view, int mouseX, int mouseY) {
        graphics.fill(this.playersX, this.listTop, this.playersX + this.playersWidth, this.listBottom, LIST_BACK);
        // Clamped each frame because the player list can shrink while scrolled down.
        this.playersScroll = clampScroll(this.playersScroll, players.size());

        graphics.enableScissor(this.playersX, this.listTop, this.playersX + this.playersWidth, this.listBottom);
        // One row beyond the visible count is drawn so a partly shown last row appears; the
        // scissor clips it at listBottom.
        for (int i = 0; i < visibleRows() + 1 && i + this.playersScroll < players.size(); i++) {
            PlayerRow row = players.get(i + this.playersScroll);
            int y = this.listTop + i * ROW_HEIGHT;
            boolean isPicked = this.picked.contains(row.id());
            // A picked row keeps its picked colour and gets no hover highlight.
            if (isPicked) {
                graphics.fill(this.playersX, y, this.playersX + this.playersWidth, y + ROW_HEIGHT, ROW_PICKED);
            } else if (isOver(mouseX, mouseY, this.playersX, y, this.playersWidth, ROW_HEIGHT) && mouseY < this.listBottom) {
                graphics.fill(this.playersX, y, this.playersX + this.playersWidth, y + ROW_HEIGHT, ROW_HOVER);
            }
            drawFace(graphics, playerSkin(row.info()), this.playersX + 2, y + 2);

            int textX = this.playersX + 4 + FACE + 4;
            // Leaves room at the row end for the assigned mark.
            int textRoom = this.playersX + this.playersWidth - textX - 10;
            String label = row.nickname().isEmpty() ? row.name() : row.name() + " (" + row.nickname() + ")";
            UiText.draw(graphics, this.font, fit(label, textRoom), textX, y + 5,
                isPicked ? TEXT : row.nickname().isEmpty() ? TEXT : TEXT_DIM);

            // Players listed as assigned in the admin view get a small square mark at the right
            // edge.
            if (view != null && view.assigned().contains(row.id())) {
                int markX = this.playersX + this.playersWidth - 7;
                graphics.fill(markX, y + 7, markX + 4, y + 11, ASSIGNED_MARK);
            }
        }
        graphics.disableScissor();
        drawScrollbar(graphics, this.playersX + this.playersWidth - 2, players.size(), this.playersScroll);
    }

    private void renderSkins(GuiGraphicsExtractor graphics, @Nullable ClientNetworkActions.SkinAdminView view, int mouseX, int mouseY) {
        graphics.fill(this.skinsX, this.listTop, this.skinsX + this.skinsWidth, this.listBottom, LIST_BACK);
        int count = skinRowCount();
        this.skinsScroll = clampScroll(this.skinsScroll, count);
        // An empty list shows a centered note instead; because skinRowCount returns 0 when the
        // pool tab has no view, this return also keeps the loop below from using a null view.
        if (count == 0) {
            UiText.drawCentered(graphics, this.font, Component.translatable(
                    this.showPool ? "zentaza.player_skins.pool_none" : "zentaza.player_skins.catalog_none"),
                this.skinsX + this.skinsWidth / 2, (this.listTop + this.listBottom) / 2 - 4, TEXT_DIM);
            return;
        }

        graphics.enableScissor(this.skinsX, this.listTop, this.skinsX + this.skinsWidth, this.listBottom);
        for (int i = 0; i < visibleRows() + 1 && i + this.skinsScroll < count; i++) {
            int index = i + this.skinsScroll;
            int y = this.listTop + i * ROW_HEIGHT;
            boolean over = isOver(mouseX, mouseY, this.skinsX, y, this.skinsWidth, ROW_HEIGHT) && mouseY < this.listBottom;
            // The action button only lights up when the whole row is hovered too, so the clipped
            // part below the list does not count.
            boolean overAction = over && isOverAction(mouseX, mouseY, y);
            if (over) {
                graphics.fill(this.skinsX, y, this.skinsX + this.skinsWidth, y + ROW_HEIGHT, ROW_HOVER);
            }

            String name;
            if (this.showPool) {
                ClientNetworkActions.SkinAdminView.PoolSkin skin = view.pool().get(index);
                drawFace(graphics, SkinService.getInstance().loadLocalSkin(skin.contentId()), this.skinsX + 2, y + 2);
                name = skin.name();
            } else {
                AssetMetadata skin = this.catalog.get(index);
                drawFace(graphics, LocalAssetManager.getInstance().getTextureLocation(skin.hash(),
                    TextureQuality.PREVIEW), this.skinsX + 2, y + 2);
                name = skin.friendlyName();
            }

            int textX = this.skinsX + 4 + FACE + 4;
            // The name is fitted to the space left of the action button.
            UiText.draw(graphics, this.font, fit(name, actionX() - textX - 4), textX, y + 5, TEXT);

            // Pool rows offer removal and catalog rows offer adding to the pool; the same square
            // handles both in clickSkin.
            String action = this.showPool ? "×" : "+";
            int ax = actionX();
            graphics.fill(ax, y + 3, ax + 12, y + 15, overAction ? 0xFF4080FF : 0xFF3A3B3F);
            UiText.drawCentered(graphics, this.font, action, ax + 6, y + 5, TEXT);
        }
        graphics.disableScissor();
        drawScrollbar(graphics, this.skinsX + this.skinsWidth - 2, count, this.skinsScroll);
    }

    /**
     * The action square is 12 pixels wide, placed 18 pixels in from the column's right edge,
     * leaving room for the scrollbar.
     */
    private int actionX() {
        return this.skinsX + this.skinsWidth - 18;
    }

    private boolean isOverAction(double mouseX, double mouseY, int rowY) {
        return isOver(mouseX, mouseY, actionX(), rowY + 3, 12, 12);
    }

    // Draws the face and then the hat layer of a 64x64 skin over a dark square.
    private void drawFace(GuiGraphicsExtractor graphics, @Nullable Identifier texture, int x, int y) {
        graphics.fill(x, y, x + FACE, y + FACE, 0xFF2A2B2E);
        if (texture == null) {
            return;
        }
        // Both passes take an 8x8 region of a 64x64 texture and scale it to FACE pixels; the
        // second starts at u 40, which holds the hat layer.
        GuiCompat.blit(graphics, texture, x, y, FACE, FACE, 8.0F, 8.0F, 8, 8, 64, 64);
        GuiCompat.blit(graphics, texture, x, y, FACE, FACE, 40.0F, 8.0F, 8, 8, 64, 64);
    }

    @Nullable
    private static Identifier playerSkin(PlayerInfo info) {
        return info.getSkin().body().texturePath();
    }

    /**
     * No scrollbar when everything fits. Example: a track of 144, 8 visible rows and 20 entries
     * gives a thumb of max(8, 144 * 8 / 20) = 57; at the last scroll of 12 it starts at listTop +
     * 87 and ends at the bottom of the track.
     */
    private void drawScrollbar(GuiGraphicsExtractor graphics, int x, int count, int scroll) {
        int rows = visibleRows();
        if (count <= rows) {
            return;
        }
        int track = this.listBottom - this.listTop;
        int thumb = Math.max(8, track * rows / count);
        int top = this.listTop + (track - thumb) * scroll / Math.max(1, count - rows);
        graphics.fill(x, top, x + 2, top + thumb, 0xFF8A8B90);
    }

    private void renderToasts(GuiGraphicsExtractor graphics) {
        // Expired toasts are removed before layout, so the rest move up to close the gap.
        this.toasts.removeIf(ErrorToast::isExpired);
        int x = this.width - MARGIN - 200;
        int top = MARGIN;
        for (ErrorToast toast : this.toasts) {
            toast.render(graphics, x, top);
            top += toast.height() + TOAST_GAP;
        }
    }

    /**
     * Drops characters from the end until the text plus an ellipsis fits; if nothing fits, only
     * the ellipsis is returned, even if it is wider than the room.
     */
    private String fit(String text, int room) {
        if (this.font.width(text) <= room) {
            return text;
        }
        String ellipsis = "…";
        int end = text.length();
        while (end > 0 && this.font.width(text.substring(0, end) + ellipsis) > room) {
            end--;
        }
        return text.substring(0, end) + ellipsis;
    }

    /**
     * The top limit is count minus visible rows, floored at 0. Example: 20 entries with 8 visible
     * allow scrolls 0 to 12, and a list shorter than the view always clamps to 0.
     */
    private int clampScroll(int scroll, int count) {
        return Math.max(0, Math.min(scroll, count - visibleRows()));
    }

    private static boolean isOver(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = GuiCompat.mouseX(event);
        double mouseY = GuiCompat.mouseY(event);
        int button = GuiCompat.mouseButton(event);

        // Only button 1 inside the list band selects rows; every other click goes on to the
        // outside check and the widgets.
        if (button == 1 && mouseY >= this.listTop && mouseY < this.listBottom) {
            // Row offset from the top of the visible window; adding the column's scroll gives the
            // list index, and indexes past the end fall through.
            int row = (int) ((mouseY - this.listTop) / ROW_HEIGHT);
            if (mouseX >= this.playersX && mouseX < this.playersX + this.playersWidth) {
                List<PlayerRow> players = onlinePlayers();
                int index = row + this.playersScroll;
                if (index < players.size()) {
                    UUID id = players.get(index).id();
                    // Toggles the player: remove returns false when the id was not picked, so it
                    // is added instead.
                    if (!this.picked.remove(id)) {
                        this.picked.add(id);
                    }
                    return true;
                }
            } else if (mouseX >= this.skinsX && mouseX < this.skinsX + this.skinsWidth) {
                int index = row + this.skinsScroll;
                if (index < skinRowCount()) {
                    // A click right of the action square, over the scrollbar strip, is consumed
                    // without doing anything.
                    if (mouseX < actionX() + 12) {
                        clickSkin(index, isOverAction(mouseX, mouseY, this.listTop + row * ROW_HEIGHT));
                    }
                    return true;
                }
            }
        }
        // Any click outside the panel closes the screen, including a button 1 click on an empty
        // part of a list band.
        if (!isOver(mouseX, mouseY, this.panelX, this.panelY, this.panelWidth, this.panelHeight)) {
            onClose();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    // The button at the row's end removes a pool skin or adds a local skin to the pool; the rest of
    // the row gives the skin to the picked players.
    private void clickSkin(int index, boolean action) {
        if (this.showPool) {
            var view = view();
            if (view == null || index >= view.pool().size()) {
                return;
            }
            // Pool entries are addressed by name in both requests.
            String name = view.pool().get(index).name();
            if (action) {
                request(ClientNetworkActions.SkinAdminRequest.REMOVE_FROM_POOL, name);
            } else {
                request(ClientNetworkActions.SkinAdminRequest.GIVE_POOL_SKIN, name);
            }
        } else if (index < this.catalog.size()) {
            if (action) {
                addToPool(this.catalog.get(index));
            } else {
                giveCatalogSkin(this.catalog.get(index));
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Wheel up gives a positive deltaY and moves the list up by one row; only the sign is
        // used, so one notch always scrolls one row.
        int step = deltaY > 0 ? -1 : deltaY < 0 ? 1 : 0;
        if (mouseY >= this.listTop && mouseY < this.listBottom) {
            if (mouseX >= this.playersX && mouseX < this.playersX + this.playersWidth) {
                // Scrolling goes to the column under the cursor and is clamped against that
                // column's current length.
                this.playersScroll = clampScroll(this.playersScroll + step, onlinePlayers().size());
                return true;
            }
            if (mouseX >= this.skinsX && mouseX < this.skinsX + this.skinsWidth) {
                this.skinsScroll = clampScroll(this.skinsScroll + step, skinRowCount());
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public void removed() {
        if (this.minecraft != null) {
            MenuGuiScale.leave(this.minecraft, this);
        }
        super.removed();
        // Frees what BlurHandler set up for drawing the blurred parent.
        BlurHandler.cleanup();
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            // Returns to the screen that opened this one instead of closing all screens.
            this.minecraft.gui.setScreen(this.parent);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void extractBlurredBackground(GuiGraphicsExtractor guiGraphics) {
    }
}
