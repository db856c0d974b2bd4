/*
 * Keeps the skin menu's current selection as a SkinData and turns actions from
 * PlayerSkinMenuScreen into skin application, config writes and list refreshes. The selection
 * handlers replace currentSkinData and several of them then call applyAndSaveChanges. That method
 * applies the look, stores the encoded selection as ACTIVE_SKIN and rewrites the matching
 * SAVED_SKINS entry. Saved skins live in Config.SAVED_SKINS as encoded strings and are usually
 * matched by username, ignoring case. Dropped or chosen PNG files are normalized by
 * HDTextureProcessor and written into the uploads directory, then importLocalSkins turns new skin
 * assets into "local_skin:"-prefixed saved entries.
 */
package com.zentaza.mod.gui.logic;

import com.zentaza.mod.Config;
import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.SkinSwapper;
import com.zentaza.mod.client.ClientSkinManager;
import com.zentaza.mod.client.LocalSkinManager;
import com.zentaza.mod.gui.PlayerSkinMenuScreen;
import com.zentaza.mod.gui.list.SkinEntry;
import com.zentaza.mod.util.HDTextureProcessor;
import com.zentaza.mod.util.SkinData;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * One instance serves one screen; the screen owns the selection and the widgets, while this class
 * only holds currentSkinData.
 */
public class SkinMenuLogicHandler {

    private final PlayerSkinMenuScreen screen;
    private final Minecraft minecraft;
    /**
     * Replaced with a new SkinData on each change rather than edited in place. A blank username
     * means nothing is chosen, which makes applyAndSaveChanges and addOrUpdateSkinInList return
     * early.
     */
    private SkinData currentSkinData;

    public SkinMenuLogicHandler(PlayerSkinMenuScreen screen) {
        this.screen = screen;
        this.minecraft = Minecraft.m_91087_();
        String initialSkinId = Config.ACTIVE_SKIN.get();
        // With no stored active skin, the name from m_91094_() is used with the slim model, no
        // cape and no friendly name; if m_91094_() is null, the blank string goes to
        // SkinData.fromString instead.
        if (initialSkinId.isBlank() && minecraft.m_91094_() != null) {
            String playerName = minecraft.m_91094_().m_92546_();
            this.currentSkinData = new SkinData(playerName, "slim", "", null);
        } else {
            this.currentSkinData = SkinData.fromString(initialSkinId);
        }
    }

    public SkinData getCurrentSkinData() {
        return currentSkinData;
    }

    /**
     * SkinSwapper is called only when m_91403_() is non-null, while the local apply and the config
     * writes happen in every non-blank case. The last step only rewrites an existing saved entry
     * and never adds one.
     */
    private void applyAndSaveChanges() {
        if (currentSkinData.getUsername().isBlank()) return;

        ZentaZa.LOGGER.info("Applying and saving skin selection: {}", currentSkinData.toEncodedString());
        
        if (minecraft.m_91403_() != null) {
            SkinSwapper.applySkin(
                currentSkinData.getUsername(), 
                currentSkinData.getCapeUsername(), 
                currentSkinData.getModel()
            );
        }

        ClientSkinManager.getInstance().applyLookLocally(
            currentSkinData.getUsername(),
            currentSkinData.getCapeUsername(),
            currentSkinData.getModel()
        );

        Config.ACTIVE_SKIN.set(currentSkinData.toEncodedString());
        Config.ACTIVE_SKIN.save();
        
        updateSavedSkinInConfig(currentSkinData);
    }

    public void onSkinSelected(@Nullable SkinEntry entry) {
        if (entry == null) {
            // With no entry, typed text becomes the username with the slim model, keeping the
            // cape; a current local skin is left as it is. Nothing is applied or saved in this
            // branch.
            if (!currentSkinData.getUsername().startsWith("local_skin:")) {
                this.currentSkinData = new SkinData(screen.getUsernameBoxValue(), "slim", currentSkinData.getCapeUsername(), null);
            }
        } else {
            // Choosing a real entry applies and persists it at once.
            this.currentSkinData = entry.getSkinData();
            applyAndSaveChanges();
        }

        screen.updateAllWidgets();
        screen.updatePreviewImmediately();
    }

