// Stand-in for Minecraft's net.minecraft.ChatFormatting: the named chat colours, with their RGB values.
package net.minecraft;

public enum ChatFormatting {
    GREEN(0x55FF55),
    YELLOW(0xFFFF55),
    RED(0xFF5555),
    ITALIC(null),
    GRAY(0xAAAAAA),
    AQUA(0x55FFFF);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
