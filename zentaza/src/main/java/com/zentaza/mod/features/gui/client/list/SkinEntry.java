package com.zentaza.mod.features.gui.client.list;

import com.zentaza.mod.core.data.SkinData;
import com.zentaza.mod.features.gui.client.screen.PlayerSkinMenuScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One saved skin in the skin list: its display name, with the Mojang name or the local file as a
 * tooltip. Clicking it selects it in the menu.
 */
@OnlyIn(Dist.CLIENT)
public class SkinEntry extends ObjectSelectionList.Entry<SkinEntry> {

    private final PlayerSkinMenuScreen screen;
    private SkinData skinData;

    public SkinEntry(PlayerSkinMenuScreen screen, SkinData skinData) {
        this.screen = screen;
        this.skinData = skinData;
    }

    public SkinData getSkinData() {
        return skinData;
    }

    public void setSkinData(SkinData skinData) {
        this.skinData = skinData;
    }

    /**
     * The name the list is sorted by and the username box shows.
     */
    public String getSortName() {
        return skinData.getDisplayName();
    }

    @Override
    public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovering, float partialTick) {
        int color = skinData.getUsername().startsWith("local_skin:") ? 0x55FF55 : 0xFFFFFF;
        graphics.m_280488_(screen.getFont(), getSortName(), left + 4, top + (height - 8) / 2, color);
        if (hovering) {
            String detail = skinData.getUsername().startsWith("local_skin:") ? "Local skin" : skinData.getUsername();
            screen.setTooltip(Tooltip.m_257550_(Component.m_237113_(detail + " (" + skinData.getModel() + ")")));
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        // Selecting the entry that is already selected does nothing, so it is not applied twice.
        if (screen.getSelectedEntry() != this) {
            screen.setSelectedEntry(this);
            screen.onSkinSelected(this);
        }
        return true;
    }

    @Override
    public Component m_142172_() {
        return Component.m_237113_(getSortName());
    }
}
