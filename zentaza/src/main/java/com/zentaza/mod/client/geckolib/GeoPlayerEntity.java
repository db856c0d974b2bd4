/*
 * Holds the client-side render state for one player and acts as its GeckoLib animatable. The
 * models read its skin location, model variant and animation name, and the cape renderer reads its
 * cape id. Its single controller re-reads the animation name on every predicate call and loops
 * that animation, so a setAnimation call takes effect on the next evaluation. The setters for
 * skin, model and animation replace null with defaults, while resolution, GIF data and cape id may
 * stay null.
 */
package com.zentaza.mod.client.geckolib;

import com.zentaza.mod.util.GifUtil;
import com.zentaza.mod.util.SkinResolution;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.util.GeckoLibUtil;

public class GeoPlayerEntity implements GeoAnimatable {
    
    /**
     * One cache per instance, bound to this object and handed back unchanged by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    
    // Player-specific data
    private ResourceLocation skinLocation;
    /**
     * Same id that setAnimation and the predicate use as their fallback, so an entity starts on
     * the idle loop.
     */
    private String currentAnimation = "animation.player.idle";
    /**
     * GeoPlayerModel picks slim geometry only when this equals "slim" ignoring case; any other
     * string gets the default geometry.
     */
    private String modelName = "slim"; // "slim" or "default"

    private SkinResolution resolution = null;
    /**
     * When null, the cape renderer skips the animated-texture lookup and draws with the model's
     * texture.
     */
    private String capeIdentifier; // Simple string identifier for cape texture lookup
    private GifUtil.GifData gifData = null; // Store GIF data for GIF skins
    
    public GeoPlayerEntity(ResourceLocation skinLocation, String modelName) {
        // A null skin is replaced at construction, so skinLocation starts non-null.
        this.skinLocation = skinLocation != null ? skinLocation : DefaultPlayerSkin.m_118627_(Util.f_137441_);
        this.modelName = modelName != null ? modelName : "slim";
    }
    
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllerRegistrar) {
        // A transition time of 0 ticks makes a change of animation cut over with no blending.
        controllerRegistrar.add(new AnimationController<>(this, "main_controller", 0, this::animationPredicate));
    }
    
    private PlayState animationPredicate(AnimationState<GeoPlayerEntity> animationState) {
        // Set all required data tickets before the controller reads them
        animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(false, false, 0.0f, 0.0f));
        // getTick ignores its argument, so passing null is harmless.
        animationState.setData(DataTickets.TICK, getTick(null));
        // No vanilla entity backs this object, so the ENTITY ticket is filled with null.
        animationState.setData(DataTickets.ENTITY, null); // Will be null for our custom entity
        
        // Set animation based on currentAnimation field
        if (currentAnimation != null && !currentAnimation.isEmpty()) {
            animationState.getController().setAnimation(
                RawAnimation.begin().then(currentAnimation, Animation.LoopType.LOOP)
            );
        } else {
            animationState.getController().setAnimation(
                RawAnimation.begin().then("animation.player.idle", Animation.LoopType.LOOP)
            );
        }
        // CONTINUE keeps the controller running, so the animation plays indefinitely.
        return PlayState.CONTINUE;
    }
    
    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
    
    @Override
    public double getTick(Object animatable) {
        // Use the GUI tick counter when available
        Minecraft mc = Minecraft.m_91087_();
        // When the client object or its field is null, wall-clock time is used instead; for
        // example 1000 ms divided by 50 gives tick 20.0.
        if (mc != null && mc.f_91065_ != null) {
            return mc.f_91065_.m_93079_();
        }
        // Fallback if GUI not available
        return System.currentTimeMillis() / 50.0; // 20 TPS
    }
    
    // Animation control methods
    public void setAnimation(String animationId) {
        // Validate animation ID
        if (animationId == null || animationId.trim().isEmpty()) {
            // Whitespace-only input such as "  " also resets to idle. Other ids are stored as
            // given, without trimming.
            this.currentAnimation = "animation.player.idle"; // Default fallback
        } else {
            this.currentAnimation = animationId;
        }
    }
    
    public String getCurrentAnimation() {
        return this.currentAnimation;
    }
    
    // Player data methods
    public ResourceLocation getSkinLocation() {
        // Defensive null check - prevent crashes
        return this.skinLocation != null ? this.skinLocation : DefaultPlayerSkin.m_118627_(Util.f_137441_);
    }
    
    /**
     * Uses the same null substitution as the constructor, so the getter's own check is a second
     * guard.
     */
    public void setSkinLocation(ResourceLocation skinLocation) {
        this.skinLocation = skinLocation != null ? skinLocation : DefaultPlayerSkin.m_118627_(Util.f_137441_);
    }
    
    public String getModelName() {
        return this.modelName;
    }
    
    public void setModelName(String modelName) {
        this.modelName = modelName != null ? modelName : "slim";
    }

    
    // Resolution methods
    public SkinResolution getResolution() {
        return this.resolution;
    }
    
    public void setResolution(SkinResolution resolution) {
        // May be set to null; nothing in this class reads it apart from the getter.
        this.resolution = resolution;
    }
    
    // GIF methods
    public GifUtil.GifData getGifData() {
        return this.gifData;
    }
    
    public void setGifData(GifUtil.GifData gifData) {
        this.gifData = gifData;
    }
    
    // Cape identifier methods
    public void setCapeIdentifier(String capeIdentifier) {
        // Accepts null, which disables animated cape textures for this entity.
        this.capeIdentifier = capeIdentifier;
    }
    
    public String getCapeId() {
        return this.capeIdentifier;
    }
}