    public void onUsernameBoxChanged(String username) {
        // Matches the typed text against each entry's sort name, ignoring case, so typing "Steve"
        // finds an entry named "steve".
        SkinEntry matchingEntry = screen.findEntry(e -> 
            e.getSortName().equalsIgnoreCase(username)
        );

        if (matchingEntry != null) {
            // Skipping the already selected entry stops each keystroke from applying and saving
            // the same skin again.
            if (screen.getSelectedEntry() != matchingEntry) {
                screen.setSelectedEntry(matchingEntry);
                onSkinSelected(matchingEntry);
            }
        } else {
            // With no match the selection is cleared and the model resets to slim. The preview
            // update is only scheduled, and only for non-blank text, and nothing is saved until
            // savePendingChanges.
            screen.setSelectedEntry(null);
            this.currentSkinData = new SkinData(username, "slim", currentSkinData.getCapeUsername(), null);
            if (!username.isBlank()) {
                screen.schedulePreviewUpdate();
            }
            screen.updateAllWidgets();
        }
    }

    public void setModel(String newModel) {
        // A model equal to the current one, ignoring case ("SLIM" against "slim"), returns early,
        // so nothing is re-applied or saved.
        if (currentSkinData.getUsername().isBlank() || newModel.equalsIgnoreCase(currentSkinData.getModel())) {
            return;
        }
        this.currentSkinData = new SkinData(currentSkinData.getUsername(), newModel, currentSkinData.getCapeUsername(), currentSkinData.getFriendlyName());
        
        SkinEntry selectedEntry = screen.getSelectedEntry();
        // The selected entry is updated only when it refers to the same username, so the list
        // shows the new model without a refresh.
        if (selectedEntry != null && selectedEntry.getSkinData().getUsername().equalsIgnoreCase(currentSkinData.getUsername())) {
            selectedEntry.setSkinData(currentSkinData);
        }

        applyAndSaveChanges();
        screen.updateAllWidgets();
        screen.updatePreviewImmediately();
    }

    public void setCape(String capeIdentifier) {
        // Unlike setModel there is no early return, so setting the same cape still applies and
        // saves. With a blank username applyAndSaveChanges does nothing, but the widgets still
        // refresh.
        this.currentSkinData = new SkinData(currentSkinData.getUsername(), currentSkinData.getModel(), capeIdentifier, currentSkinData.getFriendlyName());
        
        SkinEntry selectedEntry = screen.getSelectedEntry();
        if (selectedEntry != null && selectedEntry.getSkinData().getUsername().equalsIgnoreCase(currentSkinData.getUsername())) {
            selectedEntry.setSkinData(currentSkinData);
        }

        applyAndSaveChanges();
        screen.updateAllWidgets();
        screen.updatePreviewImmediately();
    }

    public void addOrUpdateSkinInList() {
        // Skipped while the screen reports that a skin is being applied, and for a blank username.
        if (screen.isApplyingSkin() || currentSkinData.getUsername().isBlank()) {
            return;
        }

        List<String> saved = new ArrayList<>(Config.SAVED_SKINS.get());
        SkinData dataToSave = currentSkinData;
        int existingIndex = -1;
        
        // The first match, ignoring case, wins; any later duplicates are left untouched.
        for (int i = 0; i < saved.size(); i++) {
            if (SkinData.fromString(saved.get(i)).getUsername().equalsIgnoreCase(dataToSave.getUsername())) {
                existingIndex = i;
                break;
            }
        }
        
        if (existingIndex != -1) {
            // Replacing in place keeps the entry's position in the list.
            saved.set(existingIndex, dataToSave.toEncodedString());
        } else {
            // Local skins are only added to the list through importLocalSkins
            if (dataToSave.getUsername().startsWith("local_skin:")) return;
            saved.add(dataToSave.toEncodedString());
        }

        Config.SAVED_SKINS.set(saved);
        Config.SAVED_SKINS.save();
        // The list is rebuilt before selecting, so the selection points at an entry of the new
        // list.
        screen.refreshSkinList();
        screen.selectSkinInList(dataToSave.getUsername());
    }

