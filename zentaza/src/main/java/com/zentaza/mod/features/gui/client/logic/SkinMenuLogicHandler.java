/*
 * Backs a skin-picker screen with the logic that edits, applies, persists and lists the chosen
 * skin. Each handler builds a new SkinData into currentSkinData from a screen event, commits it
 * through applyAndSaveChanges, and then asks the screen to refresh its widgets and preview. Saved
 * skins are encoded strings in Config.SAVED_SKINS, matched by username without regard to case. Ids
 * beginning "local_skin:" name files in the upload folder keyed by a hash. Searched skins are
 * downloaded on an async thread and become local skins, with screen updates sent back through
 * minecraft.execute, while dropped or chosen PNGs are normalized, written to the upload folder and
 * picked up by a folder scan.
 */
package com.zentaza.mod.features.gui.client.logic;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.zentaza.mod.Config;
import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.client.ClientSkinManager;
import com.zentaza.mod.core.data.SkinData;
import com.zentaza.mod.common.data.SkinResolution;
import com.zentaza.mod.features.appearance.client.SkinSwapper;
import com.zentaza.mod.features.appearance.common.SkinAPI;
import com.zentaza.mod.features.gui.client.list.SkinEntry;
import com.zentaza.mod.features.gui.client.screen.PlayerSkinMenuScreen;
import com.zentaza.mod.features.localstorage.client.HDTextureProcessor;
import com.zentaza.mod.features.localstorage.client.LocalAssetManager;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * One handler serves one screen, and currentSkinData is its only mutable state; handlers replace
 * that field with a new SkinData rather than changing it in place.
 */
public class SkinMenuLogicHandler {

    private final PlayerSkinMenuScreen screen;
    private final Minecraft minecraft;
    /**
     * The skin being edited and previewed; after typing in the username box it can differ from
     * what is saved until applyAndSaveChanges runs.
     */
    private SkinData currentSkinData;

    public SkinMenuLogicHandler(PlayerSkinMenuScreen screen) {
        this.screen = screen;
        this.minecraft = Minecraft.m_91087_();

        // When ACTIVE_SKIN is blank and minecraft.m_91094_() is non-null, the start state is that
        // object's m_92546_() name with model "auto", no cape and no friendly name; otherwise the
        // stored string is decoded, which includes a blank value when m_91094_() is null.
        String initialSkinId = Config.ACTIVE_SKIN.get();
        if (initialSkinId.isBlank() && minecraft.m_91094_() != null) {
            String playerName = minecraft.m_91094_().m_92546_();
            this.currentSkinData = new SkinData(playerName, "auto", "", null);
        } else {
            this.currentSkinData = SkinData.fromString(initialSkinId);
        }
    }

    public SkinData getCurrentSkinData() {
        return currentSkinData;
    }

    /**
     * Central commit step, and a blank username aborts it before anything happens. SkinSwapper is
     * called only when m_91403_() is non-null, but the local apply and the ACTIVE_SKIN write
     * always run, followed by an in-place update of any saved entry with the same username; no new
     * saved entry is ever added here.
     */
    private void applyAndSaveChanges() {
        if (currentSkinData.getUsername().isBlank()) return;

        if (minecraft.m_91403_() != null) {
            SkinSwapper.applySkin(currentSkinData.getUsername(), currentSkinData.getCapeUsername(), currentSkinData.getModel());
        }

        ClientSkinManager.getInstance().applyLookLocally(currentSkinData.getUsername(), currentSkinData.getCapeUsername(), currentSkinData.getModel());

        Config.ACTIVE_SKIN.set(currentSkinData.toEncodedString());
        Config.ACTIVE_SKIN.save();
        updateSavedSkinInConfig(currentSkinData);
    }

    /**
     * A null entry means the selection was cleared: unless the current skin is a local file, the
     * typed username becomes an unsaved draft that keeps the cape, and nothing is written. A
     * non-null entry is committed at once. Both paths then refresh widgets before the preview.
     */
    public void onSkinSelected(@Nullable SkinEntry entry) {
        if (entry == null) {
            if (!currentSkinData.getUsername().startsWith("local_skin:")) {
                currentSkinData = new SkinData(screen.getUsernameBoxValue(), "auto", currentSkinData.getCapeUsername(), null);
            }
        } else {
            this.currentSkinData = entry.getSkinData();
            applyAndSaveChanges();
        }

        screen.updateAllWidgets();
        screen.updatePreviewImmediately();
    }

