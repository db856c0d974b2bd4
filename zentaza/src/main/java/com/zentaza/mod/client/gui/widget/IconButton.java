package com.zentaza.mod.client.gui.widget;

import com.zentaza.mod.client.gui.GuiCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

// Square icon button on the ConfirmButton chrome; shows three loading dots
// instead of the icon while busy.
@OnlyIn(Dist.CLIENT)
public class IconButton extends ConfirmButton {
    // The icon textures are one pixel wider and taller than the icon itself;
    // the scale is chosen from the icon size.
    private static final int ICON_WIDTH = 16;
    private static final int ICON_HEIGHT = 15;
    /**
     * The blit size is texture size times scale, while centering uses the icon size, so the extra
     * texture column and row hang off the right and bottom.
     */
    private static final int TEXTURE_WIDTH = ICON_WIDTH + 1;
    private static final int TEXTURE_HEIGHT = ICON_HEIGHT + 1;

    // A disabled icon is drawn darker.
    private static final float DISABLED_SHADE = .55f;

    // Loading indicator: three 2px dots cycling left to right, replacing the
    // icon while its task runs. Bright dot = current, mid = previous,
    // dim = idle.
    private static final int DOT_SIZE = 2;
    private static final int DOT_GAP = 3;
    private static final long DOT_STEP_MILLIS = 250;
    private static final int DOT_BRIGHT = 0xFFFCFCFC;
    private static final int DOT_MID = 0xFFC8C8C8;
    private static final int DOT_DIM = 0xFF969696;
    private static final int DOT_SHADOW = 0xFF2A2A2A;

    private static final int TOOLTIP_MAX_WIDTH = 170;
    private static final int TOOLTIP_FRAME = 3;
    private static final int TOOLTIP_GAP = 2;

    private boolean loading;
    private Component leftTooltip;
    private Identifier icon;

    private static final int LIP_HEIGHT = 1;

    public IconButton(int x, int y, int size, String icon, Component label, OnPress onPress) {
        super(x, y, size, size, label, onPress);
        setIcon(icon);
    }

    // A thinner lip than the regular button.
    @Override
    protected int lipHeight() { return LIP_HEIGHT; }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    // A tooltip drawn to the button's left instead of the default tooltip.
    public void setTooltipOnLeft(Component tooltip) {
        this.leftTooltip = tooltip;
        // Clears the default tooltip so both are not shown at once.
        setTooltip(null);
    }

    public void renderTooltipOnLeft(GuiGraphicsExtractor guiGraphics, Font font, int mouseX, int mouseY) {
        if (leftTooltip == null || !visible || !isHovered()) return;
        // Wrap width is clamped to 40..170 pixels. With the button at x = 100 it is 100 - 12 = 88.
        int wrap = Math.max(40, Math.min(TOOLTIP_MAX_WIDTH, getX() - TOOLTIP_GAP - 6 - 4));
        List<Component> lines = new ArrayList<>();
        int widest = 0;
        for (FormattedText line : font.getSplitter().splitLines(leftTooltip, wrap, Style.EMPTY)) {
            // Lines are rebuilt as literals, which drops the tooltip's styles.
            lines.add(Component.literal(line.getString()));
            widest = Math.max(widest, font.width(line));
        }
        int rightEdge = getX() - TOOLTIP_GAP - TOOLTIP_FRAME;
        // The tooltip's right side ends TOOLTIP_GAP plus one frame left of the button.
        int left = rightEdge - widest - 4 * TOOLTIP_FRAME;
        GuiCompat.tooltip(guiGraphics, font, lines,
                left, mouseY);
    }

    public void setIcon(String icon) {
        // The name becomes zentaza:textures/gui/icons/<name>.png, so it must contain only
        // characters valid in a resource path.
        String texturePath = "textures/gui/icons/" + icon + ".png";
        this.icon = Identifier.fromNamespaceAndPath("zentaza", texturePath);
    }

    // The centered icon, swapped for the three-dot loader while loading.
    @Override
    protected void renderFaceContents(GuiGraphicsExtractor guiGraphics, int faceTop, int faceBottom) {
        // faceTop moves down when pressed, so the icon sinks with the face.
        int innerLeft = getX() + 2, innerTop = faceTop + LIP_HEIGHT;
        int innerWidth = width - 4;
        int innerHeight = faceBottom - faceTop - LIP_HEIGHT * 2;

        if (loading) {
            renderLoadingDots(guiGraphics, innerLeft, innerTop, innerWidth, innerHeight);
            return;
        }

        // Whole multiples only, and at least 1. A 20-pixel button gives 16 by 15 of inner space
        // and scale 1; a 36-pixel one gives 32 by 31 and scale 2.
        int scale = Math.max(1, Math.min(innerWidth / ICON_WIDTH, innerHeight / ICON_HEIGHT));
        int iconLeft = innerLeft + (innerWidth - ICON_WIDTH * scale) / 2;
        int iconTop = innerTop + (innerHeight - ICON_HEIGHT * scale) / 2;
        int blitWidth = TEXTURE_WIDTH * scale;
        int blitHeight = TEXTURE_HEIGHT * scale;
        float shade = active ? 1f : DISABLED_SHADE;
        // 0.55 of 255 rounds to 140, a grey tint for the disabled icon.
        int channel = Math.round(shade * 255);
        int tint = (0xFF << 24) | (channel << 16) | (channel << 8) | channel;
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, icon, iconLeft, iconTop, 0f, 0f,
                blitWidth, blitHeight, TEXTURE_WIDTH, TEXTURE_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT, tint);
    }

    // Dots with a one-pixel drop shadow.
    private void renderLoadingDots(GuiGraphicsExtractor guiGraphics,
                                   int innerLeft, int innerTop, int innerWidth, int innerHeight) {
        // Three 2-pixel dots and two 3-pixel gaps make 12 pixels.
        int dotsWidth = DOT_SIZE * 3 + DOT_GAP * 2;
        int dotLeft = innerLeft + (innerWidth - dotsWidth) / 2;
        int dotTop = innerTop + (innerHeight - DOT_SIZE) / 2;
        // Steps every 250 ms by the wall clock, so one cycle takes 750 ms and all loading buttons
        // stay in step.
        int bright = (int) (System.currentTimeMillis() / DOT_STEP_MILLIS % 3);
        for (int i = 0; i < 3; i++) {
            int color = i == bright ? DOT_BRIGHT
                    : i == (bright + 2) % 3 ? DOT_MID : DOT_DIM;
            int x = dotLeft + i * (DOT_SIZE + DOT_GAP);
            guiGraphics.fill(x + 1, dotTop + 1, x + DOT_SIZE + 1, dotTop + DOT_SIZE + 1, DOT_SHADOW);
            guiGraphics.fill(x, dotTop, x + DOT_SIZE, dotTop + DOT_SIZE, color);
        }
    }
}