    public void removeSkinFromList(SkinData skinDataToRemove) {
        if (skinDataToRemove == null || skinDataToRemove.getUsername().isBlank()) {
            return;
        }

        // For a local skin the text after the prefix is passed as the hash to delete the file.
        // Only IO_ERROR is reported, and the config entry is removed whatever the delete result.
        if (skinDataToRemove.getUsername().startsWith("local_skin:")) {
            String hash = skinDataToRemove.getUsername().substring("local_skin:".length());
            LocalSkinManager.DeleteResult result = LocalSkinManager.INSTANCE.deleteLocalAsset(hash);
            if (result == LocalSkinManager.DeleteResult.IO_ERROR && minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_213846_(Component.m_237113_("Error: Could not delete the skin file.").m_130938_(s -> s.m_178520_(0xFF5555)));
            }
        }
        
        List<String> saved = new ArrayList<>(Config.SAVED_SKINS.get());
        if (saved.removeIf(s -> SkinData.fromString(s).getUsername().equalsIgnoreCase(skinDataToRemove.getUsername()))) {
            Config.SAVED_SKINS.set(saved);
            Config.SAVED_SKINS.save();
            screen.refreshSkinList();
            
            // Uses the friendly name when present, else the username. When the box shows the
            // removed skin, the box and current data are cleared, keeping the cape.
            String sortName = skinDataToRemove.getFriendlyName() != null ? skinDataToRemove.getFriendlyName() : skinDataToRemove.getUsername();
            if (screen.getUsernameBoxValue().equalsIgnoreCase(sortName)) {
                screen.setUsernameBoxValue("");
                this.currentSkinData = new SkinData("", "slim", currentSkinData.getCapeUsername(), null);
                screen.updateAllWidgets();
                screen.updatePreviewImmediately();
            }
        }
    }
    
    public void renameLocalSkin(SkinData skinData, String newFriendlyName) {
        // This expects a username that starts with "local_skin:". After SUCCESS the config and
        // list are updated even when f_91074_ is null; error messages need f_91074_.
        String hash = skinData.getUsername().substring("local_skin:".length());
        LocalSkinManager.RenameResult result = LocalSkinManager.INSTANCE.renameLocalAsset(hash, newFriendlyName);
        
        // Without f_91074_, failures return quietly, while SUCCESS still updates the config and
        // list.
        if (minecraft.f_91074_ == null && result != LocalSkinManager.RenameResult.SUCCESS) return;

        switch (result) {
            case SUCCESS -> {
                // Only the friendly name changes, so updateSavedSkinInConfig still finds the entry
                // by its unchanged identifier.
                SkinData newData = new SkinData(skinData.getUsername(), skinData.getModel(), skinData.getCapeUsername(), newFriendlyName);
                updateSavedSkinInConfig(newData);
                screen.refreshSkinList();
                screen.selectSkinInList(newData.getUsername());
            }
            case NAME_TAKEN -> minecraft.f_91074_.m_213846_(Component.m_237113_("Error: A skin file with that name already exists.").m_130938_(s -> s.m_178520_(0xFF5555)));
            case INVALID_NAME -> minecraft.f_91074_.m_213846_(Component.m_237113_("Error: The name contains invalid characters or is empty.").m_130938_(s -> s.m_178520_(0xFF5555)));
            case IO_ERROR -> minecraft.f_91074_.m_213846_(Component.m_237113_("Error: Could not rename the file. See logs.").m_130938_(s -> s.m_178520_(0xFF5555)));
            case NOT_FOUND -> minecraft.f_91074_.m_213846_(Component.m_237113_("Error: Could not find the original file.").m_130938_(s -> s.m_178520_(0xFF5555)));
        }
    }

    public void importLocalSkins() {
        // Only assets whose type is "skin" are used below; any other type is ignored.
        List<LocalSkinManager.LocalAsset> newAssets = LocalSkinManager.INSTANCE.scanAndCacheUploads();
        List<String> saved = new ArrayList<>(Config.SAVED_SKINS.get());
        int newSkinsCount = 0;
        String firstNewSkinId = null;

        for (LocalSkinManager.LocalAsset asset : newAssets) {
            if ("skin".equals(asset.type())) {
                String skinId = "local_skin:" + asset.hash();
                // This duplicate check uses exact equals, unlike the case-insensitive matching
                // elsewhere. Already saved assets are skipped, so running the import again adds
                // nothing.
                if (saved.stream().noneMatch(s -> SkinData.fromString(s).getUsername().equals(skinId))) {
                    SkinData newSkinData = new SkinData(skinId, "slim", "", asset.friendlyName());
                    saved.add(newSkinData.toEncodedString());
                    // Only the first new skin is selected; importing three new files selects the
                    // first in scan order.
                    if (firstNewSkinId == null) firstNewSkinId = skinId;
                    newSkinsCount++;
                }
            }
        }
        if (newSkinsCount > 0) {
            Config.SAVED_SKINS.set(saved);
            Config.SAVED_SKINS.save();
            screen.refreshSkinList();
            if (firstNewSkinId != null) {
                screen.selectSkinInList(firstNewSkinId);
            }
        }
    }
    
