// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.WorldGenRegion): the game is not served here; written from the mod's calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * The level as seen while a chunk is generated: reads and writes go straight into the level's chunks
 * (made with their terrain if needed, never decorated from here) without block updates.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) { this.level = level; this.center = center; }

    @Override public ServerLevel m_6018_() { return level; }
    @Override public long m_7328_() { return level.m_7328_(); }
    @Override public int m_141928_() { return level.m_141928_(); }
    @Override public int m_141937_() { return level.m_141937_(); }
    @Override public boolean m_5776_() { return false; }
    @Override public MinecraftServer m_7654_() { return level.m_7654_(); }
    @Override public RandomSource m_213780_() { return level.m_213780_(); }
    @Override public long m_8044_() { return level.m_8044_(); }

    /** Only the centre chunk and its eight neighbours belong to the region. */
    @Override public boolean m_7232_(int cx, int cz) {
        return Math.abs(cx - center.m_7697_().f_45578_) <= 1 && Math.abs(cz - center.m_7697_().f_45579_) <= 1;
    }
    /**
     * Any chunk coordinates give the level's chunk here, unlike Minecraft, where asking for a
     * chunk outside the region during generation throws.
     */
    @Override public LevelChunk m_6325_(int cx, int cz) { return level.rawChunk(cx, cz); }
    private LevelChunk at(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    @Override public BlockState m_8055_(BlockPos pos) { return at(pos).m_8055_(pos); }
    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
    @Override public BlockEntity m_7702_(BlockPos pos) { return at(pos).m_7702_(pos); }
    /**
     * Only positions outside the build height are refused in this stub, unlike Minecraft, which
     * also refuses a write outside the region's writable area.
     */
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) return false;
        pos = pos.m_7949_();
        return level.setInChunk(at(pos), pos, state) != state;
    }
    @Override public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, m_6425_(pos).m_76188_(), 3); }
    @Override public int m_6924_(Heightmap.Types type, int x, int z) { return m_6325_(x >> 4, z >> 4).m_6005_(type).m_64242_(x & 15, z & 15); }
    @Override public int m_45517_(LightLayer layer, BlockPos pos) { return level.m_45517_(layer, pos); }
    @Override public int m_7445_() { return level.m_7445_(); }
    @Override public Holder<Biome> m_204166_(BlockPos pos) { return level.m_204166_(pos); }

    @Override public boolean m_7967_(Entity e) { return level.m_7967_(e); }
    @Override public <T extends Entity> List<T> m_6443_(Class<T> cls, AABB box, Predicate<? super T> filter) { return level.m_6443_(cls, box, filter); }
    @Override public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) { return level.m_6249_(except, box, filter); }
    @Override public List<? extends Player> m_6907_() { return level.m_6907_(); }
    @Override public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    @Override public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    @Override public void m_186460_(BlockPos pos, Block block, int delay) { level.m_186460_(pos, block, delay); }
}
