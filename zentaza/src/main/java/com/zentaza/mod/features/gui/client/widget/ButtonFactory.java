package com.zentaza.mod.features.gui.client.widget;

import com.zentaza.mod.Config;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Creates the menu buttons. With Config.ENABLE_STYLED_BUTTONS off, the default Minecraft button
 * style is used; with it on, the styled buttons of this package.
 */
@OnlyIn(Dist.CLIENT)
public class ButtonFactory {

    public static Button createStyled(int x, int y, int width, int height, Component text, Button.OnPress onPress) {
        if (Config.ENABLE_STYLED_BUTTONS.get()) {
            return new StyledButton(x, y, width, height, text, onPress);
        }
        return Button.m_253074_(text, onPress).m_252987_(x, y, width, height).m_253136_();
    }

    /**
     * The main action of a screen (Done, Back, Close). It looks like the other buttons.
     */
    public static Button createPrimary(int x, int y, int width, int height, Component text, Button.OnPress onPress) {
        return createStyled(x, y, width, height, text, onPress);
    }

    /**
     * The tab that is showing is inactive, so it reads as pressed and clicking it again does
     * nothing.
     */
    public static Button createTab(int x, int y, int width, int height, Component text, boolean selected, Button.OnPress onPress) {
        Button tab = createStyled(x, y, width, height, text, onPress);
        tab.f_93623_ = !selected;
        return tab;
    }

    public static Button createRotate(int x, int y, int size, Button.OnPress onPress) {
        return new RotateButton(x, y, size, onPress);
    }
}
