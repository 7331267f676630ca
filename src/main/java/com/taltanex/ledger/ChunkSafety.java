package com.taltanex.ledger;

import com.taltanex.Taltanex;
import com.taltanex.core.UsConfig;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-chunk data, serialised with the chunk: a bitset per section of the
 * positions marked as player-placed, and flags for whether the chunk was
 * initialised and whether it already existed. Together with the chunk's
 * inhabited time these decide whether natural blocks here may be edited.
 */
public final class ChunkSafety {
    /**
     * Filled in by Forge once the capability is registered (see {@link Registration}).
     */
    public static final Capability<ChunkSafety> CAP = CapabilityManager.get(new CapabilityToken<>() {});

    /** 4 bits per axis -> 4096 booleans per section. */
    private final Map<Integer, BitSet> placed = new HashMap<>();
    public boolean initialised;
    public boolean preexisting;

    public void markPlaced(BlockPos pos) {
        // An arithmetic shift, so negative y maps to negative section numbers, such as y=-1 to
        // section -1.
        int section = pos.m_123342_() >> 4;
        // Index is y<<8 | z<<4 | x within the 16^3 section. Example: local (x=3,y=2,z=1) gives
        // 512+16+3 = 531.
        int idx = (pos.m_123342_() & 15) << 8 | (pos.m_123343_() & 15) << 4 | (pos.m_123341_() & 15);
        placed.computeIfAbsent(section, k -> new BitSet(4096)).set(idx);
    }

    public boolean isPlaced(BlockPos pos) {
        BitSet b = placed.get(pos.m_123342_() >> 4);
        if (b == null) return false;
        return b.get((pos.m_123342_() & 15) << 8 | (pos.m_123343_() & 15) << 4 | (pos.m_123341_() & 15));
    }

    public boolean anyPlaced() {
        for (BitSet b : placed.values()) if (!b.isEmpty()) return true;
        return false;
    }

    // Serialisation

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("Init", initialised);
        tag.m_128379_("Pre", preexisting);
        CompoundTag placedTag = new CompoundTag();
        placed.forEach((sec, bits) -> {
            // Empty bitsets are not written, so sections whose marks were all cleared drop out of
            // the save.
            if (!bits.isEmpty()) placedTag.m_128388_(Integer.toString(sec), bits.toLongArray());
        });
        tag.m_128365_("Placed", placedTag);
        return tag;
    }

    void load(CompoundTag tag) {
        initialised = tag.m_128471_("Init");
        preexisting = tag.m_128471_("Pre");
        CompoundTag placedTag = tag.m_128469_("Placed");
        for (String key : placedTag.m_128431_()) {
            // Keys are section numbers written as decimal strings by save; a key that is not a
            // number would throw here.
            placed.put(Integer.parseInt(key), BitSet.valueOf(placedTag.m_128467_(key)));
        }
    }

    // API

    /** Null when the chunk has no safety data attached. */
    @Nullable
    public static ChunkSafety of(LevelChunk chunk) {
        return chunk.getCapability(CAP).orElse(null);
    }

    /**
     * Whether the chunk counts as touched: it already existed, has been
     * inhabited for more than two minutes, or holds a player-placed block.
     * A chunk without data counts as touched.
     */
    public static boolean isTouched(LevelChunk chunk) {
        ChunkSafety safety = of(chunk);
        if (safety == null) return true;
        // Inhabited time is in ticks: 20 * 60 * 2 = 2400 ticks, that is two minutes.
        return safety.preexisting || chunk.m_6319_() > 20L * 60 * 2 || safety.anyPlaced();
    }

    /** Whether the block at this position is marked as player-placed; unknown counts as placed. */
    public static boolean isPlayerPlaced(ServerLevel level, BlockPos pos) {
        // An unloaded column may already hold something, so unknown is not proof of rock.
        if (!level.m_46749_(pos)) return true;
        ChunkSafety safety = of(level.m_46745_(pos));
        return safety == null || safety.isPlaced(pos);
    }

    public static boolean canEditNatural(ServerLevel level, BlockPos pos) {
        // An unloaded chunk is never edited, and it isn't loaded just to check.
        if (!level.m_46749_(pos)) return false;
        LevelChunk chunk = level.m_46745_(pos);
        // A chunk that has been touched blocks all edits, even to blocks in it that players never
        // placed.
        if (isTouched(chunk) || isPlayerPlaced(level, pos)) return false;
        return !nearProtected(level, pos, UsConfig.PROTECTED_RADIUS.get());
    }

    public static boolean nearProtected(ServerLevel level, BlockPos pos, int radius) {
        // Widened to long so that squaring a large radius doesn't overflow int.
        long radiusSquared = (long) radius * radius;
        // Measured from the world spawn point and each player's bed and refuge.
        if (pos.m_123331_(level.m_220360_()) < radiusSquared) return true;
        for (PlayerLedger ledger : LedgerData.get(level.m_7654_()).all()) {
            if (ledger.bed != null && ledger.bed.m_123331_(pos) < radiusSquared) return true;
            if (ledger.refuge != null && ledger.refuge.m_123331_(pos) < radiusSquared) return true;
        }
        return false;
    }

    // Capability plumbing.

    /** Registers the capability on the mod bus, so Forge can fill in CAP. */
    @Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void register(RegisterCapabilitiesEvent event) {
            event.register(ChunkSafety.class);
        }
    }

    public static void attach(AttachCapabilitiesEvent<LevelChunk> event) {
        ChunkSafety data = new ChunkSafety();
        // A single instance backs both the capability lookup and NBT round-trips, so loaded data
        // is what callers see.
        LazyOptional<ChunkSafety> opt = LazyOptional.of(() -> data);
        event.addCapability(Taltanex.id("safety"), new ICapabilitySerializable<CompoundTag>() {
            @NotNull @Override
            public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
                return CAP.orEmpty(cap, opt);
            }
            @Override public CompoundTag serializeNBT() { return data.save(); }
            @Override public void deserializeNBT(CompoundTag nbt) { data.load(nbt); }
        });
    }
}
