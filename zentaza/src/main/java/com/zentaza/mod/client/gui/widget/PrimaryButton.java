/*
 * Supplies green colours to `StyledButton` through its colour hooks, with lighter face and border
 * shades on hover and a single dark lip colour.
 */
package com.zentaza.mod.client.gui.widget;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Green, for the main action. */
@OnlyIn(Dist.CLIENT)
public class PrimaryButton extends StyledButton {
    public PrimaryButton(int x, int y, int width, int height, Component label, OnPress onPress) {
        super(x, y, width, height, label, onPress);
    }

    /**
     * Only the colours are overridden here, so drawing and layout come entirely from
     * `StyledButton`.
     */
    @Override
    protected int faceColor(boolean hovered) {
        return hovered ? 0xFF48A048 : 0xFF3C8A3C;
    }

    @Override
    protected int borderColor(boolean hovered) {
        return hovered ? 0xFF9AE09A : 0xFF6FCF6F;
    }

    @Override
    protected int lipColor() {
        return 0xFF1E4A1E;
    }
}
