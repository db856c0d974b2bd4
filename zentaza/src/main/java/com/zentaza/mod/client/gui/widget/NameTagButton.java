package com.zentaza.mod.client.gui.widget;

import com.zentaza.mod.client.gui.util.PixelIcon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The skin name drawn as a scaled tag; a pencil appears beside it while the tag is hovered or focused.
 */
@OnlyIn(Dist.CLIENT)
public class NameTagButton extends Button {
    /** The text's draw scale. */
    public static final float SCALE = 1.5F;
    private static final int TAG = 0x40000000;
    private static final int TAG_LIT = 0x80000000;
    private static final int TEXT = 0xFFFFFFFF;
    private static final PixelIcon PENCIL = PixelIcon.PENCIL_COMPACT;
    /** Between the tag's edge and the pencil's body, so the two never touch. */
    private static final int PENCIL_GAP = 4;
    /** The room the pencil adds on the right, once scaled like the text. Always part of the hit
     *  area, so the widget's footprint doesn't change as the pencil shows or hides. */
    public static final int PENCIL_ROOM = PENCIL_GAP + (int) Math.ceil(PENCIL.width() * SCALE);

    private String name = "";
    private int centerX;
    private float top;
    private int textWidth;

    public NameTagButton(OnPress onPress) {
        super(0, 0, 0, 0, Component.empty(), onPress, DEFAULT_NARRATION);
    }

    /**
     * Sets the name and positions the tag; drawing is scaled up around {@code (centerX, top)} and the
     * hit area follows it.
     */
    public void place(Font font, String name, int centerX, float top) {
        // The message is replaced only when the name changes, so repeated calls with the same name
        // leave it alone.
        if (!name.equals(this.name)) {
            this.name = name;
            this.setMessage(Component.literal(name));
        }
        this.centerX = centerX;
        this.top = top;
        int width = font.width(name);
        this.textWidth = width;
        // The hit area reaches past the tag to cover the pencil's room.
        int left = (int) Math.floor(centerX + SCALE * (-(width / 2) - 2));
        this.setX(left);
        this.setY((int) Math.floor(top));
        // This runs to the pencil's right edge: pencilX already includes the gap, and PENCIL_ROOM
        // adds it back along with the scaled width.
        this.width = (pencilX() - PENCIL_GAP + PENCIL_ROOM) - left;
        // The tag is 10 units tall. Taking the ceiling here and the floor of top covers a
        // fractional top.
        this.height = (int) Math.ceil(top + 10 * SCALE) - this.getY();
    }

    /** On `Screen`'s coordinates: the pencil stands a fixed gap past the box's scaled right edge. */
    private int pencilX() {
        // Matches the fill's right edge below. For text width 41 the tag spans -22 to 23.
        return (int) Math.ceil(centerX + SCALE * ((textWidth + 1) / 2 + 2)) + PENCIL_GAP;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        Font font = Minecraft.getInstance().font;
        boolean lit = this.active && this.isHoveredOrFocused();

        // Push and pop bracket the scale, so it does not leak into later drawing.
        graphics.pose().pushMatrix();
        graphics.pose().translate(this.centerX, this.top);
        graphics.pose().scale(SCALE, SCALE);
        graphics.fill(-this.textWidth / 2 - 2, 0, (this.textWidth + 1) / 2 + 2, 10, lit ? TAG_LIT : TAG);
        graphics.text(font, this.name, -this.textWidth / 2, 1, TEXT, false);
        graphics.pose().popMatrix();

        if (lit) {
            // Vertically centred against the scaled tag.
            float pencilTop = this.top + (10 - PENCIL.height()) * SCALE / 2.0F;
            graphics.pose().pushMatrix();
            graphics.pose().translate(pencilX(), pencilTop);
            graphics.pose().scale(SCALE, SCALE);
            PENCIL.draw(graphics, 0, 0);
            graphics.pose().popMatrix();
        }
    }
}