    public void onUsernameBoxChanged(String username) {
        // Matches on the entry's sort name without regard to case, so typing "steve" selects an
        // entry sorted as "Steve". Selection is skipped when that entry is already selected, so
        // repeated keystrokes on the same name do not save again.
        SkinEntry matchingEntry = screen.findEntry(e -> e.getSortName().equalsIgnoreCase(username));
        if (matchingEntry != null) {
            if (screen.getSelectedEntry() != matchingEntry) {
                screen.setSelectedEntry(matchingEntry);
                onSkinSelected(matchingEntry);
            }
        } else {
            // No match: the text becomes an unsaved draft with model "auto" and the current cape.
            // The preview is only scheduled, and only for non-blank text, while widgets always
            // refresh.
            screen.setSelectedEntry(null);
            currentSkinData = new SkinData(username, "auto", currentSkinData.getCapeUsername(), null);
            if (!username.isBlank()) {
                screen.schedulePreviewUpdate();
            }

            screen.updateAllWidgets();
        }
    }

    public void setModel(String newModel) {
        final String currentModel = currentSkinData.getModel();
        // Nulls become "" so null and "" count as the same model, and the case-insensitive
        // comparison makes "Slim" over "slim" a no-op, as is any change while the username is
        // blank.
        final String normalizedNew = newModel == null ? "" : newModel;
        final String normalizedCurrent = currentModel == null ? "" : currentModel;

        if (currentSkinData.getUsername().isBlank() || normalizedNew.equalsIgnoreCase(normalizedCurrent)) {
            return;
        }

        // The new model is stored as given, so it can be null.
        currentSkinData = new SkinData(currentSkinData.getUsername(), newModel, currentSkinData.getCapeUsername(), currentSkinData.getFriendlyName());

        // The selected list entry is given the edited data so the list matches, but only when its
        // username equals the edited one, leaving an unrelated selection untouched.
        SkinEntry selectedEntry = screen.getSelectedEntry();
        if (selectedEntry != null && selectedEntry.getSkinData().getUsername().equalsIgnoreCase(currentSkinData.getUsername())) {
            selectedEntry.setSkinData(currentSkinData);
        }
        applyAndSaveChanges();

        screen.updateAllWidgets();
        screen.updatePreviewImmediately();
    }

    /**
     * Unlike setModel there is no unchanged or blank check: the cape is always replaced and a
     * commit attempted, and applyAndSaveChanges itself stops on a blank username.
     */
    public void setCape(String capeIdentifier) {
        currentSkinData = new SkinData(currentSkinData.getUsername(), currentSkinData.getModel(), capeIdentifier, currentSkinData.getFriendlyName());

        SkinEntry selectedEntry = screen.getSelectedEntry();
        if (selectedEntry != null && selectedEntry.getSkinData().getUsername().equalsIgnoreCase(currentSkinData.getUsername())) {
            selectedEntry.setSkinData(currentSkinData);
        }
        applyAndSaveChanges();

        screen.updateAllWidgets();
        screen.updatePreviewImmediately();
    }

