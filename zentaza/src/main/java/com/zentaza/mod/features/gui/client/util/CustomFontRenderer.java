/*
 * Rasterizes single characters with Java AWT and packs them into one 2048x2048 texture atlas, then
 * draws strings as one textured, tinted quad per character. The constructor measures the font on a
 * throwaway 1x1 image and builds the atlas, pre-filling it with printable ASCII and a check mark.
 * Other characters are added the first time drawString or getStringWidth meets them. The packing
 * cursor (currentX, currentY, currentRowHeight) is shared by every cacheChar call, and glyphs are
 * placed left to right in rows. close releases the texture and sets it to null, so it must be the
 * last call.
 */
package com.zentaza.mod.features.gui.client.util;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public class CustomFontRenderer {
    private final Font awtFont;
    private final boolean antiAlias;
    private final boolean fractionalMetrics;

    /**
     * Per-character layout. The texture fields cover the padded cell in the atlas. width, height
     * and the offsets are the unpadded AWT string bounds, where yOffset is measured from the
     * baseline and is negative above it.
     */
    private static class CharData {
        public int textureX, textureY;
        public int textureWidth, textureHeight;
        public float width, height;
        public float xOffset, yOffset;
        public float advance;
    }

    private final Map<Character, CharData> charDataMap = new HashMap<>();
    private DynamicTexture fontTexture;
    private ResourceLocation fontTextureLocation;
    private final FontMetrics fontMetrics;
    private final FontRenderContext fontRenderContext;

    /**
     * Also divides atlas pixel positions into 0..1 texture coordinates in drawString, so it must
     * match the NativeImage size.
     */
    private final int textureWidth = 2048;
    private final int textureHeight = 2048;
    private int currentX = 0;
    private int currentY = 0;
    private int currentRowHeight = 0;
    /**
     * Total extra pixels per cell, one on each side, because glyphs are drawn at an offset of 1
     * and texture coordinates skip PADDING/2.
     */
    private static final int PADDING = 2;

    public CustomFontRenderer(Font font, boolean antiAlias, boolean fractionalMetrics) {
        this.awtFont = font;
        this.antiAlias = antiAlias;
        this.fractionalMetrics = fractionalMetrics;

        // Metrics depend on the rendering hints, especially fractional metrics, so the same hints
        // are applied here as in cacheChar.
        BufferedImage tempImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = tempImage.createGraphics();
        applyRenderingHints(g);
        g.setFont(awtFont);
        this.fontMetrics = g.getFontMetrics();
        this.fontRenderContext = g.getFontRenderContext();
        g.dispose();

        setupTexture();
    }

    private void setupTexture() {
        NativeImage image = new NativeImage(textureWidth, textureHeight, true);

        fontTexture = new DynamicTexture(image);
        this.fontTextureLocation = Minecraft.m_91087_().m_91097_().m_118490_(
                "custom_font_" + System.nanoTime(),
                fontTexture
        );

        // The later call is the same one that drawString makes when needsUpload is set, so the
        // whole batch of pixels is written before a single texture update.
        String commonChars = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~✓";
        for (char c : commonChars.toCharArray()) {
            cacheChar(c);
        }
        
        fontTexture.m_117985_();
    }

    private void applyRenderingHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_LCD_CONTRAST, 100);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
         if (antiAlias) {
             g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
             g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         } else {
             g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
             g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
         }

        if (fractionalMetrics) {
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        } else {
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        }
    }

    /**
     * A character is only stored once its pixels are in the atlas. If the atlas is full or has no
     * image, the method returns without storing it. That character is then retried on every later
     * call and contributes no width.
     */
    private void cacheChar(char character) {
        if (charDataMap.containsKey(character)) return;

        Rectangle2D bounds = awtFont.getStringBounds(String.valueOf(character), fontRenderContext);

        // Blank glyphs get only an advance and take no atlas space. drawString skips them because
        // their width is 0.
        if (character == ' ' || bounds.getWidth() == 0 || bounds.getHeight() == 0) {
            CharData charData = new CharData();
            charData.advance = fontMetrics.charWidth(character);
            charData.width = 0;
            charData.height = 0;
            charDataMap.put(character, charData);
            return;
        }

        int texWidth = (int)Math.ceil(bounds.getWidth()) + PADDING;
        int texHeight = (int)Math.ceil(bounds.getHeight()) + PADDING;

        // Shelf packing: when the cell would reach the right edge, move to a new row below the
        // tallest cell so far. For example, currentX 2040 plus texWidth 10 is at least 2048, so
        // the glyph goes to x 0.
        if (currentX + texWidth >= textureWidth) {
            currentX = 0;
            currentY += currentRowHeight;
            currentRowHeight = 0;
        }

        if (currentY + texHeight >= textureHeight) {
            System.err.println("Custom font atlas is full!");
            return;
        }
        
        BufferedImage charImage = new BufferedImage(texWidth, texHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = charImage.createGraphics();
        applyRenderingHints(g);
        g.setFont(awtFont);
        g.setColor(Color.WHITE);

        // Moving by the negated bounds origin puts the glyph's top-left at pixel (1,1), leaving
        // one pixel of padding on each side of the ceil-sized cell.
        g.drawString(String.valueOf(character), (float)-bounds.getX() + 1, (float)-bounds.getY() + 1);
        g.dispose();

        NativeImage nativeImage = fontTexture.m_117991_();
        if (nativeImage == null) return;

        for (int px = 0; px < texWidth; px++) {
            for (int py = 0; py < texHeight; py++) {
                int awtColor = charImage.getRGB(px, py);
                int alpha = (awtColor >> 24) & 0xFF;
                // Only coverage is kept and RGB is forced to white, so the vertex color in
                // drawString alone sets the text color.
                nativeImage.m_84988_(currentX + px, currentY + py, (alpha << 24) | 0xFFFFFF);
            }
        }

        CharData charData = new CharData();
        charData.width = (float)bounds.getWidth();
        charData.height = (float)bounds.getHeight();
        charData.xOffset = (float)bounds.getX();
        charData.yOffset = (float)bounds.getY();
        charData.advance = fontMetrics.charWidth(character);
        charData.textureX = currentX;
        charData.textureY = currentY;
        charData.textureWidth = texWidth;
        charData.textureHeight = texHeight;

        charDataMap.put(character, charData);

        // The cursor advances only after a glyph is stored, so skipped or failed characters leave
        // no gap in the atlas.
        currentX += texWidth;
        currentRowHeight = Math.max(currentRowHeight, texHeight);
    }

    public void drawString(PoseStack poseStack, String text, float x, float y, int color) {
        if (text == null || text.isEmpty()) return;

        // All missing characters are cached first, so the texture is updated at most once per
        // call, before any quad refers to the new pixels.
        boolean needsUpload = false;
        for (char character : text.toCharArray()) {
            if (!charDataMap.containsKey(character)) {
                cacheChar(character);
                needsUpload = true;
            }
        }
        if (needsUpload) {
            fontTexture.m_117985_();
        }
        
        // color is ARGB. For example, 0x80FF0000 gives alpha 128/255 ≈ 0.50 and red 1.0. A value
        // without an alpha byte, such as 0xFFFFFF, has alpha 0.
        float alpha = ((color >> 24) & 0xFF) / 255.0f;
        float red = ((color >> 16) & 0xFF) / 255.0f;
        float green = ((color >> 8) & 0xFF) / 255.0f;
        float blue = (color & 0xFF) / 255.0f;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, fontTextureLocation);
        
        // NEAREST для пиксельной четкости
        RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);

        BufferBuilder bufferBuilder = Tesselator.m_85913_().m_85915_();
        bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float currentX = x;
        // y is the top of the text line. The AWT ascent moves it down to the baseline that the
        // glyph yOffsets are relative to.
        float baselineY = y + fontMetrics.getAscent();

        for (char character : text.toCharArray()) {
            CharData charData = charDataMap.get(character);
            if (charData == null || charData.width == 0) {
                currentX += (charData != null) ? charData.advance : 0;
                continue;
            };

            float glyphX = currentX + charData.xOffset;
            float glyphY = baselineY + charData.yOffset;
            
            // Corners are snapped to whole pixels to go with the NEAREST filter set above.
            float x0 = Math.round(glyphX);
            float y0 = Math.round(glyphY);
            float x1 = Math.round(glyphX + charData.width);
            float y1 = Math.round(glyphY + charData.height);

            // Texture coordinates start one pixel inside the padded cell and span the unpadded
            // width. For example, textureX 100 with width 7.3 gives u0 = 101/2048 and u1 = u0 +
            // 7.3/2048.
            float u0 = (charData.textureX + PADDING/2f) / (float)textureWidth;
            float v0 = (charData.textureY + PADDING/2f) / (float)textureHeight;
            float u1 = u0 + charData.width / (float)textureWidth;
            float v1 = v0 + charData.height / (float)textureHeight;
            
            // Corners are emitted as top-left, bottom-left, bottom-right, top-right, each with
            // position, texture coordinate and color in that order.
            bufferBuilder.m_252986_(matrix, x0, y0, 0).m_7421_(u0, v0).m_85950_(red, green, blue, alpha).m_5752_();
            bufferBuilder.m_252986_(matrix, x0, y1, 0).m_7421_(u0, v1).m_85950_(red, green, blue, alpha).m_5752_();
            bufferBuilder.m_252986_(matrix, x1, y1, 0).m_7421_(u1, v1).m_85950_(red, green, blue, alpha).m_5752_();
            bufferBuilder.m_252986_(matrix, x1, y0, 0).m_7421_(u1, v0).m_85950_(red, green, blue, alpha).m_5752_();

            currentX += charData.advance;
        }

        BufferUploader.m_231202_(bufferBuilder.m_231175_());
        RenderSystem.disableBlend();
    }
    
    /**
     * text must not be null, unlike drawString, which returns early on null. The texture is
     * updated once for each newly cached character. The result is the sum of AWT advances, so it
     * matches how far drawString moves its pen.
     */
    public float getStringWidth(String text) {
        float width = 0;
        for (char c : text.toCharArray()) {
             if (!charDataMap.containsKey(c)) {
                 cacheChar(c);
                 fontTexture.m_117985_();
             }
             CharData charData = charDataMap.get(c);
             if (charData != null) {
                 width += charData.advance;
             }
        }
        return width;
    }
    
    public int getFontHeight() {
        // AWT line height: ascent plus descent plus leading.
        return fontMetrics.getHeight();
    }

    /**
     * x is the horizontal center, and the string starts half its advance width to the left.
     */
    public void drawCenteredString(PoseStack poseStack, String text, float x, float y, int color) {
        float width = getStringWidth(text);
        drawString(poseStack, text, x - width / 2, y, color);
    }
    
    public void drawStringWithShadow(PoseStack poseStack, String text, float x, float y, int color) {
        // Masking with 0xFCFCFC before shifting right by 2 quarters each RGB channel and keeps the
        // alpha byte. For example, 0xFFFFFFFF becomes 0xFF3F3F3F. The shadow is drawn first, one
        // pixel down and right, so the main text covers it.
        int shadowColor = (color & 0xFCFCFC) >> 2 | color & 0xFF000000;
        drawString(poseStack, text, x + 1, y + 1, shadowColor);
        drawString(poseStack, text, x, y, color);
    }
    
    public void drawCenteredStringWithShadow(PoseStack poseStack, String text, float x, float y, int color) {
        float width = getStringWidth(text);
        drawStringWithShadow(poseStack, text, x - width / 2, y, color);
    }
    
    public void close() {
        if (fontTexture != null) {
            fontTexture.close();
            fontTexture = null;
        }
    }
}
