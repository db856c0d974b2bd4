// Stand-in for the Curios mod's top.theillusivec4.curios.api.client.CuriosRendererRegistry: the
// renderer registered for each accessory item.
package top.theillusivec4.curios.api.client;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;

public final class CuriosRendererRegistry {
    private static final Map<Item, ICurioRenderer> RENDERERS = new ConcurrentHashMap<>();

    private CuriosRendererRegistry() {
    }

    /**
     * Takes a renderer; Curios takes a supplier, which it instantiates later.
     */
    public static void register(Item item, ICurioRenderer renderer) {
        RENDERERS.put(item, renderer);
    }

    public static Optional<ICurioRenderer> getRenderer(Item item) {
        return Optional.ofNullable(RENDERERS.get(item));
    }
}
