// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.BedBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BedBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<BedPart> f_49440_ = BlockStateProperties.f_61390_;
    public static final BooleanProperty f_49441_ = BlockStateProperties.f_61391_;
    private final DyeColor color;
    /** Direction from this half towards the other half of the bed. */
    public static Direction m_49557_(BlockState state) {
        Direction f = state.m_61143_(f_54117_);
        return state.m_61143_(f_49440_) == BedPart.HEAD ? f.m_122424_() : f;
    }
    /**
     * One 16 by 9 by 16 box for every state; the game's bed shape has legs and varies with part
     * and facing.
     */
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return m_49796_(0, 0, 0, 16, 9, 16);
    }

    public BedBlock(DyeColor color, BlockBehaviour.Properties props) {
        super(props);
        this.color = color;
        m_49959_(f_49792_.m_61090_().m_61124_(f_49440_, BedPart.FOOT).m_61124_(f_49441_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54117_, f_49440_, f_49441_); }
}
