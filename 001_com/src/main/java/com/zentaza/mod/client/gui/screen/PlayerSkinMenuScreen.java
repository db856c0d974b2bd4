package com.zentaza.mod.client.gui.screen;

import com.mojang.blaze3d.Blaze3D;
import com.zentaza.mod.client.compat.CpmLook;
import com.zentaza.mod.client.compat.CpmModelWorkflow;
import com.zentaza.mod.client.gui.GuiCompat;
import com.zentaza.mod.client.gui.effect.BlurHandler;
import com.zentaza.mod.client.gui.panel.ActionButtonsPanel;
import com.zentaza.mod.client.gui.util.DialogFrame;
import com.zentaza.mod.client.gui.util.MenuGuiScale;
import com.zentaza.mod.client.gui.widget.ConfirmButton;
import com.zentaza.mod.client.gui.widget.ErrorToast;
import com.zentaza.mod.client.gui.widget.NameTagButton;
import com.zentaza.mod.client.gui.widget.PixelIconButton;
import com.zentaza.mod.client.gui.widget.RotationArcWidget;
import com.zentaza.mod.client.gui.widget.SkinBustTextures;
import com.zentaza.mod.client.gui.widget.SkinContextMenu;
import com.zentaza.mod.client.gui.widget.SkinEntry;
import com.zentaza.mod.client.gui.widget.SkinListWidget;
import com.zentaza.mod.client.immersive.ImmersiveLayout;
import com.zentaza.mod.client.immersive.ImmersiveMode;
import com.zentaza.mod.client.immersive.ImmersiveScreen;
import com.zentaza.mod.client.rendering.PreviewPlayerData;
import com.zentaza.mod.client.rendering.WorldLook;
import com.zentaza.mod.client.rendering.WorldPose;
import com.zentaza.mod.client.services.CapeService;
import com.zentaza.mod.client.services.CooldownService;
import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.client.services.LocalNicknameService;
import com.zentaza.mod.client.services.PlayerAppearanceService;
import com.zentaza.mod.client.services.SkinCapes;
import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.common.data.TextureQuality;
import com.zentaza.mod.config.ClientConfig;
import com.zentaza.mod.networking.SkinAdminClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The player skin menu: the library's skins in a list, the selected one on a turnable preview
 * between the action buttons, and Confirm to wear it. A right click on a skin opens its context
 * menu; the star on a tile favourites it; delete mode marks several skins and Confirm deletes them.
 * From here the nickname dialog, the upload dialog, the cape screen and, for operators, the
 * player skins panel open. In a world the menu is an {@link ImmersiveScreen}: the real player
 * wears the preview.
 */
