// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText: a piece of text (here plain).
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
