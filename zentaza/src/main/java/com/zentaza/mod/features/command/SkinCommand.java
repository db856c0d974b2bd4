/*
 * Registers a client-side "skin" command tree and a "reloadskin" shortcut with a Brigadier
 * dispatcher. Each branch runs a static handler that reads its arguments from the command context.
 * The set, save, clear and reload handlers share state through Config: ACTIVE_SKIN holds one
 * encoded SkinData string, and SAVED_SKINS holds a list of such strings matched by username
 * without regard to case. Applying or clearing a look always calls SkinSwapper first and
 * ClientSkinManager second. Most debug handlers query the animation, asset, monitor or cache
 * managers and report what they find, while reset, cache clear and refresh change state.
 */
package com.zentaza.mod.features.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.zentaza.mod.Config;
import com.zentaza.mod.client.ClientSkinManager;
import com.zentaza.mod.common.data.AnimationMetadata;
import com.zentaza.mod.core.data.SkinData;
import com.zentaza.mod.features.animation.client.AnimatedTextureManager;
import com.zentaza.mod.features.appearance.common.SkinAPI;
import com.zentaza.mod.features.localstorage.client.LocalAssetManager;
import com.zentaza.mod.features.networking.server.ServerAnimationCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Forge OnlyIn annotation limits this class to the client distribution, so its handlers can
 * use Minecraft client singletons such as the current user and the client level.
 */
@OnlyIn(Dist.CLIENT)
public class SkinCommand {
    /**
     * The lambda runs again on each suggestion request, so the suggestions always reflect the
     * animation ids present at that moment, not those present at class load.
     */
    private static final SuggestionProvider<CommandSourceStack> ANIMATION_IDS_SUGGESTIONS = (ctx, builder) ->
            SharedSuggestionProvider.m_82981_(Arrays.stream(com.zentaza.mod.features.animation.client.AnimatedTextureManager.getAllAnimationIds()), builder);
    /**
     * These are only tab-completion hints, because the argument is a plain string and any value is
     * passed through; when the model is omitted, the handlers substitute "auto".
     */
    private static final SuggestionProvider<CommandSourceStack> MODEL_SUGGESTIONS = (ctx, builder) ->
            SharedSuggestionProvider.m_82967_(new String[]{"default", "slim"}, builder);
    private static final SuggestionProvider<CommandSourceStack> PLAYER_NAMES_SUGGESTIONS = (ctx, builder) ->
            SharedSuggestionProvider.m_82970_(ctx.getSource().m_5982_(), builder);

