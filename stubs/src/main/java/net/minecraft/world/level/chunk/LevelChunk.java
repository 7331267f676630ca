// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.LevelChunk): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.common.capabilities.ICapabilityProviderImpl;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk that belongs to a level; its sections are the level's block storage. Carries Forge capabilities. */
public class LevelChunk extends ChunkAccess implements ICapabilityProviderImpl<LevelChunk> {
    private final Level f_62776_;
    private long inhabitedTime;
    private boolean finished;
    private final CapabilityProvider.AsField<LevelChunk> capProvider = new CapabilityProvider.AsField<>(LevelChunk.class, this);

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        f_62776_ = level;
        capProvider.initInternal();
    }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) { return capProvider.getCapability(cap, side); }

    public Map<BlockPos, BlockEntity> m_62954_() { return f_187610_; }
    public long m_6319_() { return inhabitedTime; }
    public void m_6141_(long t) { inhabitedTime = t; }
    /** Whether the level has finished (decorated) this chunk. */
    public boolean finished() { return finished; }
    public void markFinished() { finished = true; }

    /** Runs the ticker of each block entity whose block has one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity be : new ArrayList<>(f_187610_.values())) {
            if (be.m_58901_()) continue;
            BlockState state = be.m_58900_();
            if (!(state.m_60734_() instanceof EntityBlock eb)) continue;
            // The ticker is looked up on every call here; Minecraft looks it up once when the
            // block entity is added.
            BlockEntityTicker ticker = eb.m_142354_(f_62776_, state, be.m_58903_());
            if (ticker != null) ticker.m_155252_(f_62776_, be.m_58899_(), state, be);
        }
    }
}