    public void savePendingChanges() {
        // Commits a typed username that matches no entry: it runs only with no selected entry, a
        // non-blank username and no apply in progress.
        if (screen.getSelectedEntry() == null && !currentSkinData.getUsername().isBlank() && !screen.isApplyingSkin()) {
            applyAndSaveChanges();
            // Local skins are applied but skip the list step.
            if (!currentSkinData.getUsername().startsWith("local_skin:")) {
                addOrUpdateSkinInList();
            }
        }
    }
    
    public void updateSavedSkinInConfig(SkinData skinData) {
        List<String> savedSkins = new ArrayList<>(Config.SAVED_SKINS.get());
        for (int i = 0; i < savedSkins.size(); i++) {
            // Only the first match is replaced and saved; with no match the config is neither
            // changed nor saved.
            if (SkinData.fromString(savedSkins.get(i)).getUsername().equalsIgnoreCase(skinData.getUsername())) {
                savedSkins.set(i, skinData.toEncodedString());
                Config.SAVED_SKINS.set(savedSkins);
                Config.SAVED_SKINS.save();
                return;
            }
        }
    }
    
    public void handleFileDrop(List<Path> paths) {
        // The extension check ignores case, so "SKIN.PNG" passes.
        List<Path> pngFiles = paths.stream()
                .filter(p -> p.toString().toLowerCase().endsWith(".png"))
                .collect(Collectors.toList());

        if (pngFiles.isEmpty()) return;

        Path uploadsDir = LocalSkinManager.INSTANCE.getSkinsUploadDir();
        try {
            // If the uploads directory can't be created, the whole drop is ignored without a log
            // or message.
            Files.createDirectories(uploadsDir);
        } catch (IOException e) {
            return;
        }

        int successCount = 0;
        for (Path skinFile : pngFiles) {
            try {
                BufferedImage image = ImageIO.read(skinFile.toFile());
                BufferedImage finalImage = HDTextureProcessor.normalizeSkin(image);

                // A null result from normalizeSkin skips the file with no message, unlike
                // handleFileSelection.
                if (finalImage != null) {
                    // The target keeps the dropped file's name, so a file of the same name in the
                    // uploads directory is overwritten.
                    Path targetPath = uploadsDir.resolve(skinFile.getFileName());
                    ImageIO.write(finalImage, "png", targetPath.toFile());
                    successCount++;
                }
            } catch (IOException e) {
                // A failed file is logged and the loop goes on with the rest.
                ZentaZa.LOGGER.error("Could not process dropped skin file {}: {}", skinFile, e.getMessage());
            }
        }

        // The import runs once after the loop, and only if at least one file was written.
        if (successCount > 0) {
            importLocalSkins();
        }
    }

    public void handleFileSelection(Path selectedPath) {
        try {
            BufferedImage image = ImageIO.read(selectedPath.toFile());
            BufferedImage finalImage = HDTextureProcessor.normalizeSkin(image);
            if (finalImage != null) {
                Path uploadsDir = LocalSkinManager.INSTANCE.getSkinsUploadDir();
                Files.createDirectories(uploadsDir);
                Path targetPath = uploadsDir.resolve(selectedPath.getFileName());
                ImageIO.write(finalImage, "png", targetPath.toFile());

                // The import and the chat message go through minecraft.execute, so they run on the
                // client's main thread, while the file write above runs on the calling thread.
                minecraft.execute(() -> {
                    importLocalSkins();
                    if (minecraft.f_91074_ != null) {
                        minecraft.f_91074_.m_213846_(
                            Component.m_237113_("✓ Imported normalized skin: ")
                                .m_7220_(Component.m_237113_(targetPath.getFileName().toString())
                                .m_130938_(s -> s.m_178520_(0x55FF55)))
                        );
                    }
                });
            } else {
                sendInvalidSkinMessage();
            }
        } catch (IOException e) {
            // Read and write failures are only logged; the player gets no message.
            ZentaZa.LOGGER.error("Could not copy selected skin file {}", selectedPath, e);
        }
    }

    private void sendInvalidSkinMessage() {
        // Silent when f_91074_ is null.
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_213846_(Component.m_237113_("⚠ Invalid skin image (must follow Minecraft skin format: 64x32, 64x64, or HD resolutions like 512x256, 1024x512, etc.).")
                    .m_130938_(s -> s.m_178520_(0xFFAA00)));
        }
    }
}
