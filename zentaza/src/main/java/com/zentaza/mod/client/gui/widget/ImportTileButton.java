package com.zentaza.mod.client.gui.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** The whole drop zone as one button; only right clicks press it. */
@OnlyIn(Dist.CLIENT)
public class ImportTileButton extends Button {
    public ImportTileButton(int x, int y, int width, int height, OnPress onPress) {
        super(x, y, width, height, Component.translatable("zentaza.button.import_skin"), onPress, DEFAULT_NARRATION);
    }

    /** Moves the zone vertically and resizes it, keeping at least one pixel of height. */
    public void setBounds(int y, int height) {
        this.setY(y);
        // A zero or negative height is raised to 1, so the zone always keeps a drawable, clickable
        // area.
        this.height = Math.max(1, height);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        // The hover look is shown only while the button is active, so a disabled zone draws as
        // idle.
        ImportZone.draw(graphics, Minecraft.getInstance().font, this.getX(), this.getY(), this.width, this.height, Component.translatable("zentaza.dropzone.skins.main"), Component.translatable("zentaza.dropzone.skins.click"), this.isHovered() && this.active);
    }

    /** Accept only the right mouse button. */
    @Override
    protected boolean isValidClickButton(MouseButtonInfo buttonInfo) {
        // Left clicks (button 0) never reach onPress; only button 1 does.
        return buttonInfo.button() == 1;
    }
}