    /**
     * Each optional trailing argument has its own executes call, so set and save work with one,
     * two or three arguments, for example "skin set Steve", "skin set Steve slim" or "skin set
     * Steve slim Alex". A cape username can only be given after a model.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.m_82127_("skin")
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("username", StringArgumentType.string())
                                        .suggests(PLAYER_NAMES_SUGGESTIONS)
                                        .executes(ctx -> setSkin(ctx, Optional.empty(), Optional.empty()))
                                        .then(Commands.m_82129_("model", StringArgumentType.string())
                                                .suggests(MODEL_SUGGESTIONS)
                                                .executes(ctx -> setSkin(ctx, Optional.of(StringArgumentType.getString(ctx, "model")), Optional.empty()))
                                                .then(Commands.m_82129_("capeUsername", StringArgumentType.string())
                                                        .suggests(PLAYER_NAMES_SUGGESTIONS)
                                                        .executes(ctx -> setSkin(ctx,
                                                                Optional.of(StringArgumentType.getString(ctx, "model")),
                                                                Optional.of(StringArgumentType.getString(ctx, "capeUsername")))))))
                        )
                        .then(Commands.m_82127_("clear")
                                .executes(SkinCommand::clearSkin)
                        )
                        .then(Commands.m_82127_("reload")
                                .executes(SkinCommand::reloadSkin)
                        )
                        .then(Commands.m_82127_("save")
                                .then(Commands.m_82129_("username", StringArgumentType.string())
                                        .suggests(PLAYER_NAMES_SUGGESTIONS)
                                        .executes(ctx -> saveSkin(ctx, Optional.empty(), Optional.empty()))
                                        .then(Commands.m_82129_("model", StringArgumentType.string())
                                                .suggests(MODEL_SUGGESTIONS)
                                                .executes(ctx -> saveSkin(ctx, Optional.of(StringArgumentType.getString(ctx, "model")), Optional.empty()))
                                                .then(Commands.m_82129_("capeUsername", StringArgumentType.string())
                                                        .suggests(PLAYER_NAMES_SUGGESTIONS)
                                                        .executes(ctx -> saveSkin(ctx,
                                                                Optional.of(StringArgumentType.getString(ctx, "model")),
                                                                Optional.of(StringArgumentType.getString(ctx, "capeUsername")))))))
                        )
                        .then(Commands.m_82127_("debug")
                                .then(Commands.m_82127_("stats")
                                        .executes(SkinCommand::showStats)
                                )
                                .then(Commands.m_82127_("reset")
                                        .executes(SkinCommand::resetStats)
                                )
                                .then(Commands.m_82127_("cache")
                                        .then(Commands.m_82127_("clear")
                                                .executes(SkinCommand::clearCache)
                                        )
                                )
                                .then(Commands.m_82127_("clientanimations")
                                        .executes(SkinCommand::debugClientAnimations)
                                )
                                .then(Commands.m_82127_("memory")
                                        .executes(SkinCommand::debugMemory)
                                )
                                .then(Commands.m_82127_("cape")
                                        // For current player
                                        .executes(SkinCommand::debugCurrentPlayerCape)
                                        // For other players (with autocomplete)
                                        .then(Commands.m_82129_("playerName", StringArgumentType.string())
                                                .suggests(PLAYER_NAMES_SUGGESTIONS)
                                                .executes(SkinCommand::debugPlayerCape))
                                )
                                .then(Commands.m_82127_("refresh")
                                        .then(Commands.m_82129_("animationId", StringArgumentType.string())
                                                .suggests(ANIMATION_IDS_SUGGESTIONS)
                                                .executes(SkinCommand::refreshAnimation)))
                                .then(Commands.m_82127_("localcache")
                                        .executes(SkinCommand::debugLocalCache))
                                .then(Commands.m_82127_("servercache")
                                        .executes(SkinCommand::debugServerAnimationCache)
                                )
                        )
        );

        // A top-level alias that runs the same handler as "skin reload", so it behaves the same
        // way in every case.
        dispatcher.register(Commands.m_82127_("reloadskin")
                .executes(SkinCommand::reloadSkin)
        );
    }

    /**
     * Applies the chosen look right away, makes it the persisted active skin, and then inserts or
     * replaces its entry in the saved list, so set also serves as the way to update a saved skin.
     */
    private static int setSkin(CommandContext<CommandSourceStack> context, Optional<String> modelOpt, Optional<String> capeUsernameOpt) {
        String username = StringArgumentType.getString(context, "username");
        String model = modelOpt.orElse("auto");
        String capeUsername = capeUsernameOpt.orElse("");
        // The fourth SkinData constructor argument is passed as null on this path; only username,
        // model and cape username come from the command.
        SkinData skinData = new SkinData(username, model, capeUsername, null);
        context.getSource().m_288197_(() -> Component.m_237113_("Applying skin: " + skinData.toEncodedString()), true);
        com.zentaza.mod.features.appearance.client.SkinSwapper.applySkin(skinData.getUsername(), skinData.getCapeUsername(), skinData.getModel());
        ClientSkinManager.getInstance().applyLookLocally(skinData.getUsername(), skinData.getCapeUsername(), skinData.getModel());
        // ACTIVE_SKIN is written after the look is applied, and save() is called straight after
        // set() so the value persists beyond the in-memory config.
        Config.ACTIVE_SKIN.set(skinData.toEncodedString());
        Config.ACTIVE_SKIN.save();
        // Copies the configured list so entries can be added or replaced before the result is
        // written back with set().
        List<String> saved = new ArrayList<>(Config.SAVED_SKINS.get());
        // Matching ignores case, so with "Steve" already saved, "skin set steve slim" takes the
        // else branch and replaces the stored entry rather than adding a second one.
        if (saved.stream().noneMatch(s -> SkinData.fromString(s).getUsername().equalsIgnoreCase(username))) {
            saved.add(skinData.toEncodedString());
            Config.SAVED_SKINS.set(saved);
            Config.SAVED_SKINS.save();
            context.getSource().m_288197_(() -> Component.m_237113_("Added '" + username + "' to saved skins."), false);
        } else {
            // Every entry whose username matches is replaced by the new encoded string, and all
            // other entries keep their position and text.
            List<String> updatedList = saved.stream().map(s -> {
                SkinData sd = SkinData.fromString(s);
                if (sd.getUsername().equalsIgnoreCase(username)) {
                    return skinData.toEncodedString();
                }
                return s;
            }).collect(Collectors.toList());
            Config.SAVED_SKINS.set(updatedList);
            Config.SAVED_SKINS.save();
        }
        // Returns 1 on every path, because this handler has no failure case once Brigadier has
        // parsed the username.
        return 1;
    }
    /**
     * Clears both the swapper and the client manager for the local user's UUID, then empties
     * ACTIVE_SKIN; SAVED_SKINS is left unchanged.
     */
    private static int clearSkin(CommandContext<CommandSourceStack> context) {
        context.getSource().m_288197_(() -> Component.m_237113_("Resetting to default skin."), true);
        com.zentaza.mod.features.appearance.client.SkinSwapper.clearSkin();
        ClientSkinManager.getInstance().clearSkin(Minecraft.m_91087_().m_91094_().m_240411_());
        Config.ACTIVE_SKIN.set("");
        Config.ACTIVE_SKIN.save();
        return 1;
    }
    /**
     * Re-reads ACTIVE_SKIN rather than taking arguments, so it repeats whatever set or clear last
     * persisted.
     */
    private static int reloadSkin(CommandContext<CommandSourceStack> context) {
        SkinData activeSkin = SkinData.fromString(Config.ACTIVE_SKIN.get());
        String username = activeSkin.getUsername();
        // A blank username in the stored skin takes the reset path, which has the same steps as
        // clearSkin except that ACTIVE_SKIN is not rewritten.
        if (!username.isBlank()) {
            context.getSource().m_288197_(() -> Component.m_237113_("Reloading skin: " + activeSkin.toEncodedString()), true);
            // Drops the SkinAPI cache entry for this username before re-applying, so the apply
            // calls that follow do not reuse that cached entry.
            SkinAPI.clearCache(username);
            com.zentaza.mod.features.appearance.client.SkinSwapper.applySkin(activeSkin.getUsername(), activeSkin.getCapeUsername(), activeSkin.getModel());
            ClientSkinManager.getInstance().applyLookLocally(activeSkin.getUsername(), activeSkin.getCapeUsername(), activeSkin.getModel());
        } else {
            context.getSource().m_288197_(() -> Component.m_237113_("Resetting to default skin."), true);
            com.zentaza.mod.features.appearance.client.SkinSwapper.clearSkin();
            ClientSkinManager.getInstance().clearSkin(Minecraft.m_91087_().m_91094_().m_240411_());
        }
        return 1;
    }
    /**
     * Unlike setSkin, this only adds to SAVED_SKINS: it neither applies the look nor touches
     * ACTIVE_SKIN.
     */
    private static int saveSkin(CommandContext<CommandSourceStack> context, Optional<String> modelOpt, Optional<String> capeUsernameOpt) {
        String username = StringArgumentType.getString(context, "username");
        String model = modelOpt.orElse("auto");
        String capeUsername = capeUsernameOpt.orElse("");
        SkinData skinData = new SkinData(username, model, capeUsername, null);
        List<String> saved = new ArrayList<>(Config.SAVED_SKINS.get());
        // Uses the same case-insensitive username test as setSkin, but an existing entry is a
        // refusal here, and the handler returns 0 to report failure.
        if (saved.stream().anyMatch(s -> SkinData.fromString(s).getUsername().equalsIgnoreCase(username))) {
            context.getSource().m_81352_(Component.m_237113_("'" + username + "' is already in the saved list. Use /skin set to update it."));
            return 0;
        }
        saved.add(skinData.toEncodedString());
        Config.SAVED_SKINS.set(saved);
        Config.SAVED_SKINS.save();
        context.getSource().m_288197_(() -> Component.m_237113_("Saved '" + skinData.toEncodedString() + "' to skin list."), true);
        return 1;
    }

