// Stand-in for GeckoLib's software.bernie.geckolib.constant.DataTickets: the built-in animation data keys.
package software.bernie.geckolib.constant;

import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.core.object.DataTicket;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * Only three of GeckoLib's built-in tickets are defined here.
 */
public final class DataTickets {
    public static final DataTicket<Double> TICK = new DataTicket<>("tick");
    public static final DataTicket<Entity> ENTITY = new DataTicket<>("entity");
    public static final DataTicket<EntityModelData> ENTITY_MODEL_DATA = new DataTicket<>("entity_model_data");
}
