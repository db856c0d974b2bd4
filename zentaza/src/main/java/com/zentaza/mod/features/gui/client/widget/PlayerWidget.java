package com.zentaza.mod.features.gui.client.widget;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zentaza.mod.client.ClientSkinManager;
import com.zentaza.mod.features.geckolib.client.GeoPlayerEntity;
import com.zentaza.mod.features.geckolib.client.renderer.GeoCapeRenderer;
import com.zentaza.mod.features.geckolib.client.renderer.GeoPlayerRenderer;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;

/**
 * The 3D player preview of the menus, drawn through the GeckoLib player and cape renderers. The
 * previewed look is kept in ClientSkinManager under an id of its own, apart from every real
 * player.
 */
@OnlyIn(Dist.CLIENT)
public class PlayerWidget extends AbstractButton {

    private static final UUID PREVIEW_ID = UUID.nameUUIDFromBytes("zentaza:preview".getBytes(StandardCharsets.UTF_8));
    // A look whose skin has not resolved is applied again every 2 s, at most 3 more times.
    private static final long RETRY_INTERVAL_MS = 2000;
    private static final int MAX_RETRIES = 3;
    private static final float DEGREES_PER_TICK = 2.0f;
    private static final int FULL_BRIGHT = 0xF000F0;

    private final GeoPlayerEntity entity = new GeoPlayerEntity(null, "classic");
    private final GeoPlayerRenderer playerRenderer = new GeoPlayerRenderer();
    private final GeoCapeRenderer capeRenderer = new GeoCapeRenderer();

    private boolean rotating = false;
    private float rotation = 0.0f;

    @Nullable private Button autoModelButton, classicModelButton, slimModelButton;
    @Nullable private Button changeSkinButton;

    // The look being loaded; skinId is null once it resolved or the retries ran out.
    @Nullable private String skinId;
    private String capeId;
    private String model;
    @Nullable private Runnable onLoaded;
    private int retries;
    private long lastAttempt;

    public PlayerWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void toggleRotation() {
        this.rotating = !this.rotating;
    }

    public void setAnimation(String animationName) {
        entity.setAnimation(animationName);
    }

    /**
     * An empty model means automatic: the model ClientSkinManager detected for the preview's skin.
     */
    public void setModel(String model) {
        entity.setModelName(model == null || model.isBlank() ? ClientSkinManager.getInstance().getModelName(PREVIEW_ID) : model);
    }

    public void setHeight(int height) {
        this.f_93619_ = height;
    }

    public void setModelButtons(Button autoButton, Button classicButton, Button slimButton) {
        this.autoModelButton = autoButton;
        this.classicModelButton = classicButton;
        this.slimModelButton = slimButton;
    }

    public void clearModelButtons() {
        this.autoModelButton = null;
        this.classicModelButton = null;
        this.slimModelButton = null;
    }

    public void setChangeSkinButton(Button button) {
        this.changeSkinButton = button;
    }

    /**
     * Applies the look to the preview. A skin still downloading resolves on a later frame; one
     * that has not resolved after 2 s is applied again, up to 3 times. onLoaded runs once the
     * skin resolved.
     */
    public void loadPlayerSkinWithRetry(String skinId, String capeId, String model, @Nullable Runnable onLoaded) {
        this.skinId = skinId;
        this.capeId = capeId;
        this.model = model;
        this.onLoaded = onLoaded;
        this.retries = 0;
        applyLook();
    }

    private void applyLook() {
        this.lastAttempt = System.currentTimeMillis();
        ClientSkinManager.getInstance().applyLook(PREVIEW_ID, skinId, capeId, model);
        entity.setCapeIdentifier(capeId);
        entity.setModelName(ClientSkinManager.getInstance().getModelName(PREVIEW_ID));
    }

    private void checkLoaded() {
        if (skinId == null) return;
        if (ClientSkinManager.getInstance().getSkinLocation(PREVIEW_ID) != null) {
            skinId = null;
            if (onLoaded != null) onLoaded.run();
        } else if (System.currentTimeMillis() - lastAttempt >= RETRY_INTERVAL_MS) {
            if (retries++ < MAX_RETRIES) {
                applyLook();
            } else {
                skinId = null;
            }
        }
    }

    /**
     * On the title and pause screens a click opens the skin menu. In the skin menu it switches
     * between the Wide and Slim models, through the button of the model not in use.
     */
    @Override
    public void m_5691_() {
        if (changeSkinButton != null && changeSkinButton.f_93623_) {
            changeSkinButton.m_5691_();
        } else if (classicModelButton != null && classicModelButton.f_93623_) {
            classicModelButton.m_5691_();
        } else if (slimModelButton != null && slimModelButton.f_93623_) {
            slimModelButton.m_5691_();
        }
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        checkLoaded();
        entity.setSkinLocation(ClientSkinManager.getInstance().getSkinLocation(PREVIEW_ID));
        if (rotating) {
            rotation = (rotation + DEGREES_PER_TICK * partialTick) % 360.0f;
        }

        // The model is 2 blocks tall; it is scaled to the widget's height, feet at its bottom edge.
        float scale = f_93619_ / 2.0f;
        PoseStack poseStack = graphics.m_280168_();
        poseStack.m_85836_();
        poseStack.m_252880_(m_252754_() + f_93618_ / 2.0f, m_252907_() + f_93619_, 100.0f);
        poseStack.m_85841_(scale, -scale, scale);
        poseStack.m_252781_(new Quaternionf().rotateY((float) Math.toRadians(rotation)));
        MultiBufferSource bufferSource = graphics.m_280091_();
        playerRenderer.defaultRender(poseStack, entity, bufferSource, null, null, 0.0f, partialTick, FULL_BRIGHT);
        capeRenderer.defaultRender(poseStack, entity, bufferSource, null, null, 0.0f, partialTick, FULL_BRIGHT);
        graphics.m_280262_();
        poseStack.m_85849_();
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
