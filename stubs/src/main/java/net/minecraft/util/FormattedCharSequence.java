// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: a line of styled characters
// ready to draw.
package net.minecraft.util;

public interface FormattedCharSequence {
}
