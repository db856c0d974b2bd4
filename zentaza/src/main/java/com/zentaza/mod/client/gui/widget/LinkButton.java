/*
 * Implements an image-only button that scales a texture into its bounds and opens a web address
 * when pressed. The label is empty, so the tooltip carries the description.
 */
package com.zentaza.mod.client.gui.widget;

import com.mojang.blaze3d.Blaze3D;
import com.zentaza.mod.client.gui.GuiCompat;

import java.net.URI;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class LinkButton extends Button {
    private final Identifier texture;
    private final int textureWidth;
    private final int textureHeight;

    public LinkButton(
        int x, int y, int width, int height,
        Identifier texture,
        String url, Component tooltip
    ) {
        // A null `url` makes pressing do nothing. `URI.create` throws IllegalArgumentException on
        // a malformed string, and that would escape the press handler.
        super(x, y, width, height, Component.empty(), button -> {if (url != null) openLink(url);}, DEFAULT_NARRATION);
        this.texture = texture;
        // The whole texture is sampled from 0,0 to 256,256 and stretched to the logo area. The
        // image is therefore treated as 256 by 256.
        this.textureWidth = 256;
        this.textureHeight = 256;
        this.setTooltip(Tooltip.create(tooltip));
    }

    @Override
    protected void extractContents(
        GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks
    ) {
        this.extractDefaultSprite(graphics);
        // A 20x20 button draws its logo 16x16 at two pixels in from each edge.
        int padding = 2;
        this.renderLogo(graphics, this.getX() + padding, this.getY() + padding, this.width - padding * 2, this.height - padding * 2);
    }

    protected void renderLogo(
        GuiGraphicsExtractor graphics,
        int x, int y,
        int width, int height
    ) {
        GuiCompat.blit(graphics, this.texture, x, y,  width, height,
            0, 0, this.textureWidth, this.textureHeight,
            this.textureWidth, this.textureHeight
        );
    }

    private static void openLink(String url) {
        Blaze3D.openUri(URI.create(url));
    }

    /** Accept only the left mouse button. */
    @Override
    protected boolean isValidClickButton(MouseButtonInfo buttonInfo) {
        return buttonInfo.button() == 1;
    }
}
