// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block, named by its id.
package net.minecraft.world.level.block.state;

public record BlockState(String block) {
    /** Air draws nothing; every other block a model. */
    public net.minecraft.world.level.block.RenderShape getRenderShape() {
        return block.equals("minecraft:air") ? net.minecraft.world.level.block.RenderShape.INVISIBLE
                : net.minecraft.world.level.block.RenderShape.MODEL;
    }

    /** The chest is the stand-in's one block with a block entity. */
    public boolean hasBlockEntity() {
        return block.equals("minecraft:chest");
    }

    /** The model's offset inside its block; the stand-in's blocks sit unshifted. */
    public net.minecraft.world.phys.Vec3 getOffset(net.minecraft.core.BlockPos pos) {
        return net.minecraft.world.phys.Vec3.ZERO;
    }

    /** Air has no collision; every other block fills its cube. */
    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return getRenderShape() == net.minecraft.world.level.block.RenderShape.INVISIBLE
                ? net.minecraft.world.phys.shapes.VoxelShape.EMPTY : net.minecraft.world.phys.shapes.VoxelShape.BLOCK;
    }
}