    // --- Debug Commands ---
    private static int showStats(CommandContext<CommandSourceStack> context) {
        // The chat line is only a notice; the statistics themselves are written by
        // SkinLoadingMonitor.printStatistics.
        context.getSource().m_288197_(() -> Component.m_237113_("Displaying skin loading statistics in log..."), true);
        com.zentaza.mod.util.SkinLoadingMonitor.printStatistics();
        return 1;
    }
    private static int resetStats(CommandContext<CommandSourceStack> context) {
        com.zentaza.mod.util.SkinLoadingMonitor.resetStatistics();
        context.getSource().m_288197_(() -> Component.m_237113_("Reset skin loading statistics."), true);
        return 1;
    }
    private static int clearCache(CommandContext<CommandSourceStack> context) {
        // Clears every SkinAPI cache entry, unlike reloadSkin, which clears only the active
        // username.
        SkinAPI.clearAllCache();
        context.getSource().m_288197_(() -> Component.m_237113_("Cleared all cached skin profiles."), true);
        return 1;
    }

    // --- Animation Debug Commands ---
    private static int debugClientAnimations(CommandContext<CommandSourceStack> context) {
        context.getSource().m_288197_(() -> Component.m_237113_("--- Client Animation Debug ---"), false);
        context.getSource().m_288197_(() -> Component.m_237113_("Active animations: " + AnimatedTextureManager.getActiveCount()), false);
        // Integer division truncates toward zero, so 5,500,000 bytes becomes 5,371 KB and then 5
        // MB, and anything under 1,048,576 bytes shows as 0.
        long memoryUsageMB = AnimatedTextureManager.getEstimatedMemoryUsage() / 1024 / 1024;
        context.getSource().m_288197_(() -> Component.m_237113_("Memory usage: ~" + memoryUsageMB + " MB"), false);
        String[] animationIds = AnimatedTextureManager.getAllAnimationIds();
        if (animationIds.length > 0) {
            context.getSource().m_288197_(() -> Component.m_237113_("Live Animation States:"), false);
            for (String id : animationIds) {
                // Ids that return null from getAnimation are skipped silently, so fewer state
                // lines than ids may be printed.
                AnimatedTextureManager.AnimationState state = AnimatedTextureManager.getAnimation(id);
                if (state != null) {
                    // The string is built outside the message lambda because captured locals must
                    // be effectively final, and info is a fresh variable on each loop pass.
                    String info = String.format("  ID: %s | Frame: %d/%d | Valid: %s", id, state.getCurrentFrame(), state.getFrameCount(), state.isValid());
                    context.getSource().m_288197_(() -> Component.m_237113_(info), false);
                }
            }
        } else {
            context.getSource().m_288197_(() -> Component.m_237113_("No animations are currently active."), false);
        }
        return 1;
    }
    /**
     * Shows the animation estimate against the configured ANIMATION_MEMORY_LIMIT_MB, followed by
     * JVM heap figures from Runtime.
     */
    private static int debugMemory(CommandContext<CommandSourceStack> context) {
        long animationMemoryMB = AnimatedTextureManager.getEstimatedMemoryUsage() / 1024 / 1024;
        long memoryLimit = Config.ANIMATION_MEMORY_LIMIT_MB.get();
        context.getSource().m_288197_(() -> Component.m_237113_("--- Memory Debug ---"), false);
        context.getSource().m_288197_(() -> Component.m_237113_(String.format("Animation Memory: %d MB / %d MB", animationMemoryMB, memoryLimit)), false);
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory() / 1024 / 1024;
        long freeMemory = runtime.freeMemory() / 1024 / 1024;
        // Used memory is derived from total and free after each has already been rounded down to
        // whole MB, so it can differ by one from the figure computed in bytes.
        long usedMemory = totalMemory - freeMemory;
        context.getSource().m_288197_(() -> Component.m_237113_(String.format("JVM Memory: %d MB Used / %d MB Total", usedMemory, totalMemory)), false);
        return 1;
    }

