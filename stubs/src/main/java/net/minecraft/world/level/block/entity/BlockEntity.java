// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.BlockEntity): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data kept at one block position: knows its type, position, state and level, saves to and loads from NBT. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected Level f_58857_;
    protected final BlockPos f_58858_;
    protected boolean f_58859_;
    private BlockState blockState;
    private boolean changed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    public BlockEntityType<?> m_58903_() { return type; }
    public BlockPos m_58899_() { return f_58858_; }
    public BlockState m_58900_() { return blockState; }
    public void m_155250_(BlockState state) { this.blockState = state; }
    public void m_142339_(Level level) { this.f_58857_ = level; }

    /**
     * This only sets a flag; the game's also notifies the level and updates comparator outputs.
     */
    public void m_6596_() { changed = true; }
    /** Whether m_6596_ was called since the last save (the level would write the chunk). */
    public boolean isChanged() { return changed; }

    public boolean m_58901_() { return f_58859_; }
    public void m_7651_() { f_58859_ = true; }

    public void m_142466_(CompoundTag tag) {}
    protected void m_183515_(CompoundTag tag) {}


    public final CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

}
