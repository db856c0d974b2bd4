package com.zentaza.mod.client.compat;

import com.zentaza.mod.common.data.AssetMetadata;
import com.zentaza.mod.common.util.BoundedFileReader;
import com.zentaza.mod.config.ClientConfig;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Puts a model of the library on the local player through Customizable Player Models (CPM), or
 * takes it off again for a plain skin, and records which one is worn. CPM is reached through
 * reflection only.
 */
@OnlyIn(Dist.CLIENT)
public final class CpmModelWorkflow {
    /** The same bound as the previews read model files with. */
    private static final int MAX_MODEL_FILE_BYTES = 32 * 1024 * 1024;
    private static final String API = "com.tom.cpm.api.IClientAPI";

    private CpmModelWorkflow() {
    }

    /**
     * Makes CPM show the model file on the local player and records it as worn.
     *
     * @return false when CPM is missing or could not read or put on the model; nothing is recorded then.
     */
    public static boolean activateModel(AssetMetadata model) {
        if (model == null || !model.isCpmModel() || model.path() == null || !CPMCompatIntegration.isAvailable()) {
            return false;
        }
        try {
            Object api = clientApi();
            byte[] bytes = BoundedFileReader.readBytes(model.path(), MAX_MODEL_FILE_BYTES);
            Object local;
            try (InputStream input = new ByteArrayInputStream(bytes)) {
                local = Class.forName(API).getMethod("loadModel", String.class, InputStream.class)
                        .invoke(api, model.path().getFileName().toString(), input);
            }
            if (local == null) {
                throw new IOException("CPM read no model from " + model.path().getFileName());
            }
            select(api, local);
        } catch (ReflectiveOperationException | IOException | RuntimeException | LinkageError error) {
            ZentaZaInfo.LOGGER.warn("Customizable Player Models could not put on the model {}", model.friendlyName(), error);
            return false;
        }
        ClientConfig config = ClientConfig.getInstance();
        // A model replaces the skin, so no skin is restored over it on the next join.
        config.activeCpmModelHash = model.hash();
        config.activeSkinHash = "";
        config.save();
        return true;
    }

    /** Records a plain skin as worn, first taking off a model this mod put on through CPM. */
    public static void activateSkin(String skinHash) {
        ClientConfig config = ClientConfig.getInstance();
        if (!config.activeCpmModelHash.isEmpty() && CPMCompatIntegration.isAvailable()) {
            try {
                select(clientApi(), null);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                ZentaZaInfo.LOGGER.warn("Customizable Player Models could not take off the model; it may still show", error);
            }
        }
        config.activeSkinHash = skinHash == null ? "" : skinHash;
        config.activeCpmModelHash = "";
        config.save();
    }

    /** CPM's client API, as CpmModelPreview reaches it. */
    private static Object clientApi() throws ReflectiveOperationException {
        Class<?> commonAccessType = Class.forName("com.tom.cpm.shared.MinecraftCommonAccess");
        Object commonAccess = commonAccessType.getMethod("get").invoke(null);
        Object apiManager = commonAccess == null ? null : commonAccessType.getMethod("getApi").invoke(commonAccess);
        Object api = apiManager == null ? null : apiManager.getClass().getMethod("clientApi").invoke(apiManager);
        if (api == null) {
            throw new IllegalStateException("CPM's client API has not started");
        }
        return api;
    }

    /** Puts the loaded model on the local player; null takes CPM's model off. */
    private static void select(Object api, Object localModel) throws ReflectiveOperationException {
        Class<?> localModelType = Class.forName(API + "$LocalModel");
        Class.forName(API).getMethod("setSelectedModel", localModelType).invoke(api, localModel);
    }
}
