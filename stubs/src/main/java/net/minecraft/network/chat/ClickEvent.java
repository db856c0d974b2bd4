// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent: what clicking a piece of chat does.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {
    }
}
