// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.item.FallingBlockEntity): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A block falling as an entity: falls under gravity and sets itself back into the world where it lands. */
public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.f_49992_.m_49966_();
    public int f_31942_;
    public boolean f_31943_ = true;
    private boolean cancelDrop;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityType.f_20450_, level);
        this.blockState = state;
        m_6034_(x, y, z);
        m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        f_19854_ = x; f_19855_ = y; f_19856_ = z;
    }

    /** Lifts the block at pos out of the world into a new falling entity added to the level. */
    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        // The state is kept as given here, while the game clears a waterlogged property before the
        // block starts to fall.
        FallingBlockEntity e = new FallingBlockEntity(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, state);
        level.m_7731_(pos, level.m_6425_(pos).m_76188_(), 3);
        level.m_7967_(e);
        return e;
    }

    public BlockState m_31980_() { return blockState; }
    public void m_272001_() { cancelDrop = true; }
    @Override public boolean m_6087_() { return !m_213877_(); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        f_31942_++;
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0, -0.04, 0));
        m_6478_(MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82490_(0.98));
        if (m_9236_().f_46443_) return;
        if (m_20096_()) {
            BlockPos at = m_20183_();
            // If the landing spot is not air, or after 600 ticks in the air, the entity simply
            // vanishes here; the game places the block wherever the block there can be replaced,
            // and otherwise drops it as an item when the drop flag and the entity-drops game rule
            // allow.
            if (!cancelDrop && m_9236_().m_8055_(at).m_60795_()) m_9236_().m_7731_(at, blockState, 3);
            m_146870_();
        } else if (f_31942_ > 600) {
            m_146870_();
        }
    }

    @Override protected void m_8097_() {}
    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("BlockState", NbtUtils.m_129202_(blockState));
        tag.m_128405_("Time", f_31942_);
        tag.m_128379_("DropItem", f_31943_);
        tag.m_128379_("CancelDrop", cancelDrop);
    }
    /**
     * The saved BlockState is not read back here, so a loaded entity keeps its default block,
     * unlike the game.
     */
    @Override protected void m_7378_(CompoundTag tag) {
        f_31942_ = tag.m_128451_("Time");
        f_31943_ = tag.m_128471_("DropItem");
        cancelDrop = tag.m_128471_("CancelDrop");
    }
}
