// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent:
// posted on the mod bus as the GUI renderer is made; each renderer registered draws the pictures of
// its kind.
package net.neoforged.neoforge.client.event;

import java.util.function.Supplier;

import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterPictureInPictureRenderersEvent extends Event implements IModBusEvent {
    private final GuiRenderer renderer;

    /** Stand-in only: the GUI renderer the renderers are registered with. */
    public RegisterPictureInPictureRenderersEvent(GuiRenderer renderer) {
        this.renderer = renderer;
    }

    public <T extends PictureInPictureRenderState> void register(Class<T> kind,
            Supplier<? extends PictureInPictureRenderer<T>> factory) {
        renderer.register(kind, factory.get());
    }
}