    /**
     * Does nothing while the screen reports a skin being applied or when the username is blank. An
     * existing entry with the same username is overwritten in place and reselected; a new
     * "local_skin:" id is not added, since local skins enter the list through the upload folder
     * import, and any other new name is fetched asynchronously.
     */
    public void addOrUpdateSkinInList() {
        if (screen.isApplyingSkin() || currentSkinData.getUsername().isBlank()) return;
        List<String> saved = new ArrayList<>(Config.SAVED_SKINS.get());
        SkinData dataToSave = this.currentSkinData;
        int existingIndex = -1;
        for (int i = 0; i < saved.size(); i++) {
            if (SkinData.fromString(saved.get(i)).getUsername().equalsIgnoreCase(dataToSave.getUsername())) {
                existingIndex = i;
                break;
            }
        }
        if (existingIndex != -1) {
            saved.set(existingIndex, dataToSave.toEncodedString());
            Config.SAVED_SKINS.set(saved);
            Config.SAVED_SKINS.save();
            screen.refreshSkinList();
            screen.selectSkinInList(dataToSave.getUsername());
        } else {
            if (dataToSave.getUsername().startsWith("local_skin:")) {
                return;
            }

            // Falls back to the username and is used both in the logs and as the saved file's
            // friendly name.
            final String friendlyName = dataToSave.getFriendlyName() != null ?
                    dataToSave.getFriendlyName() : dataToSave.getUsername();

            ZentaZa.LOGGER.info("Downloading skin for '{}' to save to upload folder...", friendlyName);

            // Store a copy of the searched skin in the upload folder so it becomes a local skin
            SkinAPI.fetchProfile(dataToSave.getUsername()).thenAcceptAsync(profile -> {
                // A null profile ends the task with no log, while a profile whose texture cannot
                // be downloaded logs a warning.
                if (profile != null) {
                    byte[] skinBytes = downloadSkinFromProfile(profile);
                    if (skinBytes != null) {
                        // The id is the SHA-1 hex of the raw texture bytes, so the same texture
                        // always yields the same "local_skin:" id.
                        String hash = DigestUtils.sha1Hex(skinBytes);

                        String detectedModel = extractSkinModel(profile, skinBytes);

                        try {
                            java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(skinBytes);
                            // Unreadable image bytes give a null image, and the texture is still
                            // saved with a null resolution.
                            BufferedImage img = javax.imageio.ImageIO.read(bis);
                            SkinResolution resolution = null;
                            if (img != null) {
                                resolution = SkinResolution.fromDimensions(img.getWidth(), img.getHeight());
                            }
                            LocalAssetManager.INSTANCE.saveTextureToUpload(
                                    hash,
                                    skinBytes,
                                    "skin",
                                    resolution,
                                    friendlyName
                            );

                            final String localSkinId = "local_skin:" + hash;
                            final SkinData newData = new SkinData(
                                    localSkinId,
                                    "auto",
                                    dataToSave.getCapeUsername(),
                                    friendlyName
                            );

                            // Config is read again on this thread instead of reusing the earlier
                            // copy, so entries written while the fetch ran are kept; the new entry
                            // is appended at the end.
                            List<String> currentSaved = new ArrayList<>(Config.SAVED_SKINS.get());
                            currentSaved.add(newData.toEncodedString());
                            Config.SAVED_SKINS.set(currentSaved);
                            Config.SAVED_SKINS.save();

                            ZentaZa.LOGGER.info("Downloaded and saved searched skin '{}' to upload folder as {} with model: {}",
                                    friendlyName, localSkinId, detectedModel);

                            // List updates go back through minecraft.execute because this lambda
                            // runs on an async executor thread rather than the client thread.
                            minecraft.execute(() -> {
                                screen.refreshSkinList();
                                screen.selectSkinInList(localSkinId);
                            });

                        } catch (Exception e) {
                            // Failures from decoding through saving are logged here and not
                            // rethrown, so the future completes normally.
                            ZentaZa.LOGGER.error("Failed to process downloaded skin for '{}'", friendlyName, e);
                        }
                    } else {
                        ZentaZa.LOGGER.warn("Could not download skin texture for: {}", dataToSave.getUsername());
                    }
                }
            });
        }
    }

