// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType: how a batch is drawn;
// its text names the texture, as the real one's description does.
package net.minecraft.client.renderer.rendertype;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public class RenderType {
    private final String name;
    private final Optional<Identifier> texture;

    RenderType(String name, Optional<Identifier> texture) {
        this.name = name;
        this.texture = texture;
    }

    /** Stand-in only: the texture drawn with. */
    public Optional<Identifier> texture() {
        return texture;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + ":texture=" + texture + "]";
    }
}
