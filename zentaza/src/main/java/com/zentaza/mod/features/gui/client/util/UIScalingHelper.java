/*
 * Takes a fresh snapshot of the window's GUI scale and scaled size on every request, and derives a
 * layout factor, a width class and a text-quality flag from them. The percentage helpers build a
 * new snapshot on each call, so their values follow window resizes.
 */
package com.zentaza.mod.features.gui.client.util;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

public class UIScalingHelper {

    public enum ScreenSize {
        SMALL, MEDIUM, LARGE, XLARGE
    }

    public static class ScalingInfo {
        public final int scaledWidth;
        public final int scaledHeight;
        public final int guiScale;
        public final float scaleFactor;
        public final ScreenSize screenSize;
        public final boolean useHighQualityText;
        public final float fontScale; // Всегда 1.0f

        private ScalingInfo(Minecraft mc) {
            Window window = mc.m_91268_();
            // The returned scale is stored as guiScale. A value of 1 or 2 turns on
            // useHighQualityText.
            this.guiScale = window.m_85385_(mc.f_91066_.m_231928_().m_231551_(), mc.m_91390_());
            this.scaledWidth = window.m_85445_();
            this.scaledHeight = window.m_85446_();
            
            float widthScale = this.scaledWidth / 1920.0f;
            float heightScale = this.scaledHeight / 1080.0f;
            // Scaled against 1920x1080 using the smaller ratio, so content fits both axes. For
            // example, 1280x540 gives min(0.667, 0.5) = 0.5.
            this.scaleFactor = Math.min(widthScale, heightScale);
            this.screenSize = determineScreenSize(this.scaledWidth);
            this.useHighQualityText = this.guiScale <= 2;
            this.fontScale = calculateFontScale();
        }
        
        // Возвращаем фиксированный масштаб
        private float calculateFontScale() {
            return 1.0f;
        }

        /**
         * Uses the scaled width, not the physical pixel width. For example, 1600 falls in MEDIUM.
         */
        private ScreenSize determineScreenSize(int width) {
            if (width < 1366) return ScreenSize.SMALL;
            if (width < 1920) return ScreenSize.MEDIUM;
            if (width < 2560) return ScreenSize.LARGE;
            return ScreenSize.XLARGE;
        }
    }

    public static ScalingInfo getScalingInfo() {
        return new ScalingInfo(Minecraft.m_91087_());
    }
    
    public static int getPercentWidth(int percentage) {
        ScalingInfo info = getScalingInfo();
        // Multiplication comes before integer division, so the result truncates. For example, 427
        // * 50 / 100 = 213.
        return info.scaledWidth * percentage / 100;
    }
    
    public static int getPercentHeight(int percentage) {
        ScalingInfo info = getScalingInfo();
        return info.scaledHeight * percentage / 100;
    }
}
