/*
 * Acts as a GeckoLib animatable with no world entity behind it, carrying the skin texture, model
 * name, animation name and optional extras for whatever renders it. registerControllers attaches a
 * single controller. Its predicate fills the animation state with fixed entity data and the
 * current tick, then loops whatever currentAnimation holds. Constructor and setters replace null
 * or blank input with defaults, so skin, model name and animation are never null.
 */
package com.zentaza.mod.features.geckolib.client;

import com.zentaza.mod.common.data.SkinResolution;
import com.zentaza.mod.features.animation.util.GifUtil;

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

    private final AnimatableInstanceCache cache;
    private ResourceLocation skinLocation;
    private String currentAnimation = "animation.player.idle";
    private String modelName = "classic";
    /**
     * May stay null, since nothing here supplies a default; the same holds for the cape identifier
     * and gifData.
     */
    private SkinResolution resolution = null;
    private String capeIdentifier;
	private GifUtil.GifData gifData = null;


    public GeoPlayerEntity(ResourceLocation skinLocation, String modelName) {
        this.cache = GeckoLibUtil.createInstanceCache(this);
        // A null skin falls back to DefaultPlayerSkin for Util.f_137441_, the same fallback the
        // getter and setter use.
        this.skinLocation = skinLocation != null ? skinLocation : DefaultPlayerSkin.m_118627_(Util.f_137441_);
        this.modelName = modelName != null ? modelName : "classic";
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllerRegistrar)
	{
        controllerRegistrar.add(new AnimationController<>(this, "main_controller", 0, this::animationPredicate));
    }

    private PlayState animationPredicate(AnimationState<GeoPlayerEntity> animationState)
	{
	
		// No entity exists, so the state gets model data built from false and zero values, a null
		// entity, and the tick from getTick.
		animationState.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(false, false, 0, 0));
		animationState.setData(DataTickets.TICK, getTick(null));
		animationState.setData(DataTickets.ENTITY, null);
        
		
        if (currentAnimation != null && !currentAnimation.isEmpty())
		{
            // The animation is set on every predicate call in LOOP mode, so a new currentAnimation
            // is picked up on the next update.
            animationState.getController().setAnimation(RawAnimation.begin().then(currentAnimation, Animation.LoopType.LOOP));
        }
		else
		{
            animationState.getController().setAnimation(RawAnimation.begin().then("animation.player.idle", Animation.LoopType.LOOP));
        }
		
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache()
	{
        return cache;
    }

    /**
     * The argument is ignored. When the client value is unavailable it falls back to wall-clock
     * time at 50 ms per tick; 1000 ms gives 20.0.
     */
    public double getTick(Object o)
	{
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91065_ != null)
		{
            return mc.f_91065_.m_93079_();
        }
        return System.currentTimeMillis() / 50.0;
    }

    public void setAnimation(String animationName)
	{
        // Null, empty or whitespace-only names become the idle animation. Other names are stored
        // untrimmed, so " wave " keeps its spaces.
        if (animationName == null || animationName.trim().isEmpty())
		{
            this.currentAnimation = "animation.player.idle";
        }
		else
		{
            this.currentAnimation = animationName;
        }
    }

    public String getCurrentAnimation()
	{
        return currentAnimation;
    }

    public ResourceLocation getSkinLocation()
	{
        return skinLocation != null ? skinLocation : DefaultPlayerSkin.m_118627_(Util.f_137441_);
    }

    public void setSkinLocation(ResourceLocation skinLocation)
	{
        this.skinLocation = skinLocation != null ? skinLocation : DefaultPlayerSkin.m_118627_(Util.f_137441_);
    }

    public String getModelName()
	{
        return modelName;
    }

    public void setModelName(String modelName)
	{
        this.modelName = modelName != null ? modelName : "classic";
    }

    public SkinResolution getResolution()
	{
        return resolution;
    }

    public void setResolution(SkinResolution resolution)
	{
        this.resolution = resolution;
    }

    public GifUtil.GifData getGifData() {
        return gifData;
    }

    public void setGifData(GifUtil.GifData gifData) {
        this.gifData = gifData;
    }
	
	public void setCapeIdentifier(String capeIdentifier)
	{
		this.capeIdentifier = capeIdentifier;
	}
	
	public String getCapeId()
	{
		return capeIdentifier;
	}
	
}
