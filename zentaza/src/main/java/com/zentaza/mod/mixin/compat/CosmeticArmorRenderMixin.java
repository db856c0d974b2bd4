package com.zentaza.mod.mixin.compat;

import com.zentaza.mod.client.rendering.CosmeticArmorPreview;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Applies Quick Skin's cosmetic-armor hiding when another mod's cosmetic-armour inventory is
 * rendered on a player.
 *
 * <p>The rendering method differs per version of that mod, so the injections are
 * {@code require = 0}: when Cosmetic Armour is absent none of them apply and nothing breaks.
 */
@Pseudo
@Mixin(targets = "lain.mods.cos.impl.client.PlayerRenderHandler")
public abstract class CosmeticArmorRenderMixin {
    /**
     * Redirects Cosmetic Armour's {@code InventoryCosArmor.getStackInSlot} calls, named with the
     * Mojang-mapped {@code ItemStack} descriptor and {@code remap = false}.
     */
    @Redirect(
        method = {
            "handlePreRenderPlayer_High",
            "handleRenderHand_High",
            "handleRenderArm_High",
            "onExtractPlayerRenderState",
            "handlePreRenderPlayer",
            "handleRenderHand",
            "handleRenderArm"
        },
        at = @At(value = "INVOKE", target = "Llain/mods/cos/impl/inventory/InventoryCosArmor;getStackInSlot(I)Lnet/minecraft/world/item/ItemStack;", remap = false),
        require = 0, expect = 0, allow = 4, remap = false
    )
    private ItemStack zentaza$cosmeticUnlessHidden(@Coerce Object armorInventory, final int slot) {
        // Every matched getStackInSlot call becomes CosmeticArmorPreview.drawnCosmetic. The
        // inventory arrives as Object through @Coerce, so Cosmetic Armour classes are never
        // referenced at compile time. allow = 4 caps the matches.
        return CosmeticArmorPreview.drawnCosmetic(armorInventory, slot);
    }

    /** Intermediary-named build: the same accessor reported as {@code class_1799}. */
    @Redirect(
        method = {
            "handlePreRenderPlayer",
            "handleRenderHand",
            "handleRenderArm"
        },
        at = @At(value = "INVOKE", target = "Llain/mods/cos/impl/inventory/InventoryCosArmor;getStackInSlot(I)Lnet/minecraft/class_1799;", remap = false),
        require = 0, expect = 0, allow = 4, remap = false
    )
    private ItemStack zentaza$cosmeticUnlessHiddenIntermediary(@Coerce Object armorInventory, final int slot) {
        // Same redirect for builds whose call returns class_1799. With require = 0 and expect = 0,
        // a descriptor that does not occur matches nothing and raises no error.
        return CosmeticArmorPreview.drawnCosmetic(armorInventory, slot);
    }
}
