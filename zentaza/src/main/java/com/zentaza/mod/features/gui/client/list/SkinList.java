package com.zentaza.mod.features.gui.client.list;

import com.zentaza.mod.features.gui.client.screen.PlayerSkinMenuScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The scrolling list of saved skins in the skin menu, one SkinEntry per row. The entries hold the
 * screen themselves.
 */
@OnlyIn(Dist.CLIENT)
public class SkinList extends ObjectSelectionList<SkinEntry> {

    public SkinList(PlayerSkinMenuScreen screen, Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, y + height, itemHeight);
    }

    /**
     * Public here, so the screen can add the entries it builds.
     */
    @Override
    public int m_7085_(SkinEntry entry) {
        return super.m_7085_(entry);
    }

    public void clear() {
        this.m_93516_();
    }

    public void makeVisible(SkinEntry entry) {
        this.m_93494_(entry);
    }
}