    /**
     * Takes the first "textures" property, Base64-decodes it to JSON, follows textures.SKIN.url
     * and GETs it with 10000 ms connect and read timeouts. Returns null for a missing property, no
     * SKIN entry, any status other than 200, or any exception, which is logged; the whole body is
     * read into memory.
     */
    private byte[] downloadSkinFromProfile(GameProfile profile) {
        try {
            Property textures = profile.getProperties().get("textures").stream().findFirst().orElse(null);
            if (textures == null) return null;

            // new String without a charset decodes with the platform default.
            String decoded = new String(Base64.getDecoder().decode(textures.getValue()));
            JsonObject json = JsonParser.parseString(decoded).getAsJsonObject();

            if (!json.has("textures") || !json.getAsJsonObject("textures").has("SKIN")) {
                return null;
            }

            String skinUrl = json.getAsJsonObject("textures")
                    .getAsJsonObject("SKIN")
                    .get("url").getAsString();

            java.net.URL url = new java.net.URL(skinUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            if (connection.getResponseCode() != 200) {
                return null;
            }

            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (Exception e) {
            ZentaZa.LOGGER.error("Failed to download skin from profile", e);
            return null;
        }
    }

    /**
     * Resolution order: metadata.model from the same textures JSON, e.g. "slim"; then
     * SkinModelDetector on the pixel bytes; "classic" only when skinBytes is null. A profile
     * lacking metadata falls to detection without logging, and only a parse failure logs a
     * warning.
     */
    private String extractSkinModel(GameProfile profile, byte[] skinBytes) {
        try {
            Property textures = profile.getProperties().get("textures").stream().findFirst().orElse(null);
            if (textures != null) {
                String decoded = new String(Base64.getDecoder().decode(textures.getValue()));
                JsonObject json = JsonParser.parseString(decoded).getAsJsonObject();

                if (json.has("textures") && json.getAsJsonObject("textures").has("SKIN")) {
                    JsonObject skinObj = json.getAsJsonObject("textures").getAsJsonObject("SKIN");

                    if (skinObj.has("metadata") && skinObj.getAsJsonObject("metadata").has("model")) {
                        String model = skinObj.getAsJsonObject("metadata").get("model").getAsString();
                        com.zentaza.mod.ZentaZa.LOGGER.debug("Extracted skin model from GameProfile metadata: {}", model);
                        return model;
                    }
                }
            }
        } catch (Exception e) {
            com.zentaza.mod.ZentaZa.LOGGER.warn("Failed to extract model from GameProfile metadata, falling back to detection", e);
        }

        if (skinBytes != null) {
            String detectedModel = com.zentaza.mod.common.util.SkinModelDetector.detectSkinModel(skinBytes);
            com.zentaza.mod.ZentaZa.LOGGER.debug("Auto-detected skin model from pixels: {}", detectedModel);
            return detectedModel;
        }

        return "classic";
    }

    public void removeSkinFromList(SkinData skinDataToRemove) {
        if (skinDataToRemove == null || skinDataToRemove.getUsername().isBlank()) return;
        // The row index of the skin is recorded before the list is rebuilt so its neighbour can be
        // selected afterwards.
        List<SkinEntry> currentEntries = new ArrayList<>(screen.getSkinList().m_6702_());
        int deletedIndex = -1;
        for (int i = 0; i < currentEntries.size(); i++) {
            if (currentEntries.get(i).getSkinData().getUsername().equalsIgnoreCase(skinDataToRemove.getUsername())) {
                deletedIndex = i;
                break;
            }
        }
        List<String> saved = new ArrayList<>(Config.SAVED_SKINS.get());
        boolean wasRemoved = saved.removeIf(s -> SkinData.fromString(s).getUsername().equalsIgnoreCase(skinDataToRemove.getUsername()));
        // When no saved entry matches, the method stops: no file is deleted and the selection is
        // left alone.
        if (!wasRemoved) return;
        Config.SAVED_SKINS.set(saved);
        Config.SAVED_SKINS.save();
        // Local skins also lose their upload file; only IO_ERROR is reported, and only when
        // f_91074_ is non-null.
        if (skinDataToRemove.getUsername().startsWith("local_skin:")) {
            String hash = skinDataToRemove.getUsername().substring("local_skin:".length());
            LocalAssetManager.DeleteResult result = LocalAssetManager.INSTANCE.deleteLocalAsset(hash);
            if (result == LocalAssetManager.DeleteResult.IO_ERROR && minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_213846_(Component.m_237113_("Error: Could not delete the skin file.").m_130938_(s -> s.m_178520_(0xFF5555)));
            }
        }
        // The removed skin counts as selected if the username box shows its sort name (friendly
        // name, else username) or it is the current skin.
        boolean wasSelected = false;
        String sortName = skinDataToRemove.getFriendlyName() != null ? skinDataToRemove.getFriendlyName() : skinDataToRemove.getUsername();
        if (screen.getUsernameBoxValue().equalsIgnoreCase(sortName)) {
            wasSelected = true;
        }
        if (currentSkinData != null && currentSkinData.getUsername().equalsIgnoreCase(skinDataToRemove.getUsername())) {
            wasSelected = true;
        }
        screen.refreshSkinList();
        // Selection moves to the entry that slid into the deleted slot, clamped to the end:
        // deleting row 4 of 5 leaves 4 rows, and min(4, 3) = 3 picks the new last row. An empty
        // list falls back to the m_91094_() name or "", and a blank name makes applyAndSaveChanges
        // a no-op.
        if (wasSelected && deletedIndex >= 0) {
            List<SkinEntry> newEntries = new ArrayList<>(screen.getSkinList().m_6702_());
            if (!newEntries.isEmpty()) {
                int indexToSelect = Math.min(deletedIndex, newEntries.size() - 1);
                SkinEntry nextEntry = newEntries.get(indexToSelect);
                screen.setSelectedEntry(nextEntry);
                screen.getSkinList().makeVisible(nextEntry);
                currentSkinData = nextEntry.getSkinData();
                applyAndSaveChanges();
                screen.updateAllWidgets();
                screen.updatePreviewImmediately();
            } else {
                screen.setSelectedEntry(null);
                String playerName = minecraft.m_91094_() != null ?
                        minecraft.m_91094_().m_92546_() : "";
                screen.setUsernameBoxValue(playerName);
                currentSkinData = new SkinData(playerName, "auto", currentSkinData.getCapeUsername(), null);
                applyAndSaveChanges();
                screen.updateAllWidgets();
                screen.updatePreviewImmediately();
            }
        }
    }

    /**
     * The hash is whatever follows the first 11 characters, the length of "local_skin:", so
     * callers must pass a local skin.
     */
    public void renameLocalSkin(SkinData skinData, String newFriendlyName) {
        String hash = skinData.getUsername().substring("local_skin:".length());
        LocalAssetManager.RenameResult result = LocalAssetManager.INSTANCE.renameLocalAsset(hash, newFriendlyName);

        // After SUCCESS the config and list are updated even when f_91074_ is null; error
        // messages need f_91074_.
        if (minecraft.f_91074_ == null && result != LocalAssetManager.RenameResult.SUCCESS) return;

        // On SUCCESS only the friendly name changes; the id stays the same, so the rebuilt list
        // can reselect it by that id.
        switch (result) {
            case SUCCESS -> {
                SkinData newData = new SkinData(skinData.getUsername(), skinData.getModel(), skinData.getCapeUsername(), newFriendlyName);
                updateSavedSkinInConfig(newData);
                screen.refreshSkinList();
                screen.selectSkinInList(newData.getUsername());
            }
            case NAME_TAKEN ->
                    minecraft.f_91074_.m_213846_(Component.m_237113_("Error: A skin file with that name already exists.").m_130938_(s -> s.m_178520_(0xFF5555)));
            case INVALID_NAME ->
                    minecraft.f_91074_.m_213846_(Component.m_237113_("Error: The name contains invalid characters or is empty.").m_130938_(s -> s.m_178520_(0xFF5555)));
            case IO_ERROR ->
                    minecraft.f_91074_.m_213846_(Component.m_237113_("Error: Could not rename the file. See logs.").m_130938_(s -> s.m_178520_(0xFF5555)));
            case NOT_FOUND ->
                    minecraft.f_91074_.m_213846_(Component.m_237113_("Error: Could not find the original file.").m_130938_(s -> s.m_178520_(0xFF5555)));
        }
    }

    /**
     * Scans the upload folder and appends each "skin" asset whose id is not yet saved, with model
     * "auto", no cape and the asset's friendly name; this id check is case-sensitive, unlike the
     * other lookups. Config is written once and only when something was added, and the first new
     * skin is selected.
     */
    public void importLocalSkins() {
        List<LocalAssetManager.LocalAsset> newAssets = LocalAssetManager.INSTANCE.scanAndCacheUploads();
        List<String> saved = new ArrayList<>(Config.SAVED_SKINS.get());
        int newSkinsCount = 0;
        String firstNewSkinId = null;
        for (LocalAssetManager.LocalAsset asset : newAssets) {
            if ("skin".equals(asset.type())) {
                String skinId = "local_skin:" + asset.hash();
                if (saved.stream().noneMatch(s -> SkinData.fromString(s).getUsername().equals(skinId))) {
                    SkinData newSkinData = new SkinData(skinId, "auto", "", asset.friendlyName());
                    saved.add(newSkinData.toEncodedString());
                    if (firstNewSkinId == null) {
                        firstNewSkinId = skinId;
                    }
                    newSkinsCount++;

                    com.zentaza.mod.ZentaZa.LOGGER.info("Imported skin '{}' with automatic model detection", asset.friendlyName());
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

    /**
     * Only acts on a draft with no list entry, non-blank username and no apply in progress: it
     * commits the draft and then adds or updates it in the saved list.
     */
    public void savePendingChanges() {
        if (screen.getSelectedEntry() == null && !currentSkinData.getUsername().isBlank() && !screen.isApplyingSkin()) {
            applyAndSaveChanges();
            addOrUpdateSkinInList();
        }
    }

    /**
     * Replaces only the first case-insensitive username match and saves once; with no match
     * nothing is written, so it never adds an entry.
     */
    public void updateSavedSkinInConfig(SkinData skinData) {
        List<String> savedSkins = new ArrayList<>(Config.SAVED_SKINS.get());
        for (int i = 0; i < savedSkins.size(); i++) {
            if (SkinData.fromString(savedSkins.get(i)).getUsername().equalsIgnoreCase(skinData.getUsername())) {
                savedSkins.set(i, skinData.toEncodedString());
                Config.SAVED_SKINS.set(savedSkins);
                Config.SAVED_SKINS.save();
                return;
            }
        }
    }

    public void handleFileDrop(List<Path> paths) {
        // Keeps paths whose name ends in ".png" in any letter case, and returns at once when none
        // remain.
        List<Path> pngFiles = paths.stream()
                .filter(p -> p.toString().toLowerCase().endsWith(".png"))
                .collect(Collectors.toList());
        if (pngFiles.isEmpty()) return;
        Path uploadsDir = LocalAssetManager.INSTANCE.getSkinsUploadDir();
        try {
            // If the upload folder cannot be created the drop is abandoned with no message.
            Files.createDirectories(uploadsDir);
        } catch (IOException e) {
            return;
        }
        int successCount = 0;
        for (Path skinFile : pngFiles) {
            try {
                // ImageIO.read returns null for a format it cannot read, and that null is passed
                // to normalizeSkin unchanged.
                BufferedImage image = ImageIO.read(skinFile.toFile());
                BufferedImage finalImage = HDTextureProcessor.normalizeSkin(image);
                if (finalImage != null) {
                    // Each file keeps its original name in the upload folder, so a file with the
                    // same name there is overwritten.
                    Path targetPath = uploadsDir.resolve(skinFile.getFileName());
                    ImageIO.write(finalImage, "png", targetPath.toFile());
                    successCount++;
                }
            } catch (IOException e) {
                // A failing file is logged and skipped, and the rest of the drop continues.
                ZentaZa.LOGGER.error("Could not process dropped skin file {}: {}", skinFile, e.getMessage());
            }
        }
        // One folder scan imports every file written in this drop.
        if (successCount > 0) {
            importLocalSkins();
        }
    }

    /**
     * Single-file version of the drop: a null normalize result shows the invalid-skin message,
     * while import and the confirmation are deferred through minecraft.execute. An IOException is
     * only logged.
     */
    public void handleFileSelection(Path selectedPath) {
        try {
            BufferedImage image = ImageIO.read(selectedPath.toFile());
            BufferedImage finalImage = HDTextureProcessor.normalizeSkin(image);
            if (finalImage != null) {
                Path uploadsDir = LocalAssetManager.INSTANCE.getSkinsUploadDir();
                Files.createDirectories(uploadsDir);
                Path targetPath = uploadsDir.resolve(selectedPath.getFileName());
                ImageIO.write(finalImage, "png", targetPath.toFile());
                minecraft.execute(() -> {
                    importLocalSkins();
                    if (minecraft.f_91074_ != null) {
                        minecraft.f_91074_.m_213846_(
                                Component.m_237113_("✓ Imported normalized skin: ")
                                        .m_7220_(Component.m_237113_(targetPath.getFileName().toString())
                                                .m_130938_(style -> style.m_178520_(0x55FF55)))
                        );
                    }
                });
            } else {
                sendInvalidSkinMessage();
            }
        } catch (IOException e) {
            ZentaZa.LOGGER.error("Could not copy selected skin file {}", selectedPath, e);
        }
    }

    /**
     * Shown only when f_91074_ is non-null, as with the other error messages.
     */
    private void sendInvalidSkinMessage() {
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_213846_(
                    Component.m_237113_("⚠ Invalid skin image (must follow Minecraft skin format: 64x32, 64x64, or HD resolutions like 512x256, 1024x512, etc.).")
                            .m_130938_(style -> style.m_178520_(0xFFAA00))
            );
        }
    }

}