@OnlyIn(Dist.CLIENT)
public class PlayerSkinMenuScreen extends Screen
        implements ImmersiveScreen, MenuGuiScale.Scaled, SkinContextMenu.Actions {
    private static final String SKIN_WEBSITE = "https://laby.net/skins?order=trending_30d";
    private static final String HD_SKIN_WEBSITE = "https://mcskins.top/128x128/";

    private static final int MARGIN = 8;
    private static final int TILE = 36;
    private static final int COLUMNS = 3;
    private static final int TOOL = 18;
    private static final int CONFIRM_WIDTH = 140;
    private static final int CONFIRM_HEIGHT = 22;
    private static final int TOAST_GAP = 4;
    /** The left action column: the icon and room for the websites toggle's shift. */
    private static final int BUTTON_COLUMN = 40;

    /** 9x9 name tag, for the nickname dialog. */
    private static final String[] ICON_TAG = {
        "..#######", ".##.....#", "##..###.#", "#.......#", "##.#####.",
        ".##.....#", "..#######", ".........", "........."
    };
    /** 9x9 players, for the operators' player skins panel. */
    private static final String[] ICON_PLAYERS = {
        ".......##", "..##..###", ".####.###", ".####..#.", "..##.####",
        ".........", ".######..", "########.", "########."
    };

    @Nullable
    private final Screen parent;
    private final PreviewPlayerData preview = new PreviewPlayerData();
    private final SkinContextMenu contextMenu = new SkinContextMenu(this);
    private final List<ErrorToast> toasts = new ArrayList<>();
    /** Skins marked in delete mode, by hash. */
    private final Set<String> marked = new LinkedHashSet<>();

    @Nullable
    private SkinListWidget skinList;
    @Nullable
    private ActionButtonsPanel actionPanel;
    private NameTagButton nameTag;
    private EditBox renameBox;
    private PixelIconButton deleteModeButton;
    private RotationArcWidget arc;
    @Nullable
    private ImmersiveLayout layout;

    @Nullable
    private String selectedHash;
    /** The skin whose name the rename box edits, or null while not renaming. */
    @Nullable
    private String renaming;
    private boolean deleteMode;
    private boolean turning;
    private boolean opened;
    private int yaw;

    private int previewX, feetY, figureHeight;

    public PlayerSkinMenuScreen(@Nullable Screen parent) {
        super(Component.translatable("zentaza.menu.skins"));
        this.parent = parent;
        // In a world the real player is posed from the preview.
        preview.setOwnPose(true);
        // The menu opens on the skin worn.
        String worn = ClientConfig.getInstance().activeCpmModelHash.isEmpty()
                ? ClientConfig.getInstance().activeSkinHash : ClientConfig.getInstance().activeCpmModelHash;
        this.selectedHash = worn.isEmpty() ? null : worn;
    }

    @Override
    protected void init() {
        // The menu runs at the menu scale; removed() gives the player's scale back.
        if (minecraft != null && MenuGuiScale.apply(minecraft)) {
            width = minecraft.getWindow().getGuiScaledWidth();
            height = minecraft.getWindow().getGuiScaledHeight();
        }
        super.init();
        contextMenu.close();

        int listY = MARGIN + TOOL + 4;
        int listHeight = height - listY - MARGIN;
        SkinListWidget previous = skinList;
        skinList = new SkinListWidget(this, minecraft, MARGIN, listY, listHeight, TILE, COLUMNS, false);
        if (previous != null) skinList.continueAnimations(previous);
        addRenderableWidget(skinList);
        int listRight = MARGIN + skinList.getWidth();

        deleteModeButton = addRenderableWidget(new PixelIconButton(MARGIN, MARGIN, TOOL, TOOL, DialogFrame.ICON_BIN,
                Component.translatable("zentaza.context.delete"), b -> setDeleteMode(!deleteMode)));
        deleteModeButton.setTooltip(Tooltip.create(Component.translatable("zentaza.context.delete")));
        PixelIconButton nickname = addRenderableWidget(new PixelIconButton(width - MARGIN - TOOL, MARGIN, TOOL, TOOL,
                ICON_TAG, Component.translatable("zentaza.screen.nickname.title"), b -> openNickname()));
        nickname.setTooltip(Tooltip.create(Component.translatable("zentaza.screen.nickname.title")));
        nickname.active = LocalNicknameService.canChoose();
        if (SkinAdminClient.getInstance().canAdminister()) {
            PixelIconButton admin = addRenderableWidget(new PixelIconButton(width - MARGIN - 2 * TOOL - 4, MARGIN,
                    TOOL, TOOL, ICON_PLAYERS, Component.translatable("zentaza.screen.player_skins.title"),
                    b -> minecraft.gui.setScreen(new PlayerSkinsScreen(this))));
            admin.setTooltip(Tooltip.create(Component.translatable("zentaza.screen.player_skins.title")));
        }

        // The preview stands in the middle of the room right of the list, the confirm bar under it.
        previewX = (listRight + width) / 2;
        int confirmY = height - MARGIN - CONFIRM_HEIGHT;
        feetY = confirmY - 24;
        figureHeight = Math.max(40, Math.min(160, feetY - MARGIN - 30));
        int figureHalf = figureHeight * 3 / 10 + 8;
        int top = feetY - figureHeight;

        nameTag = addRenderableWidget(new NameTagButton(b -> {
            AssetMetadata selected = selected();
            if (selected != null) rename(selected);
        }));
        renameBox = addRenderableWidget(new EditBox(font, previewX - 80, MARGIN + 2, 160, 16,
                Component.translatable("zentaza.context.rename")));
        renameBox.setMaxLength(64);
        renameBox.visible = false;

        arc = new RotationArcWidget(previewX, feetY, figureHalf + 24, !opened);
        opened = true;

        int shoulderY = top + figureHeight / 5;
        ActionButtonsPanel.Layout geometry = new ActionButtonsPanel.Layout(previewX - figureHalf - BUTTON_COLUMN,
                previewX + figureHalf, shoulderY, shoulderY + 30, shoulderY + 60, BUTTON_COLUMN,
                previewX - CONFIRM_WIDTH / 2, confirmY, CONFIRM_WIDTH, CONFIRM_HEIGHT);
        actionPanel = new ActionButtonsPanel(geometry);
        actionPanel.init(this, geometry, new ActionButtonsPanel.ActionCallbacks(this::toggleBodyWidth,
                () -> Blaze3D.openUri(URI.create(SKIN_WEBSITE)), () -> Blaze3D.openUri(URI.create(HD_SKIN_WEBSITE)),
                this::openCapes, this::confirm, () -> minecraft.gui.setScreen(new UploadScreen(this))));

        // The list and the tool row float as one panel in immersive mode.
        layout = new ImmersiveLayout(previewX, feetY, figureHeight / 1.8F, List.of(new ImmersiveLayout.Panel(
                MARGIN - 4, MARGIN - 4, listRight + 4, height - MARGIN + 4)));

        reloadSkins(false);
        setDeleteMode(deleteMode);
        if (renaming != null) startRename(renaming);
    }

    /** Adds a widget drawn over the preview, such as the action buttons. */
    public void registerForegroundControl(AbstractWidget widget) {
        addRenderableWidget(widget);
    }

    public void registerWidget(Button widget) {
        addRenderableWidget(widget);
    }

    public net.minecraft.client.gui.Font getFont() {
        return font;
    }

    @Override
    @Nullable
    public ImmersiveLayout immersiveLayout() {
        return layout;
    }

    // The list

    /** Fills the list from the library, favourites first; with {@code animate} the tiles glide. */
    private void reloadSkins(boolean animate) {
        if (skinList == null) return;
        if (animate) skinList.rememberLayout();
        skinList.clearSkinEntries();
        LocalAssetManager library = LocalAssetManager.getInstance();
        List<AssetMetadata> skins = listed();
        for (AssetMetadata skin : skins) {
            skinList.addSkinEntry(skin);
        }
        if (animate) skinList.animateChanges();
        marked.removeIf(hash -> library.getMetadata(hash) == null);
        if (selectedHash != null && library.getMetadata(selectedHash) == null) selectedHash = null;
        for (SkinEntry entry : skinList.children()) {
            if (entry.getMetadata().hash().equals(selectedHash)) {
                skinList.setSelected(entry);
                skinList.makeVisible(entry);
            }
        }
        showSelected();
    }

    /** The skins in list order: favourites first, each group in the library's order. */
    private static List<AssetMetadata> listed() {
        LocalAssetManager library = LocalAssetManager.getInstance();
        List<AssetMetadata> skins = new ArrayList<>();
        List<AssetMetadata> rest = new ArrayList<>();
        for (AssetMetadata skin : library.getAllSkins()) {
            (library.isFavorite(skin.hash()) ? skins : rest).add(skin);
        }
        skins.addAll(rest);
        return skins;
    }

    @Nullable
    private AssetMetadata selected() {
        return selectedHash == null ? null : LocalAssetManager.getInstance().getMetadata(selectedHash);
    }

    public void onSkinClicked(SkinEntry entry) {
        cancelRename();
        selectedHash = entry.getMetadata().hash();
        showSelected();
    }

    /** Puts the selected skin and its cape on the preview and sets the buttons that follow it. */
    private void showSelected() {
        AssetMetadata skin = selected();
        long now = System.nanoTime();
        if (skin == null) {
            preview.setSkin(null, false, now);
            preview.setCape(null, null, false);
        } else {
            boolean slim = "slim".equals(modelType(skin));
            preview.setSkin(LocalAssetManager.getInstance().getTextureLocation(skin.hash(), TextureQuality.FULL), slim, now);
            String cape = skin.isCpmModel() ? null : SkinCapes.assigned(skin.hash());
            preview.setCape(cape == null || SkinCapes.isNoCape(cape) ? null
                    : CapeService.getInstance().getCapeLocation(null, cape), cape, true);
        }
        if (actionPanel != null) {
            boolean slim = skin != null && "slim".equals(modelType(skin));
            actionPanel.updateBodyWidth(slim, Component.translatable(slim ? "zentaza.preview.model.slim"
                    : "zentaza.preview.model.wide"), skin != null && !skin.isCpmModel());
        }
        if (nameTag != null) {
            nameTag.visible = skin != null && renaming == null;
            nameTag.place(font, skin == null ? "" : skin.friendlyName(), previewX, MARGIN + 2);
        }
    }

    /** The chosen arm width, else the file's own; anything but slim is classic. */
    private static String modelType(AssetMetadata skin) {
        String chosen = LocalAssetManager.getInstance().getSkinModelPreference(skin.hash());
        if (chosen == null || "auto".equalsIgnoreCase(chosen)) chosen = skin.skinModel();
        return chosen != null && "slim".equals(chosen.toLowerCase(Locale.ROOT)) ? "slim" : "classic";
    }

    // The action buttons

    private void toggleBodyWidth() {
        AssetMetadata skin = selected();
        if (skin == null || skin.isCpmModel()) return;
        LocalAssetManager.getInstance().setSkinModelPreference(skin.hash(),
                "slim".equals(modelType(skin)) ? "classic" : "slim");
        showSelected();
    }

    private void openCapes() {
        AssetMetadata skin = selected();
        if (skin != null && !skin.isCpmModel()) minecraft.gui.setScreen(new CapeSelectionScreen(this, skin.hash()));
    }

    private void openNickname() {
        minecraft.gui.setScreen(new NicknameScreen(this, LocalNicknameService.accountName(),
                LocalNicknameService.nickname(), LocalNicknameService::choose));
    }

    /** Wears the selected skin; in delete mode, deletes the marked ones instead. */
    private void confirm() {
        if (deleteMode) {
            deleteSkins(List.copyOf(marked));
            setDeleteMode(false);
            return;
        }
        AssetMetadata skin = selected();
        if (skin == null) return;
        CooldownService cooldown = CooldownService.getInstance();
        if (!minecraft.hasSingleplayerServer() && cooldown.isCooldownActive()) {
            toast(Component.translatable("zentaza.fan.cooldown", Math.max(1L, cooldown.getRemainingCooldownSeconds())),
                    ErrorToast.Kind.INFO);
            return;
        }
        if (!wear(skin)) {
            toast(Component.translatable("zentaza.error.cpm_select_failed"), ErrorToast.Kind.ERROR);
            return;
        }
        onClose();
    }

    /**
     * Puts a skin on as the favourites fan does: a model through CPM, a plain skin through the
     * appearance service with its cape and elytra. Kept in the config, so the next join wears it.
     */
    private boolean wear(AssetMetadata skin) {
        UUID self = minecraft.player == null ? null : minecraft.player.getUUID();
        PlayerAppearanceService appearance = PlayerAppearanceService.getInstance();
        if (skin.isCpmModel()) {
            if (!CpmModelWorkflow.activateModel(skin)) return false;
            SkinCapes.wearNone(self);
            if (self != null && appearance.hasOwnActiveSkin(self)) appearance.applySkin(self, "", null);
        } else {
            // Keeps the skin as the worn one in the config.
            CpmModelWorkflow.activateSkin(skin.hash());
            if (self != null) appearance.applySkin(self, "local_skin:" + skin.hash(), modelType(skin));
            SkinCapes.wear(skin.hash(), self);
        }
        return true;
    }

    // The context menu and the favourite star

    public void openSkinContextMenu(AssetMetadata metadata, int mouseX, int mouseY) {
        cancelRename();
        String cape = SkinCapes.assigned(metadata.hash());
        ClientConfig config = ClientConfig.getInstance();
        contextMenu.open(metadata, config.enablePlayerOwnSkinSystem && metadata.hash().equals(config.playerOwnSkinHash),
                LocalAssetManager.getInstance().isFavorite(metadata.hash()), cape != null && !SkinCapes.isNoCape(cape),
                mouseX, mouseY, width, height);
    }

    public void closeSkinContextMenu() {
        contextMenu.close();
    }

    @Override
    public void toggleFavorite(AssetMetadata metadata) {
        LocalAssetManager library = LocalAssetManager.getInstance();
        boolean favourite = !library.isFavorite(metadata.hash());
        library.setFavorite(metadata.hash(), favourite);
        reloadSkins(true);
        if (favourite && skinList != null) skinList.celebrateFavorite(metadata.hash());
    }

    @Override
    public void rename(AssetMetadata metadata) {
        selectedHash = metadata.hash();
        reloadSkins(false);
        startRename(metadata.hash());
    }

    @Override
    public void assignCape(AssetMetadata metadata) {
        minecraft.gui.setScreen(new CapeSelectionScreen(this, metadata.hash()));
    }

    @Override
    public void removeCape(AssetMetadata metadata) {
        SkinCapes.assign(metadata.hash(), null);
        wearCapeIfWorn(metadata.hash());
        reloadSkins(false);
    }

    @Override
    public void delete(AssetMetadata metadata) {
        deleteSkins(List.of(metadata.hash()));
    }

    /** After a skin's cape changed: the worn skin puts its new cape on at once. */
    static void wearCapeIfWorn(String skinHash) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (skinHash.equals(ClientConfig.getInstance().activeSkinHash)) {
            SkinCapes.wear(skinHash, minecraft.player == null ? null : minecraft.player.getUUID());
        }
    }

    // Renaming

    private void startRename(String hash) {
        AssetMetadata skin = LocalAssetManager.getInstance().getMetadata(hash);
        if (skin == null) return;
        renaming = hash;
        renameBox.setValue(skin.friendlyName());
        renameBox.visible = true;
        nameTag.visible = false;
        setFocused(renameBox);
    }

    private void cancelRename() {
        if (renaming == null) return;
        renaming = null;
        renameBox.visible = false;
        setFocused(null);
        showSelected();
    }

    private void commitRename() {
        String hash = renaming;
        if (hash == null) return;
        LocalAssetManager.RenameResult result = LocalAssetManager.getInstance().rename(hash, renameBox.getValue());
        if (result != LocalAssetManager.RenameResult.SUCCESS) {
            toast(Component.translatable("zentaza.rename." + result.name().toLowerCase(Locale.ROOT)), ErrorToast.Kind.ERROR);
            return;
        }
        cancelRename();
        reloadSkins(true);
    }

    // Deleting

    public boolean isDeleteMode() {
        return deleteMode;
    }

    public boolean isMarkedForDeletion(AssetMetadata metadata) {
        return marked.contains(metadata.hash());
    }

    public void toggleMarkedForDeletion(AssetMetadata metadata) {
        if (!marked.remove(metadata.hash())) marked.add(metadata.hash());
    }

    /** In delete mode a click marks a tile, and Confirm turns red and deletes the marked skins. */
    private void setDeleteMode(boolean on) {
        deleteMode = on;
        if (!on) marked.clear();
        deleteModeButton.setDanger(on);
        if (actionPanel != null) {
            actionPanel.setUploadAvailable(!on);
            if (actionPanel.getConfirmButton() instanceof ConfirmButton confirm) {
                confirm.setDanger(on);
                confirm.setMessage(Component.translatable(on ? "zentaza.context.delete" : "zentaza.button.confirm"));
            }
        }
    }

    /**
     * Deletes skins from the library. When the worn skin goes, the look moves on to the next
     * listed skin, or is remembered while CPM's model is the look.
     */
    private void deleteSkins(List<String> hashes) {
        if (hashes.isEmpty() || skinList == null) return;
        ClientConfig config = ClientConfig.getInstance();
        LocalAssetManager library = LocalAssetManager.getInstance();
        skinList.prepareDeparture(hashes);
        boolean wornDeleted = false;
        for (String hash : hashes) {
            boolean worn = hash.equals(config.activeSkinHash) || hash.equals(config.activeCpmModelHash);
            if (library.delete(hash)) {
                wornDeleted |= worn;
            } else {
                AssetMetadata left = library.getMetadata(hash);
                toast(Component.translatable("zentaza.delete.failed", left == null ? hash : left.friendlyName()),
                        ErrorToast.Kind.ERROR);
            }
        }
        reloadSkins(true);
        SkinDeletionLook.Outcome outcome = SkinDeletionLook.decide(wornDeleted,
                CpmLook.owner() == CpmLook.Owner.CPM_MODEL, listed());
        AssetMetadata next = outcome.next();
        switch (outcome.action()) {
            case WEAR -> {
                if (next != null) wear(next);
            }
            case REMEMBER -> {
                config.activeSkinHash = next == null ? "" : next.hash();
                config.save();
            }
            case NONE -> {
            }
        }
    }

    private void toast(Component message, ErrorToast.Kind kind) {
        toasts.add(new ErrorToast(message, kind));
    }

    // Drawing

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        boolean immersive = ImmersiveMode.running();
        if (immersive) {
            // In a world the real player wears the preview.
            WorldPose.play(ImmersiveMode.session(), preview);
            WorldLook.show(ImmersiveMode.session(), this, preview, true);
        } else {
            BlurHandler.blurBehindMenu(graphics);
            graphics.fill(0, 0, width, height, 0x60000000);
            arc.setHighlighted(turning);
            arc.renderRing(graphics, mouseX, mouseY);
            drawFigure(graphics);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        if (actionPanel != null) actionPanel.renderLeftTooltips(graphics, font, mouseX, mouseY);
        contextMenu.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        toasts.removeIf(ErrorToast::isExpired);
        int top = MARGIN + TOOL + 4;
        for (ErrorToast toast : toasts) {
            toast.render(graphics, width - MARGIN - ErrorToast.WIDTH, top);
            top += toast.height() + TOAST_GAP;
        }
    }

    /** The selected skin standing on the arc, drawn in software at the preview's turn. */
    private void drawFigure(GuiGraphicsExtractor graphics) {
        AssetMetadata skin = selected();
        if (skin == null) return;
        int drawnWidth = figureHeight / 2;
        int scale = Math.max(1, Math.round(minecraft.getWindow().getGuiScale()));
        int pixelWidth = Math.min(512, drawnWidth * scale);
        int pixelHeight = Math.min(1024, figureHeight * scale);
        Identifier body = skin.isCpmModel()
                ? SkinBustTextures.getModelBody(skin.hash(), skin.path(), pixelWidth, pixelHeight, yaw)
                : SkinBustTextures.getBody(skin.hash(), preview.isSlim(), pixelWidth, pixelHeight, yaw);
        if (body != null) {
            GuiCompat.blit(graphics, body, previewX - drawnWidth / 2, feetY - figureHeight, drawnWidth, figureHeight,
                    0, 0, pixelWidth, pixelHeight, pixelWidth, pixelHeight);
        }
    }

    // Input

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The context menu lies over everything, so it sees the click first.
        if (contextMenu.mouseClicked(event, doubleClick)) return true;
        double mouseX = GuiCompat.mouseX(event);
        double mouseY = GuiCompat.mouseY(event);
        if (renaming != null && !renameBox.isMouseOver(mouseX, mouseY)) commitRename();
        if (super.mouseClicked(event, doubleClick)) return true;
        // Dragging on the arc or the figure turns the preview.
        if (GuiCompat.mouseButton(event) == 1 && !ImmersiveMode.running() && (arc.isOnArc(mouseX, mouseY)
                || Math.abs(mouseX - previewX) < figureHeight / 4.0 && mouseY > feetY - figureHeight && mouseY < feetY)) {
            turning = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (turning) {
            yaw = Math.floorMod(yaw + (int) Math.round(dragX * 2), 360);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        turning = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (renaming != null) {
            int key = GuiCompat.keyCode(event);
            if (key == 40 || key == 88) {
                commitRename();
                return true;
            }
            if (key == 41) {
                cancelRename();
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        if (minecraft != null) MenuGuiScale.restore(minecraft);
        WorldLook.end();
        super.removed();
        BlurHandler.cleanup();
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void extractBlurredBackground(GuiGraphicsExtractor graphics) {
    }
}