    /**
     * Always targets the local user's UUID and always returns 1; the detailed output goes wherever
     * debugPlayerCapeAnimation writes it.
     */
    private static int debugCurrentPlayerCape(CommandContext<CommandSourceStack> context) {
        UUID playerUuid = Minecraft.m_91087_().m_91094_().m_240411_();
        context.getSource().m_288197_(() -> Component.m_237113_("Debugging current player cape. Check console for details."), true);
        ClientSkinManager.getInstance().debugPlayerCapeAnimation(playerUuid);
        return 1;
    }

    private static int debugPlayerCape(CommandContext<CommandSourceStack> context) {
        String playerName = StringArgumentType.getString(context, "playerName");

        // Find the player in the client's player list
        if (Minecraft.m_91087_().f_91073_ != null) {
            for (AbstractClientPlayer player : Minecraft.m_91087_().f_91073_.m_6907_()) {
                // Names are compared without regard to case, and the first player that matches is
                // used, after which the method returns at once.
                if (player.m_7755_().getString().equalsIgnoreCase(playerName)) {
                    context.getSource().m_288197_(() -> Component.m_237113_("Debugging cape for " + playerName + ". Check console."), true);
                    ClientSkinManager.getInstance().debugPlayerCapeAnimation(player.m_20148_());
                    return 1;
                }
            }
        }

        // Reached when no listed player matches the name, or when the field checked above is null;
        // the handler returns 0.
        context.getSource().m_81352_(Component.m_237113_("Player '" + playerName + "' not found."));
        return 0;
    }

