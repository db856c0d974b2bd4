package com.zentaza.mod.client.gui.screen;

import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zentaza.mod.client.api.ClientNetworkActions;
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
import com.zentaza.mod.client.gui.widget.SkinContextMenu;
import com.zentaza.mod.client.gui.widget.SkinEntry;
import com.zentaza.mod.client.gui.widget.SkinListWidget;
import com.zentaza.mod.client.immersive.ImmersiveLayout;
import com.zentaza.mod.client.immersive.ImmersiveMode;
import com.zentaza.mod.client.immersive.ImmersiveOrbit;
import com.zentaza.mod.client.immersive.ImmersiveScreen;
import com.zentaza.mod.client.rendering.CosmeticArmorPreview;
import com.zentaza.mod.client.rendering.CuriosPreview;
import com.zentaza.mod.client.rendering.PlayerModelRenderer;
import com.zentaza.mod.client.rendering.PreviewArmorSilhouette;
import com.zentaza.mod.client.rendering.PreviewEquipment;
import com.zentaza.mod.client.rendering.PreviewPlayerData;
import com.zentaza.mod.client.rendering.WorldArmor;
import com.zentaza.mod.client.rendering.WorldLook;
import com.zentaza.mod.client.rendering.WorldPose;
import com.zentaza.mod.client.services.CapeService;
import com.zentaza.mod.client.services.CooldownService;
import com.zentaza.mod.client.services.LocalAssetManager;
import com.zentaza.mod.client.services.LocalHiddenArmor;
import com.zentaza.mod.client.services.LocalNicknameService;
import com.zentaza.mod.client.services.PlayerAppearanceService;
import com.zentaza.mod.client.services.SkinCapes;
import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.common.data.TextureQuality;
import com.zentaza.mod.config.ClientConfig;
import com.zentaza.mod.networking.SkinAdminClient;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The player skin menu: the library's skins in a list, the selected one on a turnable preview
 * between the action buttons, and Confirm to wear it. A right click on a skin opens its context
 * menu; the star on a tile favourites it; delete mode marks several skins and Confirm deletes them.
 * A click on a piece the player wears hides it from other players or shows it again; files dropped
 * on the menu are imported. From here the nickname dialog, the upload dialog, the cape screen and,
 * for operators, the player skins panel open. In a world the menu is an {@link ImmersiveScreen}:
 * the real player wears the preview, the pieces hidden from others lie on the pedestal at his feet,
 * and dragging turns the view around him.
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
    /** How see-through a piece hidden from other players shows. */
    private static final float GHOST_ALPHA = 0.35F;
    private static final int OUTLINE = 0xFFFFFFFF;
    /** How much a piece on the pedestal grows under the pointer. */
    private static final float HOVER_SCALE = 1.2F;
    /** The armour slots as pieces, head first, and the slots they are worn in. */
    private static final int[] ARMOUR = {LocalHiddenArmor.HEAD, LocalHiddenArmor.CHEST, LocalHiddenArmor.LEGS, LocalHiddenArmor.FEET};
    private static final EquipmentSlot[] WORN_IN = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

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
    /** In immersive mode: the pieces hidden from others, laid at the player's feet, and the drag that turns the view. */
    private final WorldPedestal pedestal = new WorldPedestal();
    private final ImmersiveOrbit orbit = new ImmersiveOrbit();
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
    /** The number of the server's last nickname answer when a name was chosen; -1 while none is awaited. */
    private int nicknameAsked = -1;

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
        // Declared only while the player wants the immersive menu.
        return ImmersiveMode.enabled() ? layout : null;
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

    /** The nickname dialog, with the name shown for the player; a name an admin fixed is only told. */
    private void openNickname() {
        ClientNetworkActions.NicknameAnswer.Outcome fixed = LocalNicknameService.fixedByAdmin();
        if (fixed != null) {
            toast(nicknameRefusal(fixed, 0), ErrorToast.Kind.INFO);
            return;
        }
        String account = LocalNicknameService.accountName();
        String shown = LocalNicknameService.shownName();
        minecraft.gui.setScreen(new NicknameScreen(this, account, shown.equals(account) ? "" : shown, this::chooseNickname));
    }

    /** Sends the chosen name; the server's answer is awaited. */
    private void chooseNickname(String chosen) {
        ClientNetworkActions.NicknameAnswer before = LocalNicknameService.lastAnswer();
        nicknameAsked = before == null ? 0 : before.sequence();
        LocalNicknameService.choose(chosen);
    }

    /** Once the answer to the chosen name came: a refusal is shown. */
    private void showNicknameAnswer() {
        ClientNetworkActions.NicknameAnswer answer = nicknameAsked < 0 ? null : LocalNicknameService.lastAnswer();
        if (answer == null || answer.sequence() <= nicknameAsked) return;
        nicknameAsked = -1;
        Component refusal = nicknameRefusal(answer.outcome(), answer.retryAfterMillis());
        if (refusal != null) toast(refusal, ErrorToast.Kind.ERROR);
    }

    @Nullable
    private static Component nicknameRefusal(ClientNetworkActions.NicknameAnswer.Outcome outcome, long retryAfterMillis) {
        return switch (outcome) {
            case ACCEPTED, UNCHANGED -> null;
            case INVALID -> Component.translatable("zentaza.nickname.invalid");
            case COOLDOWN -> Component.translatable("zentaza.nickname.cooldown", Math.max(1L, (retryAfterMillis + 999) / 1000));
            default -> Component.translatable("zentaza.nickname." + outcome.name().toLowerCase(Locale.ROOT));
        };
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

    /** Dropped files are imported as the upload dialog imports them. */
    @Override
    public void onFilesDrop(List<Path> paths) {
        toasts.addAll(UploadScreen.importSkins(paths));
        reloadSkins(true);
    }

    // Worn pieces

    /**
     * The pieces the player wears, as the preview numbers them: in each armour slot the cosmetic
     * piece over it, else the armour; then the accessories.
     */
    private int[] wornPieces() {
        LocalPlayer player = minecraft.player;
        if (player == null) return new int[0];
        IntStream.Builder pieces = IntStream.builder();
        for (int i = 0; i < ARMOUR.length; i++) {
            if (!CosmeticArmorPreview.cosmeticStack(player, ARMOUR[i]).isEmpty()) pieces.add(LocalHiddenArmor.cosmetic(ARMOUR[i]));
            else if (!player.getItemBySlot(WORN_IN[i]).isEmpty()) pieces.add(ARMOUR[i]);
        }
        return IntStream.concat(pieces.build(), IntStream.of(CuriosPreview.pieces(player))).toArray();
    }

    /**
     * The worn piece under the pointer: in immersive mode under the real pointer, on the pedestal or on the player
     * in the world, once his pose was read this opening.
     */
    private int pieceAt(double mouseX, double mouseY, int[] pieces) {
        if (!ImmersiveMode.running()) return PreviewArmorSilhouette.pieceAt(mouseX, mouseY, pieces);
        if (!WorldArmor.placed(ImmersiveMode.session())) return 0;
        int parked = pedestal.pieceAt(ImmersiveMode.realMouseX(), ImmersiveMode.realMouseY());
        return parked != 0 ? parked : PreviewArmorSilhouette.pieceAt(ImmersiveMode.realMouseX(), ImmersiveMode.realMouseY(), pieces);
    }

    /** A worn piece's stack: the accessory, the cosmetic piece or the armour. */
    private ItemStack stackOf(int piece) {
        LocalPlayer player = minecraft.player;
        if (CuriosPreview.isAccessory(piece)) return CuriosPreview.stack(player, piece);
        if (LocalHiddenArmor.isCosmetic(piece)) return CosmeticArmorPreview.cosmeticStack(player, piece);
        for (int i = 0; i < ARMOUR.length; i++) {
            if (ARMOUR[i] == piece) return player.getItemBySlot(WORN_IN[i]);
        }
        return ItemStack.EMPTY;
    }

    /** Whether other players don't see a worn piece. */
    private boolean hidden(int piece) {
        LocalPlayer player = minecraft.player;
        if (CuriosPreview.isAccessory(piece)) return !CuriosPreview.shown(player, piece);
        if (LocalHiddenArmor.isCosmetic(piece)) return CosmeticArmorPreview.hides(player, piece);
        return (LocalHiddenArmor.inEffect() & piece) != 0;
    }

    /** Lays the pieces hidden from others on the pedestal at the player's feet; a piece shown again rises to the body. */
    private void layPedestal(int[] pieces, int hovered) {
        long now = System.currentTimeMillis();
        float pixelsPerBlock = figureHeight / 1.8F;
        pedestal.update(IntStream.of(pieces).filter(this::hidden).toArray(), pieces.length, pixelsPerBlock * 0.8F,
                pixelsPerBlock * 0.5F, pixelsPerBlock * 2, pixelsPerBlock, minecraft.gameRenderer.mainCamera().getYRot(), now);
        WorldArmor.show(ImmersiveMode.session(), pedestal.laid(hovered, this::stackOf, piece -> false, piece -> ItemStack.EMPTY,
                HOVER_SCALE, 0F, false, now));
    }

    /** Outlines the piece under the pointer, above the menu's picture in immersive mode, where the pedestal is laid too. */
    private void outlineHovered(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int[] pieces = wornPieces();
        int hovered = pieceAt(mouseX, mouseY, pieces);
        if (ImmersiveMode.running() && WorldArmor.placed(ImmersiveMode.session())) layPedestal(pieces, hovered);
        int[] box = hovered == 0 || !ImmersiveMode.running() ? null : pedestal.box(hovered, HOVER_SCALE);
        if (box != null) {
            ImmersiveMode.above(this, () -> {
                graphics.fill(box[0], box[1], box[2], box[1] + 1, OUTLINE);
                graphics.fill(box[0], box[3] - 1, box[2], box[3], OUTLINE);
                graphics.fill(box[0], box[1], box[0] + 1, box[3], OUTLINE);
                graphics.fill(box[2] - 1, box[1], box[2], box[3], OUTLINE);
            });
            return;
        }
        PreviewArmorSilhouette silhouette = hovered == 0 ? null : PreviewArmorSilhouette.of(hovered);
        if (silhouette == null) return;
        int[] ring = silhouette.seen(pieces).ring();
        ImmersiveMode.above(this, () -> {
            for (int i = 0; i < ring.length; i += 2) graphics.fill(ring[i], ring[i + 1], ring[i] + 1, ring[i + 1] + 1, OUTLINE);
        });
    }

    /**
     * Hides a worn piece from other players, or shows it again: an accessory through Curios, a cosmetic
     * piece through Cosmetic Armor Reworked, armour where the server allows it.
     */
    private void hideOrShow(int piece) {
        LocalPlayer player = minecraft.player;
        ClientNetworkActions.ArmorHiding hiding = LocalHiddenArmor.hiding();
        if (CuriosPreview.isAccessory(piece)) {
            CuriosPreview.toggle(player, piece);
        } else if (LocalHiddenArmor.isCosmetic(piece)) {
            CosmeticArmorPreview.toggle(player, piece);
        } else if (hiding != ClientNetworkActions.ArmorHiding.ACTIVE) {
            toast(Component.translatable("zentaza.armor_hiding." + hiding.name().toLowerCase(Locale.ROOT)), ErrorToast.Kind.INFO);
        } else {
            LocalHiddenArmor.toggle(piece);
        }
    }

    // Drawing

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        boolean immersive = ImmersiveMode.running();
        // What other players don't see shows see-through.
        PreviewEquipment.setGhost(LocalHiddenArmor.inEffect() & (LocalHiddenArmor.HEAD | LocalHiddenArmor.CHEST
                | LocalHiddenArmor.LEGS | LocalHiddenArmor.FEET), GHOST_ALPHA);
        if (immersive) {
            // In a world the real player wears the preview; the world shows around the panels.
            WorldPose.play(ImmersiveMode.session(), preview);
            WorldLook.show(ImmersiveMode.session(), this, preview, true);
            for (ImmersiveLayout.Panel panel : ImmersiveMode.panels()) {
                graphics.fill((int) panel.left(), (int) panel.top(), (int) panel.right(), (int) panel.bottom(), 0x60000000);
            }
        } else {
            BlurHandler.blurBehindMenu(graphics);
            graphics.fill(0, 0, width, height, 0x60000000);
            arc.setHighlighted(turning);
            arc.renderRing(graphics, mouseX, mouseY);
            minecraft.gameRenderer.gameRenderState().guiRenderState.submitPicturesInPictureState(new PreviewPicture(preview,
                    previewX, feetY, figureHeight / 1.8F, yaw, mouseX, mouseY, System.nanoTime()));
        }
        outlineHovered(graphics, mouseX, mouseY);
        showNicknameAnswer();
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

    /** The selected skin's live model as a picture in the GUI: its feet, scale and turn, the pointer and the instant. */
    public record PreviewPicture(PreviewPlayerData preview, float feetX, float feetY, float pixelsPerBlock, float yaw,
            float mouseX, float mouseY, long nanos) implements PictureInPictureRenderState {
    }

    /** Draws the preview picture: the player standing on its feet, facing out of the screen at its turn. */
    public static final class PreviewRenderer extends PictureInPictureRenderer<PreviewPicture> {
        @Override
        public Class<PreviewPicture> getRenderStateClass() {
            return PreviewPicture.class;
        }

        @Override
        protected void renderToTexture(PreviewPicture picture, PoseStack poses) {
            FeatureRenderDispatcher features = Minecraft.getInstance().gameRenderer.getFeatureRenderDispatcher();
            float scale = picture.pixelsPerBlock();
            poses.pushPose();
            // GUI units, y down: up is mirrored to the screen's up and the front to the viewer.
            poses.translate(picture.feetX(), picture.feetY(), 0F);
            poses.scale(-scale, -scale, -scale);
            poses.mulPose(Axis.YP.rotationDegrees(picture.yaw()));
            // The head follows the pointer from the height of the eyes.
            PlayerModelRenderer.submitPreview(picture.preview(), poses, features.getSubmitNodeStorage(), picture.nanos(),
                    picture.mouseX(), picture.mouseY(), true, picture.feetX(), picture.feetY() - 1.62F * scale);
            features.renderAllFeatures();
            poses.popPose();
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
        int piece = GuiCompat.mouseButton(event) == 1 ? pieceAt(mouseX, mouseY, wornPieces()) : 0;
        if (piece != 0) {
            hideOrShow(piece);
            return true;
        }
        // In immersive mode dragging turns the view around the player.
        if (GuiCompat.mouseButton(event) == 1 && orbit.press()) return true;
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
        if (orbit.drag()) return true;
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        turning = false;
        orbit.release();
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
        WorldArmor.clear();
        PreviewEquipment.forgetPreview();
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
