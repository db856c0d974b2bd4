// Stand-in for the Customizable Player Models (CPM) mod's client API (com.tom.cpm.api.IClientAPI),
// which the mod reaches by reflection: loads model files, puts one on the local player, and makes
// renderers that draw a model on another mod's model. CPM can't be had here: the stand-in keeps what
// is loaded and worn as data, and its renderer draws nothing.
package com.tom.cpm.api;

import com.mojang.authlib.GameProfile;
import com.tom.cpm.shared.MinecraftClientAccess;
import com.tom.cpm.shared.animation.AnimationEngine;
import com.tom.cpm.shared.animation.AnimationState;
import com.tom.cpm.shared.definition.ModelDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public class IClientAPI {
    /** A model file as read; null when the stream holds nothing. */
    public LocalModel loadModel(String name, InputStream input) throws IOException {
        byte[] bytes = input.readAllBytes();
        if (bytes.length == 0) return null;
        String key = Integer.toHexString(Arrays.hashCode(bytes));
        GameProfile profile = MinecraftClientAccess.get().getPlayerIDObject();
        return new LocalModel() {
            public void startRender() {
            }

            public String getUniqueKey() {
                return key;
            }

            public Object getGameProfile() {
                return profile;
            }
        };
    }

    /** Puts the model on the local player; null takes it off. */
    public void setSelectedModel(LocalModel model) {
        MinecraftClientAccess access = MinecraftClientAccess.get();
        access.getDefinitionLoader().show(access.getPlayerIDObject().id(),
                model == null ? null : new ModelDefinition(model.getUniqueKey()));
    }

    public PlayerRenderer createPlayerRenderer(Class<?> model, Class<?> texture, Class<?> renderType,
            Class<?> buffers, Class<?> profile) {
        return new PlayerRenderer();
    }

    public interface LocalModel {
        void startRender();

        String getUniqueKey();

        Object getGameProfile();
    }

    /** Draws a loaded model on another mod's model, between preRender and postRender. */
    public static class PlayerRenderer {
        private final AnimationState state = new AnimationState();
        private LocalModel localModel;
        private Object renderModel;
        private boolean rendering;

        public void setLocalModel(LocalModel model) {
            localModel = model;
        }

        public void setRenderModel(Object model) {
            renderModel = model;
        }

        public void setRenderType(Function<?, ?> renderType) {
        }

        public AnimationState getAnimationState() {
            return state;
        }

        public void preRender(Object poseStack, AnimationEngine.AnimationMode mode) {
            if (localModel == null || renderModel == null) throw new IllegalStateException("no model to draw");
            localModel.startRender();
            rendering = true;
        }

        /** The texture CPM made for the model, while it renders. */
        public Object getDefaultTexture() {
            return rendering ? Identifier.fromNamespaceAndPath("cpm", "model/" + localModel.getUniqueKey()) : null;
        }

        public void postRender() {
            rendering = false;
        }
    }
}
