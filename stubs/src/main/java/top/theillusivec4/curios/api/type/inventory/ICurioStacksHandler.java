// Stand-in for the Curios mod's top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler:
// one slot type's stacks, cosmetic stacks and per-slot render (shown) flags.
package top.theillusivec4.curios.api.type.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ICurioStacksHandler {
    private final IDynamicStackHandler stacks;
    private final IDynamicStackHandler cosmetics;
    private final List<Boolean> renders;

    public ICurioStacksHandler(int slots) {
        stacks = new IDynamicStackHandler(slots);
        cosmetics = new IDynamicStackHandler(slots);
        renders = new ArrayList<>(Collections.nCopies(slots, true));
    }

    public IDynamicStackHandler getStacks() {
        return stacks;
    }

    public IDynamicStackHandler getCosmeticStacks() {
        return cosmetics;
    }

    public List<Boolean> getRenders() {
        return renders;
    }
}
