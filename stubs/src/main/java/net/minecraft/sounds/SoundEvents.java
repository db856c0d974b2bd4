// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: the game's sounds (those the mod plays).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final Holder<SoundEvent> UI_BUTTON_CLICK =
            Holder.direct(SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("ui.button.click")));

    private SoundEvents() {
    }

    // The older, decompiled names (old Forge classes).

    /** UI_BUTTON_CLICK */
    public static final Holder<SoundEvent> f_12490_ = UI_BUTTON_CLICK;
    /** a plain sound event (the old code's import-success sound) */
    public static final SoundEvent f_12275_ =
            SoundEvent.createVariableRangeEvent(net.minecraft.resources.Identifier.withDefaultNamespace("entity.experience_orb.pickup"));
}