    /**
     * The command result mirrors the manager's boolean: 1 with a success message, or 0 with a
     * failure message.
     */
    private static int refreshAnimation(CommandContext<CommandSourceStack> context) {
        String animationId = StringArgumentType.getString(context, "animationId");

        boolean success = com.zentaza.mod.features.animation.client.AnimatedTextureManager.refreshAnimation(animationId);

        if (success) {
            context.getSource().m_288197_(() ->
                    Component.m_237113_("Successfully refreshed animation: " + animationId), true);
        } else {
            context.getSource().m_81352_(
                    Component.m_237113_("Failed to refresh animation: " + animationId));
        }
        return success ? 1 : 0;
    }

    /**
     * Lists each asset found by discoverLocalAssets with two coloured statuses: texture is green
     * OK or red MISSING, and metadata is green OK or grey N/A.
     */
    private static int debugLocalCache(CommandContext<CommandSourceStack> context) {
        context.getSource().m_288197_(() -> Component.m_237113_("--- Client Local Data Cache ---"), false);

        // An empty discovery result returns 1 straight after the header, so a lack of assets is
        // not reported as a command failure.
        List<LocalAssetManager.LocalAsset> assets = LocalAssetManager.INSTANCE.discoverLocalAssets();
        if (assets.isEmpty()) {
            context.getSource().m_288197_(() -> Component.m_237113_("No local assets found in uploads directory."), false);
            return 1;
        }

        context.getSource().m_288197_(() -> Component.m_237113_("Checking status of local assets..."), false);
        for (LocalAssetManager.LocalAsset asset : assets) {
            String hash = asset.hash();
            boolean textureCached = LocalAssetManager.INSTANCE.hasTexture(hash);
            // Metadata counts as cached whenever getAnimationMetadata returns any non-null value
            // for the hash.
            boolean metadataCached = LocalAssetManager.INSTANCE.getAnimationMetadata(hash) != null;

            Component textureStatus = Component.m_237113_(textureCached ? "OK" : "MISSING")
                    .m_130948_(Style.f_131099_.m_131140_(textureCached ? ChatFormatting.GREEN : ChatFormatting.RED));
            Component metadataStatus = Component.m_237113_(metadataCached ? "OK" : "N/A")
                    .m_130948_(Style.f_131099_.m_131140_(metadataCached ? ChatFormatting.GREEN : ChatFormatting.GRAY));

            // Only the first eight characters of each hash are shown, followed by an ellipsis.
            String message = String.format("  %s (%s...): Texture: ", asset.friendlyName(), hash.substring(0, 8));

            // Builds the line by appending the styled components to the plain prefix, so only the
            // status words carry colour.
            context.getSource().m_288197_(() ->
                    Component.m_237113_(message)
                            .m_7220_(textureStatus)
                            .m_7220_(Component.m_237113_(" | Metadata: "))
                            .m_7220_(metadataStatus), false);
        }
        return 1;
    }
    /**
     * Reads the shared ServerAnimationCache singleton and prints one line per cached metadata
     * entry, giving a shortened hash and the frame count.
     */
    private static int debugServerAnimationCache(CommandContext<CommandSourceStack> context) {
        // If the source returns null here, the handler reports a failure and returns 0 before it
        // touches the cache.
        if (context.getSource().m_81377_() == null) {
            context.getSource().m_81352_(Component.m_237113_("This command must be run on the server or by an operator."));
            return 0;
        }

        ServerAnimationCache cache = ServerAnimationCache.getInstance();
        // Works from the map returned by getMetadataCacheView; the size printed below comes from
        // the same map that is then iterated.
        Map<String, AnimationMetadata> cacheView = cache.getMetadataCacheView();

        context.getSource().m_288197_(() -> Component.m_237113_("--- Server Animation Metadata Cache ---"), false);

        if (cacheView.isEmpty()) {
            context.getSource().m_288197_(() -> Component.m_237113_("Cache is currently empty."), false);
        } else {
            context.getSource().m_288197_(() -> Component.m_237113_("Found " + cacheView.size() + " cached metadata entries:"), false);
            cacheView.forEach((hash, metadata) -> {
                // As in the local cache listing, each hash is cut to its first eight characters,
                // with frameCount taken from the metadata record.
                String info = String.format("  Hash: %s... | Frames: %d", hash.substring(0, 8), metadata.frameCount());
                context.getSource().m_288197_(() -> Component.m_237113_(info), false);
            });
        }
        return 1;
    }


}
