// Stand-in for Minecraft's net.minecraft.world.phys.BlockHitResult: a ray's end on a block, or a miss.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
    private final boolean miss;
    private final boolean inside;

    public BlockHitResult(Vec3 location, boolean miss, boolean inside) {
        super(location);
        this.miss = miss;
        this.inside = inside;
    }

    public static BlockHitResult miss(Vec3 location) {
        return new BlockHitResult(location, true, false);
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }

    public boolean isInside() {
        return inside;
    }
}
